// Stands in for the host platform: runs an operation of a form: beforeDoOperation, the type's own part, afterDoOperation.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.list.ListView;

/**
 * The own part of each type: save writes the record; submit, unsubmit, audit and unaudit set
 * the bill status (or base data status) and save; enable and disable set "enable" and save;
 * delete deletes; deleteentry removes the selected rows of its entry; new opens a new record
 * from a list; refresh loads again; close closes; any other type (donothing) does nothing. A
 * form without a table writes nothing. The saving types first check the fields a plug-in made
 * required (FieldEdit.setMustInput): an empty one fails the operation.
 */
public class Operation extends AbstractOperate {

    private static final Map<String, String[]> STATUS_CHANGES = new HashMap<>();

    static {
        STATUS_CHANGES.put("save", new String[0]);
        STATUS_CHANGES.put("submit", new String[]{"billstatus", "B"});
        STATUS_CHANGES.put("unsubmit", new String[]{"billstatus", "A"});
        STATUS_CHANGES.put("audit", new String[]{"billstatus", "C"});
        STATUS_CHANGES.put("unaudit", new String[]{"billstatus", "A"});
        STATUS_CHANGES.put("enable", new String[]{"enable", "1"});
        STATUS_CHANGES.put("disable", new String[]{"enable", "0"});
    }

    private final FormView view;
    private final String parameter;

    /** The parameter is what the metadata gives after the type, e.g. the entry of deleteentry. */
    public Operation(FormView view, String operateKey, String type, String parameter) {
        super(operateKey, type);
        this.view = view;
        this.parameter = parameter;
    }

    public OperationResult run() {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(this);
        view.fire(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            view.record("op", getOperateKey() + " cancelled");
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            return result;
        }
        OperationResult result = validate();
        if (result.isSuccess()) {
            result = execute();
        }
        view.record("op", getOperateKey() + (result.isSuccess() ? " done " + result.getSuccessPkIds() : " failed"));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, getOperateKey(), result);
        view.fire(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    /** Saving types need the fields a plug-in made required; each empty one fails the operation. */
    private OperationResult validate() {
        OperationResult result = new OperationResult();
        if (STATUS_CHANGES.containsKey(getType()) && !(view instanceof ListView)) {
            for (String key : view.getMetadata().getEntityType().getFields().keySet()) {
                Object value = view.getModel().getDataEntity().get(key);
                if (Boolean.TRUE.equals(view.getClientProperty(key, "mustInput"))
                        && (value == null || value.toString().trim().isEmpty() || value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                    result.getValidateResult().getErrors().add(key);
                    view.record("error", ResManager.loadKDString("请填写“%s”。", "Operation_0", "bos", key));
                }
            }
            result.setSuccess(result.getValidateResult().isSuccess());
        }
        return result;
    }

    private OperationResult execute() {
        OperationResult result = new OperationResult();
        boolean stored = view.getMetadata().getEntityType().getAlias() != null;
        String type = getType();
        if (STATUS_CHANGES.containsKey(type) && stored) {
            String[] change = STATUS_CHANGES.get(type);
            for (DynamicObject object : view.targets()) {
                if (change.length > 0) {
                    String field = object.containsProperty(change[0]) || !"billstatus".equals(change[0]) ? change[0] : "status";
                    object.set(field, Values.convert(object.getDynamicObjectType().getFieldType(field), change[1]));
                }
                Store.get().save(object);
                result.getSuccessPkIds().add(object.getPkValue());
            }
            try {
                view.saved(view.getModel().getDataEntity().getPkValue());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else if ("delete".equals(type)) {
            List<Object> ids = view.targets().stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
            Store.get().delete(view.getMetadata().getEntityType(), ids);
            result.getSuccessPkIds().addAll(ids);
        } else if ("deleteentry".equals(type)) {
            int[] rows = view.getSelectRows(parameter).clone();
            Arrays.sort(rows);
            DynamicObjectCollection entry = view.getModel().getEntryEntity(parameter);
            for (int i = rows.length - 1; i >= 0; i--) {
                entry.remove(rows[i]);
            }
            view.select(parameter, new int[0]);
            view.getModel().setDataChanged(true);
        } else if ("new".equals(type) && view instanceof ListView) {
            ((ListView) view).addNew();
        } else if ("close".equals(type)) {
            view.close();
        }
        if (view instanceof ListView || "refresh".equals(type)) {
            view.refresh();
        }
        return result;
    }
}
