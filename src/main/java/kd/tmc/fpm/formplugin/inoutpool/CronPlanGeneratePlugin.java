/*
 * Backs a dialog that collects the settings for periodic plan generation and hands them back to
 * the form that opened it. The org range picker only offers orgs the current user is authorized
 * for under fpm_inoutcollect in the opening app. Before binding, the range is prefilled from a
 * comma-separated "APPLY_ORG" custom parameter and locked, or left editable when that parameter is
 * empty. When the confirm operation succeeds, the whole data entity is returned to the parent and
 * the dialog closes.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;

/**
 * CronPlanGeneratePlugin.java
 * 周期计划生成
 **/
public class CronPlanGeneratePlugin extends AbstractFormPlugin {

    /**
     * 确定
     */
    private static final String BTN_OK = "confirm";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit applyOrgRangeEdit = (BasedataEdit) this.getControl("applyorgrange");
        applyOrgRangeEdit.addBeforeF7SelectListener(new TmcBaseBeforeF7SelectListener() {
            @Override
            protected TmcBaseBeforeF7SelectListener.QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                // 授权的准入组织
                String appId = CronPlanGeneratePlugin.this.getView().getFormShowParameter().getAppId();
                // The org list is built from the current user and app id each time the picker
                // runs, and the filter keeps only those ids.
                List<Long> orgIds = ModelHelper.getAuthorizedOrgAndViewType(RequestContext.get().getCurrUserId(), appId, "fpm_inoutcollect", "47150e89000000ac");
                QFilter authOrgFilter = new QFilter("id", "in", orgIds);
                return this.qFilterResultBuilder().qFilter(authOrgFilter).build();
            }
        });
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        this.initView();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation leaves the dialog open for correction; a null result is treated as
        // success.
        if(operationResult != null && !operationResult.isSuccess()){
            return;
        }
        switch(operateKey){
            case BTN_OK:
            	// The parent receives the dialog's own data entity, with every field the user
            	// filled in, before the view is closed.
            	this.getView().returnDataToParent(getModel().getDataEntity());
            	this.getView().close();
                break;
            default:
        }
    }

    private void initView(){
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        String applyOrgIdStr = (String)formShowParameter.getCustomParam("APPLY_ORG");

        // 传入申请组织时申请组织范围不可编辑
        this.getView().setEnable(Boolean.FALSE, "applyorgrange");

        if(StringUtils.isEmpty(applyOrgIdStr)){
            // 未传入申请组织时允许编辑
            this.getView().setEnable(Boolean.TRUE, "applyorgrange");
            return;
        }

        // 默认带入当前单据的申请组织
        String[] split = applyOrgIdStr.split(",");
        // Blank segments are dropped, so "101,,102," becomes [101, 102]; a non-numeric segment
        // makes Long.valueOf throw NumberFormatException.
        Long[] orgIdArray = Arrays.stream(split)
                .filter(StringUtils::isNotBlank)
                .map(Long::valueOf)
                .collect(Collectors.toList())
                .toArray(new Long[0]);
        // The id array fills the range field with those orgs as the default selection.
        getModel().setValue("applyorgrange", orgIdArray);
    }
}
