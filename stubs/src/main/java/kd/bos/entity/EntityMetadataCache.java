// Stands in for the host platform: entity metadata by form id.
package kd.bos.entity;

import host.Metadata;

public class EntityMetadataCache {

    /** The main entity of a form, or null when no form has that id. */
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.exists(entityName) ? Metadata.form(entityName).getEntityType() : null;
    }
}
