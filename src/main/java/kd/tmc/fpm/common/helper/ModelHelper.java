package kd.tmc.fpm.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * Body systems (fpm_bodysysmanage) and the rights on them.
 */
public class ModelHelper {

    /** The query permission item of the body system. */
    public static final String QUERY_PERM_ITEM = "47150e89000000ac";

    /** The ids of the body systems whose org the current user is authorized for. */
    public static List<Long> getAuthModelId() {
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(), "fpm",
                "fpm_bodysysmanage", QUERY_PERM_ITEM);
        return QueryServiceHelper.query("fpm_bodysysmanage", "id", new QFilter[]{new QFilter("org", "in", orgIds)})
                .stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /** The body systems the current user may use: those of an org the user is authorized for. */
    public static QFilter getAuthQFilter() {
        return new QFilter("id", "in", getAuthModelId());
    }

    /**
     * The body systems the current user may query on the entity of the app: those of an org the
     * user is authorized for, and those the user manages.
     */
    public static QFilter getSystemAuthWithCheckManagerFilter(String appId, String entity) {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, entity, QUERY_PERM_ITEM);
        return new QFilter("org", "in", orgIds).or(new QFilter("manager", "=", userId));
    }

    /**
     * The org members the current user may query on the entity of the app: those of an org the
     * user is authorized for, and all those of a body system the user manages.
     */
    public static QFilter getOrgAuthWithCheckManagerFilter(String appId, String entity) {
        long userId = RequestContext.get().getCurrUserId();
        List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, entity, QUERY_PERM_ITEM);
        return new QFilter("dimtype", "=", DimsionEnums.ORG.getNumber())
                .and(new QFilter("sourceid", "in", orgIds).or(new QFilter("bodysystem.manager", "=", userId)));
    }

    /** The ids of the org members getOrgAuthWithCheckManagerFilter admits. */
    public static List<Long> getOrgAuthScopeWithCheckManager(String appId, String entity) {
        return QueryServiceHelper.query("fpm_member", "id", getOrgAuthWithCheckManagerFilter(appId, entity).toArray())
                .stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /** The orgs of the fund view the user holds the permission item on for the entity of the app. */
    public static List<Long> getAuthorizedOrgAndViewType(long userId, String appId, String entityId, String permItemId) {
        return TmcOrgDataHelper.getAuthorizedBankOrgId(userId, appId, entityId, permItemId);
    }

    /**
     * Report-type rows of a body system may be switched off only while no enabled template of that
     * system uses their report type; the first one in use fails with its message.
     */
    public static Pair<Boolean, String> reReportTypeDisableValidator(Object modelPk, List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            DynamicObject reportType = row.getDynamicObject("rerporttype");
            if (reportType == null) {
                continue;
            }
            QFilter filter = new QFilter("model", "=", modelPk);
            filter.and("reporttype.fbasedataid", "=", reportType.getPkValue());
            filter.and("enable", "=", BaseEnableEnum.ENABLE.getValue());
            if (TmcDataServiceHelper.exists("fpm_template", new QFilter[]{filter})) {
                return Pair.of(false, String.format(ResManager.loadKDString("编报类型“%s”已被启用的资金计划模板引用，无法禁用。",
                        "ModelHelper_0", "tmc-fpm-common", new Object[0]), reportType.getString("name")));
            }
        }
        return Pair.of(true, null);
    }

    /** Report-type rows may be switched on only while their report type itself is enabled. */
    public static Pair<Boolean, String> reReportTypeEnableValidator(List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            DynamicObject reportType = row.getDynamicObject("rerporttype");
            if (reportType != null && !BaseEnableEnum.ENABLE.getValue().equals(reportType.getString("enable"))) {
                return Pair.of(false, String.format(ResManager.loadKDString("编报类型“%s”已禁用，无法启用。",
                        "ModelHelper_1", "tmc-fpm-common", new Object[0]), reportType.getString("name")));
            }
        }
        return Pair.of(true, null);
    }

    /** Whether some of the rows report in summary, so that summary reporting can be closed. */
    public static boolean reReportTypeCloseValidator(List<DynamicObject> rows) {
        return rows.stream().anyMatch(row -> row.getBoolean("issumreport"));
    }

    /** Whether some of the rows do not report in summary yet, so that summary reporting can be opened. */
    public static boolean reReportTypeOpenValidator(List<DynamicObject> rows) {
        return rows.stream().anyMatch(row -> !row.getBoolean("issumreport"));
    }
}
