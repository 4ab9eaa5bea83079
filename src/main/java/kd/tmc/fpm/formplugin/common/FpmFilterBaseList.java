package kd.tmc.fpm.formplugin.common;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * Base of the lists of plan records that belong to a body system and a reporting org (reports,
 * inner cancel records, exec bias analyses); the subclass names the permission entity and the
 * properties. Rows keep to the body systems the user may see. The org members of those systems
 * the user is authorized for on the permission entity are kept as JSON in page cache
 * "authMemberOrgIds" (the subclass limits its rows to them). The filter panel's lookups of body
 * system, org and currency offer only what the user may see. A search hands the panel's custom
 * filters to customSearchClickFilter, whose checks may set page cache "tipFlag" to "true": then
 * no rows show.
 */
public abstract class FpmFilterBaseList extends AbstractListPlugin {

    private static final String AUTH_MEMBER_ORG_IDS = "authMemberOrgIds";
    private static final String TIP_FLAG = "tipFlag";

    /** The entity whose permission decides the orgs the user may see. */
    protected abstract String getAuthEntityName();

    protected abstract String getBodySystemProp();

    protected abstract String getReportOrgProp();

    protected String getCurrencyProp() {
        return "currency";
    }

    /** Whether the manager of a body system sees it with all its orgs, besides the users authorized for its org. */
    protected boolean authSystemManager() {
        return false;
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        long userId = RequestContext.get().getCurrUserId();
        List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(userId, getView().getFormShowParameter().getAppId(),
                getAuthEntityName(), ModelHelper.QUERY_PERM_ITEM);
        QFilter orgFilter = new QFilter("sourceid", "in", orgIds);
        if (authSystemManager()) {
            orgFilter.or("bodysystem.manager", "=", userId);
        }
        QFilter filter = new QFilter("bodysystem", "in", getAuthSystemIds())
                .and("dimtype", "=", DimsionEnums.ORG.getNumber()).and(orgFilter);
        getPageCache().put(AUTH_MEMBER_ORG_IDS, FpmSerializeUtil.serialize(ids("fpm_member", filter)));
    }

    /** The org members the user may see records of. */
    protected List<Long> getAuthMemberOrgIds() {
        return FpmSerializeUtil.deserializeList(getPageCache().get(AUTH_MEMBER_ORG_IDS), Long.class);
    }

    /** The body systems the user may see. */
    protected List<Long> getAuthSystemIds() {
        if (!authSystemManager()) {
            return ModelHelper.getAuthModelId();
        }
        return ids("fpm_bodysysmanage", ModelHelper.getSystemAuthWithCheckManagerFilter(
                getView().getFormShowParameter().getAppId(), getAuthEntityName()));
    }

    private static List<Long> ids(String entity, QFilter filter) {
        return QueryServiceHelper.query(entity, "id", filter.toArray()).stream()
                .map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /** The id of the (first) selected row, or 0 when none is selected. */
    protected Long getSelectedId() {
        return getSelectedRows().isEmpty() ? 0L : (Long) getSelectedRows().get(0).getPrimaryKeyValue();
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        customSearchClickFilter(args.getFilterValues().getOrDefault("customfilter", Collections.emptyList()));
    }

    /**
     * A search with the panel's custom filters, each with the lists "FieldName" and "Value". A
     * new search is not blocked; a subclass checking the filters may block it with "tipFlag".
     */
    protected void customSearchClickFilter(List<Map<String, List<Object>>> customFilterList) {
        getPageCache().put(TIP_FLAG, "false");
    }

    /** The lookups of body system, org and currency offer what the user may see. */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String field = args.getFieldName();
        if (field.startsWith(getBodySystemProp() + ".")) {
            args.addCustomQFilter(new QFilter("id", "in", getAuthSystemIds()));
        } else if (field.startsWith(getReportOrgProp() + ".")) {
            args.addCustomQFilter(new QFilter("id", "in", getAuthMemberOrgIds()));
        } else if (field.startsWith(getCurrencyProp() + ".")) {
            QFilter filter = new QFilter("bodysystem", "in", getAuthSystemIds())
                    .and("dimtype", "=", DimsionEnums.CURRENCY.getNumber());
            List<Long> currencyIds = QueryServiceHelper.query("fpm_member", "sourceid", filter.toArray()).stream()
                    .map(row -> row.getLong("sourceid")).collect(Collectors.toList());
            args.addCustomQFilter(new QFilter("id", "in", currencyIds));
        }
    }

    /** Rows keep to the body systems the user may see; none show while a search is blocked. */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter(getBodySystemProp(), "in", getAuthSystemIds()));
        if ("true".equals(getPageCache().get(TIP_FLAG))) {
            e.getQFilters().add(new QFilter("1", "!=", 1));
        }
    }
}
