/*
 * Mobile view of a single report. It labels the report as "<name>.xlsx" with its last modified
 * time, and a click on "attachment_card" previews it as a spreadsheet. downloadReport reuses the
 * preview map cached under "previewMap" while the report has not changed since that preview was
 * made. Otherwise it exports the report through ReportPlanFormsExportImpl, stamps the result with
 * the current modify time, and passes it to setAttachPanelVal.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.Map;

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
import kd.tmc.fpm.business.spread.export.excel.impl.AbsReportFormsExportExcel;
import kd.tmc.fpm.business.spread.export.excel.impl.ReportPlanFormsExportImpl;

/**
 * @description 填报表ViewMobPlugin
 */
public class ReportPlanMobPlugin extends AbstractReportMobPlugin {
    private static final Log log = LogFactory.getLog(ReportPlanMobPlugin.class);

    @Override
    public void registerListener(EventObject e){
        super.registerListener(e);
        // Without this registration, clicks on the card would not reach click.
        addClickListeners("attachment_card");
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        final Object value = this.getModel().getValue("name");
        // With no name bound, both labels keep their defaults.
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

    /**
     * 报表下载
     */
    private void downloadReport() {
        Long reportId = this.getModel().getDataEntity().getLong("id");

        // The modify time is read fresh from the database, not from the page model. An edit saved
        // elsewhere after this page opened therefore invalidates the cached preview.
        DynamicObject load = TmcDataServiceHelper.loadSingle("fpm_report", "fid,modifytime", new QFilter[]{new QFilter("id", "=", reportId)});
        Date currModifyTime = load.getDate("modifytime");

        String previewMapStr = this.getPageCache().get("previewMap");
        if (StringUtils.isNotEmpty(previewMapStr)) {
            Map<String, Object> previewMap = SerializationUtils.fromJsonString(previewMapStr, Map.class);
            log.info("previewMap:{}", previewMap);
            // This is the epoch-millisecond modify time that was stamped into the map when it was
            // exported.
            Long modifyTime = (Long) previewMap.get("modifytime");
            // 如果当前报表修改时间的时间戳不大于 预览地址中的修改时间，则可以继续使用预览地址，否则需要重新上传文件获取预览地址
            if (currModifyTime.getTime() <= modifyTime) {
                // For example, a cached value of 1000 with a database time of 1000 reuses the
                // preview, while a database time of 1500 falls through to a new export.
                this.getView().previewAttachment(previewMap);
                return;
            }
        }
        this.getView().showLoading(ResManager.getLocaleString("下载中...", "ReportPlanMobPlugin_1", "tmc-fpm-formplugin"));

        // The export covers only this one report id.
        AbsReportFormsExportExcel exportExcel = new ReportPlanFormsExportImpl(Collections.singleton(reportId));
        Map<String, Object> map = exportExcel.uploadFileToCache();
        // The current modify time is stored with the result so the next click can compare against
        // it.
        map.put("modifytime", currModifyTime.getTime());
        setAttachPanelVal(map, this.getView().getFormShowParameter().getAppId(), "fpm_report_mob");

        this.getView().hideLoading();
    }

}
