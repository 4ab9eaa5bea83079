// Stands in for the host platform: permission checks; on this host every user holds every permission.
package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;

public class PermissionServiceHelper {

    /** Whether the user holds the permission item on the entity in the app: yes. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return true;
    }

    /** Whether the records the filters select fall in the user's data rules of the permission: yes. */
    public static boolean matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] filters) {
        return true;
    }
}
