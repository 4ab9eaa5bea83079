// Stands in for the host platform: the forms a person has open, and what they do in them.
package host;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import com.alibaba.fastjson.JSON;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.report.filter.ReportFilter;

/**
 * Each action runs the plug-in events it causes; then the forms shown meanwhile open (those
 * with metadata) and the forms closed meanwhile leave, returning their data to the parent
 * plug-in named by the close callback (a lookup list returns the rows picked). The newest open
 * form is the current one; closing it makes the form below current again.
 */
public class Session {

    private final Deque<FormView> views = new ArrayDeque<>();
    private final List<String> log = new ArrayList<>();
    private final List<Object[]> shows = new ArrayList<>();
    private int depth;

    public FormView current() {
        return views.peek();
    }

    /** Every line recorded on any form, prefixed with the form id. */
    public List<String> getLog() {
        return log;
    }

    void log(String formId, String line) {
        log.add("[" + formId + "] " + line);
    }

    void queue(FormView parent, FormShowParameter parameter) {
        shows.add(new Object[]{parent, parameter});
    }

    /** Opens a form: with a pk the stored record in edit mode, else a new one. */
    public FormView open(String formId, Object pk, Map<String, Object> params) {
        return open(formId, pk, params, null);
    }

    /** Opens a form as {@link #open(String, Object, Map)} does, as a child of an open form when a parent is given. */
    public FormView open(String formId, Object pk, Map<String, Object> params, FormView parent) {
        FormShowParameter parameter = pk == null ? new FormShowParameter() : new BaseShowParameter();
        parameter.setFormId(formId);
        parameter.setAppId(Metadata.form(formId).getAppId());
        if (pk != null) {
            ((BillShowParameter) parameter).setPkId(pk);
            parameter.setStatus(OperationStatus.EDIT);
        }
        parameter.getCustomParams().putAll(params);
        return act(() -> show(parent, parameter));
    }

    /** Opens the list of an entity and loads its rows. */
    public ListView list(String entity) {
        return list(entity, Collections.emptyMap());
    }

    /** Opens the list of an entity with custom params and loads its rows. */
    public ListView list(String entity, Map<String, Object> params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.getCustomParams().putAll(params);
        parameter.setFormId(entity);
        parameter.setBillFormId(entity);
        parameter.setAppId(Metadata.form(entity).getAppId());
        return (ListView) act(() -> show(null, parameter));
    }

    /** Sets a field of the current form (a filter value on a list). */
    public void set(String key, Object value, int row) {
        act(() -> {
            if (current() instanceof ListView) {
                ((ListView) current()).setFilterValue(key, value);
            } else if ("filtergrid".equals(current().getMetadata().getControlType(key))) {
                current().<FilterGrid>getControl(key).setFilterCondition(JSON.parseObject(value.toString(), FilterCondition.class));
            } else {
                current().focus(key, row);
                current().getModel().setValue(key, value, row);
            }
            return null;
        });
    }

    public void click(String key) {
        act(() -> {
            current().click(key);
            return null;
        });
    }

    /** Opens the lookup of a base data field of the current form. */
    public void f7(String key, int row) {
        act(() -> {
            current().f7(key, row);
            return null;
        });
    }

    /**
     * Selects rows: on a list by index (a lookup list returns the first and closes); on a form,
     * rows of the named entry, or of the form's first entry when entry is null.
     */
    public void select(String entry, int... rows) {
        act(() -> {
            FormView view = current();
            if (view instanceof ListView) {
                List<Integer> indexes = new ArrayList<>();
                Arrays.stream(rows).forEach(indexes::add);
                ((ListView) view).select(indexes);
            } else {
                view.pick(entry != null ? entry : view.getMetadata().getEntityType().getEntries().keySet().iterator().next(), rows);
            }
            return null;
        });
    }

    /** Clicks a toolbar item of the current form. */
    public void item(String key) {
        act(() -> {
            current().item(key);
            return null;
        });
    }

    /** Answers the confirm box of the current form. */
    public void answer(boolean yes) {
        act(() -> {
            current().answer(yes);
            return null;
        });
    }

    /** Clicks a node of the current list's tree, or of the current form's tree control. */
    public void node(String nodeId) {
        act(() -> {
            if (current() instanceof ListView) {
                ((ListView) current()).treeNodeClick(nodeId);
            } else {
                current().<TreeView>getControl(current().getMetadata().getControlKeys("tree").get(0)).treeNodeClick(nodeId);
            }
            return null;
        });
    }

    /** Clicks the link of a field in a row of the current list, or of an entry of the current form. */
    public void link(String field, int row) {
        act(() -> {
            if (current() instanceof ListView) {
                ((ListView) current()).link(field, row);
            } else {
                current().getMetadata().getEntityType().getEntries().values().stream()
                        .filter(entry -> entry.getFieldType(field) != null)
                        .forEach(entry -> current().<EntryGrid>getControl(entry.getName()).hyperLinkClick(field, row));
            }
            return null;
        });
    }

    /** Searches the current report with its filter panel. */
    public void search() {
        act(() -> {
            FormView view = current();
            view.getMetadata().getControlKeys("reportfilter").forEach(key -> view.<ReportFilter>getControl(key).search());
            return null;
        });
    }

    /** Checks nodes of a tree control of the current form. */
    public void check(String tree, String... nodeIds) {
        act(() -> {
            current().check(tree, Arrays.asList(nodeIds));
            return null;
        });
    }

    /** The current form's spreadsheet control raises a client event with its arguments. */
    public void spread(String eventName, Object args) {
        act(() -> {
            FormView view = current();
            view.customEvent(view.getMetadata().getControlKeys("spread").get(0), eventName, args);
            return null;
        });
    }

    public OperationResult op(String key) {
        return act(() -> current().invokeOperation(key));
    }

    /** Closes the current form, returning the value to its parent when one is given. */
    public void close(Object value) {
        act(() -> {
            if (value != null) {
                current().returnDataToParent(value);
            }
            current().close();
            return null;
        });
    }

    /** Runs an action as one request to the open forms, then opens and closes the forms it showed and closed. */
    public <T> T act(Supplier<T> action) {
        if (depth == 0) {
            views.forEach(FormView::beginRequest);
        }
        depth++;
        try {
            return action.get();
        } finally {
            if (--depth == 0) {
                settle();
            }
        }
    }

    private void settle() {
        depth++;
        try {
            boolean changed = true;
            while (changed) {
                changed = false;
                FormView closed = views.stream().filter(FormView::isClosed).findFirst().orElse(null);
                if (closed != null) {
                    views.remove(closed);
                    callBack(closed);
                    changed = true;
                } else if (!shows.isEmpty()) {
                    Object[] show = shows.remove(0);
                    FormShowParameter parameter = (FormShowParameter) show[1];
                    String formId = parameter instanceof ListShowParameter ? ((ListShowParameter) parameter).getBillFormId() : parameter.getFormId();
                    if (Metadata.exists(formId) && !((FormView) show[0]).isClosed()) {
                        show((FormView) show[0], parameter);
                    }
                    changed = true;
                }
            }
        } finally {
            depth--;
        }
    }

    private void callBack(FormView closed) {
        CloseCallBack callBack = closed.getFormShowParameter().getCloseCallBack();
        FormView parent = closed.getParentView();
        if (parent == null) {
            return;
        }
        if (callBack == null && closed instanceof ListView && ((ListView) closed).isLookUp() && closed.getReturnData() != null) {
            FormShowParameter lookup = closed.getFormShowParameter();
            String field = lookup.getCustomParam("lookupField");
            ListSelectedRowCollection picked = (ListSelectedRowCollection) closed.getReturnData();
            if (parent instanceof ListView) {
                ((ListView) parent).setFilterValue(field, picked.get(0).getPrimaryKeyValue());
                return;
            }
            String fieldType = parent.getModel().getDataEntity().getDynamicObjectType().getFieldType(field);
            parent.getModel().setValue(field, fieldType != null && fieldType.startsWith("mulbasedata:")
                    ? picked.stream().map(ListSelectedRow::getPrimaryKeyValue).toArray() : picked.get(0).getPrimaryKeyValue(),
                    lookup.<Integer>getCustomParam("lookupRow"));
            BasedataEdit edit = parent.getControl(field);
            AfterF7SelectEvent event = new AfterF7SelectEvent(edit, picked, null);
            edit.getAfterF7SelectListeners().forEach(listener -> listener.afterF7Select(event));
            return;
        }
        if (callBack == null) {
            return;
        }
        Object data = closed.getReturnData();
        parent.callBack(callBack, data);
    }

    /** Opens a copy of the form's bill (on a list, of the first selected one) as its child: afterCopyData, then the binding events. */
    void copy(FormView source) {
        DynamicObject data = source.getModel().getDataEntity();
        if (source instanceof ListView) {
            ListSelectedRowCollection selected = ((ListView) source).getSelectedRows();
            if (selected.isEmpty()) {
                return;
            }
            data = Store.get().load(((ListView) source).getBillFormId(), selected.get(0).getPrimaryKeyValue());
        }
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(source.getMetadata().getFormId());
        parameter.setAppId(source.getFormShowParameter().getAppId());
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setParentPageId(source.getPageId());
        FormView view = new FormView(this, source.getMetadata(), parameter, source, source.getMetadata().getPlugins());
        EventObject e = start(view, "copy of " + data.getPkValue());
        view.getModel().copy(data);
        EventObject copied = new EventObject(view.getModel());
        view.fire(plugin -> {
            if (plugin instanceof AbstractBillPlugIn) {
                ((AbstractBillPlugIn) plugin).afterCopyData(copied);
            }
        });
        bind(view, e);
    }

    /** Puts the form on top and fires initialize and registerListener; gives the event for the next ones. */
    private EventObject start(FormView view, String opened) {
        views.push(view);
        view.record("opened", opened);
        EventObject e = new EventObject(view);
        view.fire(plugin -> plugin.initialize());
        view.fire(plugin -> plugin.registerListener(e));
        return e;
    }

    private static void bind(FormView view, EventObject e) {
        view.fire(plugin -> plugin.beforeBindData(e));
        view.fire(plugin -> plugin.afterBindData(e));
    }

    /** Creates the form and its plug-ins and fires the opening events in the host's order; a form with no table shows new data. */
    private FormView show(FormView parent, FormShowParameter parameter) {
        if (parent != null) {
            parameter.setParentPageId(parent.getPageId());
            // the client keeps a set as a JSON array
            parameter.getCustomParams().replaceAll((key, value) -> value instanceof Set ? JSON.parseArray(JSON.toJSONString(value)) : value);
        }
        if (parameter instanceof ListShowParameter) {
            ListShowParameter listParameter = (ListShowParameter) parameter;
            ListView list = new ListView(this, Metadata.form(listParameter.getBillFormId()), listParameter, parent);
            EventObject e = start(list, "list " + parameter);
            list.initFilter();
            bind(list, e);
            list.open();
            return list;
        }
        Metadata meta = Metadata.form(parameter.getFormId());
        List<String> plugins = new ArrayList<>(meta.getPlugins());
        plugins.addAll(parameter.getCustPlugins());
        FormView view = new FormView(this, meta, parameter, parent, plugins);
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        EventObject e = start(view, parameter.toString());
        if (pk == null || meta.getEntityType().getAlias() == null) {
            view.createNewData();
            return view;
        }
        view.getModel().load(pk);
        view.fire(plugin -> plugin.afterLoadData(e));
        bind(view, e);
        return view;
    }
}
