// Stands in for the TMC library: date helpers.
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** The date in the pattern, e.g. "yyyy-MM-dd HH:mm:ss"; null gives null. */
    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** Today, at midnight. */
    public static Date getCurrentDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /** The text parsed in the pattern; a text that does not fit gives null. */
    public static Date stringToDate(String text, String pattern) {
        try {
            return text == null ? null : new SimpleDateFormat(pattern).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The whole days from the first date to the second (negative when the second is earlier). */
    public static int getDiffDays(Date from, Date to) {
        return (int) ChronoUnit.DAYS.between(toLocalDate(from), toLocalDate(to));
    }

    /** The day of the date at its start (00:00:00.000) or, when start is false, at its end (23:59:59.999). */
    public static Date getDataFormat(Date date, boolean start) {
        LocalDate day = toLocalDate(date);
        LocalDateTime time = start ? day.atStartOfDay() : day.atTime(LocalTime.MAX);
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }

    public static Date getFirstDayOfCurMonth() {
        return toDate(LocalDate.now().withDayOfMonth(1));
    }

    public static Date getLastDayOfCurMonth() {
        return toDate(LocalDate.now().with(TemporalAdjusters.lastDayOfMonth()));
    }

    /** The first day of the date's year. */
    public static Date getFirstYearDate(Date date) {
        return toDate(toLocalDate(date).withDayOfYear(1));
    }

    /** The last day of the date's year, at its end. */
    public static Date getLastYearDate(Date date) {
        return getDataFormat(toDate(toLocalDate(date).with(TemporalAdjusters.lastDayOfYear())), false);
    }

    public static int getYear(Date date) {
        return toLocalDate(date).getYear();
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Date toDate(LocalDate day) {
        return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }
}
