// Stands in for the host platform: evaluates QFilters on loaded objects and runs entity queries.
package host;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * A property path walks basedata references and entry rows (a number stands for itself, as in
 * "1 = 1"; an item class field at the end of a path is its id); a filter holds when any value on its path matches, and the nested filters are
 * applied in order. A query gives one flat row a
 * header, or one an entry row when a selected path goes through an entry.
 */
public final class Filters {

    private Filters() {
    }

    /** The stored objects of an entity that all filters hold for. */
    public static List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> objects = new ArrayList<>();
        // Unlike the platform, which turns the filters into a database query, this stub reads
        // every object of the entity that Store has loaded and tests each one in memory.
        for (DynamicObject object : Store.get().loadAll(Metadata.form(entity).getEntityType())) {
            if (test(filters, object, Collections.emptyMap())) {
                objects.add(object);
            }
        }
        return objects;
    }

    /** Flat rows of the selected paths ("a.b", "a.b as c"), keyed by alias or path. */
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType headerType = Metadata.form(entity).getEntityType();
        Map<String, String> columns = new LinkedHashMap<>();
        for (String field : selectFields.split(",")) {
            String[] parts = field.trim().split("(?i)\\s+as\\s+");
            if (!parts[0].isEmpty()) {
                columns.put(parts.length > 1 ? parts[1].trim() : parts[0], parts[0]);
            }
        }
        String entry = null;
        for (String path : columns.values()) {
            String first = path.split("\\.")[0];
            if (headerType.getEntryType(first) != null) {
                entry = first;
                break;
            }
        }
        DynamicObjectType rowType = new DynamicObjectType(entity, null);
        columns.keySet().forEach(key -> rowType.addField(key, "any"));
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        // Unlike the platform's query, which runs on the database, the rows here come only from
        // objects Store has loaded. Each header gives one row, or each row of the first entry
        // named in the selected paths gives one.
        for (DynamicObject object : Store.get().loadAll(headerType)) {
            List<Map<String, DynamicObject>> bindings = new ArrayList<>();
            if (entry == null) {
                bindings.add(Collections.emptyMap());
            } else {
                for (DynamicObject row : object.getDynamicObjectCollection(entry)) {
                    bindings.add(Collections.singletonMap(entry, row));
                }
            }
            for (Map<String, DynamicObject> bound : bindings) {
                if (test(filters, object, bound)) {
                    DynamicObject row = result.addNew();
                    columns.forEach((key, path) -> {
                        List<Object> values = values(object, path, bound);
                        row.set(key, plain(values.isEmpty() ? null : values.get(0)));
                    });
                    row.getChangedKeys().clear();
                }
            }
        }
        return result;
    }

    public static boolean test(QFilter[] filters, DynamicObject object, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !test(filter, object, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    public static boolean test(QFilter filter, DynamicObject object, Map<String, DynamicObject> bound) {
        boolean result = false;
        for (Object value : values(object, filter.getProperty(), bound)) {
            if (matches(plain(value), filter.getCP().trim().toLowerCase(), filter.getValue())) {
                result = true;
                break;
            }
        }
        for (QFilter.QFilterNest nest : filter.getNests(false)) {
            boolean next = test(nest.getFilter(), object, bound);
            result = "or".equals(nest.getOp()) ? result || next : result && next;
        }
        return result;
    }

    /** The values on a path; an entry bound to a row gives that row only. */
    public static List<Object> values(DynamicObject object, String path, Map<String, DynamicObject> bound) {
        List<Object> current = new ArrayList<>();
        if (path.trim().matches("\\d+")) {
            current.add(Long.valueOf(path.trim()));
            return current;
        }
        current.add(object);
        String[] segments = path.trim().split("\\.");
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            List<Object> next = new ArrayList<>();
            for (Object item : current) {
                if (!(item instanceof DynamicObject)) {
                    next.add(null);
                    continue;
                }
                DynamicObject dynamicObject = (DynamicObject) item;
                String fieldType = dynamicObject.getDynamicObjectType().getFieldType(segment);
                boolean itemClass = fieldType != null && fieldType.startsWith("itemclass:");
                if (fieldType != null && (fieldType.startsWith("basedata:") || itemClass) && i + 1 < segments.length && "id".equals(segments[i + 1])
                        || itemClass && i + 1 == segments.length) {
                    next.add(dynamicObject.get(segment + "_id"));
                } else if ("entry".equals(fieldType) && bound.containsKey(segment)) {
                    next.add(bound.get(segment));
                } else if ("entry".equals(fieldType) || (fieldType != null && fieldType.startsWith("mulbasedata:"))) {
                    DynamicObjectCollection rows = dynamicObject.getDynamicObjectCollection(segment);
                    next.addAll(rows.isEmpty() ? Collections.singletonList(null) : rows);
                } else {
                    next.add(dynamicObject.get(segment));
                }
            }
            if (i + 1 < segments.length && "id".equals(segments[i + 1]) && next.stream().noneMatch(v -> v instanceof DynamicObject)) {
                i++;
            }
            current = next;
        }
        return current;
    }

    /** A value as a query row shows it: the id of an object, the text of a multi-language text. */
    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Map) {
            return value.toString();
        }
        return value;
    }

    private static boolean matches(Object actual, String cp, Object expected) {
        switch (cp) {
            case "=":
                return same(actual, expected);
            case "!=":
            case "<>":
                return !same(actual, expected);
            case "in":
                return items(expected).stream().anyMatch(item -> same(actual, item));
            case "not in":
                return items(expected).stream().noneMatch(item -> same(actual, item));
            case ">":
                return compare(actual, expected) > 0;
            case ">=":
                return compare(actual, expected) >= 0;
            case "<":
                return compare(actual, expected) < 0;
            case "<=":
                return compare(actual, expected) <= 0;
            case "like":
            case "ftlike":
                return actual != null && like(actual.toString(), expected.toString());
            case "not like":
                return actual == null || !like(actual.toString(), expected.toString());
            case "is null":
                return actual == null || actual.toString().isEmpty() || Values.isEmptyId(actual);
            case "is not null":
                return !(actual == null || actual.toString().isEmpty());
            default:
                throw new IllegalArgumentException("Unknown compare type " + cp);
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof long[]) {
            return Arrays.stream((long[]) value).boxed().collect(Collectors.toList());
        }
        return Collections.singletonList(value);
    }

    private static boolean same(Object actual, Object expected) {
        expected = plain(expected);
        if (expected instanceof String && ((String) expected).trim().isEmpty()) {
            // the store keeps an empty text as no value, so " " and "" match it
            return actual == null || actual.toString().trim().isEmpty();
        }
        if (actual instanceof Boolean || expected instanceof Boolean) {
            return Objects.equals(Values.convert("boolean", actual), Values.convert("boolean", expected));
        }
        if (actual == null && expected instanceof Number) {
            return ((Number) expected).longValue() == 0L;
        }
        if (actual == null || expected == null) {
            return actual == expected;
        }
        BigDecimal[] numbers = numbers(actual, expected);
        if (numbers != null) {
            return numbers[0].compareTo(numbers[1]) == 0;
        }
        if (actual instanceof Date || expected instanceof Date) {
            return compare(actual, expected) == 0;
        }
        return actual.toString().equals(expected.toString());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object actual, Object expected) {
        if (actual == null || expected == null) {
            return actual == null ? (expected == null ? 0 : -1) : 1;
        }
        BigDecimal[] numbers = numbers(actual, expected);
        if (numbers != null) {
            return numbers[0].compareTo(numbers[1]);
        }
        if (actual instanceof Date || expected instanceof Date) {
            return ((Date) Values.convert("date", actual)).compareTo((Date) Values.convert("date", expected));
        }
        return ((Comparable) actual.toString()).compareTo(expected.toString());
    }

    /** Both values as numbers when one is a number and the other a number or its text; else null. */
    private static BigDecimal[] numbers(Object actual, Object expected) {
        if (!(actual instanceof Number) && !(expected instanceof Number)) {
            return null;
        }
        BigDecimal left = number(actual);
        BigDecimal right = number(expected);
        return left == null || right == null ? null : new BigDecimal[]{left, right};
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        if (value instanceof String && ((String) value).matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal((String) value);
        }
        return null;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
        }
        return text.matches("(?s)" + regex);
    }
}
