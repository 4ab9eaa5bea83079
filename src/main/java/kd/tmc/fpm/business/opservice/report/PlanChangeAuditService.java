package kd.tmc.fpm.business.opservice.report;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fpm.business.mvc.repository.impl.PlanChangeRepository;
import kd.tmc.fpm.business.opservice.AbstractOperationService;

/**
 * 'audit' of a plan adjustment bill (fpm_reportplan_adjust): a submitted bill's adjustments are
 * added to the plan amounts of its reports (each adjustment keeps the amount it was added to) and
 * the bill is audited; a bill not submitted fails.
 */
public class PlanChangeAuditService extends AbstractOperationService {

    @Override
    public void process(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            if (!BillStatusEnum.SUBMIT.getValue().equals(bill.getString("billstatus"))) {
                getOperationResult().getValidateResult().addError(String.format(ResManager.loadKDString("计划调整单%s未提交，不能审核。",
                        "PlanChangeAuditService_0", "tmc-fpm-business", new Object[0]), bill.getString("billno")));
                getOperationResult().setSuccess(false);
                continue;
            }
            new PlanChangeRepository().applyToReports(bill);
            bill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            bill.set("auditor", RequestContext.get().getCurrUserId());
            bill.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{bill});
            getOperationResult().getSuccessPkIds().add(bill.getPkValue());
        }
    }
}
