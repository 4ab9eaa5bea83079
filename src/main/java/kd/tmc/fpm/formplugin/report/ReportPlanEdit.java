/*
 * On desktop clients, replaces the report form with the "fpm_reportplan" editor in the same window
 * as soon as data is bound. The redirect passes the report id, a page type and a caption. The page
 * type is view by default and becomes write only when the report is in a running workflow and
 * still in saved status. Separately, the "viewattach" operation opens the linked attachment
 * read-only in a modal. The desktop or mobile attachment form is chosen from the current form id
 * suffix.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.MobileBaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.FpmPageShowType;

/**
 * 打开报表时自动跳转到报表编辑页面
 *
 */
public class ReportPlanEdit extends AbstractBasePlugIn {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Forms whose id ends in "_mob" stay as they are; only other forms are redirected.
        if (!this.getView().getFormShowParameter().getFormId().endsWith("_mob")) {
            Object id = this.getModel().getValue("id");
            Object billNo = this.getModel().getValue("billno");
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setAppId("fpm");
            showParameter.setStatus(OperationStatus.EDIT);
            // InCurrentForm shows the editor in place of this page instead of opening a new tab or
            // dialog.
            showParameter.getOpenStyle().setShowType(ShowType.InCurrentForm);
            showParameter.setFormId("fpm_reportplan");
            showParameter.setCustomParam("report_id", id);
            showParameter.setCustomParam("pageType", FpmPageShowType.VIEW.getStatus());
            // Write mode needs both conditions: a non-empty id that the workflow service reports
            // as in process, and a billstatus equal to the SAVE value. Every other case keeps the
            // VIEW page type set above.
            if (EmptyUtil.isNoEmpty(id) && WorkflowServiceHelper.inProcess(id.toString())) {
                //流程中
                Object status = this.getModel().getValue("billstatus");
                if (EmptyUtil.isNoEmpty(status) && BillStatusEnum.SAVE.getValue().equals(status.toString())) {
                    //保存状态
                    showParameter.setCustomParam("pageType", FpmPageShowType.WRITE.getStatus());
                }
            }
            String customCaption = (String) this.getView().getFormShowParameter().getCustomParam("custom_caption");
            // A "custom_caption" passed by the caller wins. Otherwise the caption is billno, which
            // must be non-null here because toString is called on it.
            if (EmptyUtil.isEmpty(customCaption)) {
                //页面标题默认为单据编号
                showParameter.setCaption(billNo.toString());
            } else {
                showParameter.setCaption(customCaption);
            }
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs eventArgs) {
        super.afterDoOperation(eventArgs);
        String operateKey = eventArgs.getOperateKey();
        if("viewattach".equals(operateKey)) {
            //查看附件
            DynamicObject dataEntity = this.getModel().getDataEntity();
            Object attachId = Optional.ofNullable(dataEntity.getDynamicObject("attachinfo"))
                    .map(DataEntityBase::getPkValue).orElse(null);
            // When the report has no linked attachment, the user only gets a tip and no form is
            // opened.
            if(EmptyUtil.isEmpty(attachId)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前报表没有关联的附件。", "ReportPlanEdit_0", "tmc-fpm-formplugin", new Object[0]));
                return;
            }
            MobileBaseShowParameter showParameter = new MobileBaseShowParameter();
            showParameter.setPkId(attachId);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The attachment form follows the current form's platform: a form id ending in "_mob"
            // opens "fpm_reportattachment_mob".
            if(!this.getView().getFormShowParameter().getFormId().endsWith("_mob")) {
                showParameter.setFormId("fpm_reportattachment");
            } else {
                showParameter.setFormId("fpm_reportattachment_mob");
            }
            showParameter.setCustomParam("linkreportid",dataEntity.getPkValue());
            showParameter.setCustomParam("linkreportname",dataEntity.getString("name"));
            showParameter.setCloseCallBack(new CloseCallBack(this, "callback_linkattach_close"));
            showParameter.setShowClose(false);//是否显示关闭
            this.getView().showForm(showParameter);
        }
    }
}
