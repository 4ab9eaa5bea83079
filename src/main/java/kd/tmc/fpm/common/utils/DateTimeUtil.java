package kd.tmc.fpm.common.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers.
 */
public class DateTimeUtil {

    /** Today, at the start of the day. */
    public static Date getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
