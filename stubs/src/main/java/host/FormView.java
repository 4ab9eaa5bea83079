// Stands in for the host platform: an open form; it records what a person would see.
package host;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.EventObject;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.report.IReportView;
import kd.bos.report.filter.ReportFilter;

/**
 * The view, model, page cache and controls of one form, with the plug-ins its metadata lists.
 * Notifications, forms shown, data returned, visibility, locks and client properties are kept
 * here and each is recorded as a line ("tip: ...") in the view's and the session's records.
 */
public class FormView implements IReportView {

    private static final Map<String, FormView> PAGES = Collections.synchronizedMap(new HashMap<>());

    protected final Session session;
    protected final Metadata meta;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final DataModel model;
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<String> pluginClasses;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, TreeView.TreeState> treeStates = new HashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> records = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final Map<String, int[]> selectedRows = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> controlStates = new HashMap<>();
    private final Map<String, Object> clientProperties = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, List<Path>> uploads = new LinkedHashMap<>();
    private final Map<String, List<AbstractFormPlugin>> itemClickListeners = new HashMap<>();
    private final Map<String, Spread> spreads = new LinkedHashMap<>();
    private final String pageId = UUID.randomUUID().toString().replace("-", "");
    private Object[] confirm;
    private Object returnData;
    private boolean closed;
    /** While a request sets the plug-ins up again, what they set is not recorded: the person saw it already. */
    private boolean muted;

    public FormView(Session session, Metadata meta, FormShowParameter parameter, FormView parent, List<String> pluginClasses) {
        this.session = session;
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        this.pluginClasses = pluginClasses;
        this.model = "bill".equals(meta.getType()) ? new BillModel(this, meta.getEntityType()) : new DataModel(this, meta.getEntityType());
        PAGES.put(pageId, this);
        createPlugins();
    }

    /** The page cache of the open page with that id. */
    public static IPageCache pageCache(String pageId) {
        FormView view = PAGES.get(pageId);
        if (view == null) {
            throw new IllegalArgumentException("No page " + pageId);
        }
        return view.getPageCache();
    }

    private void createPlugins() {
        plugins.clear();
        for (String className : pluginClasses) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(className).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plug-in " + className, e);
            }
        }
    }

    /**
     * A new request to the form: as on the host, the plug-ins are made anew (their fields do not
     * outlive a request), the controls with their listeners too, then initialize and
     * registerListener run, unrecorded. What the form shows and its page cache stay.
     */
    public void beginRequest() {
        createPlugins();
        controls.clear();
        itemClickListeners.clear();
        EventObject e = new EventObject(this);
        muted = true;
        try {
            fire(plugin -> plugin.initialize());
            fire(plugin -> plugin.registerListener(e));
        } finally {
            muted = false;
        }
    }

    /** The state of a tree control: its focused and checked nodes. */
    public TreeView.TreeState getTreeState(String key) {
        return treeStates.computeIfAbsent(key, k -> new TreeView.TreeState());
    }

    /** Calls an event on every plug-in, in the metadata's order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    public Metadata getMetadata() {
        return meta;
    }

    @Override
    public FormView getParentView() {
        return parent;
    }

    public void record(String kind, String text) {
        if (muted) {
            return;
        }
        String line = kind + ": " + text;
        records.add(line);
        session.log(parameter.getFormId(), line);
    }

    /** Every line recorded on this view, in order. */
    public List<String> getRecords() {
        return Collections.unmodifiableList(records);
    }

    @Override
    public DataModel getModel() {
        return model;
    }

    @Override
    public String getEntityId() {
        return meta.getEntityType().getName();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                if (value == null) {
                    pageCache.remove(key);
                } else {
                    pageCache.put(key, value);
                }
            }

            @Override
            public void put(Map<String, String> values) {
                values.forEach(this::put);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, this::createControl);
    }

    /** A field's edit control follows its type; an entry is a grid; other controls as the metadata says. */
    protected Control createControl(String key) {
        DynamicObjectType type = meta.getEntityType();
        String fieldType = type.getFieldType(key);
        for (DynamicObjectType entry : type.getEntries().values()) {
            if (fieldType == null) {
                fieldType = entry.getFieldType(key);
            }
        }
        if (fieldType == null) {
            String controlType = meta.getControlType(key);
            if (controlType == null) {
                return null;
            }
            switch (controlType) {
                case "container":
                    return new Container(key, this);
                case "label":
                    return new Label(key, this);
                case "tree":
                    return new TreeView(key, this);
                case "split":
                    return new SplitContainer(key, this);
                case "reportfilter":
                    return new ReportFilter(key, this);
                case "splitcontainer":
                    return new SplitContainer(key, this);
                case "filtergrid":
                    return new FilterGrid(key, this);
                case "attachmentpanel":
                    return new AttachmentPanel(key, this);
                default:
                    return new Control(key, this);
            }
        }
        if ("entry".equals(fieldType)) {
            return "cardentry".equals(meta.getControlType(key)) ? new CardEntry(key, this) : new EntryGrid(key, this);
        }
        if (fieldType.startsWith("basedata:")) {
            return new BasedataEdit(key, this);
        }
        if (fieldType.startsWith("mulbasedata:")) {
            return new MulBasedataEdit(key, this);
        }
        switch (fieldType) {
            case "date":
                return new DateTimeEdit(key, this);
            case "combo":
                return new ComboEdit(key, this);
            case "text":
            case "mltext":
                return new TextEdit(key, this);
            default:
                return new FieldEdit(key, this);
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
        record(visible ? "shown" : "hidden", String.join(", ", keys));
    }

    /** False once a plug-in hid the control. */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
        record(enable ? "unlocked" : "locked", String.join(", ", keys));
    }

    /** False once a plug-in locked the control. */
    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
        record(enable ? "unlocked" : "locked", String.join(", ", keys) + " of row " + row);
    }

    /** False once a plug-in locked the field in that row of its entry. */
    public boolean isEnabled(String key, int row) {
        return enabled.getOrDefault(key + "#" + row, true);
    }

    @Override
    public void setFormTitle(LocaleString title) {
        record("title", String.valueOf(title));
    }

    /** What a control keeps between requests (its listeners do not); made by init on first use. */
    @SuppressWarnings("unchecked")
    public <T> T getControlState(String key, Supplier<T> init) {
        return (T) controlStates.computeIfAbsent(key, k -> init.get());
    }

    @Override
    public void setStatus(OperationStatus status) {
        parameter.setStatus(status);
        record("status", String.valueOf(status));
    }

    @Override
    public void updateView(String key) {
        // the model is what this host shows, so there is nothing to send again
    }

    /** Sets what the client shows of a control; a change is recorded. */
    public void setClientProperty(String key, String property, Object value) {
        Object old = clientProperties.put(key + "." + property, value);
        if (old == null || !Values.text(old).equals(Values.text(value))) {
            record("client", key + "." + property + "=" + Values.text(value));
        }
    }

    public Object getClientProperty(String key, String property) {
        return clientProperties.get(key + "." + property);
    }

    /** Rows of an entry grid are selected; the last one becomes the current row. */
    public void select(String entry, int[] rows) {
        selectedRows.put(entry, rows);
        if (rows.length > 0) {
            currentRows.put(entry, rows[rows.length - 1]);
        }
        record("selected", entry + " " + Arrays.toString(rows));
    }

    /** A person selects rows of an entry grid; on cards, that is a click on the last one. */
    public void pick(String entry, int[] rows) {
        select(entry, rows);
        Control control = getControl(entry);
        if (control instanceof CardEntry && rows.length > 0) {
            ((CardEntry) control).rowClick(rows[rows.length - 1]);
        }
    }

    /** A person puts the focus on a row of the entry that holds the field (a header field leaves it). */
    public void focus(String field, int row) {
        meta.getEntityType().getEntries().values().stream().filter(entry -> entry.getFieldType(field) != null)
                .forEach(entry -> currentRows.put(entry.getName(), row));
    }

    /** The focused row of an entry: the last one selected or edited, else 0. */
    public int getCurrentRow(String entry) {
        return currentRows.getOrDefault(entry, 0);
    }

    /** A person checks nodes of a tree control. */
    public void check(String tree, List<String> nodeIds) {
        TreeView view = getControl(tree);
        view.getTreeState().getCheckedNodeIds().clear();
        view.getTreeState().getCheckedNodeIds().addAll(nodeIds);
        record("checked", tree + " " + nodeIds);
    }

    public int[] getSelectRows(String entry) {
        return selectedRows.getOrDefault(entry, new int[0]);
    }

    @Override
    public void showTipNotification(String message) {
        record("tip", message);
    }

    @Override
    public void showErrorNotification(String message) {
        record("error", message);
    }

    @Override
    public void showSuccessNotification(String message) {
        record("success", message);
    }

    @Override
    public void showLoading(LocaleString message) {
        record("loading", "shown");
    }

    @Override
    public void previewAttachment(Map<String, Object> attachment) {
        record("preview", attachment.get("fileName") + " " + attachment.get("previewUrl"));
    }

    @Override
    public void hideLoading() {
        record("loading", "hidden");
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        record("form shown", parameter.toString());
        session.queue(this, parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
        record("returned", Values.text(data));
    }

    public Object getReturnData() {
        return returnData;
    }

    /** Closes the form unless a plug-in keeps it open in beforeClosed. */
    @Override
    public void close() {
        BeforeClosedEvent event = new BeforeClosedEvent(this);
        fire(plugin -> plugin.beforeClosed(event));
        if (event.isCancel()) {
            record("close", "cancelled");
            return;
        }
        closed = true;
        record("closed", parameter.getFormId());
        EventObject released = new EventObject(this);
        fire(plugin -> plugin.pageRelease(released));
        PAGES.remove(pageId);
    }

    public boolean isClosed() {
        return closed;
    }

    /** Runs an operation of the form's metadata: before, the type's own part, after. */
    @Override
    public OperationResult invokeOperation(String key) {
        return invokeOperation(key, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String key, OperateOption option) {
        String type = meta.getOperationType(key);
        if (type == null) {
            throw new IllegalArgumentException("The form " + meta.getFormId() + " has no operation " + key);
        }
        int colon = type.indexOf(':');
        return new Operation(this, key, colon < 0 ? type : type.substring(0, colon), colon < 0 ? null : type.substring(colon + 1), option).run();
    }

    /** A person clicks a control. */
    public void click(String key) {
        Control control = getControl(key);
        if (control == null) {
            throw new IllegalArgumentException("The form " + meta.getFormId() + " has no control " + key);
        }
        control.click();
    }

    /** The plug-in hears item clicks on these items, or on the items of these toolbars. */
    public void addItemClickListener(AbstractFormPlugin plugin, String... keys) {
        for (String key : keys) {
            itemClickListeners.computeIfAbsent(key, k -> new ArrayList<>()).add(plugin);
        }
    }

    /**
     * A person clicks a toolbar item: beforeItemClick (which may cancel), itemClick for the
     * plug-ins listening to the item or its toolbar, treeToolbarClick for an item of a tree's
     * toolbar ("treeitem"), then the operation the item is bound to ("item:opKey").
     */
    public void item(String key) {
        String type = meta.getControlType(key);
        if (type == null || !(type.startsWith("item") || "treeitem".equals(type))) {
            throw new IllegalArgumentException("The form " + meta.getFormId() + " has no toolbar item " + key);
        }
        String operation = type.startsWith("item:") ? type.substring(5) : null;
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, key, operation);
        fire(plugin -> plugin.beforeItemClick(before));
        if (before.isCancel()) {
            return;
        }
        List<AbstractFormPlugin> listeners = new ArrayList<>(itemClickListeners.getOrDefault(key, Collections.emptyList()));
        meta.getContainerOf(key).forEach(toolbar -> listeners.addAll(itemClickListeners.getOrDefault(toolbar, Collections.emptyList())));
        ItemClickEvent event = new ItemClickEvent(this, key, operation);
        listeners.stream().distinct().forEach(plugin -> plugin.itemClick(event));
        if ("treeitem".equals(type)) {
            EventObject click = new EventObject(getControl(key));
            fire(plugin -> {
                if (plugin instanceof AbstractTreeListPlugin) {
                    ((AbstractTreeListPlugin) plugin).treeToolbarClick(click);
                }
            });
        }
        if (operation != null) {
            invokeOperation(operation);
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(message, options, ConfirmTypes.Default, listener);
    }

    @Override
    public void showConfirm(String title, String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(message, options, types, listener);
    }

    /** Shows a confirm box; the person's answer goes to the listener's plug-in (all plug-ins without one). */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        confirm = new Object[]{options, listener};
        record("confirm", message);
    }

    /** A person answers the open confirm box. */
    public void answer(boolean yes) {
        if (confirm == null) {
            throw new IllegalStateException("No confirm box is open on " + meta.getFormId());
        }
        MessageBoxOptions options = (MessageBoxOptions) confirm[0];
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[1];
        confirm = null;
        MessageBoxResult result = yes ? MessageBoxResult.Yes : options == MessageBoxOptions.YesNo ? MessageBoxResult.No : MessageBoxResult.Cancel;
        MessageBoxClosedEvent event = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        fire(plugin -> {
            if (listener.getClassName() == null || listener.getClassName().equals(plugin.getClass().getName())) {
                plugin.confirmCallBack(event);
            }
        });
    }

    /** Calls the plug-in a close callback names with the data a closed form returns. */
    public void callBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent event = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        fire(plugin -> {
            if (plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(event);
            }
        });
    }

    @Override
    public void showMessage(String message) {
        record("message", message);
    }

    @Override
    public void showMessage(String message, String detail, MessageTypes type) {
        record("message", message + " " + detail.replace('\n', ';'));
    }

    @Override
    public void showErrMessage(String message, String detail) {
        record("error", message + " " + detail);
    }

    @Override
    public void download(String url) {
        record("download", url);
    }

    /**
     * The client proxy records each method call on the view; the calls to a spreadsheet control
     * ("spread" in the metadata) are also kept by its Spread, so that what it shows can be read.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type != IClientViewProxy.class) {
            throw new IllegalArgumentException("No service " + type.getName());
        }
        return (T) (IClientViewProxy) (key, method, args) -> {
            String done = "spread".equals(meta.getControlType(key)) ? getSpread(key).apply(method, args) : Values.text(Arrays.asList(args));
            record("client", key + "." + method + " " + done);
        };
    }

    /** What the spreadsheet control of that key shows. */
    public Spread getSpread(String key) {
        return spreads.computeIfAbsent(key, k -> new Spread());
    }

    /** The spreadsheet controls that were sent calls, by key. */
    public Map<String, Spread> getSpreads() {
        return spreads;
    }

    /** A client control raises an event (a spreadsheet's cell edit, say); the plug-ins hear it through customEvent. */
    public void customEvent(String key, String eventName, Object args) {
        CustomEventArgs event = new CustomEventArgs(getControl(key), key, eventName, com.alibaba.fastjson.JSON.toJSONString(args));
        record("event", key + "." + eventName + " " + event.getEventArgs());
        fire(plugin -> plugin.customEvent(event));
    }

    @Override
    public String getPageId() {
        return pageId;
    }

    /**
     * A person opens the lookup of a base data field: the listeners may filter or cancel it,
     * then the list of the referenced entity is shown; picking a row there sets the field.
     */
    public void f7(String key, int row) {
        focus(key, row);
        BasedataEdit edit = getControl(key);
        ListShowParameter list;
        String entity = model.getDataEntity().getDynamicObjectType().getRefEntity(key);
        for (DynamicObjectType entry : meta.getEntityType().getEntries().values()) {
            if (entity == null) {
                entity = entry.getRefEntity(key);
            }
        }
        list = lookupParameter(entity, key, row);
        BeforeF7SelectEvent event = new BeforeF7SelectEvent(edit, row, list);
        edit.getBeforeF7SelectListeners().forEach(listener -> listener.beforeF7Select(event));
        if (event.isCancel()) {
            record("f7", key + " cancelled");
            return;
        }
        showForm(list);
    }

    /** The show parameter of the lookup list of an entity for the field (row) of this form. */
    protected ListShowParameter lookupParameter(String entity, String key, int row) {
        ListShowParameter list = new ListShowParameter();
        list.setFormId(entity);
        list.setBillFormId(entity);
        list.setAppId(parameter.getAppId());
        list.setLookUp(true);
        list.getOpenStyle().setShowType(ShowType.Modal);
        list.setCustomParam("lookupField", key);
        list.setCustomParam("lookupRow", row);
        return list;
    }

    /** A file put into an attachment panel; it is bound to the record when the record is saved. */
    public void upload(String panel, Path file) {
        uploads.computeIfAbsent(panel, k -> new ArrayList<>()).add(file);
        record("uploaded", panel + " " + file.getFileName());
    }

    /** The files put into an attachment panel and not yet bound to the record. */
    public List<Path> getUploads(String panel) {
        return uploads.getOrDefault(panel, Collections.emptyList());
    }

    /** The records an operation works on: the form's own data. */
    protected List<DynamicObject> targets() {
        return Collections.singletonList(model.getDataEntity());
    }

    /** After a save: the files uploaded are bound to the record and the form shows it in edit mode. */
    protected void saved(Object pk) throws IOException {
        for (Map.Entry<String, List<Path>> panel : uploads.entrySet()) {
            for (Path file : panel.getValue()) {
                Store.get().addAttachment(meta.getFormId(), pk, panel.getKey(), file);
            }
        }
        uploads.clear();
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(pk);
        }
        parameter.setStatus(OperationStatus.EDIT);
        model.setDataChanged(false);
    }

    /** Shows a new record: new data, afterCreateNewData and the binding events. */
    public void createNewData() {
        EventObject e = new EventObject(this);
        if (parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(null);
        }
        BizDataEventArgs newData = new BizDataEventArgs();
        fire(plugin -> plugin.createNewData(newData));
        if (newData.getDataEntity() != null) {
            model.createNewData((DynamicObject) newData.getDataEntity());
        } else {
            model.createNewData();
        }
        meta.getNewRows().forEach((entry, rows) -> {
            for (int i = 0; i < rows; i++) {
                model.getEntryEntity(entry).addNew();
            }
        });
        fire(plugin -> plugin.afterCreateNewData(e));
        fire(plugin -> plugin.beforeBindData(e));
        fire(plugin -> plugin.afterBindData(e));
    }

    /** Reloads the stored record. */
    protected void refresh() {
        Object pk = model.getDataEntity().getPkValue();
        if (!Values.isEmptyId(pk) && meta.getEntityType().getAlias() != null) {
            model.load(pk);
        }
    }

    @Override
    public void updateView(String key, int row) {
        // the model is what this host shows, so there is nothing to send again
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> properties) {
        properties.forEach((property, value) -> setClientProperty(key, property, value));
    }
}
