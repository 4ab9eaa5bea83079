// Stands in for the host platform: the dialog that picks operations of a bill (fpm_billoperation).
package host;

import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Opened with "operator" (the operations: maps with "key" and "name") and "operator_selected"
 * (the keys picked before), it shows one row an operation with the picked ones selected. "btnok"
 * returns the selected rows' keys and names, each joined with commas ({"key": ..., "name": ...}),
 * and closes; "btncancel" closes.
 */
public class BillOperationEdit extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        List<Map<String, Object>> operations = getView().getFormShowParameter().getCustomParam("operator");
        List<Object> picked = getView().getFormShowParameter().getCustomParam("operator_selected");
        for (Map<String, Object> operation : operations) {
            int row = getModel().createNewEntryRow("entryentity");
            getModel().setValue("opkey", operation.get("key"), row);
            getModel().setValue("opname", operation.get("name"), row);
        }
        if (picked != null) {
            ((FormView) getView()).select("entryentity", IntStream.range(0, operations.size())
                    .filter(row -> picked.contains(operations.get(row).get("key"))).toArray());
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            DynamicObjectCollection rows = getModel().getEntryEntity("entryentity");
            int[] selected = this.<EntryGrid>getControl("entryentity").getSelectRows();
            Map<String, String> data = new LinkedHashMap<>();
            data.put("key", IntStream.of(selected).mapToObj(row -> rows.get(row).getString("opkey")).collect(Collectors.joining(",")));
            data.put("name", IntStream.of(selected).mapToObj(row -> rows.get(row).getString("opname")).collect(Collectors.joining(",")));
            getView().returnDataToParent(data);
            getView().close();
        } else if ("btncancel".equals(key)) {
            getView().close();
        }
    }
}
