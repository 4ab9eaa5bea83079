package kd.tmc.fpm.business.service.ie.gather.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * What a smart collection scheme reads of its source bill's metadata.
 */
public class SchemeGatherHelper {

    /**
     * The fields of the bill's entries, each with the key of the entry that holds it; header
     * fields are not in the map. A field path starting with such a field is an entry property.
     */
    public static Map<String, String> getFieldMappingRelation(String bill) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(bill);
        Map<String, String> relation = new HashMap<>();
        for (EntityType entity : type.getAllEntities().values()) {
            if (entity instanceof EntryType) {
                entity.getFields().keySet().forEach(field -> relation.put(field, entity.getName()));
            }
        }
        return relation;
    }
}
