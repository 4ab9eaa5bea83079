package kd.tmc.fpm.common.utils;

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
}
