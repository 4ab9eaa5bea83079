package kd.tmc.fpm.common.utils;

import java.util.Date;

import kd.tmc.fbp.common.util.DateUtils;

/**
 * Date helpers.
 */
public class DateTimeUtil {

    /** Today, at the start of the day. */
    public static Date getCurrentDate() {
        return DateUtils.getCurrentDate();
    }
}
