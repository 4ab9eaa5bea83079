// Stands in for the host platform: converts raw values (from the console, JSON data or the store) to a field's type.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.ListSelectedRow;

public final class Values {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};

    private Values() {
    }

    /** The value of a new object's field. */
    public static Object initial(String type) {
        switch (type) {
            case "long":
                return 0L;
            case "integer":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return false;
            default:
                return null;
        }
    }

    public static boolean isEmptyId(Object id) {
        return id == null || (id instanceof Number && ((Number) id).longValue() == 0L) || id.toString().trim().isEmpty();
    }

    /** The value as the metadata type wants it; basedata stays an object or becomes an id. */
    @SuppressWarnings("unchecked")
    public static Object convert(String type, Object value) {
        if (value == null || type == null) {
            return value;
        }
        String raw = value.toString();
        String text = raw == null ? "" : raw.trim();
        switch (type) {
            case "text":
            case "combo":
                return value instanceof String ? value : text;
            case "mltext":
                if (value instanceof LocaleString) {
                    return value;
                }
                LocaleString locale = new LocaleString();
                if (value instanceof Map) {
                    ((Map<Object, Object>) value).forEach((k, v) -> locale.put(k.toString(), v == null ? null : v.toString()));
                } else {
                    locale.setLocaleValue(value.toString());
                }
                return locale;
            case "integer":
                return value instanceof Number ? ((Number) value).intValue() : text.isEmpty() ? 0 : Integer.parseInt(text);
            case "long":
                return value instanceof Number ? ((Number) value).longValue() : text.isEmpty() ? 0L : Long.parseLong(text);
            case "decimal":
                if (value instanceof BigDecimal) {
                    return value;
                }
                return text.isEmpty() ? BigDecimal.ZERO : new BigDecimal(text);
            case "boolean":
                if (value instanceof Boolean) {
                    return value;
                }
                if (value instanceof Number) {
                    return ((Number) value).intValue() != 0;
                }
                return "1".equals(text) || "true".equalsIgnoreCase(text);
            case "date":
                return toDate(value, text);
            default:
                if (type.startsWith("basedata:")) {
                    return value instanceof DynamicObject ? value : toId(Metadata.form(type.substring(9)).getEntityType(), value);
                }
                return value;
        }
    }

    /** An id of the type: text for a type with text ids, else as {@link #toId(Object)} gives it. */
    public static Object toId(DynamicObjectType type, Object value) {
        if (value == null || !"text".equals(type.getFieldType("id"))) {
            return toId(value);
        }
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value.toString();
    }

    /** An id as the store keeps it: a Long when it is a number. */
    public static Object toId(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value == null ? "" : value.toString().trim();
        return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : text;
    }

    /** Whether two values of a field are the same: objects by id, decimals by value, no text as an empty one. */
    public static boolean same(Object left, Object right) {
        if (left == null && "".equals(right) || "".equals(left) && right == null) {
            return true;
        }
        if (left instanceof DynamicObject || right instanceof DynamicObject) {
            return left != null && right != null && Objects.equals(toId(left), toId(right));
        }
        if (left instanceof BigDecimal && right instanceof BigDecimal) {
            return ((BigDecimal) left).compareTo((BigDecimal) right) == 0;
        }
        return Objects.equals(left, right);
    }

    /** A value as the console shows it. */
    public static String text(Object value) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(DATE_PATTERNS[0]).format((Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).stripTrailingZeros().toPlainString();
        }
        if (value instanceof DynamicObject) {
            DynamicObject object = (DynamicObject) value;
            String fieldType = object.getDynamicObjectType().getFieldType("fbasedataid");
            if (fieldType != null) {
                return text(object.get("fbasedataid_id"));
            }
            StringBuilder text = new StringBuilder("#" + object.getPkValue());
            for (String key : new String[]{"number", "billno", "name"}) {
                if (object.containsProperty(key) && object.get(key) != null) {
                    text.append(' ').append(object.get(key));
                }
            }
            return text.toString();
        }
        if (value instanceof ListSelectedRow) {
            return text(((ListSelectedRow) value).getPrimaryKeyValue());
        }
        if (value instanceof Collection) {
            List<String> items = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> items.add(text(item)));
            return items.toString();
        }
        if (value instanceof LocaleString) {
            return text(((LocaleString) value).getLocaleValue());
        }
        if (value instanceof Map && !(value instanceof JSON)) {
            List<String> entries = new ArrayList<>();
            ((Map<?, ?>) value).forEach((key, item) -> entries.add(key + "=" + text(item)));
            return "{" + String.join(", ", entries) + "}";
        }
        if (value instanceof Number || value instanceof CharSequence || value instanceof Boolean || value instanceof Enum
                || value instanceof Map) {
            return value.toString();
        }
        return JSON.toJSONString(value);
    }

    private static Date toDate(Object value, String text) {
        if (value instanceof Date) {
            return (Date) value;
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        if (text.isEmpty()) {
            return null;
        }
        for (String pattern : DATE_PATTERNS) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(pattern);
                format.setLenient(false);
                return format.parse(text);
            } catch (ParseException e) {
                // the next pattern may fit
            }
        }
        throw new IllegalArgumentException("Not a date: " + text);
    }
}
