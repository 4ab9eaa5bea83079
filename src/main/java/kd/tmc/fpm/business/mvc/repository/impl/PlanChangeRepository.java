package kd.tmc.fpm.business.mvc.repository.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

/**
 * Reads and writes plan adjustment bills (fpm_reportplan_adjust). The header is saved from its
 * change record. The adjustments are kept apart from the bill, one fpm_reportplan_adjustdata
 * record a cell of a report: the bill (adjustid), the report (reportid), the cell's members as the
 * report's entry maindimentry keeps them (dimvalues: JSON of dimension id to member id or value),
 * the row of a detail sheet (rowno), the adjustment (adjustamt) and, once the bill is audited, the
 * report's plan amount it was added to (planamt; none for a cell the report did not have).
 */
public class PlanChangeRepository {

    private static final String DATA_ENTITY = "fpm_reportplan_adjustdata";

    /** Writes the change record to its bill; the user who saved it becomes the bill's modifier. */
    public void saveRecord(PlanChangeRecord record) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(record.getId(), "fpm_reportplan_adjust");
        bill.set("adjusttype", record.getAdjustType() == null ? null : record.getAdjustType().getNumber());
        bill.set("modifier", Long.valueOf(record.getCreatorId()));
        bill.set("modifytime", new Date());
        bill.set("applydate", record.getApplyDate());
        bill.set("originalreportids", record.getOriginalReportIdList().stream().map(String::valueOf).collect(Collectors.joining(",")));
        bill.set("adjustreason", record.getAdjustReason());
        bill.set("amountunit", record.getAmountUnit() == null ? null : record.getAmountUnit().getNumber());
        bill.set("adjustrollperiod", record.isAdjustRollPeriod());
        SaveServiceHelper.save(new DynamicObject[]{bill});
    }

    /** The reports a bill adjusts (originalreportids), in their order. */
    public static List<Long> getOriginalReportIds(DynamicObject bill) {
        String ids = bill.getString("originalreportids");
        return ids == null || ids.trim().isEmpty() ? new ArrayList<>()
                : Arrays.stream(ids.split(",")).map(id -> Long.valueOf(id.trim())).collect(Collectors.toList());
    }

    /** The adjustments of a bill to a report, with the dimensions found among those given by id. */
    public List<ReportData> loadAdjustData(Long adjustId, Long reportId, Map<Long, TemplateDim> dims) {
        List<ReportData> data = new ArrayList<>();
        for (DynamicObject row : load(adjustId, reportId)) {
            ReportData value = ReportRepository.readValue(row, dims);
            value.setAdjustAmt((BigDecimal) row.get("adjustamt"));
            value.setPlanAmt((BigDecimal) row.get("planamt"));
            data.add(value);
        }
        return data;
    }

    /**
     * Replaces the adjustments of a bill to one page of a report (those whose page dimensions hold
     * the page's members) by the given ones.
     */
    public void saveAdjustData(Long adjustId, Long reportId, Map<Long, Long> pageVals, List<ReportData> data) {
        Object[] onPage = Arrays.stream(load(adjustId, reportId)).filter(row -> {
            Map<String, Object> dimValues = JSON.parseObject(row.getString("dimvalues"));
            return pageVals.entrySet().stream()
                    .allMatch(page -> Objects.equals(String.valueOf(page.getValue()), String.valueOf(dimValues.get(page.getKey().toString()))));
        }).map(DynamicObject::getPkValue).toArray();
        if (onPage.length > 0) {
            DeleteServiceHelper.delete(DATA_ENTITY, new QFilter[]{new QFilter("id", "in", onPage)});
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (ReportData value : data) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(DATA_ENTITY);
            row.set("adjustid", adjustId);
            row.set("reportid", reportId);
            row.set("dimvalues", JSON.toJSONString(ReportRepository.dimValues(value)));
            row.set("rowno", value.getRowNo());
            row.set("adjustamt", value.getAdjustAmt());
            rows.add(row);
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Adds a bill's adjustments to the plan amounts of its reports: each adjustment keeps the plan
     * amount it was added to, and a cell the report did not have becomes a new value of it.
     */
    public void applyToReports(DynamicObject bill) {
        Long adjustId = (Long) bill.getPkValue();
        for (Long reportId : getOriginalReportIds(bill)) {
            DynamicObject[] adjustments = load(adjustId, reportId);
            if (adjustments.length == 0) {
                continue;
            }
            DynamicObject report = BusinessDataServiceHelper.loadSingle(reportId, "fpm_report");
            DynamicObjectCollection values = report.getDynamicObjectCollection("maindimentry");
            for (DynamicObject adjustment : adjustments) {
                DynamicObject value = values.stream().filter(row -> sameCell(row, adjustment)).findFirst().orElse(null);
                if (value == null) {
                    value = values.addNew();
                    value.set("dimvalues", adjustment.getString("dimvalues"));
                    value.set("rowno", adjustment.getInt("rowno"));
                } else {
                    adjustment.set("planamt", value.get("planamt"));
                }
                BigDecimal plan = (BigDecimal) value.get("planamt");
                value.set("planamt", (plan == null ? BigDecimal.ZERO : plan).add((BigDecimal) adjustment.get("adjustamt")));
            }
            SaveServiceHelper.save(new DynamicObject[]{report});
            SaveServiceHelper.save(adjustments);
        }
    }

    private static boolean sameCell(DynamicObject value, DynamicObject adjustment) {
        return value.getInt("rowno") == adjustment.getInt("rowno")
                && cellKey(value.getString("dimvalues")).equals(cellKey(adjustment.getString("dimvalues")));
    }

    private static String cellKey(String dimValues) {
        Map<String, String> sorted = new TreeMap<>();
        JSON.parseObject(dimValues).forEach((dimId, value) -> sorted.put(dimId, String.valueOf(value)));
        return sorted.toString();
    }

    private static DynamicObject[] load(Long adjustId, Long reportId) {
        return BusinessDataServiceHelper.load(DATA_ENTITY, "id,adjustid,reportid,dimvalues,rowno,adjustamt,planamt",
                new QFilter[]{new QFilter("adjustid", "=", adjustId), new QFilter("reportid", "=", reportId)});
    }
}
