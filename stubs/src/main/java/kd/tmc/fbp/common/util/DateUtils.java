// Stands in for the TMC library: date helpers.
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    /** The date in the pattern, e.g. "yyyy-MM-dd HH:mm:ss"; null gives null. */
    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }
}
