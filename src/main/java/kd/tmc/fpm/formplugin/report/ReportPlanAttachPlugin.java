/*
 * Links an attachment record to a report. The "addattach" operation reads the report's status and
 * current attachment, then opens the modal "fpm_reportattachment" form in add, edit or view mode.
 * When that modal closes, closedCallBack caches the returned attachment id in the page cache under
 * "attachId". A later successful save or submit writes that cached id into the report's
 * "attachinfo". If nothing is cached, it keeps the stored attachment while that record still
 * exists, and otherwise clears the link. The cached "attachId" is the only state carried from the
 * callback to the save.
 */
package kd.tmc.fpm.formplugin.report;

import java.util.Objects;
import java.util.Optional;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;

/**
 * 报表关联附件插件
 */
public class ReportPlanAttachPlugin extends AbstractBasePlugIn {

    /**
     * Handles only the "save", "submit" and "addattach" keys. Any other operation key passes
     * through the switch with no effect.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opKey = args.getOperateKey();
        IDataModel dataModel = this.getView().getModel();


        switch (opKey){
            case "save":
            case "submit":
                // The report link is written only when the operation succeeded, so a failed save
                // or submit leaves the report untouched.
                if(args.getOperationResult().isSuccess()){
                    //更新主表的附件id 关联增加所填id，如果存在关联附件id，就维持不变
                    Long reportId = Long.valueOf(dataModel.getValue("reportid").toString());
                    MainEntityType entityType = EntityMetadataCache.getDataEntityType("fpm_report");
                    // A fresh report entity is built and given only the id and attachinfo values,
                    // instead of updating a fully loaded report.
                    DynamicObject reportDy = new DynamicObject(entityType);
                    // The value 0 means the modal returned no attachment in this page session. Any
                    // non-zero value comes from closedCallBack.
                    Long attachId = Optional.ofNullable(this.getView().getPageCache().get("attachId")).map(Long::valueOf).orElseGet(() -> 0L);
                    reportDy.set("id",reportId);
                    //查询库中报表当前关联的附件
                    DynamicObject reportDyFormDB = TmcDataServiceHelper.loadSingle(reportId, "fpm_report",
                            String.format("%s,%s", "id", "attachinfo"));
                    //查询报表内是否关联附件，关联附件判断库中附件id是否存在
                    Long dbAttachId = Optional.ofNullable(reportDyFormDB.getDynamicObject("attachinfo"))
                            .filter(Objects::nonNull)
                            .map(o -> Long.valueOf(o.getPkValue().toString()))
                            .orElseGet(() -> 0L);
                    boolean existsAttach = false;
                    // The stored link counts only if the attachment row it points to still exists,
                    // so a deleted attachment is not linked again.
                    if(null != dbAttachId && dbAttachId.compareTo(0L) != 0){
                        existsAttach = TmcDataServiceHelper.exists(dbAttachId, "fpm_reportattachment");
                    }
                    // The order of precedence is: the id from the modal, then a stored id that
                    // still exists, then null. For example, with cache 0 and stored 123, the link
                    // stays 123 if that attachment exists and becomes null if it was deleted. With
                    // cache 456, the link becomes 456 whatever is stored.
                    if(attachId != null && attachId.compareTo(0L) != 0){
                        reportDy.set("attachinfo",attachId);
                    } else if(existsAttach){
                        reportDy.set("attachinfo",dbAttachId);
                    } else {
                        reportDy.set("attachinfo",null);
                    }
                    SaveServiceHelper.update(new DynamicObject[] { reportDy });
                }
                break;
            case "addattach":
                // ADDNEW is the fallback mode. It covers a saved report with no attachment and any
                // status other than submit, audit or save, including a null status.
                OperationStatus operationStatus = OperationStatus.ADDNEW;
                BaseShowParameter showParameter = new BaseShowParameter();
                Long reportId = Long.valueOf(dataModel.getValue("reportid").toString());
                DynamicObject reportDy = TmcDataServiceHelper.loadSingle(reportId, "fpm_report",
                        String.format("%s,%s,%s,%s", "id","name","billstatus", "attachinfo"));
                //状态判断 提交、审核态为view，保存态存在附件为edit，其他都为addnew
                ReportProcessStatus processStatus = Optional.ofNullable(reportDy.get("billstatus"))
                        .map(o -> ReportProcessStatus.getStatusByVal(o.toString())).orElseGet(() -> null);
                Long attachId = Optional.ofNullable(reportDy.getDynamicObject("attachinfo"))
                        .filter(Objects::nonNull)
                        .map(o -> Long.valueOf(o.getPkValue().toString()))
                        .orElseGet(() -> 0L);
                //主表关联附件为空，新增，如果是保存态，根据id加载附件信息选为编辑态
                if(processStatus == ReportProcessStatus.SUBMIT || processStatus == ReportProcessStatus.AUDIT){
                    // Submitted or audited reports always open read-only. If there is no
                    // attachment, the view opens without a pk.
                    if(attachId != null && attachId.compareTo(0L) != 0){
                        showParameter.setPkId(attachId);
                    }
                    operationStatus = OperationStatus.VIEW;
                } else if(processStatus == ReportProcessStatus.SAVE && (attachId != null && attachId.compareTo(0L) != 0)){
                    // A saved report that already has an attachment opens that record for editing.
                    showParameter.setPkId(attachId);
                    operationStatus = OperationStatus.EDIT;
                }

                showParameter.setStatus(operationStatus);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setFormId("fpm_reportattachment");
                // The attachment form receives the report id and name, so it can show which report
                // it belongs to.
                showParameter.setCustomParam("linkreportid",reportId);
                showParameter.setCustomParam("linkreportname",reportDy.getString("name"));
                //传递当前编辑页面的状态
                showParameter.setCustomParam("pageType",this.getPageCache().get("pageType"));
                // This action id is what closedCallBack matches to cache the returned attachment
                // id for the next save or submit.
                showParameter.setCloseCallBack(new CloseCallBack(this,"callback_linkattach_close"));
                showParameter.setShowClose(false);//是否显示关闭
                this.getView().showForm(showParameter);
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        // Only the attachment modal's callback is handled. Null return data leaves any earlier
        // cached id in place, so that id is still used by the next save.
        if("callback_linkattach_close".equals(key)){
            Optional.ofNullable(event.getReturnData()).ifPresent(
                    attachId -> this.getView().getPageCache().put("attachId", attachId.toString())
            );
        }
    }
}
