/*
 * Mobile view of a plan adjustment record. It labels an attachment card with a file name built
 * from the apply date and shows the last modify time. Tapping the card exports the adjustment's
 * reports to an Excel file for preview. A preview map held in the page cache is reused while the
 * record's stored modifytime is no later than the time saved in that map. Otherwise a new export
 * is built, stamped with the current modifytime and passed to setAttachPanelVal.
 */
package kd.tmc.fpm.formplugin.report;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.mvc.enums.PlanChangeReferIndex;
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportAdjustFormsExportImpl;

/**
 * @describe: 资金计划调整表查看
 */
public class ReportPlanAdjustMobPlugin extends AbstractReportMobPlugin {

    private static final Log log = LogFactory.getLog(ReportPlanAdjustMobPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"attachment_card"});
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Date applyDate = (Date) this.getModel().getValue("applydate");
        // Without an apply date, both the name label and the modify-time label are left unset.
        if (applyDate == null) {
            return;
        }

        Label label_name = this.getControl("label_name");
        // The yyyyMMdd pattern gives an eight-digit stamp, which is placed into the localized
        // title ahead of the ".xlsx" suffix.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        String format = sdf.format(applyDate);
        String reportName = String.format(ResManager.loadKDString("调整表详情%s", "ReportPlanAdjustMobPlugin_1", "tmc-fpm-formplugin", new Object[0]), format);
        label_name.setText(reportName + ".xlsx");

        Object modifyTime = this.getModel().getValue("modifytime");
        Label modifyTimeLabel = this.getControl("label_modifytime");
        if (EmptyUtil.isNoEmpty(modifyTime)) {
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
        // 判断调整记录的修改时间是否已更新
        Long adjustId = this.getModel().getDataEntity().getLong("id");
        String selectedProps = String.join(",", "id", "modifytime", "originalreportids");
        DynamicObject load = TmcDataServiceHelper.loadSingle("fpm_reportplan_adjust", selectedProps,
                new QFilter[]{new QFilter("id", "=", adjustId)});
        Date currModifyTime = load.getDate("modifytime");
        String previewMapStr = this.getPageCache().get("previewMap");
        if (StringUtils.isNotEmpty(previewMapStr)) {
            Map<String, Object> previewMap = (Map<String, Object>) SerializationUtils.fromJsonString(previewMapStr, Map.class);
            log.info("previewMap:{}", previewMap);
            Long modifyTime = (Long) previewMap.get("modifytime");
            // Cached millis at least as new as the stored modifytime mean the cached preview still
            // matches, and it is shown without exporting again.
            if (currModifyTime.getTime() <= modifyTime) {
                this.getView().previewAttachment(previewMap);
                return;
            }
        }

        this.getView().showLoading(ResManager.getLocaleString("下载中...", "ReportPlanMobPlugin_1", "tmc-fpm-formplugin"));

        // 主报表排在最前
        List<Long> reportIds = Arrays.stream(load.getString("originalreportids").split(",")).sorted(Comparator.comparing(this::getReportScore)).map(Long::valueOf).collect(Collectors.toList());

        // 构造预览附件的map
        AbsReportFormsExportExcel exportExcel = new ReportAdjustFormsExportImpl(reportIds, adjustId, getExportHeader());
        Map<String, Object> map = exportExcel.uploadFileToCache();
        // The modifytime millis go into the map so that a later tap can compare them against the
        // stored record.
        map.put("modifytime", currModifyTime.getTime());

        // 设置附件面板
        setAttachPanelVal(map, this.getView().getFormShowParameter().getAppId(), "fpm_report_mob");
        this.getView().hideLoading();
    }


    /**
     * The export shows three amount columns: current plan, adjustment and after adjustment.
     * Adjusted subjects are shown and mobile export mode is on.
     */
    private PlanChangeHeader getExportHeader() {
        List<PlanChangeReferIndex> referIndexs = new ArrayList<>();
        referIndexs.add(PlanChangeReferIndex.CURRENTPLANAMT);
        referIndexs.add(PlanChangeReferIndex.ADJUSTAMT);
        referIndexs.add(PlanChangeReferIndex.AFTERADJUSTAMT);
        PlanChangeHeader changeHeader = new PlanChangeHeader();
        changeHeader.setReferIndexS(referIndexs);
        changeHeader.setShowAdjustSubjects(true);
        changeHeader.setMobExport(true);

        return changeHeader;
    }
    /**
     * Ranks the main report 0 and every other report 1. The ids are compared as strings against
     * mainreportid.
     */
    private int getReportScore(String reportId) {
        if (Objects.equals(reportId, this.getModel().getDataEntity().getString("mainreportid"))) {
            return 0;
        }
        return 1;
    }
}
