// Stands in for the TMC library: the orgs a user may use.
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class TmcOrgDataHelper {

    /**
     * The fund (bank roll) orgs the user holds the permission item on for the entity of the app.
     * Permission checks on this host say yes, so these are all fund orgs.
     */
    public static List<Long> getAuthorizedBankOrgId(long userId, String appId, String entityId, String permItemId) {
        return QueryServiceHelper.query("bos_org", "id", new QFilter[]{new QFilter("fisbankroll", "=", true)})
                .stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }
}
