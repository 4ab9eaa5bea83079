// Stands in for the host platform: entity metadata by entity id.
package kd.bos.servicehelper;

import host.Metadata;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {

    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.form(entityName).getEntityType();
    }
}
