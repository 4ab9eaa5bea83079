// Stands in for the host platform: permission checks; on this host every user holds every permission.
package kd.bos.servicehelper.permission;

import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /** Whether the user holds the permission item on the entity in the app: yes. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return true;
    }

    /** Whether the records the filters select fall in the user's data rules of the permission: yes. */
    public static boolean matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] filters) {
        return true;
    }

    /**
     * The orgs of an org function in which the user holds the permission item on the entity: every
     * org that serves the function; the fund function ("08") is served by the fund orgs, every
     * other function by all orgs.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgFunc, String appId, String entityNum, String permItemId) {
        QFilter filter = "08".equals(orgFunc) ? new QFilter("fisbankroll", "=", true) : null;
        return new HasPermOrgResult(false, QueryServiceHelper.query("bos_org", "id", filter == null ? new QFilter[0] : new QFilter[]{filter})
                .stream().map(row -> row.getLong("id")).collect(Collectors.toList()));
    }
}
