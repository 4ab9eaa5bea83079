/*
 * Runs on exactly one selected report. It gathers the report's id and the ids of its sub-reports,
 * and counts the adjustment bills already made for the report to number the new one. It then saves
 * a staged plan-adjustment bill that carries the report's system, org, period, report type and
 * amount unit, and puts the new bill's id in the interaction context. The selected report itself
 * is not changed.
 */
package kd.tmc.fpm.business.opservice.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.AdjustType;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.opservice.AbstractOperationService;

/**
 * 'adjust' of the plan report list (fpm_report): makes a plan adjustment bill
 * (fpm_reportplan_adjust) for the report selected, being filled in, that adjusts the report (its
 * main report) and its sub-reports (the reports of the same body system, org and period laid out
 * by a sub-template of its template), and hands the bill's id back as the custom show parameter
 * "planchangeid" for the list to open it.
 */
public class ReportPlanAdjustService extends AbstractOperationService {

    @Override
    public void process(DynamicObject[] reports) {
        // Any other count, zero included, ends the operation with one error and no bill; the error
        // is not tied to a report id.
        if (reports.length != 1) {
            getOperationResult().getValidateResult().addError(ResManager.loadKDString("请选择一张计划编制表进行调整。", "ReportPlanAdjustService_0",
                    "tmc-fpm-business", new Object[0]));
            getOperationResult().setSuccess(false);
            return;
        }
        DynamicObject report = reports[0];
        // The main report's id goes into the list first, so it leads the stored id string.
        Long reportId = (Long) report.getPkValue();
        List<Long> reportIds = new ArrayList<>();
        reportIds.add(reportId);
        // Sub-reports are those whose parenttemplate is this report's template and that share its
        // system, org and period; when none are found, only the main id remains.
        QueryServiceHelper.query("fpm_report", "id", new QFilter[]{new QFilter("parenttemplate", "=", report.getLong("template.id")),
                new QFilter("bodysys", "=", report.getLong("bodysys.id")), new QFilter("reportorg", "=", report.getLong("reportorg.id")),
                new QFilter("reportperiod", "=", report.getLong("reportperiod.id"))}).forEach(sub -> reportIds.add(sub.getLong("id")));
        // Counts every earlier adjustment bill whose main report is this one, whatever its status,
        // to number the next bill.
        int count = QueryServiceHelper.query("fpm_reportplan_adjust", "id", new QFilter[]{new QFilter("mainreportid", "=", reportId)}).size();
        Date now = new Date();
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fpm_reportplan_adjust");
        // The suffix has at least two digits: report R001 with two earlier bills gives R001-TZ03,
        // and a report with 99 earlier bills gives TZ100.
        bill.set("billno", String.format("%s-TZ%02d", report.getString("billno"), count + 1));
        bill.set("billstatus", BillStatus.STAGE.getNumber());
        bill.set("adjusttype", AdjustType.PLAN_ADJUST.getNumber());
        bill.set("mainreportid", reportId);
        // The ids are joined by commas with the main report first, for example 101,205,206.
        bill.set("originalreportids", reportIds.stream().map(String::valueOf).collect(Collectors.joining(",")));
        bill.set("bodysys", report.getLong("bodysys.id"));
        bill.set("reportorg", report.getLong("reportorg.id"));
        bill.set("reportperiod", report.getLong("reportperiod.id"));
        bill.set("reporttype", report.getLong("reportperiod.reporttype.id"));
        bill.set("amountunit", report.getString("template.amountunit"));
        bill.set("applydate", now);
        bill.set("creator", RequestContext.get().getCurrUserId());
        bill.set("createtime", now);
        bill.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        InteractionContext interaction = new InteractionContext();
        interaction.getCustShowParameter().put("planchangeid", String.valueOf(bill.getPkValue()));
        getOperationResult().setInteractionContext(interaction);
        // The success id is the new bill's id, not the selected report's.
        getOperationResult().getSuccessPkIds().add(bill.getPkValue());
    }
}
