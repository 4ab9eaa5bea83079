package kd.tmc.fpm.business.opservice.report;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.opservice.AbstractOperationService;

/**
 * Moves plan reports (fpm_report) of a list from one bill status to the next: submit, unsubmit,
 * audit and unaudit (the nested classes). A report in another status is refused with an error
 * about it; the others are saved in the new status (a submit makes the current user their
 * informant). The operation succeeds when one report moved, with the message of what was done.
 */
public abstract class ReportBillStatusService extends AbstractOperationService {

    private final ReportProcessStatus from;
    private final ReportProcessStatus to;
    private final String refused;
    private final String done;

    /** refused names the report's number with %s. */
    protected ReportBillStatusService(ReportProcessStatus from, ReportProcessStatus to, String refused, String done) {
        this.from = from;
        this.to = to;
        this.refused = refused;
        this.done = done;
    }

    @Override
    public void process(DynamicObject[] dataEntities) {
        for (DynamicObject report : dataEntities) {
            if (ReportProcessStatus.getStatusByVal(report.getString("billstatus")) != from) {
                getOperationResult().getValidateResult().addError(report.getPkValue(), String.format(refused, report.getString("billno")));
                continue;
            }
            report.set("billstatus", to.getValue());
            if (to == ReportProcessStatus.SUBMIT) {
                report.set("informant", RequestContext.get().getCurrUserId());
            }
            SaveServiceHelper.save(new DynamicObject[]{report});
            getOperationResult().getSuccessPkIds().add(report.getPkValue());
        }
        getOperationResult().setSuccess(!getOperationResult().getSuccessPkIds().isEmpty());
        getOperationResult().setMessage(done);
    }

    /** Saved reports to submitted. */
    public static class Submit extends ReportBillStatusService {
        public Submit() {
            super(ReportProcessStatus.SAVE, ReportProcessStatus.SUBMIT,
                    ResManager.loadKDString("报表%s不是暂存状态，不能提交。", "ReportBillStatusService_0", "tmc-fpm-business", new Object[0]),
                    ResManager.loadKDString("提交成功。", "ReportBillStatusService_1", "tmc-fpm-business", new Object[0]));
        }
    }

    /** Submitted reports back to saved. */
    public static class UnSubmit extends ReportBillStatusService {
        public UnSubmit() {
            super(ReportProcessStatus.SUBMIT, ReportProcessStatus.SAVE,
                    ResManager.loadKDString("报表%s不是已提交状态，不能撤销提交。", "ReportBillStatusService_2", "tmc-fpm-business", new Object[0]),
                    ResManager.loadKDString("撤销提交成功。", "ReportBillStatusService_3", "tmc-fpm-business", new Object[0]));
        }
    }

    /** Submitted reports to audited. */
    public static class Audit extends ReportBillStatusService {
        public Audit() {
            super(ReportProcessStatus.SUBMIT, ReportProcessStatus.AUDIT,
                    ResManager.loadKDString("报表%s不是已提交状态，不能审核。", "ReportBillStatusService_4", "tmc-fpm-business", new Object[0]),
                    ResManager.loadKDString("审核成功。", "ReportBillStatusService_5", "tmc-fpm-business", new Object[0]));
        }
    }

    /** Audited reports back to saved. */
    public static class UnAudit extends ReportBillStatusService {
        public UnAudit() {
            super(ReportProcessStatus.AUDIT, ReportProcessStatus.SAVE,
                    ResManager.loadKDString("报表%s不是已审核状态，不能反审核。", "ReportBillStatusService_6", "tmc-fpm-business", new Object[0]),
                    ResManager.loadKDString("反审核成功。", "ReportBillStatusService_7", "tmc-fpm-business", new Object[0]));
        }
    }
}
