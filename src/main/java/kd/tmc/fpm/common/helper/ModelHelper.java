package kd.tmc.fpm.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;

/**
 * Body systems (fpm_bodysysmanage) and the rights on them.
 */
public class ModelHelper {

    /** The query permission item of the body system. */
    private static final String QUERY_PERM_ITEM = "47150e89000000ac";

    /** The ids of the body systems whose org the current user is authorized for. */
    public static List<Long> getAuthModelId() {
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "fpm",
                "fpm_bodysysmanage", QUERY_PERM_ITEM);
        return QueryServiceHelper.query("fpm_bodysysmanage", "id", new QFilter[]{new QFilter("org", "in", orgIds)})
                .stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }
}
