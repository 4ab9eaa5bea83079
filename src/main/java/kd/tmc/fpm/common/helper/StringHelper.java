package kd.tmc.fpm.common.helper;

/**
 * Text shortcuts of the fund-plan app.
 */
public class StringHelper {

    /** The text cut to at most that many characters; null stays null. */
    public static String subString(String text, int maxLength) {
        return text == null || text.length() <= maxLength ? text : text.substring(0, maxLength);
    }
}
