// Stands in for the host platform: permission checks; on this host every user holds every permission the settings do not deny.
package kd.bos.servicehelper.permission;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /** Whether the user holds the permission item on the entity in the app: yes, unless it is denied. */
    public static boolean checkPermission(long userId, String appId, String entityNum, String permItemId) {
        return !denied(userId, entityNum, permItemId);
    }

    /** Whether the records the filters select fall in the user's data rules of the permission: yes, unless it is denied. */
    public static boolean matchDataRule(long userId, String appId, String entityNum, String permItemId, QFilter[] filters) {
        return !denied(userId, entityNum, permItemId);
    }

    /**
     * Whether the permission item of the entity is denied to the user: setting fpm.perm.denied names
     * the items denied to the current user, "entity:item" separated by commas.
     */
    private static boolean denied(long userId, String entityNum, String permItemId) {
        return userId == RequestContext.get().getCurrUserId()
                && Arrays.asList(System.getProperty("fpm.perm.denied", "").split(",")).contains(entityNum + ":" + permItemId);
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
