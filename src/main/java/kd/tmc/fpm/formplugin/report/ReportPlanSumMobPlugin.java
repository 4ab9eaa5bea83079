/*
 * Mobile view of a summary plan, with the same label and click handling as the single-report
 * mobile view. Its export also needs headers. The cached "previewMap" is reused while the
 * summary's modify time is not newer than the one stored in it. Otherwise downloadReport loads the
 * summary and takes the backup template of its first original report. It then builds a
 * SumPlanHeader, which sets the data status and whether approved amounts show. It also builds one
 * AnalysisHeader per attached analysis template. All of these go to SumPlanFormsExportImpl, keyed
 * by the summary id.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;
import kd.tmc.fpm.business.domain.model.report.AnalysisHeader;
import kd.tmc.fpm.business.domain.model.report.SumPlanHeader;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.mvc.repository.ITemplateRepository;
import kd.tmc.fpm.business.mvc.repository.impl.TemplateRepository;
import kd.tmc.fpm.business.service.sumreport.service.ISummaryConfigService;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.SumPlanFormsExportImpl;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.SummaryConfigCheckSubLimitEnum;
import kd.tmc.fpm.utils.report.ReportPlanSumUtil;

/**
 * @description 汇总表ViewMobPlugin
 */
public class ReportPlanSumMobPlugin extends AbstractReportMobPlugin {
    private static final Log log = LogFactory.getLog(ReportPlanSumMobPlugin.class);
    /**
     * Shared by downloadReport and getAnalysisHeader to load backup templates by id.
     */
    private final ITemplateRepository templateRepository = new TemplateRepository();

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        addClickListeners("attachment_card");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        final Object value = this.getModel().getValue("name");
        if (value == null){
            return;
        }

        Label label_name = this.getControl("label_name");
        label_name.setText(value + ".xlsx");

        Object modifyTime = this.getModel().getValue("modifytime");
        Label modifyTimeLabel = this.getControl("label_modifytime");
        if (EmptyUtil.isNoEmpty(modifyTime)){
            modifyTimeLabel.setText(DateUtils.formatString((Date) modifyTime, "yyyy-MM-dd HH:mm"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        switch (key) {
            case "attachment_card":
                downloadReport();
                break;
            default:
                break;
        }
    }

    private void downloadReport() {
        Long recordId = this.getModel().getDataEntity().getLong("id");

        // The modify time is read fresh from the summary table, so a summary changed after the
        // page opened forces a new export.
        DynamicObject load = TmcDataServiceHelper.loadSingle("fpm_reportplansum", "fid,modifytime", new QFilter[]{new QFilter("id", "=", recordId)});
        Date currModifyTime = load.getDate("modifytime");

        String previewMapStr = this.getPageCache().get("previewMap");
        if (StringUtils.isNotEmpty(previewMapStr)) {
            Map<String, Object> previewMap = SerializationUtils.fromJsonString(previewMapStr, Map.class);
            log.info("previewMap:{}", previewMap);
            // This is the epoch-millisecond time stored with the last export. For example, a
            // cached 1000 against a database time of 1000 reuses the preview, while 1200
            // re-exports.
            Long modifyTime = (Long) previewMap.get("modifytime");
            // 如果当前报表修改时间的时间戳不大于 预览地址中的修改时间，则可以继续使用预览地址，否则需要重新上传文件获取预览地址
            if (currModifyTime.getTime() <= modifyTime) {
                this.getView().previewAttachment(previewMap);
                return;
            }
        }


        // The full summary entity is loaded because the steps below read originalreportids,
        // reportorg, offsetornot, planstatus and attachtpl from it, and also pass it to
        // ReportPlanSumUtil.
        DynamicObject sumPlan = TmcDataServiceHelper.loadSingle(
                recordId, MetadataServiceHelper.getDataEntityType( "fpm_reportplansum"));
        // Both maps are keyed by the summary id because the exporter takes a set of ids; here that
        // set holds one entry.
        Map<Long, Map<Long, AnalysisHeader>> analysisHeaderMap = new HashMap<>(1);
        Map<Long, SumPlanHeader> sumPlanRecordHeaderMap = new HashMap<>(1);
        // originalreportids is a comma-separated list of report ids; for example, "11,12" becomes
        // [11, 12]. Only the first id, 11, is used to pick the template.
        List<Long> reportIdList = Arrays.stream(sumPlan.getString("originalreportids").split(",")).map(Long::parseLong).collect(
                Collectors.toList());
        // 取第一个填报表的模板作为汇总表的模板。
        Long sumReportId = reportIdList.get(0);
        // The cache lookup returns entities keyed by id, so the same Long is used to read the
        // result back.
        Map<Object, DynamicObject> loadReportFromCache = TmcDataServiceHelper.loadFromCache(
                "fpm_report", String.join(",", "id", "templatebak.id"), new QFilter[]{new QFilter("id", "=", sumReportId)}
        );
        DynamicObject sumReport = loadReportFromCache.get(sumReportId);
        long templateId = sumReport.getLong("templatebak.id");
        ReportTemplate reportTemplate = templateRepository.loadTemplateBak(templateId);

        SumPlanHeader sumPlanHeader = getSumPlanHeader(sumPlan);
        DynamicObjectCollection templates = sumPlan.getDynamicObjectCollection("attachtpl");
        Map<Long, AnalysisHeader> templateAnalysisHeaderMap = new HashMap<>(templates.size());
        // Analysis templates for which getAnalysisHeader returns false are skipped. The map can
        // therefore hold fewer entries than attachtpl, or none at all.
        for (DynamicObject template : templates) {
            DynamicObject templateDy = template.getDynamicObject("fbasedataid");
            Long analysisTemplateId = templateDy.getLong("id");
            AnalysisHeader header = new AnalysisHeader();
            boolean isSuccess = getAnalysisHeader(header, reportTemplate, analysisTemplateId, sumPlan);
            if (!isSuccess) {
                continue;
            }
            templateAnalysisHeaderMap.put(analysisTemplateId, header);
        }
        analysisHeaderMap.put(recordId, templateAnalysisHeaderMap);
        sumPlanRecordHeaderMap.put(recordId, sumPlanHeader);

        // The loading indicator is shown only after the headers are built, just before the export
        // and upload.
        this.getView().showLoading(ResManager.getLocaleString("下载中...", "ReportPlanMobPlugin_1", "tmc-fpm-formplugin"));

        // Runs the export for the single summary id, with the header maps built above; the last
        // argument is null.
        AbsReportFormsExportExcel exportExcel = new SumPlanFormsExportImpl(Collections.singleton(recordId), sumPlanRecordHeaderMap, analysisHeaderMap, null);
        Map<String, Object> map = exportExcel.uploadFileToCache();
        map.put("modifytime", currModifyTime.getTime());
        // The current modify time, added just above, lets the next click decide whether the cached
        // preview is still valid.
        setAttachPanelVal(map, this.getView().getFormShowParameter().getAppId(), "fpm_reportplansum_mob");

        this.getView().hideLoading();
    }

    private SumPlanHeader getSumPlanHeader(DynamicObject sumPlan) {
        // The reporting org is used below to pick only the config entries that apply to this
        // summary.
        Long reportOrgId = (Long) sumPlan.getDynamicObject("reportorg").getPkValue();
        // 设置主要信息
        SumPlanHeader sumPlanHeader = new SumPlanHeader();
        boolean offsetOrNot = sumPlan.getBoolean("offsetornot");
        // Data status is 2 when offsetting is on and 1 otherwise.
        sumPlanHeader.setDataStatus(offsetOrNot ? 2 : 1);
        // 设置是否显示额度的信息。
        String originalReportIdStr = sumPlan.getString("originalreportids");
        ISummaryConfigService iSummaryConfigService =
                (ISummaryConfigService) FpmServiceFactory.getBizService(ISummaryConfigService.class);
        SumPlanParamConfig sumPlanParamConfig = iSummaryConfigService.getSummaryParamConfig(Long.valueOf(originalReportIdStr.split(",")[0]));
        boolean showlimit = false;
        // With no summary config, showlimit stays false and approved amounts are hidden.
        if (!EmptyUtil.isEmpty(sumPlanParamConfig)) {
            List<SumPlanParamConfigInfo> configInfoList = sumPlanParamConfig.getConfigInfoList();
            for (SumPlanParamConfigInfo sumPlanParamConfigInfo : configInfoList) {
                // Only config entries for the summary's reporting org count. The first such entry
                // whose check-sub-limit type matches SUM_AND_CHECK_MAIN_LIMIT turns the limit
                // display on and ends the loop.
                if (!reportOrgId.equals(sumPlanParamConfigInfo.getOrgMemberId())) {
                    continue;
                }
                CheckSubLimitType checkSubLimitType = sumPlanParamConfigInfo.getCheckSubLimitType();
                if (checkSubLimitType != null &&
                        SummaryConfigCheckSubLimitEnum.SUM_AND_CHECK_MAIN_LIMIT.getValue().equals(checkSubLimitType.getNumber())) {
                    showlimit = true;
                    break;
                }
            }
            // An effective plan never shows the limit, overriding any match found above. This
            // check only runs when a config exists.
            String planStatus = sumPlan.getString("planstatus");
            if (ReportPlanStatusEnum.EFFECTIVE.getValue().equals(planStatus)) {
                showlimit = false;
            }
        }
        sumPlanHeader.setShowApprovedAmt(showlimit);
        return sumPlanHeader;
    }

    private boolean getAnalysisHeader(AnalysisHeader header, ReportTemplate reportTemplate,
                                      Long analysisTemplateId, DynamicObject sumPlan) {

        // A summary missing its required fields produces no header, so the caller skips this
        // template.
        if (!ReportPlanSumUtil.checkRequiredField(sumPlan)) {
            return false;
        }
        ReportPlanSumUtil.fillHeader(header, sumPlan);
        ReportTemplate analysisTemplate = templateRepository.loadTemplateBak(analysisTemplateId);
        // The member filter comes from the analysis template and the summary. fillMembers then
        // uses it to fill the header from both templates.
        Set<Long> filterMemberSet = ReportPlanSumUtil.getFilterConditions(analysisTemplate, sumPlan);
        ReportPlanSumUtil.fillMembers(filterMemberSet, header, reportTemplate, analysisTemplate, sumPlan);
        DynamicObject org = sumPlan.getDynamicObject("reportorg");
        // If filling the members left no org, the summary's reporting org becomes the only org.
        if (CollectionUtils.isEmpty(header.getOrg())) {
            header.setOrg(Collections.singletonList(org.getLong("id")));
        }
        int subjectSize = ReportPlanSumUtil.getSubjectSize(header, sumPlan);
        // Caps the query size: org count times subject count must not exceed MAX_QUERY_ROW_COUNT.
        // For example, 3 orgs with 40 subjects give 120 rows, which is rejected whenever the limit
        // is below 120.
        if (header.getOrg().size() * subjectSize > ReportPlanSumUtil.MAX_QUERY_ROW_COUNT) {
            return false;
        }
        return true;
    }
}
