package kd.tmc.fpm.business.utils;

import java.math.BigDecimal;

/**
 * Conversions of the values of report cells.
 */
public class CommonUtils {

    /** The number a value holds (a number, or text such as "1,200.5"); null when it holds none. */
    public static BigDecimal getBigDecimalValue(Object value) {
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value == null ? "" : value.toString().replace(",", "").trim();
        try {
            return text.isEmpty() ? null : new BigDecimal(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
