package kd.tmc.fpm.business.opservice.report;

import java.util.Arrays;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.SourceBillType;
import kd.tmc.fpm.business.opservice.AbstractOperationService;

/**
 * The execution-bias analyses (fpm_execbiasanalys) of plan reports: this service makes a new one
 * of each report (its system, org, period and declare start; numbered "report number-EBn"), the
 * nested Record finds the newest one of each, refusing a report without one. The result's bill
 * numbers give, by report id, the id of its analysis.
 */
public class ReportExecBiasAnalysService extends AbstractOperationService {

    private static final String ANALYSIS = "fpm_execbiasanalys";
    private static final String[] COPIED = {"bodysys", "reportorg", "reportperiod", "declarestartdate"};

    @Override
    public void process(DynamicObject[] dataEntities) {
        for (DynamicObject report : dataEntities) {
            DynamicObject[] analyses = BusinessDataServiceHelper.load(ANALYSIS, "id", new QFilter[]{
                    new QFilter("sourcebilltype", "=", SourceBillType.REPORT.getVal()), new QFilter("sourcebill", "=", report.getPkValue())});
            Object analysisId = analysis(report, analyses);
            if (analysisId != null) {
                getOperationResult().getSuccessPkIds().add(report.getPkValue());
                getOperationResult().getBillNos().put(report.getPkValue(), analysisId.toString());
            }
        }
        getOperationResult().setSuccess(!getOperationResult().getSuccessPkIds().isEmpty());
    }

    /** The id of the report's analysis (a new one), or null when it is refused. */
    protected Object analysis(DynamicObject report, DynamicObject[] analyses) {
        DynamicObject analysis = BusinessDataServiceHelper.newDynamicObject(ANALYSIS);
        analysis.set("billno", report.getString("billno") + "-EB" + (analyses.length + 1));
        analysis.set("sourcebilltype", SourceBillType.REPORT.getVal());
        analysis.set("sourcebill", report.getPkValue());
        for (String field : COPIED) {
            analysis.set(field, report.get(field));
        }
        analysis.set("creator", RequestContext.get().getCurrUserId());
        analysis.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{analysis});
        return analysis.getPkValue();
    }

    /** The newest analysis of each report. */
    public static class Record extends ReportExecBiasAnalysService {
        @Override
        protected Object analysis(DynamicObject report, DynamicObject[] analyses) {
            if (analyses.length == 0) {
                getOperationResult().getValidateResult().addError(report.getPkValue(), String.format(ResManager.loadKDString(
                        "计划编制表%s尚无执行偏差分析记录。", "ReportExecBiasAnalysService_0", "tmc-fpm-business", new Object[0]), report.getString("billno")));
                return null;
            }
            return Arrays.stream(analyses).map(analysis -> analysis.getLong("id")).max(Long::compare).orElseThrow(IllegalStateException::new);
        }
    }
}
