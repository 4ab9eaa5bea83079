package kd.tmc.fpm.common.utils;

import java.math.BigDecimal;
import java.util.Objects;

/**
 * Small number checks of the fund-plan forms.
 */
public class NumberUtils {

    /** Whether the id is unset: null or 0. */
    public static boolean equalsZero(Long value) {
        return value == null || value == 0L;
    }

    /** Whether the text is a whole number, such as an id. */
    public static boolean isNumber(String text) {
        return text != null && text.matches("-?\\d+");
    }

    public static boolean equals(int left, int right) {
        return left == right;
    }

    /** Whether two ids are equal; two nulls are. */
    public static boolean equals(Long left, Long right) {
        return Objects.equals(left, right);
    }

    /** Whether left is at least right; never when either is null. */
    public static boolean greaterEqualsThan(BigDecimal left, BigDecimal right) {
        return left != null && right != null && left.compareTo(right) >= 0;
    }

    /** Whether left is at most right; never when either is null. */
    public static boolean lessEqualsThan(BigDecimal left, BigDecimal right) {
        return left != null && right != null && left.compareTo(right) <= 0;
    }

    public static boolean greaterThan(Number left, Number right) {
        return left != null && right != null && new BigDecimal(left.toString()).compareTo(new BigDecimal(right.toString())) > 0;
    }
}
