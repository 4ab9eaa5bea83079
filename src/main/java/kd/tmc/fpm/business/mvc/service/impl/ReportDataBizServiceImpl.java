package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.SourceIdQueryParam;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.repository.impl.ReportRepository;
import kd.tmc.fpm.business.mvc.service.IReportDataBizService;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fpm.common.enums.MatchRuleMapRelationEnum;
import kd.tmc.fpm.common.enums.MatchRuleMatchPropEnum;

/**
 * The smart fetch of plan reports: the enabled plan-report rule (fpm_matchrule) of a body system
 * maps the collection bills (fpm_inoutcollect) its apply condition admits to members of the
 * report's dimensions, row by row: a base data field by its number or name, a date into the
 * period that contains it, a text as it is; the detail field of the plan amount gives the amount.
 */
public class ReportDataBizServiceImpl implements IReportDataBizService {

    private static final String BILL = "fpm_inoutcollect";
    private static final String DETAIL_FIELD = "fpm_detailplanfields";

    private final Map<Long, DynamicObjectCollection> members = new HashMap<>();

    /**
     * The bills stored with the cells of the report that hold each given combination; a main
     * table's combinations also reach the reports of its sub-templates of the same org and period.
     */
    @Override
    public FpmOperateResult<List<Long>> getSmartGetSourceIds(SourceIdQueryParam queryParam) {
        List<Long> reportIds = new ArrayList<>(Collections.singletonList(queryParam.getReportId()));
        if (queryParam.isMainTable()) {
            DynamicObject report = QueryServiceHelper.queryOne("fpm_report", "templatebak.templateid",
                    new QFilter[]{new QFilter("id", "=", queryParam.getReportId())});
            QueryServiceHelper.query("fpm_report", "id", new QFilter[]{
                    new QFilter("parenttemplate", "=", report.getLong("templatebak.templateid")),
                    new QFilter("reportorg", "=", queryParam.getReportOrgId()),
                    new QFilter("reportperiod", "=", queryParam.getReportPeriodId())}).forEach(sub -> reportIds.add(sub.getLong("id")));
        }
        Map<Long, TemplateDim> dims = new HashMap<>();
        queryParam.getReportDataList().forEach(cell -> cell.getDimList().forEach(dim -> dims.put(dim.getDimensionId(), dim)));
        Set<Long> ids = new LinkedHashSet<>();
        for (Long reportId : reportIds) {
            for (ReportData stored : new ReportRepository().loadReportData(reportId, dims)) {
                if (queryParam.getReportDataList().stream()
                        .anyMatch(cell -> stored.getDimValMap().entrySet().containsAll(cell.getDimValMap().entrySet()))) {
                    ids.addAll(stored.getSourceIds());
                }
            }
        }
        return new FpmOperateResult<>(true, new ArrayList<>(ids));
    }

    /** The bills of the report's org, summed by combination; a bill outside the template's members is left out. */
    @Override
    public FpmOperateResult<List<ReportData>> getSmartGetData(Long reportId, Map<Long, TemplateDim> dims) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
        DynamicObject rule = FpmDataServiceHelper.loadSingle("fpm_matchrule", new QFilter[]{
                new QFilter("businessbill", "=", BILL),
                new QFilter("bodysys", "=", report.getLong("bodysys.id")),
                new QFilter("fetchpurpose", "=", MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode()),
                new QFilter("enable", "=", "1")});
        if (rule == null) {
            return new FpmOperateResult<>(false, null);
        }
        DynamicObject org = report.getDynamicObject("reportorg");
        Map<String, ReportData> values = new LinkedHashMap<>();
        Object[] billPks = QueryServiceHelper.query(BILL, "id", applyCondition(rule)).stream().map(b -> b.get("id")).toArray();
        for (DynamicObject bill : BusinessDataServiceHelper.load(billPks, EntityMetadataCache.getDataEntityType(BILL))) {
            ReportData value = map(rule, bill, dims);
            if (value == null || !Objects.equals(value.getDimValMap().get(org.getLong("dimension.id")), org.getLong("id"))) {
                continue;
            }
            ReportData same = values.putIfAbsent(new TreeMap<>(value.getDimValMap()).toString(), value);
            if (same != null) {
                same.setReferenceAmt(same.getReferenceAmt().add(value.getReferenceAmt()));
                same.getSourceIds().addAll(value.getSourceIds());
            }
        }
        return new FpmOperateResult<>(true, new ArrayList<>(values.values()));
    }

    @Override
    public void relateCollectBills(Long reportId, Collection<Long> billIds) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject bill : BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType(BILL))) {
            DynamicObjectCollection related = bill.getDynamicObjectCollection("entryentity");
            if (related.stream().noneMatch(row -> reportId.equals(row.getLong("entry_relateplanreportid")))) {
                DynamicObject row = related.addNew();
                row.set("entry_relateplanreportid", reportId);
                row.set("entry_relatereportno", report.getString("billno"));
                row.set("entry_relatereportperiod", report.getDynamicObject("reportperiod"));
                changed.add(bill);
            }
        }
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }

    /** The rule's apply condition as filters of the bills: each row's field equals (105) or differs from (83) its value. */
    private static QFilter[] applyCondition(DynamicObject rule) {
        String tag = rule.getString("applycondition_tag");
        if (tag == null || tag.isEmpty()) {
            return new QFilter[0];
        }
        List<QFilter> filters = new ArrayList<>();
        for (SimpleFilterRow row : JSON.parseObject(tag, CRCondition.class).getFilterCondition().getFilterRow()) {
            filters.add(new QFilter(row.getFieldName(), "83".equals(row.getCompareType()) ? "!=" : "=", row.getValue().get(0).get("value")));
        }
        return filters.toArray(new QFilter[0]);
    }

    /**
     * The bill as a value of the report: a member or text for each rule row whose dimension or
     * detail field the report has, the plan amount as reference amount, the bill's id; null when
     * the bill has no amount, or a row finds no member and does not allow that.
     */
    private ReportData map(DynamicObject rule, DynamicObject bill, Map<Long, TemplateDim> dims) {
        ReportData value = new ReportData();
        for (DynamicObject row : rule.getDynamicObjectCollection("entryentity")) {
            String field = row.getString("entry_businessbillfield");
            DynamicObject target = row.getDynamicObject("entry_dimensiondetail");
            if (field == null || field.isEmpty() || target == null) {
                continue;
            }
            boolean detailField = DETAIL_FIELD.equals(row.getString("entry_dimensiontype"));
            if (detailField && DetailDimType.PLAN_AMOUNT.getNumber().equals(target.getString("detaildimtype"))) {
                value.setReferenceAmt(CommonUtils.getBigDecimalValue(bill.get(field)));
                continue;
            }
            TemplateDim dim = dims.get(target.getLong("id"));
            if (dim == null) {
                continue;
            }
            String prop = row.getString("entry_matchprop");
            prop = prop == null || prop.isEmpty() ? MatchRuleMatchPropEnum.NUMBER.getCode() : prop;
            Object member = detailField ? text(bill.get(field), prop) : member(dim, bill.get(field), row, prop);
            if (member == null && !row.getBoolean("entry_allowempty")) {
                return null;
            }
            if (member != null) {
                value.addDimVal(dim, member);
            }
        }
        if (value.getReferenceAmt() == null || value.getReferenceAmt().signum() == 0) {
            return null;
        }
        value.getSourceIds().add(bill.getLong("id"));
        return value;
    }

    /** The member of the template's scope (all of the dimension when it has none) that the bill's value maps to, or null. */
    private Long member(TemplateDim dim, Object billValue, DynamicObject row, String prop) {
        DynamicObjectCollection candidates = members.computeIfAbsent(dim.getDimensionId(), dimId -> {
            QFilter filter = new QFilter("dimension", "=", dimId);
            if (!dim.getMemberScope().isEmpty()) {
                filter.and(new QFilter("id", "in", dim.getMemberScope()));
            }
            return QueryServiceHelper.query("fpm_member", "id,number,name,startdate,enddate,periodtype", new QFilter[]{filter});
        });
        boolean contains = MatchRuleMapRelationEnum.CONTAINS.getCode().equals(row.getString("entry_maprelation"));
        for (DynamicObject member : candidates) {
            boolean hit = billValue instanceof Date ? contains && inPeriod((Date) billValue, member)
                    : billValue != null && Objects.equals(text(billValue, prop), member.getString(prop));
            if (hit) {
                return member.getLong("id");
            }
        }
        return null;
    }

    /** A base data's number or name, or the value as text. */
    private static String text(Object value, String prop) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString(prop);
        }
        return value == null ? null : String.valueOf(value);
    }

    /** Whether the date lies in the period: from its start to its end, or for one cycle of its period type. */
    private static boolean inPeriod(Date date, DynamicObject period) {
        Date start = period.getDate("startdate");
        if (start == null || date.before(start)) {
            return false;
        }
        if (period.getDate("enddate") != null) {
            return !date.after(period.getDate("enddate"));
        }
        Calendar end = Calendar.getInstance();
        end.setTime(start);
        PeriodType type = PeriodType.getByNumber(period.getString("periodtype"));
        switch (type == null ? PeriodType.DAY : type) {
            case YEAR:
                end.add(Calendar.YEAR, 1);
                break;
            case HALF_YEAR:
                end.add(Calendar.MONTH, 6);
                break;
            case QUARTER:
                end.add(Calendar.MONTH, 3);
                break;
            case MONTH:
                end.add(Calendar.MONTH, 1);
                break;
            case TEN_DAY:
                end.add(Calendar.DATE, 10);
                break;
            case DAY:
                end.add(Calendar.DATE, 1);
                break;
            default:
                end.add(Calendar.DATE, 7);
        }
        return date.before(end.getTime());
    }
}
