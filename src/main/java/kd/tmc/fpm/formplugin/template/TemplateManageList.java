/*
 * Narrows the fund-plan template list to templates of models the user may access that are used for
 * plan or summary compilation. It opens the matching editor for new, copied or clicked templates,
 * and assigns reporting organizations to one template. setFilter stores the list's model filter in
 * the page cache as "modelId", and showTemplatePage, showAssignF7 and showAssignReport read it
 * back. Assignment runs through beforeDoOperation (single row), afterDoOperation (tree picker),
 * closedCallBack (chosen ids) and doAssign, whose validateAssignOrgs chains the check methods and
 * stops at the first message. Release runs in two steps: releaseconfirm shows a confirm box and
 * confirmCallBack invokes releaseop.
 */
package kd.tmc.fpm.formplugin.template;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.ListColumnCompareTypesSetEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.list.AbstractTmcBillBaseList;
import kd.tmc.fpm.business.domain.enums.TemplateType;
import kd.tmc.fpm.business.domain.enums.TemplateUseType;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.business.domain.model.template.TemplateAccountSetting;
import kd.tmc.fpm.business.domain.model.template.TemplateBaseInfo;
import kd.tmc.fpm.business.domain.service.impl.TemplateService;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.mvc.converter.TemplatePOConverter;
import kd.tmc.fpm.business.mvc.repository.IDimensionRepository;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.mvc.service.dto.TemplateParamDTO;
import kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam;
import kd.tmc.fpm.common.enums.DimensionMemberScopeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.OrgControlEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;
import kd.tmc.fpm.common.enums.RowColType;
import kd.tmc.fpm.common.enums.TemplateTypeEnum;
import kd.tmc.fpm.common.enums.TemplateUsesEnum;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;
import kd.tmc.fpm.common.helper.FpmHelper;
import kd.tmc.fpm.common.helper.ModelHelper;
import kd.tmc.fpm.common.result.TreeDataSelectedReturnData;
import kd.tmc.fpm.formplugin.domain.TemplateBaseInfoReturnData;
import kd.tmc.fpm.formplugin.helper.DimMemberHelper;
import kd.tmc.fpm.formplugin.helper.SumPlanHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Desc 模板管理动态表单列表界面
 */
public class TemplateManageList extends AbstractTmcBillBaseList {

    /**
     * Project key passed with every localized message lookup in this class.
     */
    private static final String TMC_FPM_FORMPLUGIN = "tmc-fpm-formplugin";

    /**
     * Close-callback id given to template editor pages; when such a page closes, closedCallBack
     * re-runs the list refresh so the edits show up.
     */
    private static final String CLOSE_CALL_KEY_TEMPLATE = "CLOSE_CALL_KEY_TEMPLATE";

    /**
     * Close-callback id given to the organization tree picker in showAssignF7; closedCallBack
     * turns the picker's returned right-tree ids into member ids and hands them to doAssign.
     */
    private static final String CLOSE_CALL_KEY_ASSIGN = "CLOSE_CALL_KEY_ASSIGN";

    /**
     * Drops the analysis and statistic entries from the template-use filter drop-down, leaving
     * only choices that match the use restriction setFilter always adds; other columns keep their
     * default compare items.
     */
    @Override
    public void listColumnCompareTypesSet(final ListColumnCompareTypesSetEvent args) {
        super.listColumnCompareTypesSet(args);
        String listFieldKey = args.getListFieldKey();
        /* 剔除不需要的模板用途下拉项 */
        List<String> notNeedTypes = Arrays.asList(TemplateUsesEnum.ANALYSIS.getValue(),TemplateUsesEnum.STATISTIC.getValue());
        // Only the templateuses column is touched; removeIf matches on each item's value, so any
        // entry whose value equals one of the two excluded uses disappears.
        if ("templateuses".equals(listFieldKey)) {
           args.getComboItems().removeIf(valueMapItem ->
               notNeedTypes.contains(valueMapItem.getValue())
           );
        }
    }

    /**
     * Blocks assignment and copy when more than one row is selected, because both paths work on a
     * single template (doAssign takes element zero of the selection). Setting cancel stops the
     * operation before afterDoOperation runs. An empty selection is not rejected here.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        final FormOperate operate = (FormOperate) args.getSource();
        if("assignop".equals(operate.getOperateKey())){
            List<Long> selectedIdList = getSelectedIdList();
            if(selectedIdList.size()>1){
                this.getView().showTipNotification(ResManager.loadKDString("仅可针对一条记录进行分配，暂不支持多个模板同时分配。", "TemplateManageList_1", TMC_FPM_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
            }
        }else if ("copyop".equals(operate.getOperateKey())) {
            List<Long> selectedIdList = getSelectedIdList();
            if (selectedIdList.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("只能复制一条记录。", "TemplateManageList_3", TMC_FPM_FORMPLUGIN,
                    new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * Hides the confirm button when the list is opened with pageType "popup_view", the value
     * billListHyperLinkClick passes to the sub-template picker it opens.
     */
    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);

        // 弹窗查看场景下隐藏确定按钮
        String pageType = (String)this.getView().getFormShowParameter().getCustomParam("pageType");
        if("popup_view".equals(pageType)){
            getView().setVisible(false,new String[]{"btnok"});
        }
    }

    /**
     * Second half of the release flow: afterDoOperation opens the confirm box with callback id
     * "releaseconfirm", and here a Yes result on that id runs releaseop. A Cancel result returns
     * before any id is checked.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String confirmId = messageBoxClosedEvent.getCallBackId();
        /* 取消时不处理 */
        if (MessageBoxResult.Cancel == messageBoxClosedEvent.getResult()) {
            return;
        }
        /* 发布弹窗关闭事件 */
        if ("releaseconfirm".equals(confirmId) && messageBoxClosedEvent.getResult()
            .equals(MessageBoxResult.Yes)) {
            this.getView().invokeOperation("releaseop");
        }
    }

    /**
     * Follows up finished operations. newop opens the blank base-info dialog. Successful assignop
     * and assignquery open the tree picker or the assignment report. copyop reopens the current
     * row's template in add-new status, and a successful releaseconfirm asks for confirmation. The
     * list is refreshed after every operation, including failed ones and keys not handled here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        OperationResult operationResult = args.getOperationResult();
        if("newop".equals(operateKey)){
            this.showTemplatePage(OperationStatus.ADDNEW,null);
        }else if("assignop".equals(operateKey)){
            if(operationResult.isSuccess()){
                this.showAssignF7();
            }
        }else if("assignquery".equals(operateKey)){
            if(operationResult.isSuccess()){
                this.showAssignReport();
            }
        }else if ("copyop".equals(operateKey)) {
            // Copy takes the row the cursor is on rather than getSelectedIdList; beforeDoOperation
            // has already rejected multi-row selections.
            BillList billList = (BillList)this.getControl("billlistap");
            ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
            Long templateId = (Long)currentSelectedRowInfo.getPrimaryKeyValue();
            // Passing a non-null id with ADDNEW sends showTemplatePage to its existing-template
            // branch, which picks the detail or fixed form from the stored template type.
            this.showTemplatePage(OperationStatus.ADDNEW, templateId);
        } else if ("releaseconfirm".equals(operateKey) && operationResult.isSuccess()) {
            this.getView().showConfirm(
                ResManager.loadKDString("模板发布后不允许进行修改。请再次确认模板是否已完成配置并发布？",
                    "TemplateManageList_8", TMC_FPM_FORMPLUGIN, new Object[0]), MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener(operateKey, this));
        }

        // Runs for every operation key, so changes made by release, assign or copy appear without
        // a manual reload.
        BillList billList = (BillList)this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * Adds two conditions to whatever the list already filters by: the model id must be in
     * ModelHelper.getAuthModelId, and the template use must be planning or summary. Before that it
     * records the model filter the user picked, so later dialogs know the current model.
     */
    @Override
    public void setFilter(final SetFilterEvent e) {
        super.setFilter(e);
        // 过滤出数据权限模型,模板用途为编制计划、汇总编制的模板
        List<QFilter> qFilters = e.getQFilters();
        List<Long> modelIdList = ModelHelper.getAuthModelId();
        QFilter qFilterByKey = FpmHelper.getQFilterByKey(qFilters, "model.id");
        // 将当前列表选中模型保存到pageCache中
        if(Objects.nonNull(qFilterByKey)){
            this.getView().getPageCache().put("modelId",qFilterByKey.getValue().toString());
        } else {
            this.getView().getPageCache().remove("modelId");
        }
        // Added after reading the user's filters, so the permission limit always applies on top of
        // any model the user chose.
        qFilters.add(new QFilter("model.id","in",modelIdList));
        qFilters.add(new QFilter("templateuses","in", new String[]{TemplateUsesEnum.PLANING.getValue(),TemplateUsesEnum.SUMMARY.getValue()}));

    }



    /**
     * Handles two link columns. Clicking the number opens the template in edit status in the
     * normal list, or in view status when this list is shown as a lookup (F7). Clicking the
     * sub-template count loads the template and gathers the distinct sub-template ids from its
     * subject entries. One id opens that template directly; otherwise a modal single-select picker
     * filtered to those ids opens. Both branches cancel the default link handling; other columns
     * fall through to it.
     */
    @Override
    public void billListHyperLinkClick(final HyperLinkClickArgs args) {
        // 获取模板ID，根据模板类型跳转固定表和明细表

        String fieldName = args.getFieldName();
        BillList billList = (BillList)this.getControl("billlistap");
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        // The clicked link belongs to the list's current row, so that row's primary key is the
        // template id.
        Long templateId = (Long)currentSelectedRowInfo.getPrimaryKeyValue();
        if("number".equals(fieldName)){
            // isLookUp is true when this list itself was opened as an F7 picker; there the
            // template opens read-only.
            boolean isF7Into = ((ListShowParameter)this.getView().getFormShowParameter()).isLookUp();
            OperationStatus opStatus = OperationStatus.EDIT;
            if(isF7Into){
                opStatus = OperationStatus.VIEW;
            }
            this.showTemplatePage(opStatus,templateId);
            args.setCancel(true);
        }else if("subtemplatecount".equals(fieldName)){
            // 打开子模板详情F7过滤界面
            DynamicObject templateType =
                TmcDataServiceHelper.loadSingle(templateId, "fpm_template");
            DynamicObjectCollection subjectEntryColl =
                templateType.getDynamicObjectCollection("subjecttentry");

            // 获取所有不为空关联子模板ID集合
            Set<Object> idSet = subjectEntryColl.stream()
                .filter(e -> e.getDynamicObject("subtemplate") != null)
                .map(e -> e.getDynamicObject("subtemplate").getPkValue()).collect(Collectors.toSet());
            if (idSet.size() == 1) { // 仅关联单个子模板 打开模板界面
                this.showTemplatePage(OperationStatus.EDIT,(Long) idSet.iterator().next());
            } else { // 打开F7过滤界面
                // Reached with zero or several sub-templates. The picker uses the entity's
                // configured F7 list form, and its close callback "subtemplatecount" reopens the
                // chosen row through closedCallBack.
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("fpm_template");
                FormConfig formConfig = FormMetadataCache.getListFormConfig("fpm_template");
                String f7ListFormId = formConfig.getF7ListFormId();
                showParameter.setFormId(f7ListFormId);
                // 设置F7参数
                showParameter.setLookUp(true);// 是否为F7参数
                showParameter.setShowApproved(false);// 设置列表界面是否默认只显示审核通过的数据
                showParameter.setShowTitle(false);// 设置列表界面是否显示默认标题
                showParameter.setMultiSelect(false);// 列表是否多选
                showParameter.setCaption(ResManager.loadKDString("关联子表模板详情", "TemplateManageList_0", TMC_FPM_FORMPLUGIN, new Object[0]));// 设置列表显示的标题
                showParameter.getOpenStyle().setShowType(ShowType.Modal);// 设置显示
                showParameter.setCloseCallBack(new CloseCallBack(this, "subtemplatecount"));//设置关闭的回调信息
                // beforeBindData checks this flag and hides the confirm button in the popup list.
                showParameter.setCustomParam("pageType","popup_view");
                QFilter qFilter = new QFilter("id", QCP.in, idSet);
                showParameter.getListFilterParameter().setFilter(qFilter);
                // 弹出界面大小设置
                StyleCss css = new StyleCss();
                css.setHeight("550");
                css.setWidth("900");
                showParameter.getOpenStyle().setInlineStyleCss(css);
                this.getView().showForm(showParameter);
            }
            args.setCancel(true);
        }
    }

    /**
     * Opens a template form. A new template with no source id goes to the modal base-info form,
     * carrying this class name and the cached model id, and its close callback "newop" continues
     * in closedCallBack. Any other call reads the stored type and name of templateId and opens the
     * detail or fixed editor in a new main tab with that id as a custom parameter. The list is
     * refreshed when that tab closes.
     */
    private void showTemplatePage(OperationStatus status,Long templateId){
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setAppId("fpm");
        showParameter.setStatus(status);
        if(OperationStatus.ADDNEW.equals(status) && templateId == null){
            showParameter.setFormId("fpm_templatebaseinfo");
            showParameter.setCustomParam("source", TemplateManageList.class.getName());
            showParameter.setCustomParam("modelId", this.getView().getPageCache().get("modelId"));// 使用模型
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            showParameter.setCloseCallBack(new CloseCallBack(this, "newop"));
        }else{
            DynamicObject templateType = QueryServiceHelper.queryOne("fpm_template", "templatetype,name",
                new QFilter[] {new QFilter("id", QCP.equals, templateId)});
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // Only the detail type gets the detail form; any other stored type value falls to the
            // fixed form.
            if (TemplateTypeEnum.DETAIL.getValue().equals(templateType.get("templatetype"))) {
                showParameter.setFormId("fpm_template_detail");
            } else {
                showParameter.setFormId("fpm_template_fixed");
            }
            showParameter.setCaption(templateType.getString("name"));
            showParameter.setCustomParam("templateId", templateId);
            showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_KEY_TEMPLATE));
        }
        this.getView().showForm(showParameter);
    }

    /**
     * Routes closed dialogs by action id. newop receives the base info chosen in the dialog and
     * opens the matching editor with that object as a custom parameter keyed by the
     * TemplateBaseInfo class name. subtemplatecount opens the first picked row for editing, and
     * the template key refreshes the list. The assign key converts the picked tree ids and runs
     * doAssign. Apart from the template key, a dialog that closes without return data triggers
     * nothing.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        // 窗口关闭事件
        String actionId = closedCallBackEvent.getActionId();
        if ("newop".equals(actionId) && closedCallBackEvent.getReturnData() != null) {
            TemplateBaseInfoReturnData returnData = (TemplateBaseInfoReturnData)closedCallBackEvent.getReturnData();
            TemplateBaseInfo baseInfo = returnData.getTemplateBaseInfo();
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setAppId("fpm");
            // The status comes from the dialog's return data, not from the ADDNEW status the
            // dialog was opened with.
            showParameter.setStatus(returnData.getViewStatus());
            if (TemplateType.DETAIL == baseInfo.getTemplateType()) {
                showParameter.setFormId("fpm_template_detail");
            } else if (TemplateType.FIXED == baseInfo.getTemplateType()) {
                showParameter.setFormId("fpm_template_fixed");
            }
            showParameter.setCustomParam(TemplateBaseInfo.class.getName(), baseInfo);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setCloseCallBack(new CloseCallBack(this, CLOSE_CALL_KEY_TEMPLATE));
            this.getView().showForm(showParameter);
        }else if ("subtemplatecount".equals(actionId)) {
            ListSelectedRowCollection selectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
            if(selectedRowCollection != null && selectedRowCollection.size() > 0){
                this.showTemplatePage(OperationStatus.EDIT,(Long) selectedRowCollection.get(0).getPrimaryKeyValue());
            }
        }else if(CLOSE_CALL_KEY_TEMPLATE.equals(actionId)){
            this.getView().invokeOperation("refresh");
        }else if(CLOSE_CALL_KEY_ASSIGN.equals(actionId)){
            TreeDataSelectedReturnData returnData = (TreeDataSelectedReturnData) closedCallBackEvent.getReturnData();
            if(returnData != null){
                Set<String> rightTreeIdSet = returnData.getRightTreeIdSet();
                if(rightTreeIdSet != null){
                    // Tree ids arrive as strings; Long.valueOf turns each into a member id and
                    // throws NumberFormatException on a non-numeric id. The set drops duplicates
                    // before doAssign loads the members.
                    Set<Long> idSet = rightTreeIdSet.stream().map(item -> Long.valueOf(item)).collect(Collectors.toSet());
                    doAssign(idSet.toArray());
                }
            }
        }
    }

    /**
     * Loads full template objects for every selected list id; callers take element zero and rely
     * on the single-row check in beforeDoOperation.
     */
    private DynamicObject[] getSelectTemplate() {
        List<Long> selectedIdList = getSelectedIdList();
        DynamicObject[] templates = TmcDataServiceHelper.load(selectedIdList.toArray(), MetadataServiceHelper.getDataEntityType("fpm_template"));
        return templates;
    }

    /**
     * Replaces the template's assigned organizations with exactly the picked members. After
     * validateAssignOrgs passes, the "user" multi-value field is cleared, refilled from the loaded
     * members and saved. Because the old set is overwritten, any previously assigned organization
     * missing from the pick is unassigned, which is why validation checks removed organizations
     * for reports. On a failed check the first error message is shown and nothing is saved.
     */
    private void doAssign(Object[] primaryKeyValues) {
        DynamicObject[] orgMembers = TmcDataServiceHelper.load(primaryKeyValues, EntityMetadataCache.getDataEntityType("fpm_member"));
        DynamicObject selectTemplate = getSelectTemplate()[0];
        Pair<Boolean,String> validateResult = validateAssignOrgs(orgMembers, primaryKeyValues,selectTemplate);
        if (!validateResult.getLeft()){
            this.getView().showErrorNotification(validateResult.getRight());
            return;
        }
        // Clearing first means the field ends up holding only the new pick; generateMultiPropValue
        // builds the multi-value rows for the "user" property from the member objects.
        DynamicObjectCollection assignOrgs = selectTemplate.getDynamicObjectCollection("user");
        assignOrgs.clear();
        DynamicObjectCollection generateMultiPropValue = TmcDataServiceHelper.generateMultiPropValue(selectTemplate, "user", orgMembers);
        assignOrgs.addAll(generateMultiPropValue);
        SaveServiceHelper.save(new DynamicObject[]{selectTemplate});
        this.getView().showSuccessNotification(ResManager.loadKDString("分配成功", "TemplateManageList_2", TMC_FPM_FORMPLUGIN,
            new Object[0]));
    }

    /**
     * Runs the assignment checks in a fixed order and returns false with the first message that
     * applies, or true with an empty message. The order is: enabled report types, planning against
     * summary-audit nodes, disabled organizations, and reports on removed organizations. Then come
     * the planning/summary overlap, the summary range and related templates. Last is uniqueness
     * against other enabled templates of the same use that already hold a picked organization.
     */
    private Pair<Boolean,String> validateAssignOrgs(final DynamicObject[] orgMembers, final Object[] primaryKeyValues, DynamicObject selectTemplate) {
        DynamicObject model = selectTemplate.getDynamicObject("model");
        DynamicObjectCollection modelReportTypeColl = model.getDynamicObjectCollection("applyrereportentry");
        DynamicObjectCollection reportTypeList = selectTemplate.getDynamicObjectCollection("reporttype");
        DynamicObjectCollection reportTypeEntry =
            selectTemplate.getDynamicObjectCollection("reporttypeentry");
        // Report types are read from two places, the entry rows (e_reporttype) and the multi-value
        // field (reporttype). The check fails only when the types from both places are all
        // disabled in the model's report-type entries.
        List<Long> reportPeriodIdS = reportTypeEntry.stream()
                .map(item -> item.getLong("e_reporttype.id")).collect(Collectors.toList());
        List<Long> reportPeriods = reportTypeList.stream().map(item -> item.getLong("fbasedataid.id")).collect(Collectors.toList());
        List<DynamicObject> unEnableList = modelReportTypeColl.stream()
                .filter(item -> reportPeriods.contains(item.getLong("rerporttype.id")) && !"enable".equals(item.get("rereporttypestatus"))).collect(
                        Collectors.toList());
        List<DynamicObject> unEnableList1 = modelReportTypeColl.stream()
                .filter(item -> reportPeriodIdS.contains(item.getLong("rerporttype.id")) && !"enable".equals(item.get("rereporttypestatus"))).collect(
                        Collectors.toList());
        // Example: reporttype holds A and B, the entry holds A, and the model marks A disabled and
        // B enabled. unEnableList then has one row against two types, so the check passes. Only
        // counts are compared, so a template listing no report types in either place gives zero on
        // both sides and also gets this error.
        if (reportPeriods.size() == unEnableList.size() && reportPeriodIdS.size() == unEnableList1.size()) {
            return Pair.of(false, String.format(ResManager.loadKDString("模板引用的所有编报类型已被%s禁用。", "TemplateManageList_4", TMC_FPM_FORMPLUGIN
                , new Object[0]),model.get("name")));
        }
        //获取模板用途
        TemplateUsesEnum templateUse = (TemplateUsesEnum)Optional.ofNullable(selectTemplate.getString("templateuses")).map(o->TemplateUsesEnum.getTemplateUse(o)).orElseGet(()->null);
        Boolean isMainTable = selectTemplate.getBoolean("ismaintable");
        // Only a main-table planning template is checked against summary-audit nodes; the Boolean
        // from getBoolean is unboxed here.
        if (isMainTable && TemplateUsesEnum.PLANING == templateUse) {
            String errMsg = checkAssignNodeNotSumNode(selectTemplate, orgMembers);
            if (EmptyUtil.isNoEmpty(errMsg)) {
                return Pair.of(false, errMsg);
            }
        }
        // Collects the names of every disabled picked organization, comma separated, so one
        // message lists them all.
        StringJoiner sj = new StringJoiner(",");
        for (DynamicObject orgMember : orgMembers) {
            boolean enable = orgMember.getBoolean("enable");
            if (!enable) {
                sj.add(orgMember.getString("name"));
            }
        }
        if (sj.length() != 0) {
            return Pair.of(false, String.format(ResManager.loadKDString("%s组织已禁用，暂不可进行模板分配，请确认后再次操作。", "TemplateManageList_5",
                TMC_FPM_FORMPLUGIN,
                new Object[0]), sj.toString()));
        }
        // 从模板上取消的组织不能存在单据
        List<Object> removeOrgs = selectTemplate.getDynamicObjectCollection("user").stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        removeOrgs.removeAll(Arrays.asList(primaryKeyValues));
        if(removeOrgs != null && removeOrgs.size() > 0){
            // The report lookup matches only reports of this model and template, for the removed
            // organizations, in the INEFFECTIVE plan status.
            QFilter tQFilter = new QFilter("bodysys", QCP.equals,selectTemplate.getLong("model.id"));
            tQFilter.and("template", QCP.equals, selectTemplate.getPkValue());
            tQFilter.and("reportorg", QCP.in, removeOrgs);
            tQFilter.and("planstatus",QCP.equals,ReportPlanStatusEnum.INEFFECTIVE.getValue());
            if(TmcDataServiceHelper.exists("fpm_report", new QFilter[]{tQFilter})){
                return Pair.of(false, String.format(ResManager.loadKDString("%s组织已分配并生成单据。不允许取消分配。", "TemplateManageList_6",
                    TMC_FPM_FORMPLUGIN,
                    new Object[0]), QueryServiceHelper.query("fpm_report", "reportorg.name", new QFilter[]{tQFilter}).stream().map(r -> r.getString("reportorg.name")).distinct().collect(Collectors.joining(","))));
            }
        }
        // 判断和当前主表相同组织之间下是否同时有汇总模板和计划模板
        if(isMainTable){
            String checkResultMsg = checkOrgIfAssignedPlaningOrSumTemplate(selectTemplate, orgMembers);
            if(EmptyUtil.isNoEmpty(checkResultMsg)){
                return Pair.of(Boolean.FALSE,checkResultMsg);
            }
        }
        //汇总计划相关校验
        String sumPlanCheck = sumPlanCheck(orgMembers, selectTemplate);
        if (EmptyUtil.isNoEmpty(sumPlanCheck)) {
            return Pair.of(Boolean.FALSE, sumPlanCheck);
        }
        // 校验上下级关联模板
        sumPlanCheck = checkTemplateUpperOrDownCombination(orgMembers,selectTemplate);
        if (EmptyUtil.isNoEmpty(sumPlanCheck)) {
            return Pair.of(Boolean.FALSE, sumPlanCheck);
        }
        // Candidates for the uniqueness check are other enabled templates with the same use that
        // already hold at least one picked organization. With no candidates, the assignment passes
        // here.
        DynamicObject[] templatesFromDB = TmcDataServiceHelper.load("fpm_template",
            "id,currencymember,reporttype,dimsettingentry,dimsettingentry.dim,dimsettingentry.dimbdtype,dimsettingentry.plantemplatemember,user,subjectmember,templateuses,layoutentry.layoutdim,layoutentry.memberscope,dimsettingentry.dimbd",
            new QFilter[] {new QFilter("user.fbasedataid", QCP.in, primaryKeyValues), new QFilter("enable", QCP.equals, "1"), new QFilter("id", QCP.not_equals, selectTemplate.getPkValue()),
                new QFilter("templateuses", QCP.equals, templateUse.getValue())});
        if (templatesFromDB.length == 0) {
            return Pair.of(true, "");
        }
        // Ids of the current template's currencies, report types and subjects as strings, each
        // compared below with isExistRepeat against every candidate template.
        DynamicObjectCollection selectTemplateCurrencys = selectTemplate.getDynamicObjectCollection("currencymember");
        List<String> selectTemplateCurrencyIds = selectTemplateCurrencys.stream().map(v -> v.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
        DynamicObjectCollection selectTemplateReportTypes = selectTemplate.getDynamicObjectCollection("reporttype");
        List<String> selectTemplateReportTypesIds = selectTemplateReportTypes.stream().map(v -> v.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
        DynamicObjectCollection selectTemplateSubjects = selectTemplate.getDynamicObjectCollection("subjectmember");
        List<String> selectTemplateSubjectIds = selectTemplateSubjects.stream().map(v -> v.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
        DynamicObjectCollection selectTemplateEntrys = selectTemplate.getDynamicObjectCollection("dimsettingentry");
        // For each settlement, company or custom dimension of the model, collects the member ids
        // the current template selected in its dimension-setting rows. A dimension with no rows
        // maps to an empty list, which isExistRepeat treats as matching another empty list.
        List<Long> dimIdList = getDimIdList(model.getPkValue());
        Map<Long, List<String>> dimensionIdsMap = new HashMap<>(dimIdList.size());
        for (Long dimId : dimIdList) {
            List<String> ids = new ArrayList<>(0);
            selectTemplateEntrys.stream().filter(v -> dimId.equals(v.getLong("dim"))).map(v -> v.getDynamicObjectCollection("plantemplatemember"))
                .forEach(v -> ids.addAll(v.stream().map(t -> t.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList())));
            dimensionIdsMap.put(dimId, ids);
        }
        // 按父组织分组加载所分配组织的下级组织
        String parentProp = String.join(".", "parent", "id");
        String selectFields = String.join(",", "id", parentProp);
        Map<Object, DynamicObject> childOrgMap = BusinessDataServiceHelper.loadFromCache("fpm_member", selectFields, new QFilter[] {new QFilter("parent", QCP.in, primaryKeyValues)});
        Map<Long, Map<Long, DynamicObject>> parentGroupByMap =
            childOrgMap.values().stream().collect(Collectors.groupingBy(dy -> dy.getLong(parentProp), Collectors.mapping(Function.identity(), Collectors.toMap(dy -> (Long)dy.getPkValue(), Function.identity()))));
        // isLegal is true here when the candidate overlaps the current template on that attribute,
        // or both are empty. Each nested step runs only while all earlier attributes overlapped. A
        // candidate that differs on currency, report type, subject or any dimension is left alone.
        for (DynamicObject templateFromDB : templatesFromDB) {
            boolean isLegal = false;
            DynamicObjectCollection currencys = templateFromDB.getDynamicObjectCollection("currencymember");
            List<String> templateFromDBCurrencyIds = currencys.stream().map(v -> v.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
            isLegal = isExistRepeat(selectTemplateCurrencyIds, templateFromDBCurrencyIds);
            if (isLegal) {
                DynamicObjectCollection templateFromDBReportTypes = templateFromDB.getDynamicObjectCollection("reporttype");
                List<String> templateFromDBReportIds = templateFromDBReportTypes.stream().map(v -> v.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
                isLegal = isExistRepeat(selectTemplateReportTypesIds, templateFromDBReportIds);
                if (isLegal) {
                    DynamicObjectCollection subjectmembers = templateFromDB.getDynamicObjectCollection("subjectmember");
                    List<String> templateFromDBSubjectIds =
                        subjectmembers.stream().map(v -> v.getDynamicObject("fbasedataid").getString("id")).collect(Collectors.toList());
                    isLegal = isExistRepeat(selectTemplateSubjectIds, templateFromDBSubjectIds);
                    if (isLegal) {
                        Map<Long, List<String>> dimensionFromDBIdsMap = new HashMap<>(dimIdList.size());
                        for (Long dimId : dimIdList) {
                            List<String> templateFromDBDimSettingEntryIds = templateFromDB.getDynamicObjectCollection("dimsettingentry").stream()
                                    .filter(v -> dimId.equals(v.getLong("dim"))).map(v -> v.getDynamicObjectCollection("plantemplatemember"))
                                    .flatMap(v -> v.stream().map(t -> t.getDynamicObject("fbasedataid").getString("id")))
                                    .collect(Collectors.toList());
                            dimensionFromDBIdsMap.put(dimId, templateFromDBDimSettingEntryIds);
                        }
                        Set<Map.Entry<Long, List<String>>> entries = dimensionIdsMap.entrySet();
                        // Any dimension without overlap clears isLegal and ends this loop.
                        for (Map.Entry<Long, List<String>> entry : entries) {
                            Long key = entry.getKey();
                            isLegal = isExistRepeat(dimensionIdsMap.get(key), dimensionFromDBIdsMap.get(key));
                            if (!isLegal) {
                                break;
                            }
                        }
                        if (isLegal) {
                            DynamicObjectCollection templateFromDBUsers = templateFromDB.getDynamicObjectCollection("user");
                            List<String> templateFromDBUserIds = templateFromDBUsers.stream().map(v -> v.getDynamicObject("fbasedataid").getString("id"))
                                .collect(Collectors.toList());
                            // Looks for the first picked organization already assigned to the
                            // overlapping candidate and returns a result for it. If
                            // hasSameOrgMember reports false with text, that message is returned.
                            // Any other result returns the generic uniqueness message naming the
                            // organization and the candidate's number.
                            for(DynamicObject orgMember : orgMembers){
                                if (isExistRepeat(Collections.singletonList(orgMember.getString("id")), templateFromDBUserIds)) {
                                    Pair<Boolean, String> result = hasSameOrgMember(templateFromDB, orgMember,selectTemplate, parentGroupByMap);
                                    if (!result.getLeft() && EmptyUtil.isNoEmpty(result.getRight())){
                                        return result;
                                    }
                                    // 分配保存失败，%1$s组织本次待关联的模板与历史已分配%2$s模板，“组织+模板适用编报类型+币种范围+可选维度的成员范围+模板使用状态”在唯一性校验上不通过，请确认后再次操作。
                                    return Pair.of(false, String
                                        .format(ResManager.loadKDString("分配保存失败，%1$s组织本次待关联的模板与历史已分配%2$s模板，“组织+模板适用编报类型+币种范围+可选维度的成员范围+模板使用状态”在唯一性校验上不通过，请确认后再次操作。",
                                            "TemplateManageList_7", TMC_FPM_FORMPLUGIN,
                                            new Object[0]), orgMember.getString("name"),
                                            templateFromDB.getString("number")));
                                }
                            }
                        }
                    }
                }
            }
        }
        return Pair.of(true, "");
    }

    /**
     * 获取体系下结算、公司、自定义维度的ID
     * @param pkValue
     * @return
     */
    private List<Long> getDimIdList(Object pkValue) {
        Map<Object, DynamicObject> dimensionMap = BusinessDataServiceHelper.loadFromCache("fpm_dimension", "id,basedata",
                new QFilter[]{new QFilter("bodysystem", QCP.equals, pkValue)
                        .and("basedata", QCP.in, Arrays.asList(DimsionEnums.SETLTMENT.getNumber(),
                                DimsionEnums.COMPANY.getNumber(), DimsionEnums.CUSTOM.getNumber()))});
        if(dimensionMap == null || dimensionMap.isEmpty()) {
            return Collections.emptyList();
        }
        return dimensionMap.values().stream().map(v -> v.getLong("id")).collect(Collectors.toList());
    }

    /**
     * True when the two lists share at least one value, or when both are empty. Examples: [a, b]
     * and [b] give true, [] and [] give true, [] and [a] give false. Each element of the second
     * list is looked up in the first with List.contains, so the cost grows with the product of the
     * sizes.
     */
    private static boolean isExistRepeat(List<String> firstArrayList,List<String> secondArrayList){
        for (String e : secondArrayList) {
            if (firstArrayList.contains(e)) {
                return true; // 有重复元素
            }
        }
        if(firstArrayList.size()<1 && secondArrayList.size()<1){
            return true; // 均为空视为重复
        }
        return false; // 无重复元素
    }

    /**
     * 打开分配的树形F7弹出框
     */
    private void showAssignF7(){
        // 查询当前已分配的组织
        String modelId = this.getPageCache().get("modelId");
        Long selectedId = this.getSelectedId();
        DynamicObject template = TmcDataServiceHelper.loadSingleFromCache(selectedId, EntityMetadataCache.getDataEntityType("fpm_template")
        );
        DynamicObjectCollection users = template.getDynamicObjectCollection("user");
        // Stays null when the template has no assigned organizations, so nothing is preselected.
        List<Object> userOrgIds = null;
        if(!CollectionUtils.isEmpty(users)){
            userOrgIds = users.stream().map(v -> v.getDynamicObject("fbasedataid").getPkValue()).collect(Collectors.toList());
        }
        // 可选范围限定为组织可分配范围
        DimMemberHelper.buildMemberTreeCustomF7(DimMemberHelper
            .memberTreeCustomParamBuilder()
            .filterDisable(true)
            .modelId(modelId == null ? template.getLong("model.id") : Long.valueOf(modelId))
            .plugin(this)
            .dimensionEnum(DimsionEnums.ORG)
            .key(CLOSE_CALL_KEY_ASSIGN)
            .treeDataSelectedCascadeType(null)
            .treeDataSelectedType(TreeDataSelectedType.NOTREESTRU)
            .selectedIds(userOrgIds)
            .enableSelectedIds(new ArrayList<>(getSumPlanOrgAssignRange(template)))
                .applyFunction(formShowParameter -> {
                    // Rewrites the serialized plugin parameter: the JSON is parsed, its left-tree
                    // filter is rebuilt from the serialized string and serialized again, and the
                    // result is stored back under the same key. An empty parameter is left as it
                    // is.
                    String jsonString = (String) formShowParameter.getCustomParam(TreeDataSelectedPluginParam.class.getName());
                    if (EmptyUtil.isNoEmpty(jsonString)) {
                        TreeDataSelectedPluginParam customParam = JSON.parseObject(jsonString, TreeDataSelectedPluginParam.class);
                        QFilter qFilter = QFilter.fromSerializedString(customParam.getLeftTreeQFilterStr());
                        customParam.setLeftTreeQFilterStr(qFilter.toSerializedString());
                        formShowParameter.setCustomParam(TreeDataSelectedPluginParam.class.getName(), JSON.toJSONString(customParam));
                    }

                })
            .build()
        );


    }

    /**
     * Opens the template assignment report in a new tab, passing the cached model id as "system";
     * the value is null when the list has no model filter.
     */
    private void showAssignReport(){
        ReportShowParameter param = new ReportShowParameter();
        param.getCustomParams().put("system", this.getPageCache().get("modelId"));
        param.setFormId("fpm_templateassignrpt");
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }

    /**
     * 计算组织可分配范围
     */
    private Set<Long> getSumPlanOrgAssignRange(final DynamicObject template) {
        String templateUse = template.getString("templateuses");
        if(!Objects.equals(templateUse, TemplateUsesEnum.SUMMARY.getValue())){
            Set<Long> orgIdScope = new HashSet<>(0);
            Long sysId = (Long)template.getDynamicObject("model").getPkValue();
            DynamicObject bodySystem = BusinessDataServiceHelper.loadSingleFromCache(sysId, "fpm_bodysysmanage",
                    String.join(",", "id", "orgcontrol"));
            Map<Object, DynamicObject> orgMemberCache = BusinessDataServiceHelper.loadFromCache("fpm_member",
                    String.join(",", "id", "isleaf", "level"), new QFilter[]{
                            new QFilter("bodysystem", QCP.equals, sysId),
                            new QFilter("dimtype", QCP.equals, DimsionEnums.ORG.getNumber())
            });
            // No organization members in the model means nothing can be selected, whatever the
            // control setting.
            if (orgMemberCache.isEmpty()) {
                return orgIdScope;
            }
            Collection<DynamicObject> orgMembers = orgMemberCache.values();

            String orgControl = bodySystem.getString("orgcontrol");
            // A control code outside the three listed cases leaves the empty set.
            switch (OrgControlEnum.getEnumByCode(orgControl)) {
                case LAST_STAGE:
                    orgIdScope = orgMembers.stream().filter(item -> item.getBoolean("isleaf")).map(item -> item.getLong("id")).collect(Collectors.toSet());
                    break;
                case MID_STAGE:
                    orgIdScope = orgMembers.stream().filter(item -> !item.getBoolean("isleaf"))
                            .filter(item -> item.getInt("level") > 1)
                            .map(item -> item.getLong("id")).collect(Collectors.toSet());
                    break;
                case ALL_STAGE:
                    orgIdScope = orgMembers.stream().map(item -> item.getLong("id")).collect(Collectors.toSet());
                    break;
            }
            return orgIdScope;
        }
        if(!template.getBoolean("ismaintable")){
            return Collections.emptySet();
        }
        DynamicObjectCollection entryEntity = template.getDynamicObjectCollection("layoutentry");
        // The layout must contain an organization row, or findFirst().get() throws
        // NoSuchElementException; checkOrgMemberRange and getAssignedRange do the same lookup.
        DynamicObject orgDyEntry  = entryEntity.stream().filter(dy -> Objects.equals(dy.getDynamicObject("layoutdim").getString("number"), DimsionEnums.ORG.getNumber())).findFirst().get();
        DimensionMemberScopeEnum memberScopeEnum = DimensionMemberScopeEnum.getDimensionMemberScopeEnumByValue(orgDyEntry.getString("memberscope"));
        return getSumPlanOrgAssignRange(template, memberScopeEnum, orgDyEntry);
    }

    /**
     * Maps the organization member scope to a range from SumPlanHelper. Direct-subordinate and
     * summary-node scopes use the fixed organization members of the linked statistic templates
     * when there are any, and otherwise the model's audit organizations. A fixed-member scope
     * works from the template's own fixed members. Other scopes give an empty set.
     */
    private Set<Long> getSumPlanOrgAssignRange(DynamicObject template, DimensionMemberScopeEnum memberScopeEnum, DynamicObject orgDyEntry) {
        switch (memberScopeEnum) {
            case DIRECT_SUB_LEVEL:
            case SUM_NODE_THIS_LEVEL:
                // 获取所有统计分析模板中的组织维度成员范围为固定成员的成员（使用‘编制主体或编制主体公共上级和他所有子组织’），  并集
                Set<Long> allFixMemberRange = getOrgMemberRangeByStatTemplateMemberScope(template);
                if (!CollectionUtils.isEmpty(allFixMemberRange)) {
                    return SumPlanHelper.getCommonUpperAndIntersectAllAudit(allFixMemberRange, template);
                }
                return SumPlanHelper.getAllAuditOrgBySysId(template);
            case FIXED_MEMBER:
                // 这些固定成员的公共上级，和他所有子组织 交集
                return SumPlanHelper.getFixMemberCommonUpperAndIntersectAllAudit(template);
        }
        return Collections.emptySet();
    }

    /**
     * 获取统计分析模板中组织维度成员范围为固定成员的成员ID
     * @param template
     * @return
     */
    private Set<Long> getOrgMemberRangeByStatTemplateMemberScope(DynamicObject template) {
        List<DynamicObject> statAnalysisTemplate = getStatAnalysisTemplate(template);
        Set<Long> statFixOrgMemberIds = new HashSet<>(16);
        for (DynamicObject statTemp : statAnalysisTemplate) {
            DynamicObjectCollection dimSettingEntry = statTemp.getDynamicObjectCollection("dimsettingentry");
            DynamicObject orgEntry = dimSettingEntry.stream().filter(dy -> Objects.equals(dy.getDynamicObject("dimbd").getString("number"), DimsionEnums.ORG.getNumber())).findFirst().get();
            String memberScope = orgEntry.getString("dimmemberscope");
            if(!Objects.equals(memberScope,DimensionMemberScopeEnum.FIXED_MEMBER.getValue())){
                continue;
            }
            Set<Long> statFixOrgMemberIdSet = orgEntry.getDynamicObjectCollection("plantemplatemember")
                .stream()
                .map(dy->dy.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue)
                .map(Long.class::cast)
                .collect(Collectors.toSet());
            statFixOrgMemberIds.addAll(statFixOrgMemberIdSet);
        }
        return statFixOrgMemberIds;
    }

    /**
     * 获取统计分析模板
     * @param template
     * @return
     */
    private List<DynamicObject> getStatAnalysisTemplate(DynamicObject template) {
        DynamicObjectCollection dynamicObjectCollection = template.getDynamicObjectCollection("statanalysistemplate");
        if(EmptyUtil.isEmpty(dynamicObjectCollection)){
            return Collections.emptyList();
        }
        Set<Long> statTemplateIds = dynamicObjectCollection.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .map(DataEntityBase::getPkValue)
                .map(id ->(Long)id)
                .collect(Collectors.toSet());
        return Arrays.stream(TmcDataServiceHelper.load(statTemplateIds.toArray(), EntityMetadataCache.getDataEntityType("fpm_template"))).collect(Collectors.toList());
    }


    /**
     * 校验分配的组织不能是汇总审核节点
     */
    private  String checkAssignNodeNotSumNode(DynamicObject selectTemplate, DynamicObject[] orgMembers){
        DynamicObject model = selectTemplate.getDynamicObject("model");
        Set<Object> reportTypes = selectTemplate.getDynamicObjectCollection("reporttype").stream().map(dy->dy.getDynamicObject("fbasedataid")).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
        String reportTypeProp = String.join(".","sumreporttype","fbasedataid","id");
        QFilter qFilter = new QFilter("bodysys", QCP.equals, model.getPkValue())
                .and(reportTypeProp, QCP.in, reportTypes)
                .and("enable", QCP.equals, "1");
        String selectFields = String.join(",", "id", "name", "number","sumreporttype",String.join(".","treeentryentity","sum_reportorg"), String.join(".","treeentryentity","sum_issumaudit"));
        DynamicObject[] summaryConfigs = TmcDataServiceHelper.load("fpm_summaryconfig", selectFields, new QFilter[]{qFilter});
        // 所有分配的组织
        Map<Object, DynamicObject> memberMap = Arrays.stream(orgMembers).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        for (DynamicObject summaryConfig : summaryConfigs) {
            DynamicObjectCollection summaryParamEntries = summaryConfig.getDynamicObjectCollection("treeentryentity");
            // 汇总审核节点成员
            Set<Object> sumNodeMemberIds = summaryParamEntries.stream().filter(Objects::nonNull)
                    .filter(o -> o.getBoolean("sum_issumaudit"))
                    .map(o -> o.getDynamicObject("sum_reportorg").getPkValue())
                    .collect(Collectors.toSet());
            // 交集
            sumNodeMemberIds.retainAll(memberMap.keySet());
            if(!CollectionUtils.isEmpty(sumNodeMemberIds)){
                String memberName = sumNodeMemberIds.stream()
                        .map(memId -> memberMap.get(memId))
                        .filter(Objects::nonNull)
                        .map(dy -> dy.getString("name"))
                        .collect(Collectors.joining(","));
                // Names only those of the configuration's report types that the template also
                // uses.
                String reportTypeName = summaryConfig.getDynamicObjectCollection("sumreporttype")
                        .stream()
                        .map(dy -> dy.getDynamicObject("fbasedataid"))
                        .filter(dy -> reportTypes.contains(dy.getPkValue()))
                        .map(dy -> dy.getString("name"))
                        .collect(Collectors.joining(","));
                return String.format(ResManager.loadKDString("分配失败。编报主体“%1$s”在“%2$s”下已开启作为汇总审核节点，不支持为其分配“模板用途=计划编制”的模板。请确认后再操作。", "TemplateManageList_01", TMC_FPM_FORMPLUGIN, new Object[0]), memberName,reportTypeName);
            }
        }
        return "";
    }

    /**
     * 同一编报类型下，分配组织不可同时存在于计划编制和汇总编制的模板中
     */
    private String checkOrgIfAssignedPlaningOrSumTemplate(DynamicObject selectTemplate,DynamicObject[] orgMembers){
        String msg = "";
        if(EmptyUtil.isEmpty(orgMembers)){
            return msg;
        }
        String templateUses = selectTemplate.getString("templateuses");
        TemplateUsesEnum validateTemplateUses;
        if(TemplateUsesEnum.isPlaning(templateUses)){
            validateTemplateUses = TemplateUsesEnum.SUMMARY;
        }else if(TemplateUsesEnum.isSummary(templateUses)){
            validateTemplateUses = TemplateUsesEnum.PLANING;
        }else {
            // 仅计划编制、汇总编制时校验
            return msg;
        }
        // 报表类型
        String multiBaseDataFieldId = String.join(".", "fbasedataid", "id");
        String userProp = String.join(".", "user", "fbasedataid", "id");
        String reportTypeProp = String.join(".", "reporttype", "fbasedataid", "id");
        Set<Long> reportTypeIdSet = (Set<Long>) selectTemplate.getDynamicObjectCollection("reporttype").stream().map(item -> item.getLong(multiBaseDataFieldId)).collect(Collectors.toSet());
        // On a repeated id the first member is kept, so building the map does not throw.
        Map<Long, DynamicObject> assignOrgMap = Arrays.stream(orgMembers).collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (a, b) -> a));

        Map<Object, DynamicObject> validateTemplateMap = BusinessDataServiceHelper.loadFromCache("fpm_template", String.join(",", "id", "number", "name", "templateuses", userProp, reportTypeProp), new QFilter[]{
                // 模板启用 校验模板用途
                new QFilter("enable",QCP.equals,"1"),
                new QFilter("templateuses",QCP.equals,validateTemplateUses.getValue()),
                // 分配的组织、编报类型都存在于系统中的计划或汇总模板中
                new QFilter(userProp, QCP.in, assignOrgMap.keySet()),
                new QFilter(reportTypeProp, QCP.in, reportTypeIdSet),

        });

        for (DynamicObject validateTemplate : validateTemplateMap.values()) {
            DynamicObjectCollection reportTypeCollection = validateTemplate.getDynamicObjectCollection("reporttype");
            Optional<DynamicObject> reportTypeOpt = reportTypeCollection.stream().filter(item ->
                    reportTypeIdSet.contains(item.getLong(multiBaseDataFieldId))
            ).findAny();
            DynamicObjectCollection userCollection = validateTemplate.getDynamicObjectCollection("user");
            Optional<DynamicObject> userOpt = userCollection.stream().filter(item ->
                    assignOrgMap.containsKey(item.getLong(multiBaseDataFieldId))
            ).findAny();

            //校验编报类型、组织都要同时满足
            if(reportTypeOpt.isPresent() && userOpt.isPresent()){
                Long orgId = userOpt.get().getDynamicObject("fbasedataid").getLong("id");
                msg = String.format(ResManager.loadKDString("分配保存失败，同一个编报类型下，%1$s不能同时存在于计划编制和汇总编制的模板用途中，请检查。", "TemplateManageList_14", TMC_FPM_FORMPLUGIN, new Object[0]), assignOrgMap.get(orgId).getString("name"));
                break;
            }
        }
        return msg;
    }
    /**
     * Range checks apply only to summary templates; other uses pass with an empty string.
     */
    private String sumPlanCheck(DynamicObject[] orgMembers, DynamicObject selectTemplate) {
        String templateUse = selectTemplate.getString("templateuses");
        if(!Objects.equals(templateUse, TemplateUsesEnum.SUMMARY.getValue())){
            return "";
        }
        // 校验分配的组织
        return checkOrgMemberRange(orgMembers, selectTemplate);
    }

    /**
     * 校验分配的组织是否是其编报主体的公共上级
     */
    private String checkOrgMemberRange(DynamicObject[] orgMembers, DynamicObject template) {
        // 汇总计划组织可分配范围
        Set<Long> sumPlanOrgAssignRange = getSumPlanOrgAssignRange(template);
        Map<Long, DynamicObject> orgMemberMap = Arrays.stream(orgMembers).filter(Objects::nonNull)
                .collect(Collectors.toMap(dy -> (Long)dy.getPkValue(), Function.identity()));
        Set<Long> memberIds = new HashSet<>(orgMemberMap.keySet());
        DynamicObjectCollection entryEntity = template.getDynamicObjectCollection("layoutentry");
        DynamicObject orgDyEntry  = entryEntity.stream().filter(dy -> Objects.equals(dy.getDynamicObject("layoutdim").getString("number"), DimsionEnums.ORG.getNumber())).findFirst().get();
        DimensionMemberScopeEnum memberScopeEnum = DimensionMemberScopeEnum.getDimensionMemberScopeEnumByValue(orgDyEntry.getString("memberscope"));
        switch (memberScopeEnum){
            case DIRECT_SUB_LEVEL:
                return checkNumberIsMoreThan(orgMemberMap, orgDyEntry, template, memberScopeEnum);
            case FIXED_MEMBER:
                sumPlanOrgAssignRange.retainAll(memberIds);
                if (sumPlanOrgAssignRange.size() != memberIds.size()) {
                    memberIds.removeAll(sumPlanOrgAssignRange);
                    return ResManager.loadKDString("分配保存失败，模板编报主体维度成员范围为固定成员，编报主体“%s”不是所有固定成员的共同上级，请确认后再次操作。",
                            "TemplateManageList_9", TMC_FPM_FORMPLUGIN, new Object[]{
                                    orgMemberMap.entrySet().stream().filter(entry -> memberIds.contains(entry.getKey())).map(Map.Entry::getValue).map(dy -> dy.getString("name")).collect(Collectors.joining(","))
                            });
                }
        }
        return "";
    }

    /**
     * 校验各分配组织的下级组织数量（乘以其它行维成员个数）是否超过行、列、页字段的成员个数上限
     */
    private String checkNumberIsMoreThan(final Map<Long, DynamicObject> orgMemberMap, final DynamicObject orgDyEntry, final DynamicObject template, final DimensionMemberScopeEnum memberScopeEnum) {
        String dimType = orgDyEntry.getString("dimtype");
        RowColType rowColType = RowColType.get(dimType);
        //按父组织分组加载下级组织
        String parentIdProp = String.join(".","parent","id");
        String selectIds = String.join(",","id",parentIdProp);
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_member", selectIds, new QFilter[]{new QFilter(parentIdProp, QCP.in, orgMemberMap.keySet())});
        Map<Long, List<DynamicObject>> parentGroupMap = Arrays.stream(load).collect(Collectors.groupingBy(dy -> dy.getLong(parentIdProp)));
        // Any other dimension type keeps the cap at 0, so any picked organization with at least
        // one child fails.
        int maxNumber = 0;
        int firstOrSecondLevelCount = 1; // 默认没有其它维度或行字段仅一级成员
        switch (rowColType){
            case PAGE :
                maxNumber = 20;
                break;
            case ROW:
                maxNumber = 10000;
                // 取行字段上组织以外的维度成员个数
                DynamicObjectCollection dynamicObjectCollection = template.getDynamicObjectCollection("dimsettingentry");
                Optional<DynamicObject> dimEntry = dynamicObjectCollection.stream()
                                .filter(dy -> Objects.equals(dy.getString("type"), rowColType.getValue()))
                                .filter(dy -> !Objects.equals(dy.getDynamicObject("dimbd").getString("number"), DimsionEnums.ORG.getNumber())).findFirst();
                if(dimEntry.isPresent()){
                    firstOrSecondLevelCount = dimEntry.get().getDynamicObjectCollection("plantemplatemember").size();
                }
                break;
            case COL:
                maxNumber = 100;
                break;
            default:
                break;
        }
        // Copied into effectively final locals because the lambda below captures them.
        int max = maxNumber;
        int levelCount = firstOrSecondLevelCount;
        // The lambda builds the message for the failing parent. For a direct-subordinate scope its
        // count adds one for the parent itself. For rows the two factors are ordered by the
        // organization's dimension level, with the organization count first when it is level 1.
        return checkNumber(levelCount, memberScopeEnum == DimensionMemberScopeEnum.DIRECT_SUB_LEVEL ? max - levelCount : max, parentGroupMap, parentId -> {
            DynamicObject parentMember = orgMemberMap.get(parentId);
            List<DynamicObject> childList = parentGroupMap.get(parentId);
            int size = childList.size();
            if (memberScopeEnum == DimensionMemberScopeEnum.DIRECT_SUB_LEVEL ) {
                // 直属下级包含父组织本身
                size++;
            }

            String simpleMsg;
            if(rowColType == RowColType.ROW){
               int level = orgDyEntry.getInt("dimlevel");
               // 一级维度成员个数*二级维度成员个数=成员个数
                simpleMsg = String.format(ResManager.loadKDString("一级行维个数%1$s* 二级行维个数%2$s=%3$s",
                    "TemplateManageList_10", TMC_FPM_FORMPLUGIN,
                    new Object[0]), level == 1 ? size : levelCount,level == 1 ? levelCount : size,
                    size * levelCount);
            }else {
               simpleMsg = String.format(ResManager.loadKDString("编报主体“%1$s”成员个数：“%2$s”",
                    "TemplateManageList_11", TMC_FPM_FORMPLUGIN,
                    new Object[0]), parentMember.getString("name"),
                    size);
            }
            return String.format(ResManager.loadKDString("分配保存失败，模板编报主体维度类型为“%1$s”，维度成员范围类型为“%2$s”，%3$s大于“%4$s”，请确认后再次操作。", "TemplateManageList_12", TMC_FPM_FORMPLUGIN,
                    new Object[0]), rowColType.getName(), memberScopeEnum.getName(),simpleMsg,max);
        });

    }

    /**
     * Returns the message for the first parent whose child count times the other-dimension count
     * exceeds max, or an empty string. Parents with no loaded children never appear in the map, so
     * they never fail; the order parents are tried in follows the map built by groupingBy.
     */
    private String checkNumber(int firstOrSecondLevelCount,int max , final Map<Long, List<DynamicObject>> parentGroupMap, Function<Long, String> function){
        for (Map.Entry<Long, List<DynamicObject>> entry : parentGroupMap.entrySet()) {
            int size = entry.getValue().size();
            if ( firstOrSecondLevelCount * size > max) {
                return function.apply(entry.getKey());
            }
        }
        return "";
    }

    /**
     * Refines a uniqueness clash between two summary templates. When both this template and the
     * stored one are summary templates, it compares their organization ranges for the given
     * organization. It fails only if the ranges share a member, and the message names the shared
     * ones. Otherwise it returns false with no message. For any result other than false with text,
     * the caller reports the generic uniqueness error.
     */
    private Pair<Boolean,String> hasSameOrgMember(final DynamicObject templateFromDB,final DynamicObject orgMember, DynamicObject selectTemplate, final Map<Long, Map<Long, DynamicObject>> parentGroupByMap) {
        // 校验编报主体是否相同和模板主表的编报主体范围是否有交集
        String templateUse = selectTemplate.getString("templateuses");
        if(!Objects.equals(templateUse, TemplateUsesEnum.SUMMARY.getValue())){
            return Pair.of(Boolean.FALSE, "");
        }
        String templateUseDb = templateFromDB.getString("templateuses");
        if(!Objects.equals(templateUseDb, TemplateUsesEnum.SUMMARY.getValue())){
            return Pair.of(Boolean.FALSE, "");
        }
        // 已分配模板的编报主体范围
        Map<Long, DynamicObject> assignedRangeDbMap = getAssignedRange(templateFromDB, orgMember, parentGroupByMap);
        // 当前模板的编报主体范围
        Map<Long, DynamicObject> assignedRangeCurrentMap = getAssignedRange(selectTemplate, orgMember, parentGroupByMap);
        // 只要有交集就不行
        Set<Long> assignedRangeDb = assignedRangeDbMap.keySet();
        assignedRangeDb.retainAll(assignedRangeCurrentMap.keySet());

        String errorMessage = "";
        Boolean result = Boolean.TRUE;
        if(EmptyUtil.isNoEmpty(assignedRangeDb)){
            errorMessage = String.format(ResManager.loadKDString("组织“%1$s”已被分配到配置相同的模板“%2$s”（其中，“组织”、“模板适用编报类型”、“币种范围”、“可选维度成员范围”、“模板使用状态”都相同），请勿重复分配。在唯一性校验上不通过，存在相同的编报主体维度成员“%3$s”，请确认后再次操作。", "TemplateManageList_13", TMC_FPM_FORMPLUGIN,
                new Object[0]), orgMember.getString("name"),templateFromDB.getString("name"),assignedRangeDb.stream().map(assignedRangeDbMap::get).map(dy->dy.getString("name")).collect(Collectors.toList()));
            result = Boolean.FALSE;
        }
        return Pair.of(result,errorMessage);
    }

    /**
     * 取模板分配范围
     */
    private Map<Long, DynamicObject> getAssignedRange(final DynamicObject templateFromDB, final DynamicObject orgMember, final Map<Long, Map<Long, DynamicObject>> parentGroupByMap) {
        DynamicObjectCollection dynamicObjectCollection = templateFromDB.getDynamicObjectCollection("dimsettingentry");
        DynamicObjectCollection layoutEntry = templateFromDB.getDynamicObjectCollection("layoutentry");
        DynamicObject orgLayoutEntry = layoutEntry.stream()
            .filter(dy -> Objects.equals(dy.getDynamicObject("layoutdim").getString("number"), DimsionEnums.ORG.getNumber()))
            .findFirst().get();
        String memberScope = orgLayoutEntry.getString("memberscope");
        Map<Long, DynamicObject> assignedMemRange = Collections.emptyMap();
        if(Objects.equals(memberScope, DimensionMemberScopeEnum.FIXED_MEMBER.getValue())){
            DynamicObject orgMemberEntry = dynamicObjectCollection.stream()
                .filter(dy -> Objects.equals(dy.getDynamicObject("dimbd").getString("number"), DimsionEnums.ORG.getNumber()))
                .findFirst().get();
            assignedMemRange = orgMemberEntry.getDynamicObjectCollection("plantemplatemember").stream()
                .map(dy -> dy.getDynamicObject("fbasedataid")).collect(Collectors.toMap(dy->(Long)dy.getPkValue(), Function.identity()));

        }else if(Objects.equals(memberScope, DimensionMemberScopeEnum.DIRECT_SUB_LEVEL.getValue())){
            // 直属下级
            assignedMemRange = parentGroupByMap.getOrDefault(orgMember.getPkValue(), Collections.emptyMap());
        }
        return assignedMemRange;
    }

    /**
     * Checks the template against templates above and below it in the summary chain, for main
     * tables only. The record is converted to a ReportTemplate, and its user list is replaced with
     * the picked organizations so the relation lookup sees the pending assignment. Sub-templates
     * come from the account settings. Planning templates are checked against upper templates,
     * others against both, and TemplateService returns the message, which is empty when the check
     * passes.
     */
    private String checkTemplateUpperOrDownCombination(DynamicObject[] orgMembers, DynamicObject selectTemplate){
        // 仅主表校验：计划编制校验上级模板，汇总编制校验上下级模板
        if(!selectTemplate.getBoolean("ismaintable")){
            return "";
        }
        ReportTemplate reportTemplate = TemplatePOConverter.convertToTemplate(selectTemplate);
        TemplateUseType templateUse = reportTemplate.getTemplateUse();
        Set<Long> childIdSet = reportTemplate.getAccountSettings().stream().map(TemplateAccountSetting::getChildTemplateId).filter(id->EmptyUtil.isNoEmpty(id)).collect(Collectors.toSet());
        List<ReportTemplate> subList = Arrays.stream(TmcDataServiceHelper.load(childIdSet.toArray(), EntityMetadataCache.getDataEntityType("fpm_template")))
                .map(subTem -> TemplatePOConverter.convertToTemplate(subTem))
                .collect(Collectors.toList());
        FundPlanSystem fundPlanSystem = repository.loadSystem(reportTemplate.getSystemId());
        List<Long> memberIds = Arrays.stream(orgMembers).map(DataEntityBase::getPkValue).map(Long.class::cast).collect(Collectors.toList());
        reportTemplate.setUserIdList(memberIds);
        List<TemplateParamDTO.RelationTemplate> upperRelationTemplateList = Collections.emptyList();
        List<TemplateParamDTO.RelationTemplate> downRelationTemplateList = Collections.emptyList();
        if(templateUse == TemplateUseType.PLANING){
            // 计划编制 找上级模板
            upperRelationTemplateList = SumPlanRelationHelper.getRelationTemplate(reportTemplate, fundPlanSystem, true);
        }else {
            // 汇总编制 找下级和上级模板
            downRelationTemplateList = SumPlanRelationHelper.getRelationTemplate(reportTemplate, fundPlanSystem, false);
            upperRelationTemplateList = SumPlanRelationHelper.getRelationTemplate(reportTemplate, fundPlanSystem, true);
        }
        return templateService.checkForReleaseOrAssign(TemplateParamDTO.builder()
                        .template(reportTemplate)
                        .subTemplateList(subList)
                        .downRelationTemplates(downRelationTemplateList)
                        .upperRelationTemplates(upperRelationTemplateList)
                        .system(fundPlanSystem)
                        .opKey("assignop")
                .build());
    }
    /**
     * Created per plugin instance; field initializers run at construction, so declaring them after
     * the methods that use them makes no difference.
     */
    private TemplateService templateService = new TemplateService();

    /**
     * Loads the fund plan system that checkTemplateUpperOrDownCombination passes to the relation
     * lookups.
     */
    private IDimensionRepository repository = new DimensionRepository();
}
