// Stands in for the TMC library: the fields an expression on a bill may use.
package kd.tmc.fbp.common.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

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
                entity.getFieldTypes().keySet().stream().filter(key -> entity.getCaption(key) != null)
                        .forEach(key -> columns.putIfAbsent(key, new LocaleString(entity.getCaption(key))));
            }
        }
        return columns;
    }

    /**
     * Takes the condition a condition editor returned: its JSON goes into the tag field and its
     * readable text (at most 1024 characters) into the display field; a condition without filter
     * rows and expression clears both, and no return (the editor was cancelled) keeps them.
     */
    public static void dealCallbackOfCloseForm(ClosedCallBackEvent event, String displayField, String tagField, AbstractFormPlugin plugin) {
        Object returnData = event.getReturnData();
        if (returnData == null) {
            return;
        }
        String json = returnData.toString();
        CRCondition condition = json.trim().isEmpty() ? new CRCondition() : SerializationUtils.fromJsonString(json, CRCondition.class);
        boolean empty = (condition.getFilterCondition() == null || condition.getFilterCondition().getFilterRow().isEmpty())
                && condition.getExpression().trim().isEmpty();
        String text = empty ? "" : condition.getExprTran();
        plugin.getModel().setValue(tagField, empty ? "" : json);
        plugin.getModel().setValue(displayField, text.length() > 1024 ? text.substring(0, 1024) : text);
    }
}
