package kd.tmc.fpm.business.opservice.inoutpool;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fpm.business.helper.InOutCollectHelper;
import kd.tmc.fpm.business.opservice.AbstractOperationService;
import kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;

/**
 * Generates in/out plan collection bills (fpm_inoutcollect) from cron plans
 * (fpm_cronplanmaintain). For each plan of variable TEMPLATE_ID ("11,12") and each of the next
 * DAYS days (tomorrow on) that its cycle falls on, one saved bill with the plan's org, currency,
 * direction, purpose, amount and counterparty, expected on that day, numbered "plan number-yyyyMMdd".
 * Cycles (cycletype): "day" every day, "week" on weekday cycleday (1 is Monday), "month" on day
 * cycleday of the month (its last day when the month is shorter). A day that already has a bill of
 * the plan gets none. The result's message says how many bills were generated.
 */
public class CronPlanCollectGenerateBillService extends AbstractOperationService {

    private static final String DAYS = "GENERATE_OPERATOR_VARIABLE_DAYS";
    private static final String TEMPLATE_ID = "GENERATE_OPERATOR_VARIABLE_TEMPLATE_ID";
    private static final String PLAN = "fpm_cronplanmaintain";
    private static final String[] PLAN_FIELDS = {"applyorg", "currency", "inoutdirection", "fundpurpose", "expectcashamount",
            "opusertype", "opusername"};

    @Override
    public void process(DynamicObject[] dataEntities) {
        int days = Integer.parseInt(getOperationVariable().getOrDefault(DAYS, "0"));
        Object[] planIds = Arrays.stream(getOperationVariable().getOrDefault(TEMPLATE_ID, "").split(","))
                .filter(id -> !id.trim().isEmpty()).map(id -> Long.valueOf(id.trim())).toArray();
        LocalDate today = LocalDate.now();
        List<DynamicObject> bills = new ArrayList<>();
        for (DynamicObject plan : BusinessDataServiceHelper.load(planIds, MetadataServiceHelper.getDataEntityType(PLAN))) {
            for (int i = 1; i <= days; i++) {
                LocalDate day = today.plusDays(i);
                Date date = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
                if (fallsOn(plan, day) && !QueryServiceHelper.exists("fpm_inoutcollect", new QFilter[]{
                        new QFilter("sourcebill", "=", PLAN), new QFilter("sourcebillid", "=", plan.getPkValue()),
                        new QFilter("expectdate", "=", date)})) {
                    bills.add(newBill(plan, day, date));
                }
            }
        }
        InOutCollectHelper.setInnerInOutFlagIfNeed(bills);
        SaveServiceHelper.save(bills.toArray(new DynamicObject[0]));
        bills.forEach(bill -> getOperationResult().getSuccessPkIds().add(bill.getPkValue()));
        getOperationResult().setSuccess(true);
        getOperationResult().setMessage(String.format(ResManager.loadKDString("已生成%s张收支计划采集单。",
                "CronPlanCollectGenerateBillService_0", "tmc-fpm-business", new Object[0]), bills.size()));
    }

    private static boolean fallsOn(DynamicObject plan, LocalDate day) {
        int cycleDay = plan.getInt("cycleday");
        switch (plan.getString("cycletype")) {
            case "day":
                return true;
            case "week":
                return day.getDayOfWeek().getValue() == cycleDay;
            case "month":
                return day.getDayOfMonth() == Math.min(cycleDay, day.lengthOfMonth());
            default:
                return false;
        }
    }

    private static DynamicObject newBill(DynamicObject plan, LocalDate day, Date date) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("fpm_inoutcollect");
        for (String field : PLAN_FIELDS) {
            bill.set(field, plan.get(field));
        }
        bill.set("billno", plan.getString("number") + "-" + day.format(DateTimeFormatter.BASIC_ISO_DATE));
        bill.set("billstatus", BillStatusEnum.SAVE.getValue());
        bill.set("createdate", DateUtils.getCurrentDate());
        bill.set("applyuser", RequestContext.get().getCurrUserId());
        bill.set("expectdate", date);
        bill.set("currentplandate", date);
        bill.set("currentplanamount", plan.get("expectcashamount"));
        bill.set("datasource", InoutCollectDataSourceEnum.CRON_GENERATE.getCode());
        bill.set("approvalstatus", InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode());
        bill.set("applystatus", InoutCollectApplyStatusEnum.NOT_APPLY.getCode());
        bill.set("sourcebill", PLAN);
        bill.set("sourcebillid", plan.getPkValue());
        return bill;
    }
}
