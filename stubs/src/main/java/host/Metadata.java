// Stands in for the host platform: reads form and entity metadata from metadata/<formId>.json on the class path.
package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;

/**
 * One form: its type (bill, basedata, dynamic, report), its entity, the plug-ins of the form and
 * of its list, its controls (a list of keys makes a container of those controls), its
 * operations with their types, the items of its combo fields ("combos"), the columns of its list
 * ("listColumns") and the table columns of fields not stored in "f" + key ("columns"). An entity
 * and each entry may have a "caption" and field "captions" (the names a person reads in field
 * lists), "mustInput" (the fields a record must fill) and "defaults" (the values new objects'
 * fields start with). A bill may name its main org field ("mainOrg") with that org's function
 * ("orgFunc"), captions of its operations ("operationNames") and the operations its list runs
 * with no row selected besides those of types new, refresh and importdata ("noSelection"). A
 * form with "entity" (a mobile form, say) works on the entity of that other form and has its
 * operations too.
 */
public final class Metadata {

    private static final Map<String, Metadata> CACHE = new HashMap<>();

    private final String formId;
    private final String type;
    private final String appId;
    private final MainEntityType entityType;
    private final List<String> plugins;
    private final List<String> listPlugins;
    private final List<String> listColumns;
    private final Map<String, String> controls;
    private final Map<String, String> operations;
    private final Map<String, String> operationNames;
    private final List<String> noSelection;
    private final Map<String, Map<String, String>> combos = new LinkedHashMap<>();
    private final Map<String, List<String>> containers = new LinkedHashMap<>();
    private final Map<String, Integer> newRows = new LinkedHashMap<>();

    private Metadata(String formId, JSONObject json) {
        this.formId = formId;
        this.appId = json.getString("app");
        if (json.containsKey("entity")) {
            Metadata entity = form(json.getString("entity"));
            this.type = entity.type;
            this.entityType = entity.entityType;
            this.newRows.putAll(entity.newRows);
        } else {
            this.type = json.getString("type");
            this.entityType = "bill".equals(type) ? new BillEntityType(formId, json.getString("table"))
                    : "basedata".equals(type) ? new BasedataEntityType(formId, json.getString("table"))
                    : new MainEntityType(formId, json.getString("table"));
            readFields(entityType, json);
            entityType.setAppId(appId);
            entityType.setMainOrg(json.getString("mainOrg"), json.getString("orgFunc"));
            JSONObject entries = json.getJSONObject("entries");
            if (entries != null) {
                entries.keySet().forEach(key -> newRows.put(key, entries.getJSONObject(key).getIntValue("newRows")));
            }
        }
        this.plugins = strings(json, "plugins");
        this.listPlugins = strings(json, "listPlugins");
        this.listColumns = strings(json, "listColumns");
        this.controls = new LinkedHashMap<>();
        JSONObject controlsJson = json.getJSONObject("controls");
        if (controlsJson != null) {
            controlsJson.forEach((key, value) -> {
                if (value instanceof JSONArray) {
                    controls.put(key, "container");
                    containers.put(key, ((JSONArray) value).toJavaList(String.class));
                } else {
                    controls.put(key, String.valueOf(value));
                }
            });
        }
        this.operations = new LinkedHashMap<>();
        if (json.containsKey("entity")) {
            operations.putAll(form(json.getString("entity")).operations);
        }
        operations.putAll(map(json, "operations"));
        this.operationNames = map(json, "operationNames");
        this.noSelection = strings(json, "noSelection");
        JSONObject combosJson = json.getJSONObject("combos");
        if (combosJson != null) {
            combosJson.keySet().forEach(key -> combos.put(key, map(combosJson, key)));
            combos.keySet().forEach(key -> entityType.setComboItems(key, getComboItems(key)));
        }
    }

    public static boolean exists(String formId) {
        return CACHE.containsKey(formId) || resource(formId) != null;
    }

    /** The metadata of a form; an unknown form id is an error. */
    public static synchronized Metadata form(String formId) {
        Metadata meta = CACHE.get(formId);
        if (meta == null) {
            try (InputStream in = resource(formId)) {
                if (in == null) {
                    throw new IllegalArgumentException("No metadata for form " + formId);
                }
                meta = new Metadata(formId, JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8), Feature.OrderedField));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            CACHE.put(formId, meta);
        }
        return meta;
    }

    public String getFormId() {
        return formId;
    }

    public String getType() {
        return type;
    }

    /** The app the form belongs to; forms opened from the console are opened in it. */
    public String getAppId() {
        return appId;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    /**
     * The columns of the entity's list ("listColumns"), or none when the list shows the header
     * fields. A column "entry.field" makes the list show one row an entry row.
     */
    public List<String> getListColumns() {
        return listColumns;
    }

    /** How many empty rows each entry of a new record starts with (an entry's "newRows"). */
    public Map<String, Integer> getNewRows() {
        return newRows;
    }

    /** The control type of a key in "controls", or null. */
    public String getControlType(String key) {
        return controls.get(key);
    }

    /** The keys of the controls of a type. */
    public List<String> getControlKeys(String type) {
        List<String> keys = new ArrayList<>();
        controls.forEach((key, controlType) -> {
            if (type.equals(controlType)) {
                keys.add(key);
            }
        });
        return keys;
    }

    /** The keys of the controls inside a container (a control given as a list in "controls"). */
    public List<String> getControlItems(String key) {
        return containers.getOrDefault(key, Collections.emptyList());
    }

    /** The containers (toolbars, panels) that hold the control. */
    public List<String> getContainerOf(String key) {
        List<String> holders = new ArrayList<>();
        containers.forEach((container, items) -> {
            if (items.contains(key)) {
                holders.add(container);
            }
        });
        return holders;
    }

    /** The items of a combo field that "combos" lists (value to caption), in their order. */
    public List<ValueMapItem> getComboItems(String key) {
        List<ValueMapItem> items = new ArrayList<>();
        combos.getOrDefault(key, Collections.emptyMap()).forEach((value, caption) -> {
            ValueMapItem item = new ValueMapItem();
            item.setValue(value);
            item.setName(new LocaleString(caption));
            items.add(item);
        });
        return items;
    }

    /**
     * The operation type of a key, or null when the form has no such operation. A type may
     * carry a parameter after a colon, e.g. "deleteentry:entryentity".
     */
    public String getOperationType(String key) {
        return operations.get(key);
    }

    /** The operations by key, with their types. */
    public Map<String, String> getOperations() {
        return Collections.unmodifiableMap(operations);
    }

    /** Whether the list runs the operation only on selected rows, as it does unless its type or "noSelection" frees it. */
    public boolean needsSelection(String key) {
        return !noSelection.contains(key) && !Arrays.asList("new", "refresh", "importdata").contains(operations.get(key).split(":")[0]);
    }

    /** The caption of an operation ("operationNames"); its key when the metadata names none. */
    public String getOperationName(String key) {
        return operationNames.getOrDefault(key, key);
    }

    private static void readFields(EntityType entityType, JSONObject json) {
        map(json, "fields").forEach(entityType::addField);
        map(json, "columns").forEach(entityType::setColumn);
        map(json, "captions").forEach(entityType::setCaption);
        strings(json, "mustInput").forEach(entityType::setMustInput);
        map(json, "defaults").forEach(entityType::setDefaultValue);
        entityType.setDisplayName(json.getString("caption"));
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String key : entries.keySet()) {
                JSONObject entry = entries.getJSONObject(key);
                EntityType entryType = new EntryType(key, entry.getString("table"));
                entryType.addField("seq", "integer");
                readFields(entryType, entry);
                entityType.addEntry(entryType);
            }
        }
    }

    private static List<String> strings(JSONObject json, String key) {
        return json.containsKey(key) ? json.getJSONArray(key).toJavaList(String.class) : Collections.emptyList();
    }

    private static Map<String, String> map(JSONObject json, String key) {
        Map<String, String> map = new LinkedHashMap<>();
        JSONObject object = json.getJSONObject(key);
        if (object != null) {
            object.forEach((k, v) -> map.put(k, String.valueOf(v)));
        }
        return map;
    }

    private static InputStream resource(String formId) {
        return Metadata.class.getClassLoader().getResourceAsStream("metadata/" + formId + ".json");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
