// Stands in for the host platform: text checks of the ORM layer.
package kd.bos.orm.util;

public class StringUtils {

    /** Null, or a value whose text is empty. */
    public static boolean isEmpty(Object value) {
        return value == null || value.toString().isEmpty();
    }
}
