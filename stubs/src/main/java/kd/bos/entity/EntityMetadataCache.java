// Stands in for the host platform: entity metadata by form id.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Metadata;
import kd.bos.lang.Lang;

public class EntityMetadataCache {

    /** The main entity of a form, or null when no form has that id. */
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.exists(entityName) ? Metadata.form(entityName).getEntityType() : null;
    }

    /**
     * The operations of an entity: one map each with its "key", "type" and "name" (the caption by
     * language, the key when the metadata names none).
     */
    public static List<Map<String, Object>> getDataEntityOperate(String entityName) {
        List<Map<String, Object>> operations = new ArrayList<>();
        Metadata.form(entityName).getOperations().forEach((key, type) -> {
            Map<String, Object> operation = new LinkedHashMap<>();
            operation.put("key", key);
            operation.put("type", type);
            operation.put("name", Collections.singletonMap(Lang.get().toString(), Metadata.form(entityName).getOperationName(key)));
            operations.add(operation);
        });
        return operations;
    }
}
