/*
 * Fills in a new report attachment record from the link parameters passed by the opening page, and
 * after a save checks whether a file was uploaded to its attachment panel. If a file exists, the
 * saved primary key is returned to the parent page. Otherwise the record just saved is deleted and
 * 0L is returned instead. After a successful save the page always closes, so the parent receives
 * exactly one of these two values.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.tmc.fpm.common.enums.FpmPageShowType;

public class ReportAttachPlugin extends AbstractBasePlugIn {

    private static final Log logger = LogFactory.getLog(ReportAttachPlugin.class);

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        IDataModel model = getModel();
        FormShowParameter fsp = getView().getFormShowParameter();
        Object reportId = fsp.getCustomParam("linkreportid");
        Object reportName = fsp.getCustomParam("linkreportname");
        Object pageType = fsp.getCustomParam("pageType");

        if (Objects.nonNull(pageType)) {
            // The confirm control is hidden only when pageType is present and names the report
            // view; without pageType it stays visible.
            boolean inReportView = FpmPageShowType.isInReportView(pageType.toString());
            if (inReportView) {
                getView().setVisible(false, "confirm");
            }
        }

        // Only records opened in add-new status are filled in here; opening an existing record
        // keeps its stored number, name and link.
        if (fsp.getStatus() == OperationStatus.ADDNEW) {
            // Number and name share one value, for example report name "Plan" and id 123 give
            // "Plan_123"; an absent parameter is formatted as "null".
            String numberStr = String.format("%s_%s", reportName, reportId);
            model.setValue("number", numberStr);
            model.setValue("name", numberStr);
            model.setValue("linkreportid", reportId);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        OperationResult result = event.getOperationResult();
        String operateKey = event.getOperateKey();
        // Only a successful save is handled; other operations and failed saves leave the page
        // open.
        if (operateKey.equals("save") && result.isSuccess()) {
            // The first success key is taken as the record this page saved.
            Object successPkId = result.getSuccessPkIds().get(0);

            // 判断附件面板文件是否存在？
            boolean hasAttachments = checkAttachmentsExist(successPkId);

            if (hasAttachments) {
                // 附件已添加，通过关闭页面参数带出主键id至添加页面
                getView().returnDataToParent(successPkId);
            } else {
                // 未添加附件时删除记录，只返回0做标识
                deleteAttachmentRecord(successPkId);

                getView().returnDataToParent(0L);
            }
            getView().close();
        }
    }

    /**
     * 检查附件面板中是否存在文件附件
     * 通过AttachmentServiceHelper查询该单据的附件
     */
    private boolean checkAttachmentsExist(Object pkId) {
        try {
            // Files are looked up for the fpm_reportattachment record under the attachmentpanelap
            // panel; a null or empty list counts as no files.
            List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("fpm_reportattachment",
                    pkId, "attachmentpanelap");
            // 判断该主键ID下是否有附件面板类型的文件
            return attachments != null && !attachments.isEmpty();
        } catch (Exception e) {
            logger.error("检查附件面板文件异常，pkId=" + pkId, e);
            return true; // 异常时默认不删除，避免误删
        }
    }

    /**
     * 删除指定主键ID对应的附件记录
     */
    private void deleteAttachmentRecord(Object pkId) {
        try {
            // A failed delete is only logged, so the parent still receives 0L and the page still
            // closes.
            DeleteServiceHelper.delete("fpm_reportattachment",
                    new QFilter[]{new QFilter("id", "=", pkId)});
        } catch (Exception e) {
            logger.error("删除附件记录异常，pkId=" + pkId, e);
        }
    }
}
