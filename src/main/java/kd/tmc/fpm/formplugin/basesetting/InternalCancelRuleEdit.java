/*
 * Drives the edit form for an internal cancel rule: it fills the body system (bodysys) from the
 * parent view on create, binds F7 filters and optional dimension pickers to that system, and
 * switches the entry-grid controls between the inner-cancel and inner-audit purposes. Clicking a
 * subject-config cell or the offset-scheme cell opens a modal form. Its close callback is keyed by
 * the clicked field and writes a display text and a serialized value back into the current
 * entryentity row. A page-cache flag set before that write tells propertyChanged to skip clearing
 * the stored config once. On save it enforces a row limit for inner-audit rules, then appends any
 * missing parent summary organizations to apply_entryentity.
 */
package kd.tmc.fpm.formplugin.basesetting;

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
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.formplugin.bd.TmcBaseDataEdit;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.helper.SumPlanRelationHelper;
import kd.tmc.fpm.business.service.sumreport.service.impl.SummaryConfigServiceImpl;
import kd.tmc.fpm.business.utils.FpmDataServiceHelper;
import kd.tmc.fpm.common.bean.SubjectCancelConfig;
import kd.tmc.fpm.common.enums.AppTypeEnum;
import kd.tmc.fpm.common.enums.DetailDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.InternalCancelConfigFlowEnum;
import kd.tmc.fpm.common.enums.InternalCancelRuleDiffProcessModeEnum;
import kd.tmc.fpm.common.enums.InternalCancelRulePurposeEnum;
import kd.tmc.fpm.common.enums.MatchRelationEnum;
import kd.tmc.fpm.common.helper.StringHelper;
import kd.tmc.fpm.common.property.InternalCancelRuleProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.listener.TmcBaseBeforeF7SelectListener;

/**
 * 内部抵消规则
 */
public class InternalCancelRuleEdit extends TmcBaseDataEdit {
    /**
     * Serves as both the page-cache key and its value. setSubjectConfig stores it just before
     * writing a display field. cleanSubjectIfNeed consumes and removes it, so the change event
     * raised by that write does not blank the config JSON.
     */
    private static final String PROPERTY_CHANGE_IS_FROM_CALL_BACK = "PROPERTY_CHANGE_IS_FROM_CALL_BACK";
    /**
     * Runs only for a new record. The body-system id comes from the parent view's page cache. A
     * null or non-numeric id returns at once, so initPage is skipped too. Otherwise the CFF check
     * runs; if it passes, the id is written to bodysys, and initPage hides the forced-control column.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        if(parentView != null){
            String modelId = (String)parentView.getPageCache().get("INTERNAL_CANCEL_RULE_BODY_SYS_ID_KEY");
            if(Objects.isNull(modelId)){
                return;
            }
            // A list-like value is reduced to its first element: "[101, 202]" loses its brackets,
            // splits into "101" and " 202", and the trimmed "101" is kept.
            if(modelId.contains("[")){
                /* 去除[]包裹，取第一个值 */
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            // Guards the Long.valueOf call below; an id such as "abc" returns before bodysys is
            // set.
            if(!StringUtils.isNumeric(modelId)){
                return;
            }
            // 当前应用为CFF而体系不属于CFF时，提示并关闭
            if(isNotCffSystem(Long.valueOf(modelId))){
                // The error goes to the parent view because this view is closed on the next line.
                parentView.showErrorNotification(ResManager.loadKDString(
                        "操作失败。请前往“资金计划>计划体系>业务规则>内部抵消规则”中执行该操作。", "InternalCancelRuleEdit_3", "tmc-fpm-formplugin", new Object[0]));
                this.getView().close();
                return;
            }
            this.getModel().setValue("bodysys",modelId);
        }

        this.initPage();
    }

    /**
     * Loads only the id and apptypevalue of the body system. Returns true only when the form was
     * opened under the CFF app id and the system's app-type value is not the CFF value. Under any
     * other app id it returns false, whatever the system is.
     */
    private boolean isNotCffSystem(Long currModelId) {
        String field = String.join(",","id","apptypevalue");
        QFilter qFilter = new QFilter("id", "=", currModelId);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("fpm_bodysysmanage", field, new QFilter[]{qFilter});
        int appTypeVal = dynamicObject.getInt("apptypevalue");
        return AppTypeEnum.CFF.getCode().equals(this.getView().getFormShowParameter().getAppId()) && !AppTypeEnum.CFF.getValue().equals(appTypeVal);
    }

    /**
     * Registers click handlers on the four entry fields and binds the F7 filters. initF7 runs
     * again in afterBindData, where a loaded record's bodysys is known.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("entry_inconfig", "entry_outconfig","entry_offset_scheme","entry_accurate_match_mode");
        this.initF7();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control ctl = (Control) evt.getSource();
        String key = ctl.getKey();
        // The offset-scheme cell opens the match-scheme popup. Every other clicked key is mapped
        // to a subject-config flow; a key with no flow opens nothing.
        if("entry_offset_scheme".equals(key)){
            openAccirateMatchSchemeWindow(key);
        } else {
            InternalCancelConfigFlowEnum configFlowEnum = InternalCancelConfigFlowEnum.getByField(key);
            if(configFlowEnum == null){
                return;
            }
            // The current purpose is passed along because the popup caption and its custom
            // parameters depend on it.
            showConfigForm(configFlowEnum, (String)this.getModel().getValue("purpose"));
        }
    }

    /**
     * Routes popup results by the action id set in CloseCallBack. The offset-scheme key expects an
     * AccurateMatchScheme object. The other keys expect a subject-config JSON string. Both results
     * are written into the entryentity row that is current when the popup closes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        if(actionId.equals("entry_offset_scheme")){
            // An empty result, for example when the popup is closed without choosing, leaves the
            // row untouched.
            if(EmptyUtil.isNoEmpty(returnData)){
                AccurateMatchScheme scheme = (AccurateMatchScheme)returnData;
                // The popup is modal, so the current row is normally still the one whose cell
                // opened it.
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                setAccurateOffsetScheme(scheme, entryCurrentRowIndex);
            }
        } else {
            InternalCancelConfigFlowEnum configFlowEnum = InternalCancelConfigFlowEnum.getByField(actionId);
            if(configFlowEnum == null){
                return;
            }
            setSubjectConfig(configFlowEnum, returnData);
        }

    }

    /**
     * Dispatches field changes. Clearing a subject display text clears its stored JSON. Switching
     * accurate matching off clears the scheme. Changing the purpose resets every entry row. A
     * change of apply_reportorg takes no action here.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        super.propertyChanged(args);
        IDataEntityProperty property = args.getProperty();
        switch (property.getName()) {
            case "entry_inconfig": // 内部拉动
            case "entry_outconfig": //外部抵消
                cleanSubjectIfNeed(args);
                break;
            case "apply_reportorg":
                break;
            case "entry_accurate_match_mode": // 精确抵消匹配开关
                cleanOffsetScheme(args);
                break;
            case "purpose":{ // 规则用途
                switchRulePurpose(args);
            }
        }
    }

    /**
     * After a successful save the form runs refresh, so the view shows the persisted record. A
     * null or failed result leaves the view as it is.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        OperationResult operationResult = afterDoOperationEventArgs.getOperationResult();
        if (Objects.isNull(operationResult) || !operationResult.isSuccess()) {
            return;
        }
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        switch (operateKey) {
            case "save": {
                this.getView().invokeOperation("refresh");
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Locks a saved rule through needlock when it is enabled or, for inner-audit rules,
        // already has inner-trade records. The value is set without marking the data as changed.
        // The || short-circuits, so the inner-trade query and its notice run only for rules that
        // are not enabled.
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // 已启用或已存在内部交易数据时，锁定
        if (EmptyUtil.isNoEmpty(dataEntity.getPkValue())
                && (dataEntity.getBoolean("enable") || existInnerTradeData())) {
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "needlock", true);
        }
        // Rebuilt here because registerListener ran before the loaded bodysys was available.
        this.initF7();
        String purpose = dataEntity.getString("purpose");
        // Any purpose other than INNER_AUDIT, including an empty or unknown one, gets the
        // inner-cancel layout.
        InternalCancelRulePurposeEnum purposeEnum = InternalCancelRulePurposeEnum.getByNumber(purpose);
        if(purposeEnum == InternalCancelRulePurposeEnum.INNER_AUDIT){
            this.setInnerAuditControlStatus();
        } else {
            this.setInnerCancelControlStatus();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // For sumdeleteentry the current apply_entryentity row is checked. For save the row-limit
        // check runs first. addParentSumOrgNodeIfNeed returns when the save is already cancelled,
        // so a rejected save never gains rows.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        switch (key) {
            case "sumdeleteentry":
                // Passing null makes checkCanDelete read the organization from the current apply
                // row.
                String checkCanDelete = checkCanDelete(null);
                if (EmptyUtil.isNoEmpty(checkCanDelete)) {
                    this.getView().showTipNotification(checkCanDelete);
                    args.setCancel(true);
                }
                break;
            case "save":
                this.validateSubjectEntryRowMaxSize(args);
                this.addParentSumOrgNodeIfNeed(args);
                break;
            case "addrow":{
                // 校验内部往来勾稽规则最多只能包含10个科目设置
                this.validateSubjectEntryRowMaxSize(args);
                break;
            }

        }
    }

    /**
     * Returns a message when the organization being removed has a collected child that is still in
     * apply_entryentity; otherwise it returns an empty string and the delete proceeds. For each
     * enabled summary config it walks treeentryentity in order. Rows before the organization are
     * skipped. After it, a row is collected only if its parent is in parentIds and it is flagged
     * sum_issumaudit; each row reached joins parentIds. Example: tree A, B (parent A), C (parent B).
     * Deleting A collects B and C if flagged.
     */
    private String checkCanDelete(DynamicObject sumOrg) {
        if (sumOrg == null) {
            int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("apply_entryentity");
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getEntryEntity("apply_entryentity").get(entryCurrentRowIndex);
            sumOrg = dynamicObject.getDynamicObject("apply_reportorg");
        }
        // A row with no organization can always be deleted.
        if (sumOrg == null) {
            return "";
        }
        Object pkValue = sumOrg.getPkValue();
        // With no bodysys this shows the select-system tip and yields an empty array, so no child
        // is found and the delete is allowed.
        DynamicObject[] summaryConfig = this.getSummaryConfig();
        // Shared by all summary configs, so a child found under any one config blocks the delete.
        Set<Object> children = new HashSet<>(16);
        for (DynamicObject sumConfig : summaryConfig) {
            boolean find = false;
            // Restarted for each config, seeded with the organization being deleted.
            Set<Object> parentIds = new HashSet<>(8);
            parentIds.add(pkValue);
            DynamicObjectCollection treeEntity = sumConfig.getDynamicObjectCollection("treeentryentity");
            for (DynamicObject entry : treeEntity) {
                DynamicObject sumConfigOrg = entry.getDynamicObject("sum_reportorg");
                Object sumOrgPkValue = sumConfigOrg.getPkValue();
                if (Objects.equals(pkValue, sumOrgPkValue)) {
                    // Marks the start of the subtree. The organization itself is never added to
                    // children.
                    find = true;
                    continue;
                } else if (!find) { // 使用pkValue寻找汇总树,当遍历至pkValue找到后,pkValue的后面的子孙一定会被包含进去,如果未匹配到,则没有子孙节点
                    continue;
                }
                DynamicObject parent = sumConfigOrg.getDynamicObject("parent");
                if (EmptyUtil.isEmpty(parent)) { // 父级为空可跳过,但是不结束,否则可能会导致少计算
                    continue;
                }
                if (!parentIds.contains(parent.getPkValue())) {
                    continue;
                }
                parentIds.add(sumOrgPkValue);
                if (entry.getBoolean("sum_issumaudit")) {
                    children.add(sumOrgPkValue);
                }
            }
        }
        // Only the first apply row whose organization is a collected child is reported, so the
        // message names one child even when several are present.
        Optional<DynamicObject> first = getModel().getEntryEntity("apply_entryentity").stream()
                .map(dy -> dy.getDynamicObject("apply_reportorg"))
                .filter(Objects::nonNull)
                .filter(dy -> children.contains(dy.getPkValue())).findFirst();
        if (first.isPresent()) {
            DynamicObject childOrg = first.get();
            return String.format(ResManager.loadKDString("汇总编报主体分录中存在汇总编报主体“%1$s”的子级汇总节点“%2$s”，不可删除。请确认。", "InternalCancelRuleEdit_1", "tmc-fpm-formplugin", new Object[0]),
                    sumOrg.getString("name"),
                    childOrg.getString("name"));
        }
        return "";
    }

    /**
     * 科目显示值被清空时，同时清空对应的科目配置
     * 支持内部拉动科目,外部抵消科目；回调赋值引起的变更跳过
     * @param args args
     */
    private void cleanSubjectIfNeed(PropertyChangedArgs args) {
        // A change caused by setSubjectConfig is recognised by the flag. The flag is consumed
        // here, so only one change event is skipped.
        if(Objects.equals(this.getView().getPageCache().get(PROPERTY_CHANGE_IS_FROM_CALL_BACK),PROPERTY_CHANGE_IS_FROM_CALL_BACK)){
            this.getView().getPageCache().remove(PROPERTY_CHANGE_IS_FROM_CALL_BACK);
            return;
        }
        ChangeData[] changeSet = args.getChangeSet();
        ChangeData changeData = changeSet[0];
        // Only the first change is read. A non-empty new text returns, so only clearing the
        // display text starts the cleanup.
        String newValue = (String) changeData.getNewValue();
        if(EmptyUtil.isNoEmpty(newValue)){
            return;
        }
        String name = args.getProperty().getName();
        // The display field name maps to the flow whose store field holds the JSON, and that store
        // field is blanked on the current entryentity row.
        InternalCancelConfigFlowEnum configFlowEnum = InternalCancelConfigFlowEnum.getByField(name);
        if(configFlowEnum == null){
            return;
        }
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        this.getModel().setValue(configFlowEnum.getStoreField(), "", entryCurrentRowIndex);
    }

    private void setSubjectConfig(InternalCancelConfigFlowEnum configFlowEnum, Object returnData) {
        // Non-string results, including null when the popup returns nothing, are ignored and the
        // row keeps its config.
        if(!String.class.isInstance(returnData)){
            return;
        }
        // Set before the display write below, whose change event would otherwise reach
        // cleanSubjectIfNeed. When the new names are empty, that event would blank the store
        // field.
        this.getView().getPageCache().put(PROPERTY_CHANGE_IS_FROM_CALL_BACK,PROPERTY_CHANGE_IS_FROM_CALL_BACK);
        String subjectConfig = (String)returnData;
        SubjectCancelConfig subjectCancelConfig = (SubjectCancelConfig)SerializationUtils.fromJsonString(subjectConfig, SubjectCancelConfig.class);
        List<SubjectCancelConfig.Subject> subjectList = subjectCancelConfig.getSubjectList();
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        // A null or empty list gives an empty display text. Otherwise the names are joined with
        // ";", so subjects X and Y show as "X;Y".
        subjectList = CollectionUtils.isEmpty(subjectList) ? Collections.emptyList() : subjectList;
        String subjectNames = subjectList.stream()
                .map(SubjectCancelConfig.Subject::getName)
                .collect(Collectors.joining(";"));
        // The display text goes through StringHelper.subString with a limit of 1024. The full JSON
        // is stored unchanged in the store field on the next line.
        this.getModel().setValue(configFlowEnum.getField(), StringHelper.subString(subjectNames, 1024), entryCurrentRowIndex);
        this.getModel().setValue(configFlowEnum.getStoreField(), subjectConfig, entryCurrentRowIndex);
        // An unchanged display text fires no change event, so the flag is dropped here too.
        this.getView().getPageCache().remove(PROPERTY_CHANGE_IS_FROM_CALL_BACK);
    }


    /**
     * 根据配置 显示弹窗界面
     * @param purpose 用途
     */
    private void showConfigForm(InternalCancelConfigFlowEnum configFlowEnum, String purpose) {
        // bodysys is required; without it the tip is shown and no popup opens.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject dynamicObject = dataEntity.getDynamicObject("bodysys");
        if(Objects.isNull(dynamicObject)){
            showBodySysNotification();
            return;
        }
        String flow = configFlowEnum.getFlow();
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // When the row's display field is empty, a fresh config built from the body-system id and
        // the flow is sent. Otherwise the JSON already stored for that flow is reopened. Because
        // clearing the display text also clears the JSON, a cleared row always starts from a fresh
        // config.
        String fieldValue = ((DynamicObject)entryEntity.get(entryCurrentRowIndex)).getString(configFlowEnum.getField());
        String configJson = EmptyUtil.isEmpty(fieldValue)?SerializationUtils.toJsonString(
                new SubjectCancelConfig((Long)dynamicObject.getPkValue(), flow)):
                ((DynamicObject)entryEntity.get(entryCurrentRowIndex)).getString(configFlowEnum.getStoreField());
        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpm_subjectcancelconfig");
        formShowParameter.setCustomParam("SUBJECT_CANCEL_CONFIG", configJson);
        formShowParameter.setCustomParam("RULE_PURPOSE", purpose);
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // The action id is the display field name, which closedCallBack maps back to the same
        // flow.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, configFlowEnum.getField()));
        // The caption depends on the purpose, so the same popup reads differently for inner-cancel
        // and inner-audit rules.
        formShowParameter.setCaption(configFlowEnum.getCaption(purpose));
        this.getView().showForm(formShowParameter);
    }


    /**
     * Sends the row's stored scheme JSON, which may be empty, together with the body-system id and
     * the purpose. The clicked key becomes the action id, so closedCallBack takes its
     * AccurateMatchScheme branch.
     */
    private void openAccirateMatchSchemeWindow(String key){

        DynamicObject dataEntity =  this.getModel().getDataEntity();
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        String configJson = ((DynamicObject)entryEntity.get(entryCurrentRowIndex)).getString("entry_offset_scheme_save_tag");
        DynamicObject dynamicObject = dataEntity.getDynamicObject("bodysys");
        if(Objects.isNull(dynamicObject)){
            showBodySysNotification();
            return;
        }

        FormShowParameter formShowParameter = new FormShowParameter();
        formShowParameter.setFormId("fpm_accuratematchscheme");
        formShowParameter.setCustomParam("pass_param_accuratematchscheme", configJson);
        formShowParameter.setCustomParam("pass_param_system",dynamicObject.getPkValue());
        formShowParameter.setCustomParam("pass_param_purpose", getModel().getValue("purpose"));
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setCloseCallBack(new CloseCallBack(this, key));
        Boolean needLock = (Boolean) getModel().getValue("needlock");
        // A locked rule opens the scheme in view status. Null and false both leave it editable.
        if(needLock != null && needLock){
            formShowParameter.setStatus(OperationStatus.VIEW);
        }
        this.getView().showForm(formShowParameter);
    }


    /**
     * Adds the shared body-system filter to every F7 field, then assigns body-system dimensions to
     * the optional dimension fields. The query excludes the org, period, subject, currency and
     * metric dimensions and orders the rest by id. A field with saved values keeps the dimension
     * of its first value. An empty field takes the next unused dimension. Fields left without a
     * dimension are hidden. Example: dimensions [11, 12, 13], first field saved with 12, second
     * field empty: 12 is removed, leaving [11, 13], so the second field gets 11.
     */
    private void initF7() {
        for (String field : InternalCancelRuleProp.F7_FIELDS) {
            BasedataEdit basedataEdit = this.getControl(field);
            basedataEdit.addBeforeF7SelectListener(this.getBeforeF7SelectListener());
        }
        DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("bodysys");
        // Without bodysys every optional dimension field is hidden and no dimension query runs.
        if(EmptyUtil.isEmpty(dynamicObject)){
            InternalCancelRuleProp.F7_OPTIONAL_DIM.stream().forEach(field -> this.getView().setVisible(Boolean.FALSE,field));
            return;
        }
        String selectFields = String.join(",", "id", "number");
        DynamicObject[] load = TmcDataServiceHelper.load("fpm_dimension", selectFields,
                new QFilter[]{new QFilter("bodysystem","=",dynamicObject.getPkValue())
                        .and("number","not in", new String[]{
                                DimsionEnums.ORG.getNumber(),
                                DimsionEnums.PERIOD.getNumber(),
                                DimsionEnums.SUBJECT.getNumber(),
                                DimsionEnums.CURRENCY.getNumber(),
                                DimsionEnums.METRIC.getNumber()
                        })}, "id");
        // The map supplies captions. The list keeps the id order from which unassigned fields take
        // dimensions.
        Map<Long, DynamicObject> dynamicObjectMap = Arrays.stream(load).collect(Collectors.toMap(dy -> dy.getLong("id"), Function.identity()));
        List<Long> dimIdList = Arrays.stream(load).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // 体系下维度数量不一定为2个
        for (String field : InternalCancelRuleProp.F7_OPTIONAL_DIM) {
            BasedataEdit basedataEdit = this.getControl(field);
            // 优先从已保存的数据中查
            DynamicObjectCollection dynamicObjectCollection = (DynamicObjectCollection) this.getModel().getValue(field);
            Boolean visible = Boolean.FALSE;
            if(EmptyUtil.isNoEmpty(dynamicObjectCollection)){
                // Only the first saved value is read to find the field's dimension.
                Long dimId = dynamicObjectCollection.get(0)
                        .getDynamicObject("fbasedataid")
                        .getDynamicObject("dimension")
                        .getLong("id");
                addF7Listener(basedataEdit, dimId);
                DynamicObject dimension = dynamicObjectMap.get(dimId);
                // The caption is empty when the saved dimension is not among the queried ones.
                basedataEdit.setCaption(new LocaleString(EmptyUtil.isEmpty(dimension)?"":dimension.getString("name")));
                // dimId is a Long, so this is List.remove(Object): it removes the id by value, not
                // by index.
                dimIdList.remove(dimId);
                visible = Boolean.TRUE;
            } else if(EmptyUtil.isNoEmpty(dimIdList)) { // 创建新数据则取未使用的维度
                Long dimId = dimIdList.get(0);
                addF7Listener(basedataEdit,dimId);
                // Here remove(int) drops the first element, the dimension just assigned.
                dimIdList.remove(0);
                DynamicObject dimension = dynamicObjectMap.get(dimId);
                basedataEdit.setCaption(new LocaleString(EmptyUtil.isEmpty(dimension)?"":dimension.getString("name")));
                visible = Boolean.TRUE;
            }
            this.getView().setVisible(visible,field);
        }
    }

    /**
     * Captures bodysys when the listener is bound, not when the F7 opens. At selection time it
     * limits the list to base data of that system and the given dimension and shows it in the
     * bos_listf7 form.
     */
    private void addF7Listener(BasedataEdit basedataEdit,Long dimId) {
        DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("bodysys");
        basedataEdit.addBeforeF7SelectListener(new BeforeF7SelectListener() {
            @Override
            public void beforeF7Select(BeforeF7SelectEvent evt) {
                if(dynamicObject == null) {
                    showBodySysNotification();
                    evt.setCancel(true);
                    return;
                }
                ListShowParameter showParam = (ListShowParameter)evt.getFormShowParameter();
                ListFilterParameter listFilterParameter = new ListFilterParameter();
                listFilterParameter.setFilter(new QFilter("bodysystem", "=", dynamicObject.getPkValue())
                        .and(new QFilter("dimension","=",dimId)));
                showParam.setListFilterParameter(listFilterParameter);
                showParam.setFormId("bos_listf7");
            }
        });
    }

    /**
     * The shared F7 filter, which also captures bodysys when it is built. apply_reportorg is
     * limited to summary organizations flagged sum_issumaudit in enabled summary configs of the
     * system for the chosen report types. applyreporttype is limited to report types enabled on
     * the body system. Any other field is limited to base data of the system.
     */
    private BeforeF7SelectListener getBeforeF7SelectListener() {
        DynamicObject dynamicObject = this.getModel().getDataEntity().getDynamicObject("bodysys");
        return new TmcBaseBeforeF7SelectListener() {

            @Override
            protected QFilterResult getCustomQFilter(BeforeF7SelectEvent beforeF7SelectEvent) {
                // With no body system the selection is cancelled and an empty filter result is
                // returned.
                if(dynamicObject == null) {
                    showBodySysNotification();
                    beforeF7SelectEvent.setCancel(true);
                    return qFilterResultBuilder().build();
                }
                IDataEntityProperty property = beforeF7SelectEvent.getProperty();
                QFilter qFilter = null;
                switch (property.getName()){
                    case "apply_reportorg":{ // 汇总编报主体
                        DynamicObjectCollection reportType = (DynamicObjectCollection)InternalCancelRuleEdit.this.getModel().getValue("applyreporttype");
                        String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid", "id");
                        QFilter sumConfigFilter = new QFilter("bodysys", "=",  dynamicObject.getPkValue())
                                .and("enable", "=", "1")
                                .and(reportTypeProp, "in", reportType.stream()
                                        .map(dy -> dy.getDynamicObject("fbasedataid"))
                                        .map(DataEntityBase::getPkValue)
                                        .collect(Collectors.toList()));
                        String selectFields = String.join(",",
                                String.join(".", "treeentryentity", "sum_issumaudit"),
                                String.join(".", "treeentryentity", "sum_reportorg"));
                        Map<Object, DynamicObject> loadMap = BusinessDataServiceHelper.loadFromCache("fpm_summaryconfig", selectFields, new QFilter[]{sumConfigFilter});
                        // 只要汇总编报主体，和通过编报主体过滤出的汇总方案无关
                        Set<Object> collect = loadMap.values().stream().map(dy -> dy.getDynamicObjectCollection("treeentryentity"))
                                .flatMap(Collection::stream)
                                .filter(dy -> dy.getBoolean("sum_issumaudit"))
                                .map(dy -> dy.getDynamicObject("sum_reportorg"))
                                .map(DataEntityBase::getPkValue)
                                .collect(Collectors.toSet());
                        qFilter = new QFilter("id", "in", collect)
                                .and("bodysystem", "=", dynamicObject.getPkValue());
                        break;
                    }
                    case "applyreporttype":{ // 编报类型，仅取体系下已启用的
                        DynamicObject bodySys = FpmDataServiceHelper.getBodySystemByCache((Long)dynamicObject.getPkValue());
                        DynamicObjectCollection dynamicObjectCollection = bodySys.getDynamicObjectCollection("applyrereportentry");
                        // Only report-type entries whose status is "enable" are offered; their
                        // type ids become the id filter.
                        List<Object> objectList = dynamicObjectCollection.stream().filter(dynamicObject1 -> StringUtils.equals("enable", dynamicObject1.getString("rereporttypestatus")))
                                .map(dynamicObject1 -> dynamicObject1.get("rerporttype.id"))
                                .collect(Collectors.toList());
                        qFilter = new QFilter("id", "in", objectList);
                        break;
                    }
                    default:{
                        qFilter = new QFilter("bodysystem", "=", dynamicObject.getPkValue());
                    }
                }
                return qFilterResultBuilder().qFilter(qFilter)
                        .build();
            }
        };
    }

    /**
     * The shared tip shown whenever a step needs bodysys and finds none.
     */
    private void showBodySysNotification() {
        this.getView().showTipNotification(ResManager.loadKDString("请选择基本信息>体系。",
                "InternalCancelRuleEdit_2", "tmc-fpm-formplugin", new Object[0]));
    }

    /**
     * Returns when an earlier check has already cancelled the save. For each enabled summary
     * config it takes every parent summary organization of each selected organization, drops those
     * already selected, and appends one apply_entryentity row per remaining id. Example: selected
     * {C}, where C's parents are B and A, gives rows for B and A. If B is already selected, only A
     * is added.
     */
    private void addParentSumOrgNodeIfNeed(BeforeDoOperationEventArgs args) {
        if(args.isCancel()){
            return;
        }
        Set<Long> selectedSumOrgIdSet = this.getModel().getEntryEntity("apply_entryentity").stream()
                .map(dy -> dy.getDynamicObject("apply_reportorg"))
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .map(o -> (Long)o)
                .collect(Collectors.toSet());
        // With no selected organization nothing is loaded or added.
        if(EmptyUtil.isEmpty(selectedSumOrgIdSet)){
            return;
        }
        List<SumPlanParamConfig> sumPlanParamConfigList = this.loadSummaryConfig();
        Set<Long> needAddSumOrgIdSet = new HashSet<>(16);
        for (SumPlanParamConfig sumPlanParamConfig : sumPlanParamConfigList) {
            for (Long selectedSumOrgId : selectedSumOrgIdSet) {
                List<Long> allParentSumOrgIds = SumPlanRelationHelper.listAllParentSumOrgId(selectedSumOrgId, sumPlanParamConfig);
                // Removes parents that are already selected, so saving twice adds no duplicate
                // rows.
                allParentSumOrgIds.removeIf(selectedSumOrgIdSet::contains);
                needAddSumOrgIdSet.addAll(allParentSumOrgIds);
            }
        }
        for (Long needAddSumOrgId : needAddSumOrgIdSet) {
            // needAddSumOrgIdSet is a HashSet, so the appended rows follow no set order. The set
            // also merges parents shared by several configs or selected children.
            int newEntryRow = this.getModel().createNewEntryRow("apply_entryentity");
            // Set without property-change events, so propertyChanged does not run for the added
            // rows. The view is then refreshed for the basedatapropfield column.
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "apply_reportorg", needAddSumOrgId, newEntryRow);
            this.getView().updateView("basedatapropfield", newEntryRow);
        }
    }

    /**
     * Loads the enabled summary configs of the single body system, restricted to the selected
     * report types. Entries without base data are dropped before the ids are collected.
     */
    private List<SumPlanParamConfig> loadSummaryConfig() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Long systemId = dataEntity.getDynamicObject("bodysys").getLong("id");
        DynamicObjectCollection applyReportTypeDyColl = dataEntity.getDynamicObjectCollection("applyreporttype");
        Set<Long> reportTypeIdSet = applyReportTypeDyColl.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .map(o -> (Long) o)
                .collect(Collectors.toSet());
        SummaryConfigServiceImpl iSummaryConfigService = new SummaryConfigServiceImpl();
        return iSummaryConfigService.loadEnableSumConfigBySystems(Collections.singletonList(systemId), reportTypeIdSet);
    }

    /**
     * Unlike the apply_reportorg F7 filter, an empty report-type set adds no report-type
     * condition, so every enabled summary config of the system is returned.
     */
    private DynamicObject[] getSummaryConfig() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObject dynamicObject = dataEntity.getDynamicObject("bodysys");
        if(EmptyUtil.isEmpty(dynamicObject)){
            showBodySysNotification();
            return new DynamicObject[0];
        }
        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("applyreporttype");
        Set<Object> reportTypeSet = dynamicObjectCollection.stream()
                .map(dy -> dy.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .collect(Collectors.toSet());
        String reportTypeProp = String.join(".", "sumreporttype", "fbasedataid", "id");
        QFilter qFilter = new QFilter("bodysys", "=",  dynamicObject.getPkValue())
                .and("enable", "=", "1");
        if(EmptyUtil.isNoEmpty(reportTypeSet)){
            qFilter.and(reportTypeProp, "in", reportTypeSet);
        }
        String selectFields = String.join(",",
                String.join(".", "treeentryentity", "sum_reportorg"),
                String.join(".", "treeentryentity", "sum_issumaudit"));
        Map<Object, DynamicObject> load = BusinessDataServiceHelper.loadFromCache("fpm_summaryconfig", selectFields, new QFilter[]{qFilter});
        return load.values().toArray(new DynamicObject[0]);
    }

    private void cleanOffsetScheme(PropertyChangedArgs args) {
        ChangeData accurateMatchModeChangeData = args.getChangeSet()[0];
        Boolean newValue = (Boolean)accurateMatchModeChangeData.getNewValue();
        // Switching accurate matching on keeps the row's scheme. Switching it off clears both the
        // display name and the stored JSON of the current row.
        if(newValue){
            return;
        }
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        this.getModel().setValue("entry_offset_scheme", "", entryCurrentRowIndex);
        this.getModel().setValue("entry_offset_scheme_save_tag", "", entryCurrentRowIndex);
    }

    /**
     * Resets every entry row when the purpose changes to a known value. For INNER_CANCEL the
     * difference mode becomes full offset, accurate matching on and forced control off. For any
     * other purpose the difference mode becomes SMALL, with the same switches. A row whose
     * accurate matching was off gets the default scheme when one can be built. A row whose
     * matching was on keeps its scheme unless resetInnerAuditAccurateOffsetScheme replaces it.
     */
    private void switchRulePurpose(PropertyChangedArgs args) {
        ChangeData[] changeSet = args.getChangeSet();
        ChangeData changeData = changeSet[0];
        String newValue = (String) changeData.getNewValue();
        if(EmptyUtil.isEmpty(newValue)){ // 规则类型不能为空
            return;
        }
        InternalCancelRulePurposeEnum purposeEnum = InternalCancelRulePurposeEnum.getByNumber(newValue);
        if(Objects.isNull(purposeEnum)){
            return;
        }
        // 切换用途后，重置分录各行的设置
        if(purposeEnum == InternalCancelRulePurposeEnum.INNER_CANCEL){
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                this.getModel().setValue("entry_diff_process_mode", InternalCancelRuleDiffProcessModeEnum.FULLOFFSET.getValue(), i);
                this.getModel().setValue("entry_accurate_match_mode", Boolean.TRUE, i);
                this.getModel().setValue("entry_forced_control_amt", Boolean.FALSE, i);
            }
            // Applied after the row values, so the required flags match the new purpose.
            this.setInnerCancelControlStatus();

        } else {
            // Built once before the loop. It is null when bodysys is empty, after showing the tip.
            AccurateMatchScheme defaultScheme = this.getDefaultInnerTradeMatchScheme();
            int entryRowCount = this.getModel().getEntryRowCount("entryentity");
            for (int i = 0; i < entryRowCount; i++) {
                // Read before the next lines overwrite it. Setting the switch to TRUE raises
                // cleanOffsetScheme, which returns without clearing because the new value is true.
                Boolean oldAccurateMatchMode = (Boolean) this.getModel().getValue("entry_accurate_match_mode", i);
                this.getModel().setValue("entry_diff_process_mode", InternalCancelRuleDiffProcessModeEnum.SMALL.getValue(), i);
                this.getModel().setValue("entry_accurate_match_mode", Boolean.TRUE, i);
                this.getModel().setValue("entry_forced_control_amt", Boolean.FALSE, i);
                // 原规则未启用精确匹配方案，现在默认开启，默认方案不为空则填充
                if(!oldAccurateMatchMode){
                    if(Objects.nonNull(defaultScheme)){
                        this.setAccurateOffsetScheme(defaultScheme, i);
                    }
                }
                if(oldAccurateMatchMode){
                    this.resetInnerAuditAccurateOffsetScheme(defaultScheme, i);
                }
            }
            this.setInnerAuditControlStatus();
        }
    }


    /**
     * Sets the column tip of an entry grid as a text tip with the given title and content.
     * clearEntryPropertyTip removes it by setting the same tips property to null.
     */
    private void setEntryPropertyTip(String entryEntity, String entryProperty, String tipTitle, String tipContent) {
        EntryGrid entryGrid = this.getControl(entryEntity);
        HashMap<String, Object> helperMap = new HashMap<String, Object>(1);
        helperMap.put("type", "text");
        helperMap.put("title", new LocaleString(tipTitle));
        helperMap.put("content", new LocaleString(tipContent));
        entryGrid.setColumnProperty(entryProperty,"tips",helperMap);
    }


    private void clearEntryPropertyTip(String entryEntity, String entryProperty) {
        EntryGrid entryGrid = this.getControl(entryEntity);
        entryGrid.setColumnProperty(entryProperty,"tips",null);
    }

    private void initPage() {
        // Hidden on a new record; only setInnerAuditControlStatus shows this column.
        this.getView().setVisible(Boolean.FALSE,"entry_forced_control_amt");
    }

    /**
     * 设置“规则类型”为“内部往来”时，控件必录状态
     */
    private void  setInnerAuditControlStatus(){
        // 差异处理方式
        ComboEdit diffProcessModelControl = this.getControl("entry_diff_process_mode");
        // In inner-audit mode the difference mode is optional and is hidden below.
        diffProcessModelControl.setMustInput(false);
        // 精确匹配方案
        TextEdit offsetSchemeControl = this.getControl("entry_offset_scheme");
        // The scheme becomes required and is retitled as the counterparty match scheme. The
        // explanatory tip set in inner-cancel mode is removed.
        offsetSchemeControl.setMustInput(true);
        offsetSchemeControl.setCaption(new LocaleString(ResManager.loadKDString("对手方匹配方案","InternalCancelRuleEdit_5", "tmc-fpm-formplugin", new Object[0])));
        this.clearEntryPropertyTip("entryentity", "entry_offset_scheme");
        // labelap is hidden here. setInnerCancelControlStatus shows only the difference mode and
        // the accurate switch again.
        this.getView().setVisible(Boolean.FALSE,"entry_diff_process_mode", "entry_accurate_match_mode","labelap");
        this.getView().setVisible(Boolean.TRUE, "entry_forced_control_amt");

        // 内部拉动、内部抵消科目设为必录
        TextEdit inConfigControl = this.getControl("entry_inconfig");
        // Both subject-config display fields are required for inner-audit rules.
        inConfigControl.setMustInput(true);
        TextEdit outConfigControl = this.getControl("entry_outconfig");
        outConfigControl.setMustInput(true);

        Map<String,Object> props = new HashMap<>(1);
        props.put("text",new LocaleString(ResManager.loadKDString("计划科目设置","InternalCancelRuleEdit_8", "tmc-fpm-formplugin", new Object[0])));
        // Retitles the advconap3 container by updating its text metadata.
        this.getView().updateControlMetadata("advconap3", props);

    }

    /**
     * 设置“规则类型”为“内部抵消”时，控件必录状态
     */
    private void setInnerCancelControlStatus(){

        // 差异处理方式
        ComboEdit diffProcessModelControl = this.getControl("entry_diff_process_mode");
        // In inner-cancel mode the difference mode is required and the scheme optional; this
        // mirrors setInnerAuditControlStatus.
        diffProcessModelControl.setMustInput(true);

        // 精确匹配方案
        TextEdit offsetSchemeControl = this.getControl("entry_offset_scheme");
        offsetSchemeControl.setMustInput(false);
        offsetSchemeControl.setCaption(new LocaleString(ResManager.loadKDString("精确抵消匹配方案","InternalCancelRuleEdit_6", "tmc-fpm-formplugin", new Object[0])));

        String tip = ResManager.loadKDString("基于往来抵消科目配置基础上，维护更明细填报数据抵消的匹配规则，例如本方编报主体.名称=交易对方填报的“对手方名称”",
                "InternalCancelRuleEdit_4", "tmc-fpm-formplugin", new Object[0]);

        // The tip has an empty title; only its content is shown.
        this.setEntryPropertyTip("entryentity", "entry_offset_scheme", "", tip);

        this.getView().setVisible(Boolean.TRUE,"entry_diff_process_mode", "entry_accurate_match_mode");
        this.getView().setVisible(Boolean.FALSE,"entry_forced_control_amt");

        // 内部拉动/内部抵消 设置非必录
        TextEdit inConfigControl = this.getControl("entry_inconfig");
        // Subject configs are optional for inner-cancel rules.
        inConfigControl.setMustInput(false);

        TextEdit outConfigControl = this.getControl("entry_outconfig");
        outConfigControl.setMustInput(false);

        Map<String,Object> props = new HashMap<>(1);
        props.put("text",new LocaleString(ResManager.loadKDString("抵消计划科目设置","InternalCancelRuleEdit_9", "tmc-fpm-formplugin", new Object[0])));
        this.getView().updateControlMetadata("advconap3", props);

    }

    /**
     * 获取默认的内部交易匹配方案
     */
    private AccurateMatchScheme getDefaultInnerTradeMatchScheme(){
        // Builds a one-entry scheme. Our side is the number of the system's org dimension. The
        // other side is the counterparty-name detail field. The two are compared by "number" with
        // EQUAL, and the entry is marked as a correspondence organization. Returns null only when
        // bodysys is empty.
        DynamicObject systemDy = (DynamicObject) this.getModel().getValue("bodysys");
        if(Objects.isNull(systemDy)){
            showBodySysNotification();
            return null;
        }
        Long systemId = systemDy.getLong("id");
        // The org dimension is found by its basedata value within the system.
        DynamicObject orgDimensionDy = BusinessDataServiceHelper.loadSingleFromCache("fpm_dimension",
                String.join(",", "id", "number", "name"),
                new QFilter[]{
                        new QFilter("bodysystem", "=", systemId),
                        new QFilter("basedata", "=", DimsionEnums.ORG.getNumber())
                });
        DynamicObject counterPartyNameDy = BusinessDataServiceHelper.loadSingleFromCache("fpm_detailplanfields",
                String.join(",", "id","detaildimtype", "name"),
                new QFilter[]{
                        new QFilter("bodysys", "=", systemId),
                        new QFilter("detaildimtype", "=", DetailDimTypeEnum.COUNTERPARTY_NAME.getValue())});
        AccurateMatchScheme.AccurateMatchSchemeEntry schemeEntry = new AccurateMatchScheme.AccurateMatchSchemeEntry();
        schemeEntry.setRelation(MatchRelationEnum.EQUAL);
        schemeEntry.setCorrespondenceOrg(true);
        schemeEntry.setAttr("number");
        schemeEntry.setOtherSideField(DetailDimType.COUNTERPARTY_NAME.getNumber());
        schemeEntry.setOurSideField(orgDimensionDy.getString("number"));
        List<AccurateMatchScheme.AccurateMatchSchemeEntry> schemeEntries = new ArrayList<>(1);
        schemeEntries.add(schemeEntry);
        AccurateMatchScheme defaultScheme = new AccurateMatchScheme();
        // The name quotes both sides around the localized EQUAL label; for an org dimension "Org"
        // and a field "Counterparty" it reads 'Org', then the label, then 'Counterparty'.
        defaultScheme.setName(String.format("'%1$s' %2$s '%3$s'", orgDimensionDy.getString("name"), MatchRelationEnum.EQUAL.getName().loadKDString(), counterPartyNameDy.getString("name")));
        defaultScheme.setSchemeEntrys(schemeEntries);
        return defaultScheme;
    }

    private void setAccurateOffsetScheme(AccurateMatchScheme scheme, int entryRow) {
        // The display name goes through StringHelper.subString with a limit of 254. The full
        // serialized scheme is kept in the save tag, which openAccirateMatchSchemeWindow and
        // resetInnerAuditAccurateOffsetScheme read back.
        String serialize = FpmSerializeUtil.serialize(scheme);
        this.getModel().setValue("entry_offset_scheme", StringHelper.subString(scheme.getName(), 254),entryRow);
        this.getModel().setValue("entry_offset_scheme_save_tag", serialize, entryRow);
    }

    private boolean existInnerTradeData() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        String purpose = dataEntity.getString("purpose");
        // Returns false for any purpose other than INNER_AUDIT without querying.
        if(!InternalCancelRulePurposeEnum.INNER_AUDIT.getNumber().equals(purpose)){
            return false;
        }
        DynamicObject systemDy = dataEntity.getDynamicObject("bodysys");
        Long systemId = systemDy.getLong("id");
        Long ruleId = dataEntity.getLong("id");
        // Looks for fpm_innertrade records of this system that reference this rule. When found, a
        // read-only notice is shown along with the lock.
        boolean existInnerTradeData = QueryServiceHelper.exists("fpm_innertrade", new QFilter[]{
                new QFilter("bodysys", "=", systemId),
                new QFilter("innertraderule", "=", ruleId)});
        if(existInnerTradeData){
            this.getView().showTipNotification(ResManager.loadKDString("当前内部往来勾稽规则已存在对应的内部交易数据，当前规则仅支持查看不可修改，如需调整请重新建立新的规则。", "InternalCancelRuleEdit_7", "tmc-fpm-formplugin", new Object[0]));
        }
        return existInnerTradeData;
    }

    /**
     * 校验内部往来勾稽规则的科目设置，
     * 最多只能包含10个
     */
    private void validateSubjectEntryRowMaxSize(BeforeDoOperationEventArgs args) {
        // Only inner-audit rules are limited. Inner-cancel rules may have any number of rows.
        String purpose = (String) this.getModel().getValue("purpose");
        if(!InternalCancelRulePurposeEnum.INNER_AUDIT.getNumber().equals(purpose)){
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int maxSize = 10;
        // 新增行时按新增后的行数校验，保存时按当前行数校验
        AbstractOperate op = (AbstractOperate) args.getSource();
        // Example: 10 rows plus an addrow counts as 11 and is cancelled; saving with 10 rows
        // passes.
        int rowCount = "addrow".equals(op.getOperateKey()) ? entryEntity.size() + 1 : entryEntity.size();
        if(rowCount > maxSize){
            this.getView().showTipNotification(String.format(
                    ResManager.loadKDString("内部往来勾稽规则的计划科目设置，最多配置%1$s个。", "InternalCancelRuleEdit_10", "tmc-fpm-formplugin", new Object[0]), maxSize));
            args.setCancel(true);
        }
    }

    private void resetInnerAuditAccurateOffsetScheme(AccurateMatchScheme defaultScheme, int entryRow) {
        // An empty save tag leaves the row untouched.
        String oldAccurateSchemeJson = (String) this.getModel().getValue("entry_offset_scheme_save_tag", entryRow);
        if(EmptyUtil.isEmpty(oldAccurateSchemeJson)){
            return;
        }
        AccurateMatchScheme oldAccurateScheme = (AccurateMatchScheme)FpmSerializeUtil
                .deserialize(oldAccurateSchemeJson, AccurateMatchScheme.class);

        // Only the first entry is inspected. A scheme that compares by "number" with EQUAL, or a
        // scheme with no entries, is kept. Any other scheme is replaced by the default, or both
        // fields are cleared when no default could be built.
        if(EmptyUtil.isNoEmpty(oldAccurateScheme.getSchemeEntrys())
                && (oldAccurateScheme.getSchemeEntrys().get(0).getRelation() != MatchRelationEnum.EQUAL
                || !"number".equals(oldAccurateScheme.getSchemeEntrys().get(0).getAttr()))){
            if(Objects.nonNull(defaultScheme)){
                setAccurateOffsetScheme(defaultScheme, entryRow);
            } else {
                this.getModel().setValue("entry_offset_scheme", "",entryRow);
                this.getModel().setValue("entry_offset_scheme_save_tag", "", entryRow);
            }
        }

    }
}
