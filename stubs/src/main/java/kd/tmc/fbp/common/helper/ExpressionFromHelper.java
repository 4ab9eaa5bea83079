// Stands in for the TMC library: the fields an expression on a bill may use.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;

public class ExpressionFromHelper {

    /**
     * The captioned fields of an entity by key, with their captions: the header's, and with
     * withEntryFields also those of its entries (by their own key); withId puts the id first.
     */
    public static Map<String, LocaleString> getFieldColumn(String entityNumber, boolean withId, boolean withEntryFields) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        Map<String, LocaleString> columns = new LinkedHashMap<>();
        if (withId) {
            columns.put("id", new LocaleString("ID"));
        }
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity == type || withEntryFields) {
                entity.getFields().keySet().stream().filter(key -> entity.getCaption(key) != null)
                        .forEach(key -> columns.putIfAbsent(key, new LocaleString(entity.getCaption(key))));
            }
        }
        return columns;
    }
}
