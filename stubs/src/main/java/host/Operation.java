// Stands in for the host platform: runs an operation of a form: beforeDoOperation, the type's own part, afterDoOperation.
package host;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.list.ListView;

/**
 * The own part of each type: save writes the records; submit, unsubmit, audit and unaudit set
 * the bill status (or base data status) and save; enable and disable set "enable" and save;
 * delete deletes; "service:class" hands the records to that operation service (setOperationResult,
 * setOperationVariable, process) and shows the errors it found; deleteentry removes the
 * selected rows of its entry; newentry appends a row to its entry and makes it the current row;
 * new opens a new record from a list; refresh loads again ("refresh:bind" then binds the form's data
 * anew, as after opening it); close closes; donothing only gives its
 * stored records as done; any other type does nothing. The result names the bill numbers of the
 * records done by id (a service names what it likes). A form without a table writes nothing; its services still run. The saving types first check the fields a
 * plug-in made required (FieldEdit.setMustInput): an empty one fails the operation. A type may
 * carry a parameter after a colon, e.g. "deleteentry:entryentity". On a list, an operation that
 * works on the selected rows stops with a tip when none is selected.
 */
public class Operation extends FormOperate {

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
    public Operation(FormView view, String operateKey, String type, String parameter, OperateOption option) {
        super(operateKey, type, option);
        this.view = view;
        this.parameter = parameter;
    }

    public OperationResult run() {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(this);
        if (view instanceof ListView) {
            before.getListSelectedData().addAll(((ListView) view).getSelectedRows());
            if (before.getListSelectedData().isEmpty() && view.getMetadata().needsSelection(getOperateKey())) {
                view.showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "Operation_1", "bos"));
                OperationResult result = new OperationResult();
                result.setSuccess(false);
                return result;
            }
        }
        view.fire(plugin -> plugin.beforeDoOperation(before));
        if (before.isCancel()) {
            view.record("op", getOperateKey() + " cancelled");
            OperationResult result = new OperationResult();
            result.setSuccess(false);
            return result;
        }
        OperationResult result = validate();
        if (result.isSuccess()) {
            List<DynamicObject> targets = view.targets();
            if (view instanceof ListView) {
                targets = new ArrayList<>();
                for (ListSelectedRow row : before.getListSelectedData()) {
                    DynamicObject object = Store.get().load(((ListView) view).getBillFormId(), row.getPrimaryKeyValue());
                    if (object != null) {
                        targets.add(object);
                    }
                }
            }
            result = view.getMetadata().getEntityType().getAlias() == null && !"service".equals(getType()) ? new OperationResult()
                    : execute(getType(), parameter, view.getMetadata().getEntityType().getName(), targets, getOption());
            if ("service".equals(getType())) {
                result.getValidateResult().getValidateErrors().forEach(error ->
                        error.getAllErrorInfo().forEach(info -> view.record("error", info.getMessage())));
            }
            afterOwnPart();
        }
        view.record("op", getOperateKey() + (result.isSuccess() ? " done " + result.getSuccessPkIds() : " failed"));
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, getOperateKey(), result);
        view.fire(plugin -> plugin.afterDoOperation(after));
        return result;
    }

    /** Runs the own part of an operation of the metadata on records, without a form. */
    public static OperationResult execute(Metadata meta, String operateKey, List<DynamicObject> targets, OperateOption option) {
        String type = meta.getOperationType(operateKey);
        if (type == null) {
            throw new IllegalArgumentException("The entity " + meta.getFormId() + " has no operation " + operateKey);
        }
        int colon = type.indexOf(':');
        return execute(colon < 0 ? type : type.substring(0, colon), colon < 0 ? null : type.substring(colon + 1),
                meta.getEntityType().getName(), targets, option);
    }

    private static OperationResult execute(String type, String parameter, String entity, List<DynamicObject> targets, OperateOption option) {
        OperationResult result = new OperationResult();
        if (STATUS_CHANGES.containsKey(type)) {
            String[] change = STATUS_CHANGES.get(type);
            for (DynamicObject object : targets) {
                if (change.length > 0) {
                    String field = object.containsProperty(change[0]) || !"billstatus".equals(change[0]) ? change[0] : "status";
                    object.set(field, Values.convert(object.getDynamicObjectType().getFieldType(field), change[1]));
                }
                Store.get().save(object);
                result.getSuccessPkIds().add(object.getPkValue());
            }
        } else if ("delete".equals(type)) {
            List<Object> ids = targets.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
            Store.get().delete(Metadata.form(entity).getEntityType(), ids);
            result.getSuccessPkIds().addAll(ids);
        } else if ("donothing".equals(type)) {
            targets.stream().map(DynamicObject::getPkValue).filter(pk -> !Values.isEmptyId(pk)).forEach(result.getSuccessPkIds()::add);
        } else if ("service".equals(type)) {
            try {
                Object service = Class.forName(parameter).getDeclaredConstructor().newInstance();
                service.getClass().getMethod("setOperationResult", OperationResult.class).invoke(service, result);
                service.getClass().getMethod("setOperationVariable", Map.class).invoke(service, option.getVariables());
                service.getClass().getMethod("process", DynamicObject[].class).invoke(service, (Object) targets.toArray(new DynamicObject[0]));
                return (OperationResult) service.getClass().getMethod("getOperationResult").invoke(service);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot run the operation service " + parameter, e.getCause() == null ? e : e.getCause());
            }
        }
        targets.stream().filter(object -> result.getSuccessPkIds().contains(object.getPkValue()) && object.containsProperty("billno"))
                .forEach(object -> result.getBillNos().put(object.getPkValue(), object.getString("billno")));
        return result;
    }

    /** What the form does after the own part: bind files, show new or reloaded data, close. */
    private void afterOwnPart() {
        String type = getType();
        if (STATUS_CHANGES.containsKey(type) && view.getMetadata().getEntityType().getAlias() != null) {
            try {
                view.saved(view.getModel().getDataEntity().getPkValue());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        } else if ("deleteentry".equals(type)) {
            int[] rows = view.getSelectRows(parameter).clone();
            Arrays.sort(rows);
            DynamicObjectCollection entry = view.getModel().getEntryEntity(parameter);
            for (int i = rows.length - 1; i >= 0; i--) {
                entry.remove(rows[i]);
            }
            view.select(parameter, new int[0]);
            view.getModel().setDataChanged(true);
        } else if ("newentry".equals(type)) {
            view.select(parameter, new int[]{view.getModel().createNewEntryRow(parameter)});
        } else if ("new".equals(type) && view instanceof ListView) {
            ((ListView) view).addNew();
        } else if ("new".equals(type)) {
            view.getFormShowParameter().setStatus(OperationStatus.ADDNEW);
            view.createNewData();
        } else if ("copy".equals(type)) {
            view.session.copy(view);
        } else if ("close".equals(type)) {
            view.close();
        }
        if (view instanceof ListView || "refresh".equals(type)) {
            view.refresh();
        }
        if ("refresh".equals(type) && "bind".equals(parameter)) {
            EventObject e = new EventObject(view);
            view.fire(plugin -> plugin.beforeBindData(e));
            view.fire(plugin -> plugin.afterBindData(e));
        }
    }

    /** Saving types need the fields a plug-in made required; each empty one fails the operation. */
    private OperationResult validate() {
        OperationResult result = new OperationResult();
        if (STATUS_CHANGES.containsKey(getType()) && !(view instanceof ListView)) {
            for (String key : view.getMetadata().getEntityType().getFieldTypes().keySet()) {
                Object value = view.getModel().getDataEntity().get(key);
                if (Boolean.TRUE.equals(view.getClientProperty(key, "mustInput"))
                        && (value == null || value.toString().trim().isEmpty() || value instanceof Collection && ((Collection<?>) value).isEmpty())) {
                    String message = ResManager.loadKDString("请填写“%s”。", "Operation_0", "bos", key);
                    result.getValidateResult().addError(message);
                    view.record("error", message);
                }
            }
            result.setSuccess(result.getValidateResult().isSuccess());
        }
        return result;
    }
}
