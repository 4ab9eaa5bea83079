// Stands in for the TMC library: emptiness checks.
package kd.tmc.fbp.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

public class EmptyUtil {

    /** Null, a number equal to 0 (an unset id, say), an empty text, collection, map or array. */
    public static boolean isEmpty(Object value) {
        if (value == null || value instanceof Number && ((Number) value).doubleValue() == 0) {
            return true;
        }
        if (value instanceof CharSequence) {
            return ((CharSequence) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value.getClass().isArray() && Array.getLength(value) == 0;
    }

    public static boolean isNoEmpty(Object value) {
        return !isEmpty(value);
    }

    public static boolean isNotEmpty(Object value) {
        return !isEmpty(value);
    }

    /** Null, empty or only white space. */
    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    /** Digits only, at least one. */
    public static boolean isNumeric(String value) {
        return value != null && value.matches("\\d+");
    }

    public static boolean equals(Object left, Object right) {
        return left == null ? right == null : left.equals(right);
    }
}
