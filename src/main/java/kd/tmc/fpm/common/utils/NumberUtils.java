package kd.tmc.fpm.common.utils;

import java.math.BigDecimal;

/**
 * Comparisons of numbers; a null number is never greater, less or equal.
 */
public class NumberUtils {

    public static boolean greaterEqualsThan(BigDecimal left, BigDecimal right) {
        return left != null && right != null && left.compareTo(right) >= 0;
    }

    public static boolean lessEqualsThan(BigDecimal left, BigDecimal right) {
        return left != null && right != null && left.compareTo(right) <= 0;
    }

    public static boolean greaterThan(Number left, Number right) {
        return left != null && right != null && new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) > 0;
    }
}
