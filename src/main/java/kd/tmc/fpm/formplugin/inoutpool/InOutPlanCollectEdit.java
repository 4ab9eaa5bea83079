/*
 * Edit plugin for the income and expense plan collection bill, which keeps defaults, locks and
 * linked values consistent while the bill is shown and edited. Before binding, it fills the
 * expected date, applicant and fund org, and sets each entry row's report number and period, all
 * without raising change events. After binding, a saved bill has fields locked according to its
 * data source, and the toolbar item is hidden when the form is opened as a link-search child.
 * Field changes keep planned amount, fund purpose and the inner flag in step. The search and
 * approval record operations are handed to helpers before they run, a successful save refreshes
 * the view, and a copied bill has its status fields reset.
 */
package kd.tmc.fpm.formplugin.inoutpool;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.edit.AbstractTmcBillEdit;
import kd.tmc.fpm.business.helper.InOutCollectHelper;
import kd.tmc.fpm.common.enums.InoutCollectApplyStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectApprovalStatusEnum;
import kd.tmc.fpm.common.enums.InoutCollectDataSourceEnum;
import kd.tmc.fpm.common.enums.LinkSearchSubTypeEnum;
import kd.tmc.fpm.common.property.InOutPlanCollectProp;
import kd.tmc.fpm.formplugin.helper.F7ListenerHelper;
import kd.tmc.fpm.formplugin.helper.InoutCollectSearchHelper;
import kd.tmc.fpm.formplugin.helper.LinkSearchSubFormHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * kd.tmc.fpm.formplugin.inoutpool
 * InOutPlanCollectEdit.java
 * 收支计划采集单编辑插件
 */
public class InOutPlanCollectEdit extends AbstractTmcBillEdit {

    /**
     * 组织是否为资金组织的字段
     */
    private static final String BOS_ORG_FUND = "fisbankroll";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // F7过滤
        initF7();
        // 报表联查【计划编号】超链接绑定监听事件
        initEntryRelateReportHyperLink();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate)args.getSource();
        String operateKey = op.getOperateKey();
        switch(operateKey){
            case "upsearch":
                // Up search, down search and the approval record are all opened by
                // InoutCollectSearchHelper from the current data entity and view.
                InoutCollectSearchHelper.upSearch(this.getModel().getDataEntity(), this.getView());
                break;
            case "downsearch":
                DynamicObject dataEntity = this.getModel().getDataEntity();
                // The down search helper receives only the header entity, so the model's current
                // entry rows are set on it first.
                dataEntity.set("entryentity", this.getModel().getEntryEntity("entryentity"));
                InoutCollectSearchHelper.downSearch(this.getModel().getDataEntity(), this.getView());
                break;
            case "approvalrecord":
                InoutCollectSearchHelper.approvalRecord(this.getView(), this.getModel().getDataEntity());
                break;
            default:
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        // A failed operation skips the refresh so the user's unsaved input stays on screen.
        if(operationResult != null && !operationResult.isSuccess()){
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch(operateKey){
            case "save":
                // 保存后刷新界面
                this.getView().invokeOperation("refresh");
                break;
            default:
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 期望到账日期 默认值 = 当前日期
        this.setExpectDateDefault();
        // 设置申请人默认值
        DynamicObject applyUser = (DynamicObject)this.getModel().getValue("applyuser");
        // The current user is filled in only when the bill has no applicant, so a loaded bill
        // keeps its own.
        if(Objects.isNull(applyUser)){
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "applyuser", RequestContext.get().getCurrUserId());
        }
        // 资金组织
        // 如果资金组织字段为空，且申请组织不为空，判断该申请组织是否为资金组织，如果是则带入资金组织为该申请组织
        DynamicObject fundOrg = (DynamicObject)this.getModel().getValue("fundorg");
        DynamicObject applyOrg = (DynamicObject)this.getModel().getValue("applyorg");
        if(Objects.isNull(fundOrg) && EmptyUtil.isNoEmpty(applyOrg)){
            // The applicant org's bankroll flag decides the default: if org 100 is a fund org,
            // fundorg becomes 100, otherwise it is set to 0.
            String selectFields = String.join(",", "id",BOS_ORG_FUND);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", selectFields,
                    new QFilter[]{new QFilter("id", "=", applyOrg.getLong("id"))});
            boolean isFundOrg = dynamicObject.getBoolean(BOS_ORG_FUND);
            TmcViewInputHelper.setValWithoutDataChanged(getModel(),"fundorg", isFundOrg? applyOrg.getLong("id") : 0L);
        }

        // 报表联动填入的分录【报表编号】【报表版本】赋值
        DynamicObjectCollection entryEntity = (DynamicObjectCollection)this.getModel().getValue("entryentity");
        // The list holds one id per entry row, so it is non-empty whenever the entry has rows.
        List<Long> relateReportIds = entryEntity.stream().map(dy -> dy.getLong("entry_relateplanreportid")).collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(relateReportIds)){
            DynamicObjectCollection relateReportDyColl = QueryServiceHelper.query("fpm_report", String.join(",","id","billno","reportperiod"),
                    new QFilter("id", "in", relateReportIds).toArray());
            // Query results are keyed by report id so that each row below finds its report in one
            // lookup.
            Map<Long, DynamicObject> reportIdAndBillNoMap = relateReportDyColl.stream().collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject relateReportDy = reportIdAndBillNoMap.get(entryEntity.get(i).getLong("entry_relateplanreportid"));
                // Rows whose report is not found get null for both the report number and the
                // report period.
                String reportBillNo = Objects.nonNull(relateReportDy)? relateReportDy.getString("billno") : null;
                Long reportPeriodDy = Objects.nonNull(relateReportDy)?relateReportDy.getLong("reportperiod"): null;
                // 避免修改
                this.getModel().initValue("entry_relatereportno", reportBillNo,i);
                this.getModel().initValue("entry_relatereportperiod", reportPeriodDy,i);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataEntityProperty property = e.getProperty();
        switch(property.getName()){
            case "expectcashamount":
                // The planned amount is copied from the new expected amount only while it is still
                // empty or zero.
                this.setCurrentPlanAmountDefault(e);
                break;
            case "inoutdirection":
                // 收付方向变更之后，清空资金用途
                this.getModel().setValue("fundpurpose", null);
                break;
            case "opusertype":
            case "opusername":
                // 对方类型或名称变更时重新判断是否为内部往来
                this.setInnerInOutFlagIfOpUserChanged();
                break;
            default:
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object pkValue = dataEntity.getPkValue();
        // A new, unsaved bill has no primary key, so no field locking or link-search hiding is
        // applied.
        if(EmptyUtil.isEmpty(pkValue)){
            return;
        }
        // 根据采集记录的数据来源设置相关字段不能修改
        this.disableFieldByDataSource();
        // 联查子表单时隐藏操作按钮
        this.disableFieldAfterLinkSearch(this.getView().getFormShowParameter());
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);

        BillModel model = (BillModel)e.getSource();
        // Fields are cleared first, and the create date, statuses, data source and applicant below
        // are then reset for the copy.
        this.cleanDataIfCopy(model);

        model.setValue("createdate", DateUtils.getCurrentDate());
        model.setValue("approvalstatus", InoutCollectApprovalStatusEnum.NOT_APPROVAL.getCode());
        model.setValue("applystatus", InoutCollectApplyStatusEnum.NOT_APPLY.getCode());
        model.setValue("datasource", InoutCollectDataSourceEnum.HAND_NEW.getCode());
        // An id-only bos_user object is enough to point the applicant at the current user.
        DynamicObject bosUser = TmcDataServiceHelper.newDynamicObject("bos_user");
        bosUser.set("id", RequestContext.get().getCurrUserId());
        model.setValue("applyuser", bosUser);
    }

    // ---------------------------------------------------------- 业务逻辑处理方法 ------------------------------------------------------------------

    /**
     * 来源是复制时，清空不需复制的字段和分录
     */
    private void cleanDataIfCopy(BillModel model){
        IFormView parentView = this.getView().getParentView();
        if(parentView == null){
            return;
        }
        IPageCache pageCache = parentView.getPageCache();
        // The parent's page cache must hold the value "FROM_COPY" under the key "FROM_COPY"; any
        // other value leaves the copy untouched.
        if(!EmptyUtil.equals(pageCache.get("FROM_COPY"), "FROM_COPY")){
            return;
        }

        // Removing the flag means the clearing runs once per copy and not again for later forms
        // opened from the same parent.
        pageCache.remove("FROM_COPY");
        DynamicObject dataEntity = model.getDataEntity();
        for(String field : InOutPlanCollectProp.CLEAN_FIELD_FROM_COPY){
            dataEntity.set(field, null);
        }
        // Every entry row is dropped, so the copy starts with an empty entry.
        dataEntity.getDynamicObjectCollection("entryentity").clear();
    }

    /**
     * 根据【数据来源】字段设置其他字段不可编辑
     */
    private void disableFieldByDataSource(){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String dataSource = dataEntity.getString("datasource");
        // The data source code selects the set of fields to lock; a source with no entry in the
        // map locks nothing.
        Set<String> fields = InOutPlanCollectProp.DATASOURCE_BUSINESS_FIELD_NOT_EMPTY_DISABLE_MAP.get(dataSource);
        if(CollectionUtils.isEmpty(fields)){
            return;
        }
        // Only fields that already hold a value are locked, so empty fields stay editable; for
        // example, with fields {a, b} and only a filled in, only a is disabled.
        List<String> collect = fields.stream()
                .filter(fieldName -> EmptyUtil.isNoEmpty(dataEntity.get(fieldName)))
                .collect(Collectors.toList());
        this.getView().setEnable(Boolean.FALSE, collect.toArray(new String[0]));
    }

    /**
     * 设置期望到账日期 默认值 = 当前日期
     */
    private void setExpectDateDefault(){
        OperationStatus operationStatus = this.getView().getFormShowParameter().getStatus();
        Date currentDate = DateUtils.getCurrentDate();
        // Only a new bill gets today's date for both dates; opening an existing bill keeps its
        // saved dates.
        if(operationStatus == OperationStatus.ADDNEW){
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "expectdate", currentDate);
            TmcViewInputHelper.setValWithoutDataChanged(getModel(), "currentplandate", currentDate);
        }
    }

    /**
     * 预计金额本币发生改变时，计划金额本币 = 预计金额本币 如果计划金额本币=0
     */
    private void setCurrentPlanAmountDefault(PropertyChangedArgs e){
        BigDecimal bigDecimal = getModel().getDataEntity().getBigDecimal("currentplanamount");
        // For example, if the planned amount is 300, a change of the expected amount leaves it
        // unchanged; if it is 0 or null, the new expected amount is copied.
        if(bigDecimal != null && bigDecimal.compareTo(BigDecimal.ZERO) != 0){
            return;
        }

        ChangeData[] changeSet = e.getChangeSet();
        if(changeSet == null || changeSet.length == 0){
            return;
        }

        // Only the first change entry is used, and its new value becomes the planned amount.
        ChangeData changeData = changeSet[0];
        Object newValue = changeData.getNewValue();
        getModel().setValue("currentplanamount", newValue);
    }

    private void initF7(){
        for(String field : InOutPlanCollectProp.F7_FIELDS){
            BasedataEdit editor = (BasedataEdit)this.getControl(field);
            // Each field in F7_FIELDS gets its own listener from F7ListenerHelper, built from this
            // form's model and view.
            editor.addBeforeF7SelectListener(F7ListenerHelper.inoutPollBeforeF7SelectListener(this.getModel(), this.getView()));
        }
    }

    /**
     * 联查子表单打开时隐藏操作按钮
     *
     * @param formShowParameter 展示参数
     */
    public void disableFieldAfterLinkSearch(FormShowParameter formShowParameter) {
        Boolean isFormLinkSearchChild = (Boolean) formShowParameter.getCustomParam("param_from_link_search_child");
        // The flag must be explicitly true; a missing or false parameter leaves the toolbar item
        // visible.
        if (isFormLinkSearchChild == null || !isFormLinkSearchChild) {
            return;
        }
        // 不允许操作
        this.getView().setVisible(Boolean.FALSE, "baritemap");
    }

    private void initEntryRelateReportHyperLink() {
        EntryGrid entryEntity = (EntryGrid)this.getControl("entryentity");
        // The click handler does not check the field name, so a click on any hyperlink column
        // opens the report plan for that row's entry_relateplanreportid.
        entryEntity.addHyperClickListener(hyperLinkClickEvent -> {
            // The report id is read from the clicked row, and it becomes the only search id for
            // the report plan link search.
            Long relateReportId =  (Long)this.getModel().getValue("entry_relateplanreportid", hyperLinkClickEvent.getRowIndex());
            this.getView().showForm(LinkSearchSubFormHelper.createLinkSearchFormShow(LinkSearchSubFormHelper.LinkSearchFormParam.builder()
                    .formId("fpm_reportplan").searchFormNumber("fpm_report").listForm("fpm_report")
                    .listFormId("bos_treelist").searchIds(Collections.singletonList(relateReportId))
                    .linkSearchSubTypeEnum(LinkSearchSubTypeEnum.LINK_SEARCH_REPORT_PLAN)
                    .linkSearch(true).caption(ResManager.loadKDString("计划编制表联查", "InOutPlanCollectEdit_0", "tmc-fpm-formplugin", new Object[0]))
                    .build()));
        });
    }

    /**
     * 对方信息变更时设置内部往来标识
     */
    private void setInnerInOutFlagIfOpUserChanged(){
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        List<DynamicObject> dataEntityList = new ArrayList<>(1);
        // InOutCollectHelper.setInnerInOutFlagIfNeed takes a list, so the single bill is wrapped
        // in a one-element list.
        dataEntityList.add(dataEntity);
        InOutCollectHelper.setInnerInOutFlagIfNeed(dataEntityList);
        // 更新视图中的字段
        this.getView().updateView("innerinoutflag");
    }
}
