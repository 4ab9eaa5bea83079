package kd.tmc.fpm.business.mvc.repository.impl;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.report.VerifyReport;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * Reads and writes the values of plan reports: each value is a row of the report's entry
 * maindimentry, with its dimensions' members or values as JSON (dimension id to value) in
 * dimvalues, the row of a detail sheet in rowno, the plan and reference amounts, the ids of the
 * collection bills the value was fetched from (JSON) in sourceids, and the amounts locked and
 * really spent of it (lockamt, realamt; kept by the execution of the plan).
 */
public class ReportRepository {

    /** The stored values of a report, with the dimensions found among those given by id. */
    public List<ReportData> loadReportData(Long reportId, Map<Long, TemplateDim> dims) {
        List<ReportData> data = new ArrayList<>();
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
        for (DynamicObject row : report.getDynamicObjectCollection("maindimentry")) {
            ReportData value = readValue(row, dims);
            value.setPlanAmt((BigDecimal) row.get("planamt"));
            value.setReferenceAmt((BigDecimal) row.get("planreferenceamt"));
            value.setLockAmt((BigDecimal) row.get("lockamt"));
            value.setRealAmt((BigDecimal) row.get("realamt"));
            String sourceIds = row.getString("sourceids");
            if (sourceIds != null && !sourceIds.isEmpty()) {
                value.setSourceIds(new ArrayList<>(JSON.parseArray(sourceIds, Long.class)));
            }
            data.add(value);
        }
        return data;
    }

    /** The stored values of a report shown on a page: those with the page's members (all of them for null). */
    public List<ReportData> loadReportData(Long reportId, Map<Long, TemplateDim> dims, Map<Long, Long> page) {
        return loadReportData(reportId, dims).stream()
                .filter(value -> page == null || page.entrySet().stream()
                        .allMatch(e -> Objects.equals(String.valueOf(e.getValue()), String.valueOf(value.getDimValMap().get(e.getKey())))))
                .collect(Collectors.toList());
    }

    /** A value with the members of a stored row (dimvalues) among the dimensions given, and its row number (rowno). */
    static ReportData readValue(DynamicObject row, Map<Long, TemplateDim> dims) {
        ReportData value = new ReportData();
        JSONObject dimValues = JSON.parseObject(row.getString("dimvalues"));
        dimValues.forEach((dimId, dimValue) -> {
            TemplateDim dim = dims.get(Long.valueOf(dimId));
            if (dim != null) {
                value.addDimVal(dim, dimValue instanceof Number ? Long.valueOf(((Number) dimValue).longValue()) : dimValue);
            }
        });
        value.setRowNo(row.getInt("rowno"));
        return value;
    }

    /** The members of a value as a row stores them (dimvalues): JSON of dimension id to member id or value. */
    static Map<String, Object> dimValues(ReportData value) {
        Map<String, Object> dimValues = new LinkedHashMap<>();
        value.getDimValMap().forEach((dimId, dimValue) ->
                dimValues.put(dimId.toString(), dimValue instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format(dimValue) : dimValue));
        return dimValues;
    }

    /**
     * Replaces the values of one page of a report (those whose page dimensions hold the page's
     * members) by the given ones; a reference amount stored for the same cell is kept.
     */
    public void saveReportData(Long reportId, Map<Long, Object> pageVals, List<ReportData> data) {
        DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
        DynamicObjectCollection rows = report.getDynamicObjectCollection("maindimentry");
        Map<String, BigDecimal> referenceAmts = new LinkedHashMap<>();
        rows.removeIf(row -> {
            Map<String, Object> dimValues = JSON.parseObject(row.getString("dimvalues"));
            boolean onPage = pageVals.entrySet().stream()
                    .allMatch(page -> Objects.equals(String.valueOf(page.getValue()), String.valueOf(dimValues.get(page.getKey().toString()))));
            if (onPage && row.get("planreferenceamt") != null) {
                referenceAmts.put(row.getInt("rowno") + new TreeMap<>(dimValues).toString(), (BigDecimal) row.get("planreferenceamt"));
            }
            return onPage;
        });
        for (ReportData value : data) {
            DynamicObject row = rows.addNew();
            Map<String, Object> dimValues = dimValues(value);
            row.set("dimvalues", JSON.toJSONString(dimValues));
            row.set("rowno", value.getRowNo());
            row.set("planamt", value.getPlanAmt());
            row.set("planreferenceamt", value.getReferenceAmt() != null ? value.getReferenceAmt()
                    : referenceAmts.get(value.getRowNo() + new TreeMap<>(dimValues).toString()));
            row.set("sourceids", value.getSourceIds().isEmpty() ? null : JSON.toJSONString(value.getSourceIds()));
        }
        SaveServiceHelper.save(new DynamicObject[]{report});
    }

    /** The reports as the verify and inner-trade rules check them. */
    public List<VerifyReport> getReportForVerifyRule(List<Long> reportIds) {
        List<VerifyReport> reports = new ArrayList<>();
        for (DynamicObject report : BusinessDataServiceHelper.load("fpm_report", "id,bodysys,reportorg,reportorg.name,reportperiod,reportperiod.reporttype,billstatus,billno,initflag", new QFilter[]{new QFilter("id", "in", reportIds)})) {
            VerifyReport verifyReport = new VerifyReport();
            verifyReport.setReportId(report.getLong("id"));
            verifyReport.setSystemId(report.getLong("bodysys.id"));
            verifyReport.setOrgId(report.getLong("reportorg.id"));
            verifyReport.setPeriodId(report.getLong("reportperiod.id"));
            verifyReport.setReportTypeId(report.getLong("reportperiod.reporttype.id"));
            verifyReport.setBillStatus(report.getString("billstatus"));
            verifyReport.setNumber(report.getString("billno"));
            verifyReport.setOrgName(report.getString("reportorg.name"));
            verifyReport.setInitflag(report.getBoolean("initflag"));
            reports.add(verifyReport);
        }
        return reports;
    }
}
