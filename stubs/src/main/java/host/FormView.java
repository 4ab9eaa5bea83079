// Stands in for the host platform: an open form; it records what a person would see.
package host;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The view, model, page cache and controls of one form, with the plug-ins its metadata lists.
 * Notifications, forms shown, data returned, visibility and client properties are kept here
 * and each is recorded as a line ("tip: ...") in the view's and the session's records.
 */
public class FormView implements IFormView {

    protected final Session session;
    protected final Metadata meta;
    private final FormShowParameter parameter;
    private final FormView parent;
    private final DataModel model;
    private final Map<String, String> pageCache = new HashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<String> records = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Object> clientProperties = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final Map<String, List<Path>> uploads = new LinkedHashMap<>();
    private Object returnData;
    private boolean closed;

    public FormView(Session session, Metadata meta, FormShowParameter parameter, FormView parent, List<String> pluginClasses) {
        this.session = session;
        this.meta = meta;
        this.parameter = parameter;
        this.parent = parent;
        this.model = new DataModel(meta.getEntityType());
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

    /** Calls an event on every plug-in, in the metadata's order. */
    public void fire(Consumer<AbstractFormPlugin> event) {
        new ArrayList<>(plugins).forEach(event);
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    public Metadata getMetadata() {
        return meta;
    }

    public FormView getParent() {
        return parent;
    }

    public void record(String kind, String text) {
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

    private Control createControl(String key) {
        String fieldType = meta.getEntityType().getFieldType(key);
        if (fieldType == null) {
            fieldType = meta.getEntityType().getEntries().values().stream().map(entry -> entry.getFieldType(key))
                    .filter(type -> type != null).findFirst().orElse(null);
        }
        if ("date".equals(fieldType)) {
            return new DateTimeEdit(key, this);
        }
        if (fieldType != null) {
            return new FieldEdit(key, this);
        }
        return meta.getControlType(key) == null ? null : new Control(key, this);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
            record("visible", key + "=" + visible);
        }
    }

    /** False once a plug-in hid the control. */
    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public void setClientProperty(String key, String property, Object value) {
        clientProperties.put(key + "." + property, value);
        record("client", key + "." + property + "=" + Values.text(value));
    }

    public Object getClientProperty(String key, String property) {
        return clientProperties.get(key + "." + property);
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
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
        record("shown", parameter.toString());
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

    @Override
    public void close() {
        closed = true;
        record("closed", parameter.getFormId());
    }

    public boolean isClosed() {
        return closed;
    }

    /** Runs an operation of the form's metadata: before, the type's own part, after. */
    public OperationResult invokeOperation(String key) {
        String type = meta.getOperationType(key);
        if (type == null) {
            throw new IllegalArgumentException("The form " + meta.getFormId() + " has no operation " + key);
        }
        return new Operation(this, key, type).run();
    }

    /** A file put into an attachment panel; it is bound to the record when the record is saved. */
    public void upload(String panel, Path file) {
        uploads.computeIfAbsent(panel, k -> new ArrayList<>()).add(file);
        record("uploaded", panel + " " + file.getFileName());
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
    }

    /** Reloads the stored record. */
    protected void refresh() {
        Object pk = model.getDataEntity().getPkValue();
        if (!Values.isEmptyId(pk) && meta.getEntityType().getAlias() != null) {
            model.load(pk);
        }
    }
}
