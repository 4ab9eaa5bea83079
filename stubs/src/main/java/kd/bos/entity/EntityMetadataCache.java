// Stands in for the host platform: entity metadata by form id.
package kd.bos.entity;

import host.Metadata;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.form(entityName).getEntityType();
    }
}
