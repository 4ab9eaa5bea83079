// Stands in for the host platform: user texts; this host has one language of texts, the one the code gives.
package kd.bos.dataentity.resource;

public class ResManager {

    /** The text, formatted with the arguments when there are any. */
    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? description : String.format(description, args);
    }
}
