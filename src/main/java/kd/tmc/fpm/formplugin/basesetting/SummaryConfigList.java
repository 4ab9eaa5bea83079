/*
 * Handles the list of summary parameter configurations. It limits the rows to body systems the
 * user may see, and it checks before a disable goes ahead. setFilter stores the body-system id
 * chosen in the filter in the page cache, then appends an "in" filter over the authorised ids.
 * initFilterItem reads a custom parameter into currModelId before the base filter setup runs. A
 * disable first passes through beforeDisable, which may cancel it and ask for confirmation.
 * confirmCallBack then starts disable again with a skip flag, so the second pass goes straight
 * through.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSON;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.service.sumreport.service.impl.SummaryConfigServiceImpl;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanTypeEnum;
import kd.tmc.fpm.common.helper.FpmHelper;

public class SummaryConfigList extends FpmBaseFilterPlugin {

    private static final Log LOGGER = LogFactory.getLog(SummaryConfigList.class);

    /**
     * Names the body-system property of this list's entity, the same property whose "id" key
     * setFilter reads and restricts.
     */
    @Override
    protected String getBodySystemProp() {
        return "bodysys";
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        // The base filters are added first, so the list read below already holds them when it is
        // searched and extended.
        super.setFilter(e);
        List<QFilter> qFilters = e.getQFilters();
        LOGGER.info(String.format("过滤条件，%s", JSON.toJSONString(qFilters)));
        QFilter qFilterByKey = FpmHelper.getQFilterByKey(qFilters, "bodysys.id");
        // Stores the raw value of the filter on "bodysys.id", or null when the user set no such
        // filter, so other code on this page can read the chosen body system.
        getPageCache().put("SUMMARY_CONFIG_BODY_SYS_ID_KEY", qFilterByKey != null ? qFilterByKey.getValue().toString() : null);
        LOGGER.info(String.format("getPageCache，%s", getPageCache().get("SUMMARY_CONFIG_BODY_SYS_ID_KEY")));
        // 仅显示有权限的体系
        qFilters.add(new QFilter("bodysys.id", "in", getAuthBodySystemIds()));
    }

    @Override
    protected void initFilterItem(FilterContainerInitArgs args) {
        FormShowParameter parameter = getView().getFormShowParameter();
        if (parameter != null) {
            // Reads a custom parameter under the same key that setFilter uses for its page-cache
            // entry.
            String modelId = (String) parameter.getCustomParam("SUMMARY_CONFIG_BODY_SYS_ID_KEY");
            if (StringUtils.isNotBlank(modelId)) {
                // Handles a value that arrives as list text, for example "[101, 102]": the
                // brackets are removed, the text is split on commas, and the first item is trimmed
                // to "101".
                if (modelId.indexOf("[") != -1) {
                    String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                    currModelId = modelIdArr[0].trim();
                } else {
                    currModelId = modelId;
                }
            }
        }
        // The base initialisation runs after currModelId is set, so it sees the chosen value.
        super.initFilterItem(args);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate source = (FormOperate)args.getSource();
        String operateKey = source.getOperateKey();
        // Only the disable operation gets the extra check; every other operation goes on as the
        // base class decides.
        if (Objects.equals("disable", operateKey)){
            beforeDisable(args);
        }
        
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        final MessageBoxResult result = messageBoxClosedEvent.getResult();
        // Only a Yes on the disable confirmation starts the operation again; No or any other
        // callback leaves the disable cancelled.
        if ("confirmDisable".equals(callBackId) && MessageBoxResult.Yes.equals(result)){
            OperateOption operateOption = OperateOption.create();
            //执行禁用操作时跳过数据校验
            operateOption.setVariableValue("skipVerifyBeforeDisable", true + "");
            // The option carries skipVerifyBeforeDisable="true", so beforeDisable returns at once
            // and the same warning is not shown a second time.
            getView().invokeOperation("disable", operateOption);
        }
    }


    /**
     * 禁用前校验：若最近生效的汇总编报处理单所在期间下，存在未生效的下级组织编报，则提示确认
     */
    private void beforeDisable(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate)args.getSource();
        // 已确认，跳过数据校验
        String skipVerify = op.getOption().getVariableValue("skipVerifyBeforeDisable", false + "");
        if (Boolean.parseBoolean(skipVerify)) {
            return;
        }
        Object[] summaryConfigIds = getSelectedRows().getPrimaryKeyValues();

        //获取配置并过滤启用的
        DynamicObjectCollection summaryConfigDyColl = QueryServiceHelper.query("fpm_summaryconfig", String.join(",",
                        "id", "number", "bodysys.id", "sumreporttype.fbasedataid.id", "enable"),
                new QFilter[]{new QFilter("id", "in", summaryConfigIds)});

        // Keeps only the enabled configs, since only these are checked; when none of the selected
        // rows is enabled, the disable goes ahead without a prompt.
        List<DynamicObject> waitDisableConfigList = summaryConfigDyColl.stream().filter(config -> BaseEnableEnum.ENABLE.getValue().equals(config.getString("enable"))).collect(Collectors.toList());
        if (EmptyUtil.isEmpty(waitDisableConfigList)) {
            return;
        }
        // Takes the body system from the first enabled config and uses it in every later query.
        Long systemId = waitDisableConfigList.get(0).getLong("bodysys.id");
        boolean existSnapshot = QueryServiceHelper.exists("fpm_summaryconfig_snp", new QFilter[]{new QFilter("bodysys", "=", systemId)
                , new QFilter("summaryconfig", "in", summaryConfigIds)});
        // When no snapshot of the selected configs exists in that body system, no check is made
        // and the disable goes ahead.
        if (!existSnapshot) {
            return;
        }

        // 整理【汇总参数】对应的用途
        Map<Long, Long> reportType2ConfigMap = waitDisableConfigList.stream().collect(Collectors.toMap(dy -> dy.getLong("sumreporttype.fbasedataid.id"), dy -> dy.getLong("id"), (a, b) -> a));
        // Lets a config's number be looked up by id when the warning message is built.
        Map<Long, DynamicObject> summaryConfigMap = waitDisableConfigList.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity(), (a, b) -> a));
        SummaryConfigServiceImpl iSummaryConfigService = new SummaryConfigServiceImpl();
        StringBuilder msgBuilder = new StringBuilder();
        for (Map.Entry<Long, Long> entry : reportType2ConfigMap.entrySet()) {
            // 汇总参数对应的用途
            Long reportTypeId = entry.getKey();
            // 对应的汇总参数
            Long summaryConfigId = entry.getValue();
            String reportTypeProp = String.join(".", "reportperiod", "reporttype");

            // 当前生效的汇总方案编报处理单
            DynamicObjectCollection effectiveSumReportDyColl = QueryServiceHelper.query("fpm_report", String.join(","
                    , "id", "reportperiod.id", "reportperiod.name", "summaryconfigsnp")
                    , new QFilter[]{
                            new QFilter("bodysys", "=", systemId)
                            , new QFilter("reportplantype", "=", ReportPlanTypeEnum.SUMPLAN.getValue())
                            , new QFilter("planstatus", "=", ReportPlanStatusEnum.EFFECTIVE.getValue())
                            , new QFilter(reportTypeProp, "=", reportTypeId),}
                    , "reportperiod.startDate desc"
                    , 1);
            // The query above returns at most one row, the effective summary report with the
            // latest period start date; a type without such a report is skipped.
            if (EmptyUtil.isEmpty(effectiveSumReportDyColl)) {
                continue;
            }
            Long curSnapshotId = effectiveSumReportDyColl.get(0).getLong("summaryconfigsnp");
            // A report with no linked config snapshot cannot be traced to its organisations, so it
            // is skipped.
            if (EmptyUtil.isEmpty(curSnapshotId)) {
                continue;
            }
            // 当前生效的方案所在期间
            Long curReportPeriodId = effectiveSumReportDyColl.get(0).getLong("reportperiod.id");
            String curReportPeriodName = effectiveSumReportDyColl.get(0).getString("reportperiod.name");



            // Loads the snapshot that the report used. Below it, every child of the lowest summary
            // nodes that is not a summary-audit node gives the leaf organisation ids that are
            // expected to report.
            SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfigSnapshot(curSnapshotId);
            // 查询最底层汇总节点的信息
            List<SumPlanParamConfigInfo> minLevelSumOrgInfos = SumPlanRelationHelper.listMinLevelSumOrgInfo(sumPlanParamConfig);
            // 当前期间下所有需要编报的叶子节点
            List<Long> curPeriodAllLeafOrgIds = minLevelSumOrgInfos.stream().map(SumPlanParamConfigInfo::getAllChildren).flatMap(Collection::stream)
                    .filter(info -> !info.isSumAuditNode()).map(SumPlanParamConfigInfo::getOrgMemberId).collect(Collectors.toList());

            // 当前期间下已生效的主表编报单
            List<Object> effectiveMainPlanReportIds = QueryServiceHelper.queryPrimaryKeys(
                    "fpm_report"
                    , new QFilter[]{
                            new QFilter("bodysys", "=", systemId)
                            , new QFilter("reportperiod", "=", curReportPeriodId)
                            , new QFilter("reportplantype", "=", ReportPlanTypeEnum.REPORTPLAN.getValue())
                            , new QFilter("templatebak.ismaintable", "=", Boolean.TRUE)
                            , new QFilter("planstatus", "=", ReportPlanStatusEnum.EFFECTIVE.getValue())}
                    , null, -1);

            // Compares counts only, not ids. For example, 5 expected leaf organisations against 3
            // effective main-table reports in that period is a mismatch, and a warning is added
            // for this config.
            if (curPeriodAllLeafOrgIds.size() != effectiveMainPlanReportIds.size()) {
                String configNumber = summaryConfigMap.get(summaryConfigId).getString("number");
                String errMsg = String.format(ResManager.loadKDString("%1$s：当前汇总参数下对应的编报周期%2$s下已存在生效的汇总编报处理单，但是下级组织存在未生效的情况，禁用此参数可能会导致后续数据不一致，是否继续。", "SummaryConfigList_0", "tmc-fpm-formplugin", new Object[0]), configNumber, curReportPeriodName);
                msgBuilder.append(errMsg);
                // Each warning goes on its own line, so one confirmation can list several configs.
                msgBuilder.append("\r\n");
            }
        }

        if (msgBuilder.length() > 0){
            // The current disable is cancelled in all cases; it only runs again through
            // confirmCallBack when the user answers Yes.
            args.setCancel(true);
            ConfirmCallBackListener confirmCallBackListener = new ConfirmCallBackListener("confirmDisable", this);
            getView().showConfirm(msgBuilder.toString(), MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBackListener);
        }
    }
}
