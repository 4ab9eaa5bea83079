// Stands in for the host platform: the data store, an H2 database in this process (setting fpm.db.url).
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Tables follow the metadata: the header table has "fid" and one "f<field>" column a field (or
 * the column the metadata's "columns" names), an
 * entry table "fentryid", "fid" and "fseq" (a sub-entry "fdetailid" and "fentryid"), mltext
 * fields live in "<table>_l" (fpkid, fid, flocaleid, f<field>) and mulbasedata fields in
 * "<table>_<field>" (fpkid, fid, fbasedataid). Tables are made on first use. Files attached to
 * forms are copied to the folder of setting fpm.files.dir and listed in t_host_attachment, the
 * table of the host's entity bos_attachment.
 */
public final class Store {

    private static final String[] ID_COLUMNS = {"fid", "fentryid", "fdetailid"};
    private static Store instance;

    private final Connection connection;
    private final Set<String> ready = new HashSet<>();

    private Store(String url) throws SQLException {
        connection = DriverManager.getConnection(url, "sa", "");
        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE SEQUENCE IF NOT EXISTS t_host_ids START WITH 100001");
            statement.execute("CREATE TABLE IF NOT EXISTS t_host_attachment (fid BIGINT PRIMARY KEY, fformid VARCHAR,"
                    + " fpkid VARCHAR, fpanel VARCHAR, fname VARCHAR, fsize BIGINT, fpath VARCHAR, fnumber VARCHAR, fextname VARCHAR, fbillstatus VARCHAR)");
        }
    }

    public static synchronized Store get() {
        if (instance == null) {
            try {
                instance = new Store(System.getProperty("fpm.db.url", "jdbc:h2:mem:fpm;DB_CLOSE_DELAY=-1"));
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return instance;
    }

    /** Drops every table, so that the next use starts on an empty store. */
    public static synchronized void reset() {
        if (instance != null) {
            instance.execute("DROP ALL OBJECTS");
            instance = null;
        }
    }

    public Connection getConnection() {
        return connection;
    }

    public long newId() {
        try (Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery("SELECT NEXT VALUE FOR t_host_ids")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The object of an entity with that id, or null. */
    public DynamicObject load(String entity, Object id) {
        if (Values.isEmptyId(id)) {
            return null;
        }
        DynamicObjectType type = Metadata.form(entity).getEntityType();
        List<DynamicObject> rows = read(type, 0, " WHERE fid = ?", Values.toId(type, id));
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Every stored object of an entity. */
    public List<DynamicObject> loadAll(DynamicObjectType type) {
        return read(type, 0, "");
    }

    public boolean exists(DynamicObjectType type, Object id) {
        ensure(type, 0);
        return !Values.isEmptyId(id) && !query("SELECT fid FROM " + type.getAlias() + " WHERE fid = ?", Values.toId(type, id)).isEmpty();
    }

    /** Writes the whole object with its entries; a new object gets its id here. */
    public void save(DynamicObject object) {
        DynamicObjectType type = object.getDynamicObjectType();
        boolean exists = exists(type, object.getPkValue());
        if (!exists) {
            if (Values.isEmptyId(object.getPkValue())) {
                object.set("id", newId());
            }
            insert(object, 0, null);
            return;
        }
        writeColumns(object, type.getFieldTypes().keySet());
        deleteChildren(type, 0, list(object.getPkValue()));
        writeChildren(object, 0);
        clearChanged(object);
    }

    /** Writes only the fields set since the object was made or loaded; an object not stored yet is saved whole. */
    public void update(DynamicObject object) {
        DynamicObjectType type = object.getDynamicObjectType();
        if (!exists(type, object.getPkValue())) {
            save(object);
            return;
        }
        writeColumns(object, object.getChangedKeys());
        Object id = Values.toId(object.getPkValue());
        for (String key : object.getChangedKeys()) {
            String fieldType = type.getFieldType(key);
            if ("mltext".equals(fieldType)) {
                execute("DELETE FROM " + type.getAlias() + "_l WHERE fid = ?", id);
                writeLocales(object, 0);
            } else if (fieldType != null && fieldType.startsWith("mulbasedata:")) {
                execute("DELETE FROM " + type.getAlias() + "_" + key + " WHERE fid = ?", id);
                writeMulBasedata(object, key, 0);
            }
        }
        for (DynamicObjectType entry : type.getEntries().values()) {
            DynamicObjectCollection rows = object.getDynamicObjectCollection(entry.getName());
            if (object.getChangedKeys().contains(entry.getName()) || rows.stream().anyMatch(r -> !r.getChangedKeys().isEmpty())) {
                List<Object> ids = column("SELECT fentryid FROM " + entry.getAlias() + " WHERE fid = ?", id);
                deleteChildren(entry, 1, ids);
                execute("DELETE FROM " + entry.getAlias() + " WHERE fid = ?", id);
                insertRows(rows, 1, id);
            }
        }
        clearChanged(object);
    }

    /** Deletes the objects of an entity with those ids, with their entries; returns how many there were. */
    public int delete(DynamicObjectType type, Collection<?> ids) {
        ensure(type, 0);
        List<Object> keys = new ArrayList<>();
        ids.forEach(id -> keys.add(Values.toId(id)));
        deleteChildren(type, 0, keys);
        return execute("DELETE FROM " + type.getAlias() + " WHERE fid = ANY(?)", (Object) keys.toArray());
    }

    /** Loads a JSON file of the form {"entity": [{"field": value, "entry": [{...}]}]} into the store. */
    public int loadData(Path file) throws IOException {
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8), Feature.OrderedField);
        int count = 0;
        for (String entity : data.keySet()) {
            for (Object record : data.getJSONArray(entity)) {
                DynamicObject object = new DynamicObject(Metadata.form(entity).getEntityType());
                fill(object, (JSONObject) record);
                save(object);
                count++;
            }
        }
        return count;
    }

    /** The folder of the host's files (setting fpm.files.dir). */
    public static Path filesFolder() {
        return Paths.get(System.getProperty("fpm.files.dir", "target/host-files"));
    }

    /** Copies a file to the files folder and lists it under the panel of a form's record. */
    public void addAttachment(String formId, Object pk, String panel, Path file) throws IOException {
        Path folder = filesFolder();
        Files.createDirectories(folder);
        long id = newId();
        Path copy = folder.resolve(id + "-" + file.getFileName());
        Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
        execute("INSERT INTO t_host_attachment (fid, fformid, fpkid, fpanel, fname, fsize, fpath) VALUES (?, ?, ?, ?, ?, ?, ?)", id, formId, String.valueOf(pk), panel,
                file.getFileName().toString(), Files.size(copy), copy.toString());
    }

    /** The files under the panel of a form's record: uid, name, size and url of each. */
    public List<Map<String, Object>> attachments(String formId, Object pk, String panel) {
        List<Map<String, Object>> files = new ArrayList<>();
        for (Map<String, Object> row : query("SELECT * FROM t_host_attachment WHERE fformid = ? AND fpkid = ? AND fpanel = ? ORDER BY fid",
                formId, String.valueOf(pk), panel)) {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("uid", row.get("FID"));
            file.put("name", row.get("FNAME"));
            file.put("size", row.get("FSIZE"));
            file.put("url", row.get("FPATH"));
            files.add(file);
        }
        return files;
    }

    /** Runs SQL with parameters; returns the update count. */
    public int execute(String sql, Object... args) {
        try (PreparedStatement statement = prepare(sql, args)) {
            statement.execute();
            return Math.max(statement.getUpdateCount(), 0);
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    /** Runs a query with parameters; each row maps the upper-case column labels to values. */
    public List<Map<String, Object>> query(String sql, Object... args) {
        try (PreparedStatement statement = prepare(sql, args); ResultSet rs = statement.executeQuery()) {
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.put(rs.getMetaData().getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                rows.add(row);
            }
            return rows;
        } catch (SQLException e) {
            throw new IllegalStateException(sql + ": " + e.getMessage(), e);
        }
    }

    private List<Object> column(String sql, Object... args) {
        List<Object> values = new ArrayList<>();
        query(sql, args).forEach(row -> values.add(row.values().iterator().next()));
        return values;
    }

    private PreparedStatement prepare(String sql, Object... args) throws SQLException {
        PreparedStatement statement = connection.prepareStatement(sql);
        for (int i = 0; i < args.length; i++) {
            statement.setObject(i + 1, args[i]);
        }
        return statement;
    }

    private void fill(DynamicObject object, JSONObject record) {
        DynamicObjectType type = object.getDynamicObjectType();
        for (String key : record.keySet()) {
            String fieldType = type.getFieldType(key);
            if ("entry".equals(fieldType)) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                record.getJSONArray(key).forEach(row -> fill(rows.addNew(), (JSONObject) row));
            } else if (fieldType != null && fieldType.startsWith("mulbasedata:")) {
                DynamicObjectCollection rows = object.getDynamicObjectCollection(key);
                record.getJSONArray(key).forEach(id -> rows.addNew().set("fbasedataid", Values.toId(id)));
            } else if (fieldType == null) {
                throw new IllegalArgumentException("The property " + key + " is not in " + type.getName());
            } else {
                object.set(key, Values.convert(fieldType, record.get(key)));
            }
        }
    }

    // ---- tables

    private void ensure(DynamicObjectType type, int depth) {
        if (type.getAlias() == null || !ready.add(type.getAlias())) {
            return;
        }
        StringBuilder columns = new StringBuilder(ID_COLUMNS[depth] + " " + sqlType(type.getFieldType("id")) + " PRIMARY KEY");
        if (depth > 0) {
            columns.append(", ").append(ID_COLUMNS[depth - 1]).append(" BIGINT, fseq INT");
        }
        List<String> locales = new ArrayList<>();
        for (Map.Entry<String, String> field : type.getFieldTypes().entrySet()) {
            String key = field.getKey();
            String fieldType = field.getValue();
            if ("mltext".equals(fieldType)) {
                locales.add("f" + key + " VARCHAR");
            } else if (fieldType.startsWith("mulbasedata:")) {
                execute("CREATE TABLE IF NOT EXISTS " + type.getAlias() + "_" + key
                        + " (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid " + sqlType("basedata" + fieldType.substring(3)) + ")");
            } else if (!"id".equals(key) && !"seq".equals(key)) {
                columns.append(", ").append(type.getColumn(key)).append(' ').append(sqlType(fieldType));
            }
        }
        execute("CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + columns + ")");
        if (!locales.isEmpty()) {
            execute("CREATE TABLE IF NOT EXISTS " + type.getAlias() + "_l (fpkid BIGINT PRIMARY KEY, fid BIGINT, flocaleid VARCHAR, "
                    + String.join(", ", locales) + ")");
        }
        type.getEntries().values().forEach(entry -> ensure(entry, depth + 1));
    }

    private static String sqlType(String fieldType) {
        switch (fieldType) {
            case "integer":
                return "INT";
            case "long":
                return "BIGINT";
            case "decimal":
                return "DECIMAL(28, 10)";
            case "date":
                return "TIMESTAMP";
            case "boolean":
                return "CHAR(1)";
            default:
                if (fieldType.startsWith("basedata:")) {
                    return sqlType(Metadata.form(fieldType.substring("basedata:".length())).getEntityType().getFieldType("id"));
                }
                return "VARCHAR";
        }
    }

    private static boolean isColumn(String key, String fieldType) {
        return fieldType != null && !"id".equals(key) && !"seq".equals(key) && !"entry".equals(fieldType)
                && !"mltext".equals(fieldType) && !fieldType.startsWith("mulbasedata:");
    }

    private static Object toColumn(DynamicObject object, String key, String fieldType) {
        if (fieldType.startsWith("basedata:")) {
            Object id = object.get(key + "_id");
            return Values.isEmptyId(id) ? null : Values.toId(Metadata.form(fieldType.substring(9)).getEntityType(), id);
        }
        if (fieldType.startsWith("itemclass:")) {
            Object id = object.get(key + "_id");
            return Values.isEmptyId(id) ? null : Values.toId(id).toString();
        }
        Object value = object.get(key);
        if (value instanceof Date) {
            return new Timestamp(((Date) value).getTime());
        }
        if ("boolean".equals(fieldType)) {
            return Boolean.TRUE.equals(Values.convert(fieldType, value)) ? "1" : "0";
        }
        return value != null && ("text".equals(fieldType) || "combo".equals(fieldType)) ? value.toString() : value;
    }

    private static Object fromColumn(Object value, String fieldType) {
        if (value instanceof Timestamp) {
            return new Date(((Timestamp) value).getTime());
        }
        return fieldType.startsWith("basedata:") ? value : Values.convert(fieldType, value);
    }

    // ---- reading

    private List<DynamicObject> read(DynamicObjectType type, int depth, String where, Object... args) {
        return read(type, depth, new HashMap<>(), where, args);
    }

    /** Reads rows with what they own; for entry rows, owners gets the id of the row that owns each. */
    private List<DynamicObject> read(DynamicObjectType type, int depth, Map<DynamicObject, Object> owners, String where, Object... args) {
        ensure(type, depth);
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        String idColumn = ID_COLUMNS[depth];
        List<Map<String, Object>> rows = query("SELECT * FROM " + type.getAlias() + where
                + (depth == 0 ? " ORDER BY fid" : " ORDER BY fseq"), args);
        List<DynamicObject> objects = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            DynamicObject object = new DynamicObject(type);
            object.set("id", row.get(idColumn.toUpperCase()));
            if (depth > 0) {
                object.set("seq", row.get("FSEQ"));
                owners.put(object, row.get(ID_COLUMNS[depth - 1].toUpperCase()));
            }
            for (Map.Entry<String, String> field : type.getFieldTypes().entrySet()) {
                if (isColumn(field.getKey(), field.getValue())) {
                    object.set(field.getKey(), fromColumn(row.get(type.getColumn(field.getKey()).toUpperCase()), field.getValue()));
                }
            }
            byId.put(object.getPkValue(), object);
            objects.add(object);
        }
        if (!objects.isEmpty()) {
            readChildren(type, depth, byId);
        }
        objects.forEach(object -> object.getChangedKeys().clear());
        return objects;
    }

    private void readChildren(DynamicObjectType type, int depth, Map<Object, DynamicObject> byId) {
        Object[] ids = byId.keySet().toArray();
        for (Map.Entry<String, String> field : type.getFieldTypes().entrySet()) {
            if ("mltext".equals(field.getValue())) {
                for (Map<String, Object> row : query("SELECT * FROM " + type.getAlias() + "_l WHERE fid = ANY(?)", (Object) ids)) {
                    DynamicObject owner = byId.get(row.get("FID"));
                    LocaleString value = (LocaleString) owner.get(field.getKey());
                    if (value == null) {
                        value = new LocaleString();
                        owner.set(field.getKey(), value);
                    }
                    value.put((String) row.get("FLOCALEID"), (String) row.get(("f" + field.getKey()).toUpperCase()));
                }
            } else if (field.getValue().startsWith("mulbasedata:")) {
                for (Map<String, Object> row : query("SELECT * FROM " + type.getAlias() + "_" + field.getKey()
                        + " WHERE fid = ANY(?) ORDER BY fpkid", (Object) ids)) {
                    DynamicObject item = byId.get(row.get("FID")).getDynamicObjectCollection(field.getKey()).addNew();
                    item.set("id", row.get("FPKID"));
                    item.set("fbasedataid", row.get("FBASEDATAID"));
                }
            }
        }
        for (DynamicObjectType entry : type.getEntries().values()) {
            Map<DynamicObject, Object> owners = new HashMap<>();
            for (DynamicObject row : read(entry, depth + 1, owners, " WHERE " + ID_COLUMNS[depth] + " = ANY(?)", (Object) ids)) {
                byId.get(owners.get(row)).getDynamicObjectCollection(entry.getName()).add(row);
            }
        }
    }

    // ---- writing

    private void insert(DynamicObject object, int depth, Object ownerId) {
        DynamicObjectType type = object.getDynamicObjectType();
        ensure(type, depth);
        List<String> columns = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        columns.add(ID_COLUMNS[depth]);
        args.add(Values.toId(type, object.getPkValue()));
        if (depth > 0) {
            columns.add(ID_COLUMNS[depth - 1]);
            args.add(ownerId);
            columns.add("fseq");
            args.add(object.getInt("seq"));
        }
        for (Map.Entry<String, String> field : type.getFieldTypes().entrySet()) {
            if (isColumn(field.getKey(), field.getValue())) {
                columns.add(type.getColumn(field.getKey()));
                args.add(toColumn(object, field.getKey(), field.getValue()));
            }
        }
        execute("INSERT INTO " + type.getAlias() + " (" + String.join(", ", columns) + ") VALUES ("
                + String.join(", ", Collections.nCopies(columns.size(), "?")) + ")", args.toArray());
        writeChildren(object, depth);
        object.getChangedKeys().clear();
    }

    private void writeColumns(DynamicObject object, Collection<String> keys) {
        DynamicObjectType type = object.getDynamicObjectType();
        List<String> sets = new ArrayList<>();
        List<Object> args = new ArrayList<>();
        for (String key : keys) {
            String fieldType = type.getFieldType(key);
            if (isColumn(key, fieldType)) {
                sets.add(type.getColumn(key) + " = ?");
                args.add(toColumn(object, key, fieldType));
            }
        }
        if (!sets.isEmpty()) {
            args.add(Values.toId(object.getPkValue()));
            execute("UPDATE " + type.getAlias() + " SET " + String.join(", ", sets) + " WHERE fid = ?", args.toArray());
        }
    }

    private void writeChildren(DynamicObject object, int depth) {
        DynamicObjectType type = object.getDynamicObjectType();
        writeLocales(object, depth);
        for (Map.Entry<String, String> field : type.getFieldTypes().entrySet()) {
            if (field.getValue().startsWith("mulbasedata:")) {
                writeMulBasedata(object, field.getKey(), depth);
            }
        }
        for (DynamicObjectType entry : type.getEntries().values()) {
            insertRows(object.getDynamicObjectCollection(entry.getName()), depth + 1, Values.toId(object.getPkValue()));
        }
    }

    private void insertRows(DynamicObjectCollection rows, int depth, Object ownerId) {
        int seq = 1;
        for (DynamicObject row : rows) {
            if (Values.isEmptyId(row.getPkValue())) {
                row.set("id", newId());
            }
            row.set("seq", seq++);
            insert(row, depth, ownerId);
        }
    }

    private void writeLocales(DynamicObject object, int depth) {
        DynamicObjectType type = object.getDynamicObjectType();
        Map<String, Map<String, Object>> byLocale = new LinkedHashMap<>();
        for (Map.Entry<String, String> field : type.getFieldTypes().entrySet()) {
            if ("mltext".equals(field.getValue()) && object.get(field.getKey()) != null) {
                LocaleString value = (LocaleString) Values.convert("mltext", object.get(field.getKey()));
                value.forEach((locale, text) -> byLocale.computeIfAbsent(locale, k -> new HashMap<>()).put("f" + field.getKey(), text));
            }
        }
        for (Map.Entry<String, Map<String, Object>> locale : byLocale.entrySet()) {
            List<String> columns = new ArrayList<>(locale.getValue().keySet());
            List<Object> args = new ArrayList<>();
            args.add(newId());
            args.add(Values.toId(object.getPkValue()));
            args.add(locale.getKey());
            columns.forEach(column -> args.add(locale.getValue().get(column)));
            execute("INSERT INTO " + type.getAlias() + "_l (fpkid, fid, flocaleid" + (columns.isEmpty() ? "" : ", ")
                    + String.join(", ", columns) + ") VALUES (?, ?, ?" + String.join("", Collections.nCopies(columns.size(), ", ?"))
                    + ")", args.toArray());
        }
    }

    private void writeMulBasedata(DynamicObject object, String key, int depth) {
        String table = object.getDynamicObjectType().getAlias() + "_" + key;
        for (DynamicObject item : object.getDynamicObjectCollection(key)) {
            if (Values.isEmptyId(item.getPkValue())) {
                item.set("id", newId());
            }
            execute("INSERT INTO " + table + " (fpkid, fid, fbasedataid) VALUES (?, ?, ?)", item.getPkValue(),
                    Values.toId(object.getPkValue()), Values.toId(item.get("fbasedataid_id")));
        }
    }

    /** Deletes what the rows with those ids own: their languages, mulbasedata rows and entries. */
    private void deleteChildren(DynamicObjectType type, int depth, List<Object> ids) {
        if (ids.isEmpty()) {
            return;
        }
        Object[] keys = ids.toArray();
        for (Map.Entry<String, String> field : type.getFieldTypes().entrySet()) {
            if ("mltext".equals(field.getValue())) {
                execute("DELETE FROM " + type.getAlias() + "_l WHERE fid = ANY(?)", (Object) keys);
            } else if (field.getValue().startsWith("mulbasedata:")) {
                execute("DELETE FROM " + type.getAlias() + "_" + field.getKey() + " WHERE fid = ANY(?)", (Object) keys);
            }
        }
        for (DynamicObjectType entry : type.getEntries().values()) {
            String ownerColumn = ID_COLUMNS[depth];
            deleteChildren(entry, depth + 1, column("SELECT " + ID_COLUMNS[depth + 1] + " FROM " + entry.getAlias()
                    + " WHERE " + ownerColumn + " = ANY(?)", (Object) keys));
            execute("DELETE FROM " + entry.getAlias() + " WHERE " + ownerColumn + " = ANY(?)", (Object) keys);
        }
    }

    private static void clearChanged(DynamicObject object) {
        object.getChangedKeys().clear();
        for (DynamicObjectType entry : object.getDynamicObjectType().getEntries().values()) {
            object.getDynamicObjectCollection(entry.getName()).forEach(Store::clearChanged);
        }
    }

    private static List<Object> list(Object id) {
        List<Object> ids = new ArrayList<>();
        ids.add(Values.toId(id));
        return ids;
    }
}
