// Stands in for the host platform: the permissions of users.
package kd.bos.servicehelper.permission;

import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionServiceHelper {

    /**
     * The orgs of an org function in which the user holds the permission item on the entity.
     * Permission checks on this host say yes in every org that serves the function; the fund
     * function ("08") is served by the fund orgs, every other function by all orgs.
     */
    public static HasPermOrgResult getAllPermOrgs(long userId, String orgFunc, String appId, String entityNum, String permItemId) {
        QFilter filter = "08".equals(orgFunc) ? new QFilter("fisbankroll", "=", true) : null;
        return new HasPermOrgResult(false, QueryServiceHelper.query("bos_org", "id", filter == null ? new QFilter[0] : new QFilter[]{filter})
                .stream().map(row -> row.getLong("id")).collect(Collectors.toList()));
    }
}
