package kd.tmc.fpm.formplugin.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * The import dialog of report data (fpm_import), opened with its tip (custom param tipslabel) and
 * the kind of import (reportImportType). The person uploads one Excel (.xlsx) file into its
 * attachment panel; 'confirm' returns {reportFileUrl: the file's url, customParams: the kind of
 * import} to the report, which starts the import job, and closes.
 */
public class ReportImportDataPlugin extends AbstractFormPlugin {

    private static final String PANEL = "attachmentpanel";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String tips = getView().getFormShowParameter().getCustomParam("tipslabel");
        if (tips != null) {
            ((Label) getControl("tipslabel")).setText(tips);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (!"confirm".equals(((AbstractOperate) args.getSource()).getOperateKey())) {
            return;
        }
        List<Map<String, Object>> files = ((AttachmentPanel) getControl(PANEL)).getAttachmentData();
        String tip = null;
        if (files.size() != 1) {
            tip = ResManager.loadKDString("请上传一个导入文件。", "ReportImportDataPlugin_0", "tmc-fpm-business", new Object[0]);
        } else if (!files.get(0).get("name").toString().toLowerCase().endsWith(".xlsx")) {
            tip = ResManager.loadKDString("请上传Excel文件（.xlsx）。", "ReportImportDataPlugin_1", "tmc-fpm-business", new Object[0]);
        }
        if (tip != null) {
            getView().showTipNotification(tip);
            args.setCancel(true);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("confirm".equals(args.getOperateKey()) && args.getOperationResult().isSuccess()) {
            Map<String, Object> customParams = new HashMap<>();
            customParams.put("reportImportType", getView().getFormShowParameter().getCustomParam("reportImportType"));
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("reportFileUrl", ((AttachmentPanel) getControl(PANEL)).getAttachmentData().get(0).get("url"));
            returnData.put("customParams", customParams);
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }
}
