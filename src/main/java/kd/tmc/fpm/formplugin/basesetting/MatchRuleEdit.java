/*
 * Drives the edit form of an execute-fetch rule, which maps each dimension or detail field of a
 * fund plan system onto a field of a chosen business bill. Picking a system fills the entry grid
 * with one row per dimension. Picking a fetch purpose may preset the bill and apply condition, and
 * picking the bill and its link entity rebuilds the link-entity list and the field lists each row
 * chooses from. Changes cascade through propertyChanged, because setting one field fires the
 * handler for the next. The page cache carries state across round trips: the condition-designer
 * field trees, and the old value, new value and a Y/N flag while a member-map reset confirm is
 * pending. Saving an enabled rule while another enabled rule exists pauses for a confirm, and a
 * Yes saves this rule disabled.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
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

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.EntityFieldTreeOption;
import kd.tmc.fbp.common.util.EntityFieldTreeResult;
import kd.tmc.fbp.common.util.EntityTreeUtil;
import kd.tmc.fbp.common.util.ExpressionType;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.helper.MatchRuleHelper;
import kd.tmc.fpm.business.mvc.converter.DimensionPOConverter;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.utils.DimensionInfoHelper;
import kd.tmc.fpm.common.enums.AppTypeEnum;
import kd.tmc.fpm.common.enums.DetailDimTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MatchRuleConditionEnum;
import kd.tmc.fpm.common.enums.MatchRuleFetchPurposeEnum;
import kd.tmc.fpm.common.enums.MatchRuleLinkEntityEnum;
import kd.tmc.fpm.common.enums.MatchRuleMapRelationEnum;
import kd.tmc.fpm.common.enums.MatchRuleMatchPropEnum;
import kd.tmc.fpm.common.helper.ModelHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * @description 执行取数规则编辑页面
 */
public class MatchRuleEdit extends AbstractBasePlugIn {

    /**
     * Page-cache keys that hold the previous and the newly chosen business bill field of the
     * current row while the member-map reset confirm is open. confirmOrCancle writes one of them
     * back and then removes both.
     */
    private static final String BUSINESS_BILL_FIELD_CACHE_KEY_OLD_VALUE = "BUSINESS_BILL_FIELD_CACHE_KEY_OLD_VALUE";
    private static final String BUSINESS_BILL_FIELD_CACHE_KEY_NEW_VALUE = "BUSINESS_BILL_FIELD_CACHE_KEY_NEW_VALUE";

    /**
     * 标识用户是否这次操作没有改变业务单据字段, 如果是的话, 就不需要掉用 resetDimensionMemberMap 方法了
     */
    private static final String BUSINESS_BILL_FIELD_CHANGE_FLAG = "BUSINESS_BILL_FIELD_CHANGE_FLAG";
    /**
     * Flag values. Y is stored while a confirm is pending. confirmOrCancle turns Y into N just
     * before writing the field back. resetDimensionMemberMap then consumes N by removing the key
     * and skipping its check once, so the write-back does not open a second confirm.
     */
    private static final String BUSINESS_BILL_FIELD_CHANGE_FLAG_NO = "N";
    private static final String BUSINESS_BILL_FIELD_CHANGE_FLAG_YES = "Y";

    /**
     * Orders dimensions ascending by DimensionInfoHelper.getScoreByDimensionType, which sets the
     * order in which rows are created in the entry grid.
     */
    private static final Comparator<Dimension> DIMENSION_COMPARATOR = Comparator.comparing(DimensionInfoHelper::getScoreByDimensionType);

    /**
     * Serialized condition written as the apply condition when the fetch purpose is plan report or
     * forecast. It filters on abandonstatus and is stored as is, with no placeholders to fill.
     */
    private static final String PLAN_REPORT_RULE_DEFAULT_APPLY_COND = "{\"expression\":\"\",\"exprTran\":\"废弃状态 等于 否\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"4978T+5P+8KN\",\"leftBracket\":\"\",\"compareType\":\"105\",\"fieldName\":\"abandonstatus\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"4978T+5SLOFE\",\"value\":\"0\"}],\"baseDataIds\":[],\"lock\":false}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"4978T+5P+8KN\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"105\\\",\\\"fieldName\\\":\\\"abandonstatus\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"4978T+5SLOFE\\\",\\\"value\\\":\\\"0\\\"}],\\\"baseDataIds\\\":[],\\\"lock\\\":false}],\\\"forList\\\":false}\",\"initialized\":false,\"localeExprTran\":{\"zh_CN\":\"废弃状态 等于 否\"},\"exprDesc\":\"废弃状态 等于 否\"}";

    /**
     * Serialized abnormal condition preset for fpm_supplement_bill, a filter on system.name. Its
     * seven %s slots are filled by position in changeAbnormalCondition: the system name goes into
     * the readable texts and the filter values, and the system id goes into the two baseDataIds
     * values.
     */
    private static final String SUPPLEMENT_DEFAULT_ABNORMAL_COND = "{\"expression\":\"\",\"exprTran\":\"体系.名称 不等于 %s\",\"description\":{\"zh_CN\":\"\"},\"filterCondition\":{\"filterRow\":[{\"id\":\"4CO0LF94V15M\",\"leftBracket\":\"\",\"compareType\":\"83\",\"fieldName\":\"system.name\",\"rightBracket\":\"\",\"logic\":\"0\",\"value\":[{\"id\":\"4CO0LF98GH0D\",\"value\":\"%s\"}],\"baseDataIds\":[{\"id\":\"4CO0LF98GGC4\",\"value\":\"%s\"}],\"lock\":false}],\"forList\":false},\"filterString\":\"{\\\"filterRow\\\":[{\\\"id\\\":\\\"4CO0LF94V15M\\\",\\\"leftBracket\\\":\\\"\\\",\\\"compareType\\\":\\\"83\\\",\\\"fieldName\\\":\\\"system.name\\\",\\\"rightBracket\\\":\\\"\\\",\\\"logic\\\":\\\"0\\\",\\\"value\\\":[{\\\"id\\\":\\\"4CO0LF98GH0D\\\",\\\"value\\\":\\\"%s\\\"}],\\\"baseDataIds\\\":[{\\\"id\\\":\\\"4CO0LF98GGC4\\\",\\\"value\\\":\\\"%s\\\"}],\\\"lock\\\":false}],\\\"forList\\\":false}\",\"initialized\":false,\"exprDesc\":\"体系.名称 不等于 %s\",\"localeExprTran\":{\"zh_CN\":\"体系.名称 不等于 %s\"}}";

    /**
     * Resolves a field key of the business bill to its property; the member-map F7 filter uses it
     * to read the base entity of basedata fields.
     */
    private MatchRuleHelper matchRuleHelper = new MatchRuleHelper();

    /**
     * Restricts the business bill F7 to entity objects whose modeltype is BillFormModel.
     */
    private static final String ENTITY_OBJECT_MODEL_TYPE = "modeltype";
    private static final String ENTITY_OBJECT_BILL_MODEL_TYPE = "BillFormModel";
    private static final String ENTITY_OBJECT_BILL_NUMBER = "number";

    /**
     * 按业务单据在关联实体可选项中跳过的分录
     */
    private static final Map<String, Set<String>> SKIP_ENTRY;

    static {
        // Builds the skip table once. Only fpm_inoutcollect is listed; its entryentity is left out
        // of the link entity list when the fetch purpose is plan report. The map is wrapped
        // unmodifiable, so the shared static cannot change at run time.
        Map<String, Set<String>> skipEntry = new HashMap<>(8);

        Set<String> inoutSet = new HashSet<>(4);
        inoutSet.add("entryentity");

        skipEntry.put("fpm_inoutcollect", inoutSet);

        SKIP_ENTRY = Collections.unmodifiableMap(skipEntry);
    }

    @Override
    public void registerListener(EventObject e) {
        // F7 listeners must exist before the user opens a lookup, so they are attached here. Click
        // listeners go on the two condition fields and item listeners on the two toolbars.
        super.registerListener(e);
        this.initAndAddBeforeF7SelectListenerForF7Model();
        this.addClickListeners("abnormalcondition", "applycondition");
        this.addItemClickListeners("advcontoolbarap", "tbmain");
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);

        // Routes a closed lookup or form by its action id. The member-map F7 result goes to the
        // current row, and the two condition results go to receiveExpressionSet with the matching
        // condition enum. Any other id is ignored.
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "entry_dimensionmembermap":
                this.setDimensionMemberCallBack(closedCallBackEvent);
                break;
            case "abnormalcondition_real":
                this.receiveExpressionSet(closedCallBackEvent, MatchRuleConditionEnum.ABNORMAL_CONDITION);
                break;
            case "applycondition_real":
                this.receiveExpressionSet(closedCallBackEvent, MatchRuleConditionEnum.APPLY_CONDITION);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Each case reacts to one field. Several handlers set other fields, which re-enters this
        // method. For example, setting businessbill from the fetchpurpose case runs the
        // businessbill case, which in turn clears linkentity.
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        switch (name) {
            case "bodysys":
                this.grabDimensionOrDetailField(e);
                break;
            case "businessbill":
                this.changeAndResetBusinessBillFieldSelect(e);
                break;
            case "linkentity":
                this.resetAndChangeBusinessBillFieldSelect(e);
                break;
            case "entry_businessbillfield":
                // Order matters: the member-map confirm is raised first. The two duplicate checks
                // after it only show tips and never undo the choice.
                this.resetDimensionMemberMap(e);
                this.checkMainAndSecondBusinessBillFileSame();
                this.checkMulitRowsMainOrSecondBusinessBillFieldSame(e);
                Dimension currentDimension = this.getCurrentDimension();
                // For the period dimension the match property depends on the chosen field rather
                // than on the dimension. It is therefore set here, and the break skips
                // setMatchProp.
                if (currentDimension.getDimType() == DimensionType.PERIOD) {
                    IDataModel model = this.getModel();
                    // 业务表单
                    String billNumber = model.getDataEntity().getDynamicObject("businessbill").getPkValue().toString();
                    int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
                    MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(billNumber);
                    Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
                    // 当前选中的字段
                    String newValue = e.getChangeSet()[0].getNewValue().toString();
                    // Example: a period row mapped to a basedata field gets the NUMBER code, while
                    // a field whose property is not basedata gets an empty match property.
                    String matchProp = allFields.get(newValue.substring(newValue.lastIndexOf('.') + 1)) instanceof BasedataProp
                            ? MatchRuleMatchPropEnum.NUMBER.getCode() : "";
                    // 期间对应的是基础资料时, 默认按编码匹配
                    model.setValue("entry_matchprop", matchProp, entryCurrentRowIndex);
                    break;
                }
                this.setMatchProp(e);
                break;
            case "entry_secondbusinessbill":
                this.checkMainAndSecondBusinessBillFileSame();
                // The member-map F7 filter also depends on the secondary field, so any existing
                // mapping is cleared rather than keeping a member chosen under the old filter.
                int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
                // 辅助字段改变后清空维度成员映射
                this.getModel().setValue("entry_dimensionmembermap", null, entryCurrentRowIndex);
                break;
            case "fetchpurpose":
                this.triggerBusinessBill(e);
                break;
            case "abnormalcondition":
                this.clearConditionRealFieldIfEmpty(e, MatchRuleConditionEnum.ABNORMAL_CONDITION);
                break;
            case "applycondition":
                this.clearConditionRealFieldIfEmpty(e, MatchRuleConditionEnum.APPLY_CONDITION);
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Confirm ids match the ConfirmCallBackListener ids created in resetDimensionMemberMap and
        // checkEnablExistsAndNotifyCheckSave.
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch (callBackId) {
            case "entry_businessbillfield":
                this.confirmOrCancle(result);
                break;
            case "bar_save":
                this.saveDataIfConfirm(result);
                break;
            default:
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Clicking either condition field opens the condition designer instead of editing the text
        // directly. Both fields share one method, parameterised by the condition enum.
        Control source = (Control) evt.getSource();
        String key = source.getKey();

        switch (key) {
            case "abnormalcondition":
                this.showAbnormalConditionConfigForm(MatchRuleConditionEnum.ABNORMAL_CONDITION);
                break;
            case "applycondition":
                this.showAbnormalConditionConfigForm(MatchRuleConditionEnum.APPLY_CONDITION);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only save is checked. When another enabled rule conflicts, the save is cancelled here
        // and resumed from confirmCallBack after the user answers.
        AbstractOperate source = (AbstractOperate) args.getSource();
        switch (source.getOperateKey()) {
            case "save":
                if (!this.checkEnablExistsAndNotifyCheckSave()) {
                    args.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The reset button rebuilds the grid from the current system and discards every row's
        // mapping.
        String itemKey = evt.getItemKey();
        switch (itemKey) {
            case "reset_bar":
                this.resetDimensionOrDetailField();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A parent view may pass the selected system id through its page cache. With no parent, or
        // no cached id, the new rule starts without a system.
        IFormView parentView = this.getView().getParentView();
        if (parentView != null) {
            String modelId = (String) parentView.getPageCache().get("MATCH_RULE_BODY_SYS_ID_KEY");
            if (Objects.isNull(modelId)) {
                return;
            }
            // 模型 ID 可能以数组形式传入, 去掉中括号后取第一个元素作为模型 ID
            if(modelId.contains("[")){
                // Example: a cached value of [101, 202] becomes 101 after the brackets are
                // stripped and the first comma-separated part is trimmed. A non-numeric result
                // leaves bodysys unset.
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            if (!EmptyUtil.isNumeric(modelId)) {
                return;
            }
            // Setting bodysys fires propertyChanged, which fills the grid with the system's
            // dimensions.
            this.getModel().setValue("bodysys", modelId);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The purpose list is rebuilt before the system check because it depends only on the app
        // and the form status, not on the loaded data.
        this.resetFetchPurpose();
        IDataModel model = this.getModel();
        Object value = model.getValue("bodysys");
        // 体系为空的时候后续的判断都无效
        if (Objects.isNull(value)) {
            return;
        }
        // 非新增状态下不允许修改"业务单据"
        if (this.getView().getFormShowParameter().getStatus() != OperationStatus.ADDNEW) {
            this.getView().setEnable(false, "businessbill");
        }
        DynamicObject bodySys = (DynamicObject) value;
        String businessBill = this.getBusinessBill();
        String enable = (String) model.getValue("enable");
        // 查询当前规则是否已保存
        QFilter qFilter = new QFilter("bodysys", "=", bodySys.getPkValue()).and("businessbill", "=", businessBill).and("number", "=", model.getValue("number"));
        // Looks for a stored rule with the same system, bill and number to tell a saved rule from
        // a new one. The result decides which header fields stay editable.
        List<Object> matchRuleIds = QueryServiceHelper.queryPrimaryKeys("fpm_matchrule", new QFilter[]{qFilter}, null, -1);
        // An enabled saved rule locks its abnormal condition, and any saved rule locks its fetch
        // purpose.
        if (EmptyUtil.isNoEmpty(matchRuleIds) && EmptyUtil.equals(enable, "1")) {
            getView().setEnable(false, "abnormalcondition");
        }
        if (EmptyUtil.isNoEmpty(matchRuleIds)) {
            // 已保存的执行取数规则禁用用途
            getView().setEnable(false, "fetchpurpose");
        }
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        // With no rows yet, the grid is filled from the system. The per-row setup below is then
        // skipped, because the fill already writes defaults and applies locks.
        if (CollectionUtils.isEmpty(entryEntity)) {
            this.doGrabDimensionOrDetailField(bodySys);
            return;
        }
        // The link entity is settled first, because the field lists built by
        // initBillBodySelectControl depend on it.
        this.setDefaultLinkEntityIfNeed(entryEntity);
        this.initBillBodySelectControl();
        for (int i = 0; i < entryEntity.size(); i++) {
            DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
            Dimension dimension = this.getDimension(dynamicObject);
            // Only rows with an empty match property get the dimension default.
            this.setDefaultMatchPropIfNeed(dynamicObject, dimension, i);
            // 初始化进来要把可以禁用的地方禁用了
            if (EmptyUtil.equals("1", enable)) {
                this.disnableAll(i);
            } else {
                this.disnableEntryField(dimension, i);
            }
        }
    }

    /**
     * 重置用途, 区分 CFF 和 AFP
     */
    private void resetFetchPurpose() {
        // Purpose options depend on the app. CFF gets forecast and practical; any other app gets
        // plan report and execute control. In view status all purposes are listed, so a rule
        // stored under either app still shows its caption.
        ComboEdit fetchPurpose = this.getControl("fetchpurpose");
        List<ComboItem> comboItems = new ArrayList<>(2);
        List<MatchRuleFetchPurposeEnum> matchRuleFetchPurposeEnumList;
        String appId = getView().getFormShowParameter().getAppId();
        if (AppTypeEnum.CFF.getCode().equals(appId)) {
            matchRuleFetchPurposeEnumList = Arrays.asList(MatchRuleFetchPurposeEnum.FORECAST, MatchRuleFetchPurposeEnum.PRACTICAL);
        } else {
            matchRuleFetchPurposeEnumList = Arrays.asList(MatchRuleFetchPurposeEnum.PLAN_REPORT, MatchRuleFetchPurposeEnum.EXECUTE_CONTROL);
        }
        if (this.getView().getFormShowParameter().getStatus() == OperationStatus.VIEW) {
            matchRuleFetchPurposeEnumList = Arrays.stream(MatchRuleFetchPurposeEnum.values()).collect(Collectors.toList());
        }
        for (MatchRuleFetchPurposeEnum matchRuleFetchPurposeEnum : matchRuleFetchPurposeEnumList) {
            ComboItem item = new ComboItem();
            // 国际化
            item.setCaption(new LocaleString(matchRuleFetchPurposeEnum.getName()));
            item.setValue(matchRuleFetchPurposeEnum.getCode());
            comboItems.add(item);
        }
        fetchPurpose.setComboItems(comboItems);
    }

    private void setDefaultMatchPropIfNeed(DynamicObject dynamicObject, Dimension dimension, int index) {
        // A stored match property is kept; only an empty one receives the default from
        // getMatchPropValue.
        if (!EmptyUtil.isEmpty(dynamicObject.getString("entry_matchprop"))) {
            return;
        }
        String matchPropValue = this.getMatchPropValue(dimension);
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "entry_matchprop", matchPropValue, index);
    }

    private void setMatchProp(PropertyChangedArgs e) {
        // Called for non-period rows when their business bill field changes. The current row's
        // match property is reset to the dimension default, replacing any manual choice.
        ChangeData[] changeSet = e.getChangeSet();
        if (Objects.isNull(changeSet) || changeSet.length == 0) {
            return;
        }
        IDataModel model = this.getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
        Dimension currentDimension = this.getCurrentDimension();
        String matchProp = this.getMatchPropValue(currentDimension);
        model.setValue("entry_matchprop", matchProp, entryCurrentRowIndex);
    }

    private String getMatchPropValue(Dimension currentDimension) {
        // 普通字段默认名称, 数值, 日期不需要匹配
        String matchProp = MatchRuleMatchPropEnum.NAME.getCode();
        // The checks run in order and each can only clear the value. Example: a plan-amount detail
        // field with member type AMOUNT ends empty, while a non-period main dimension of another
        // member type keeps the NAME code.
        MemberType memberType = currentDimension.getMemberType();
        // 金额和日期没有匹配方式的说法, 设为空
        if (memberType == MemberType.AMOUNT || memberType == MemberType.DATE) {
            matchProp = "";
        }
        // 期间的匹配方式要根据选择的字段区分, 初始化的时候没有用户选择, 应该设为空
        if (currentDimension.getDimType() == DimensionType.PERIOD) {
            matchProp = "";
        }
        // 计划金额不需要匹配
        if (currentDimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
            matchProp = "";
        }
        return matchProp;
    }

    /**
     * 关联实体改变后, 重新初始化 "业务单据字段" 和 "辅助字段" 的可选项, 并清空已选值
     *
     * @param e 属性改变事件
     */
    private void resetAndChangeBusinessBillFieldSelect(PropertyChangedArgs e) {
        // Called when linkentity changes. Both field lists are rebuilt for the new link entity,
        // and every row's field and secondary field are cleared, because keys built for one
        // entity, such as entry.field, do not fit another.
        DynamicObject businessBillObject = (DynamicObject) this.getModel().getValue("businessbill");
        // 没有业务单据, 就没有实体. 所以也不需要查询实体信息
        if (Objects.isNull(businessBillObject)) {
            return;
        }
        ChangeData[] changeSet = e.getChangeSet();
        String newValue = "";
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            newValue = (String) changeData.getNewValue();
        }
        this.initBillBusinessFieldComboEditControl(businessBillObject.getString("number"), newValue);
        this.resetBusinessBillFieldSelect();
    }

    private void setDefaultLinkEntityIfNeed(DynamicObjectCollection entryEntity) {
        // Called while binding an existing rule. The link-entity list is rebuilt first so the
        // stored value can be checked against the bill's current entities.
        String businessBill = getBusinessBill();
        // 设置关联实体可选值
        this.initLinkEntityComboEditControl(businessBill);
        // A new rule whose system came from the list has rows but no bill yet: nothing to repair.
        if (EmptyUtil.isBlank(businessBill)) {
            return;
        }
        String linkEntity = (String) this.getModel().getValue("linkentity");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBill);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        // A stored link entity that is still one of the bill's entities is kept as is.
        if (Objects.nonNull(allEntities.get(linkEntity))) {
            return;
        }
        // 关联实体无效时, 根据计划金额行的业务单据字段推断关联实体
        DynamicObject dynamicObject = (DynamicObject) entryEntity.stream().filter(entry -> this.getDimension(entry).getDetailDimType() == DetailDimType.PLAN_AMOUNT).findFirst().orElse(null);
        String entryBusinessBillField = Objects.isNull(dynamicObject) ? null : dynamicObject.getString("entry_businessbillfield");
        linkEntity = null;
        if (EmptyUtil.isNotEmpty(entryBusinessBillField)) {
            boolean isEntry = entryBusinessBillField.contains(".");
            Optional<EntityType> first = allEntities.values().stream().filter(entity ->
                    isEntry ? entryBusinessBillField.startsWith(entity.getName()) : BillEntityType.class.isInstance(entity)
            ).findFirst();
            if (first.isPresent()) {
                linkEntity = first.get().getName();
            }
        }
        // The inferred value is written through setValWithoutPropChgEvt, so the linkentity case
        // that clears row fields does not run. The data-changed flag is put back when it was
        // clear, so binding alone does not mark the form as changed.
        boolean dataChanged = this.getModel().getDataChanged();
        TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "linkentity", linkEntity);
        if (!dataChanged) {
            this.getModel().setDataChanged(false);
        }
    }

    /**
     * 获取业务单据
     *
     * @return 单据标识
     */
    private String getBusinessBill() {
        // Returns the number of the selected bill, or an empty string when none is chosen, so
        // callers test with isBlank or isEmpty rather than null.
        DynamicObject value = (DynamicObject) this.getModel().getValue("businessbill");
        if (Objects.isNull(value)) {
            return "";
        }
        return value.getString("number");
    }

    /**
     * 校验当多维映射选择或重新选择后不能重复
     *
     * @param e 属性改变事件
     */
    private void checkMulitRowsMainOrSecondBusinessBillFieldSame(PropertyChangedArgs e) {
        // The caller ignores the check result. A conflict only shows a tip, and the duplicate
        // value stays.
        ChangeData[] changeSet = e.getChangeSet();
        if (Objects.isNull(changeSet) || changeSet.length == 0) {
            return;
        }
        Object newValue = changeSet[0].getNewValue();
        String fieldName = e.getProperty().getName();
        this.docheckMulitRowsSame(fieldName, newValue, this.getCurrentRowDynamicObject());
    }

    /**
     * Returns true when the value is empty or unique across rows. Otherwise it returns false after
     * a tip listing the current dimension and every other row holding the same value. Rows are
     * compared by identity, so the current row never matches itself. Example: if rows Org and Dept
     * both hold field org, the tip names [Org]、[Dept].
     */
    private boolean docheckMulitRowsSame(String fieldName, Object value, DynamicObject dynamicObject) {
        if (Objects.isNull(value)) {
            // 字段为空的时候不需要校验
            return true;
        }
        if (EmptyUtil.isBlank(value.toString())) {
            return true;
        }
        DynamicObjectCollection entryEntityCollection = this.getModel().getEntryEntity("entryentity");
        Dimension currentDimension = this.getDimension(dynamicObject);
        StringBuilder stringBuilder = new StringBuilder(ResManager.loadKDString("维度与业务单据映射关系不允许出现多对一, 请检查。",
                "MatchRuleEdit_0", "tmc-fpm-formplugin", new Object[0]));
        stringBuilder.append("【").append(this.getDimensionName(currentDimension)).append("】");
        boolean showMessage = false;

        for (int i = 0; i < entryEntityCollection.size(); i++) {
            // 如果是当前维度, 不应该被算入校验
            DynamicObject entryDynamicObject = (DynamicObject) entryEntityCollection.get(i);
            if (dynamicObject == entryDynamicObject) {
                continue;
            }
            // 校验别的维度是否和这个维度业务字段一样
            if (value.equals(entryDynamicObject.get(fieldName))) {
                Dimension dimension = getDimension(entryDynamicObject);
                stringBuilder.append("、").append("【").append(this.getDimensionName(dimension)).append("】");
                showMessage = true;
            }
        }
        if (!showMessage) {
            return true;
        }
        stringBuilder.append(ResManager.loadKDString("对应的业务单据字段配置",
                "MatchRuleEdit_1", "tmc-fpm-formplugin", new Object[0]));
        this.getView().showTipNotification(stringBuilder.toString());
        return false;
    }

    /**
     * 启用状态下禁用分录行及表头的可编辑字段
     *
     * @param i 分录行号
     */
    private void disnableAll(int i) {
        // Header fields and the save button are handled here too, so they are locked again on
        // every call, once per row.
        this.getView().setEnable(false, i, "entry_businessbillfield");
        this.getView().setEnable(false, i, "entry_secondbusinessbill");
        this.getView().setEnable(false, i, "entry_dimensionmembermap");
        this.getView().setEnable(false, i, "entry_allowempty");
        this.getView().setEnable(false, i, "entry_matchprop");
        this.getView().setEnable(false, "businessbill");
        this.getView().setEnable(false, "linkentity");
        this.getView().setEnable(false, "name");
        this.getView().setEnable(false, "comment");
        this.getView().setEnable(false, "reset_bar");
        this.getView().setVisible(Boolean.FALSE, "bar_save");
    }

    private void saveDataIfConfirm(MessageBoxResult result) {
        // Runs after the conflict confirm. Any answer other than No saves this rule disabled.
        // Enable is set to 0 first so the nested save passes checkEnablExistsAndNotifyCheckSave,
        // which asks only when enable is 1. If the save fails, the previous enable value is
        // restored.
        if (MessageBoxResult.No.equals(result)) {
            return;
        }
        Object value = this.getModel().getValue("enable");
        this.getModel().setValue("enable", "0");
        OperationResult operationResult = this.getView().invokeOperation("save");
        if (!operationResult.isSuccess()) {
            this.getModel().setValue("enable", value);
        }
    }

    /**
     * 判断当前是否存在启用状态的执行取数规则, 如果存在就需要弹确认框让用户选择
     *
     * @return 是否可以直接保存
     */
    private boolean checkEnablExistsAndNotifyCheckSave() {
        // Precondition: bodysys is set, since its primary key is read without a null check. The
        // query finds other enabled rules with a different number for the same system and bill. In
        // the CFF app a non-empty link entity narrows it further. Only the first hit is named in
        // the message.
        IDataModel model = this.getModel();
        DynamicObject dynamicObjectBodySys = (DynamicObject) model.getValue("bodysys");
        DynamicObject businessBillObj = (DynamicObject) this.getModel().getValue("businessbill");
        String businessBIll = "";
        String businessBillName = "";
        if (Objects.nonNull(businessBillObj)) {
            businessBIll = businessBillObj.getString("number");
            businessBillName = businessBillObj.getString("name");
        }
        String selectFields = String.join(",", "id", "name", "number");
        QFilter qFilter = new QFilter("bodysys", "=", dynamicObjectBodySys.getPkValue()).
                and("businessbill", "=", businessBIll).
                and("enable", "=", "1").
                and("number", "!=", model.getValue("number"));
        String appId = getView().getFormShowParameter().getAppId();
        if (AppTypeEnum.CFF.getCode().equals(appId)) {
            String linkEntity = (String) this.getModel().getValue("linkentity");
            if (EmptyUtil.isNoEmpty(linkEntity)) {
                qFilter.and(new QFilter("linkentity", "=", linkEntity));
            }
        }
        DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("fpm_matchrule", selectFields, new QFilter[]{qFilter});
        String enable = (String) model.getValue("enable");
        // Returning false makes beforeDoOperation cancel this save; the confirm with id bar_save
        // resumes it.
        if (Objects.nonNull(dynamicObjects) && dynamicObjects.length >= 1 && EmptyUtil.equals("1", enable)) {
            DynamicObject dynamicObject = dynamicObjects[0];
            String detailMessage = String.format(ResManager.loadKDString("新增保存记录状态将更新为“禁用”，原因本体系已存在可用状态下的“%1$s”所对应的执行取数规则记录“%2$s”（%3$s）请确认是否继续保存?",
                    "MatchRuleEdit_2", "tmc-fpm-formplugin", new Object[0]), businessBillName, dynamicObject.getString("number"), dynamicObject.getString("name"));
            this.getView().showConfirm("", detailMessage, MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("bar_save", this));
            return false;
        }
        return true;
    }

    private DynamicObject getDynamicObject(Long id, String entityName) {
        // Tries the cache load first and falls back to a direct load only when that returns null.
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingleFromCache(id, entityName);
        if (Objects.isNull(dynamicObject)) {
            dynamicObject = TmcDataServiceHelper.loadSingle(id, entityName);
        }
        return dynamicObject;
    }

    /**
     * 重置维度或者明细字段按钮重置维度或则明细字段信息
     */
    private void resetDimensionOrDetailField() {
        // The grid is always deleted before refilling, even when no system is selected.
        Object value = this.getModel().getValue("bodysys");
        this.doGrabDimensionOrDetailField((DynamicObject) value);
    }

    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent, MatchRuleConditionEnum conditionEnum) {
        // Null return data means the designer closed without returning, and the stored condition
        // is kept. A blank string clears the real, tag and display fields.
        Object returnData = closedCallBackEvent.getReturnData();
        if (Objects.isNull(returnData)) {
            return;
        }
        String expression = (String) returnData;
        if (EmptyUtil.isBlank(expression)) {
            this.getModel().setValue(conditionEnum.getRealField(), "");
            this.getModel().setValue(conditionEnum.getTagField(), "");
            this.getModel().setValue(conditionEnum.getField(), "");
            return;
        }
        this.getModel().setValue(conditionEnum.getTagField(), expression);
        // The JSON is stored in the tag field before parsing. The display text is the condition's
        // exprTran. When both the filter rows and the expression are empty, the tag is cleared
        // again, but the display field still receives whatever exprTran held.
        CRCondition filterObj = (CRCondition) SerializationUtils.fromJsonString(expression, CRCondition.class);
        String description = "";
        if (EmptyUtil.isNotEmpty(filterObj.getExprTran().trim())) {
            description = filterObj.getExprTran();
        }
        // 过滤条件和表达式都为空时, TAG 字段也要清空
        boolean filterConditionEmpty = Objects.isNull(filterObj.getFilterCondition()) || CollectionUtils.isEmpty(filterObj.getFilterCondition().getFilterRow());
        boolean expressionEmpty = EmptyUtil.isEmpty(filterObj.getExpression());
        if (filterConditionEmpty && expressionEmpty) {
            this.getModel().setValue(conditionEnum.getTagField(), "");
        }
        // The display field is capped: text longer than 1000 characters keeps only its first 999.
        if (description.length() > 1000) {
            description = description.substring(0, 999);
        }
        this.getModel().setValue(conditionEnum.getField(), description);
    }

    private void changeAndResetBusinessBillFieldSelect(PropertyChangedArgs e) {
        // Order: the link-entity list is rebuilt, every row's field choices are cleared, and only
        // then is the abnormal condition preset or cleared for the new bill.
        this.changeBusinessBillFieldSelect(e);
        this.resetBusinessBillFieldSelect();
        this.changeAbnormalCondition();
    }

    private void changeAbnormalCondition() {
        // Both the bill and the system are needed, because the supplement preset excludes the
        // current system by name and id.
        if (null == this.getModel().getValue("businessbill")) {
            return;
        }
        if (null == this.getModel().getValue("bodysys")) {
            return;
        }
        DynamicObject billObj = (DynamicObject) this.getModel().getValue("businessbill");
        DynamicObject system = (DynamicObject) this.getModel().getValue("bodysys");
        if (EmptyUtil.equals("fpm_supplement_bill", billObj.getString("number"))) {
            String systemName = system.getString("name");
            String systemId = system.getString("id");
            // The arguments follow the seven %s slots of SUPPLEMENT_DEFAULT_ABNORMAL_COND in
            // order: name, name, id, name, id, name, name.
            String expression = String.format(SUPPLEMENT_DEFAULT_ABNORMAL_COND, systemName, systemName, systemId, systemName, systemId, systemName, systemName);
            this.getModel().setValue(MatchRuleConditionEnum.ABNORMAL_CONDITION.getTagField(), expression);
            // The display text is assembled from localized words plus the system name, so it
            // follows the user's language rather than the fixed text inside the JSON.
            String formatDesc = "%1$s.%2$s %3$s %4$s";
            this.getModel().setValue(MatchRuleConditionEnum.ABNORMAL_CONDITION.getField(), String.format(formatDesc,
                    ResManager.loadKDString("体系", "DimensionManagerList_21", "tmc-fpm-formplugin", new Object[0]),
                    ResManager.loadKDString("名称", "DimensionManagerList_9", "tmc-fpm-formplugin", new Object[0]),
                    ResManager.loadKDString("不等于", "MatchRuleEdit_10", "tmc-fpm-formplugin", new Object[0]),
                    systemName));
        } else {
            // Any other bill drops the abnormal condition, including one preset earlier for the
            // supplement bill.
            this.getModel().setValue(MatchRuleConditionEnum.ABNORMAL_CONDITION.getTagField(), null);
            this.getModel().setValue(MatchRuleConditionEnum.ABNORMAL_CONDITION.getField(), null);
        }
    }

    private void resetBusinessBillFieldSelect() {
        // Clears the field and secondary field on every row, not only the current one, without
        // the row change events: they act on the focused row and would ask about each cleared row.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        for (int i = 0; i < entryEntity.size(); i++) {
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "entry_businessbillfield", "", i);
            TmcViewInputHelper.setValWithoutPropChgEvt(this.getView(), this.getModel(), "entry_secondbusinessbill", "", i);
        }
    }

    private void showAbnormalConditionConfigForm(MatchRuleConditionEnum conditionEnum) {
        // The designer needs a bill to build its field tree, so an empty bill stops here with an
        // error.
        String businessBill = this.getBusinessBill();
        if (EmptyUtil.isBlank(businessBill)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择需要操作的业务单据。", "MatchRuleEdit_9", "tmc-fpm-formplugin", new Object[0]));
            return;
        }
        // fillFields must run before the parameters are read, because it puts the field tree and
        // the non-selectable fields into the page cache under this condition's keys.
        this.fillFields(businessBill, conditionEnum);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_abnormal_condition");
        String conditionJson = (String) this.getModel().getValue(conditionEnum.getTagField());
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", businessBill);
        showParameter.getCustomParams().put("treenodes", this.getPageCache().get(conditionEnum.getRealField()));
        showParameter.setCustomParam("non_fields", this.getPageCache().get(conditionEnum.getNotFundStrKey()));
        // The function list is serialized once per page and reused from the page cache on later
        // openings.
        String funcsXML = this.getPageCache().get(conditionEnum.getFunctionTypes());
        if (EmptyUtil.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            this.getPageCache().put(conditionEnum.getFunctionTypes(), funcsXML);
        }
        showParameter.getCustomParams().put(conditionEnum.getFunctionTypes(), funcsXML);
        // The close callback id is the condition's real-field key, which closedCallBack uses to
        // route the returned JSON.
        showParameter.setCloseCallBack(new CloseCallBack(this, conditionEnum.getRealField()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCaption(conditionEnum.getFormCaption());
        // The enum decides whether the designer hides its advanced panel.
        if (conditionEnum.isHideAdvancePanel()) {
            showParameter.getCustomParams().put("SHOW_ADVANCE_PANEL", Boolean.FALSE);
        }
        this.getView().showForm(showParameter);
    }

    /**
     * 填充规则树参数
     */
    private void fillFields(String billResource, MatchRuleConditionEnum conditionEnum) {
        // An unknown bill leaves an empty tree in the cache, so the designer opens without fields.
        MainEntityType srcMainET = EntityMetadataCache.getDataEntityType(billResource);
        if (srcMainET == null) {
            getPageCache().put(conditionEnum.getRealField(), "");
            return;
        }

        // Only header-level fields are read, with entries turned off, for a condition-type
        // expression. The tree is rebuilt and overwritten on every call.
        EntityFieldTreeOption option = EntityFieldTreeOption.create();
        option.setEntityType(srcMainET);
        option.setReadEntryEntity(false);
        option.setExprType(ExpressionType.Condition);
        EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
        TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
        String toJson = SerializationUtils.toJsonString(tree);
        this.getPageCache().put(conditionEnum.getRealField(), toJson);

        // 加入不可选择字段
        String nonFdStr = getPageCache().get(conditionEnum.getNotFundStrKey());
        // Non-selectable field names accumulate. The cached set is merged with the new result
        // rather than replaced, so names from a bill chosen earlier on this page stay in the set.
        if (EmptyUtil.isBlank(nonFdStr)) {
            this.getPageCache().put(conditionEnum.getNotFundStrKey(), SerializationUtils.toJsonString(result.getNonFields()));
        } else {
            Set<String> nonSet = (Set<String>) SerializationUtils.fromJsonString(nonFdStr, Set.class);
            nonSet.addAll(result.getNonFields());
            this.getPageCache().put(conditionEnum.getNotFundStrKey(), SerializationUtils.toJsonString(nonSet));
        }
    }

    private void setDimensionMemberCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Only the first selected row is used, and an empty selection keeps the existing mapping.
        ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
        if (CollectionUtils.isEmpty(listSelectedRowCollection)) {
            return;
        }
        IDataModel model = this.getModel();
        ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
        model.setValue("entry_dimensionmembermap", listSelectedRow.getPrimaryKeyValue(), entryCurrentRowIndex);

    }

    private void initAndAddBeforeF7SelectListenerForF7Model() {
        // Each method attaches listeners to one F7 control. The listeners run on the user's later
        // lookups, not now.
        this.bodySysF7Model();
        this.dimensionMemberF7Model();
        this.businessBillF7Model();
    }

    private void businessBillF7Model() {
        BasedataEdit modelBE = (BasedataEdit) this.getControl("businessbill");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            // Only bill form models are offered as business bills.
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            QFilter authQFilter = new QFilter(ENTITY_OBJECT_MODEL_TYPE, "=", ENTITY_OBJECT_BILL_MODEL_TYPE);
            showParameter.getListFilterParameter().setFilter(authQFilter);
        });

        modelBE.addAfterF7SelectListener(afterF7SelectEvent -> {
            // The warning is chosen by the selected row's bill number, or by the typed input when
            // the value was entered without a list selection.
            ListSelectedRowCollection listSelectedRowCollection = afterF7SelectEvent.getListSelectedRowCollection();
            if (EmptyUtil.isNoEmpty(listSelectedRowCollection)) {
                ListSelectedRow selectedRow = listSelectedRowCollection.get(0);
                this.showTipNotificationByBillNo(selectedRow.getBillNo());
            }else if(EmptyUtil.isNoEmpty(afterF7SelectEvent.getInputValue())){
                this.showTipNotificationByBillNo(afterF7SelectEvent.getInputValue().toString());
            }
        });
    }

    private void showTipNotificationByBillNo(String billNo) {
        // Both tips only warn, and the selection is kept. Other bills show no tip.
        if (EmptyUtil.equals(billNo, "psd_schedulebill")) {
            this.getView().showTipNotification(ResManager.loadKDString("付款排程单即付款任务池，当使用该单据进行资金计划预占时，会导致后续付款处理单实占后无法释放上游预占，因为付款排程单为付款处理单的下游单据，请谨慎选择。",
                    "MatchRuleEdit_13", "tmc-fpm-formplugin", new Object[0]));
        }
        if (EmptyUtil.equals(billNo, "psd_schedealbill")) {
            this.getView().showTipNotification(ResManager.loadKDString("付款排程处理单为付款任务池的过程处理单据，付款排程处理单的后台表中没有对付款排程明细信息进行储存，不支持使用该单据进行资金计划额度控制，请谨慎选择。",
                    "MatchRuleEdit_14", "tmc-fpm-formplugin", new Object[0]));
        }
    }

    private void dimensionMemberF7Model() {
        BasedataEdit modelBE = (BasedataEdit) this.getControl("entry_dimensionmembermap");
        IDataModel model = this.getModel();
        // The lookup is refused with a tip until both a system and the row's business bill field
        // are set, since both feed the member filter.
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            Object bodySys = model.getValue("bodysys");
            if (bodySys == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择基本信息>体系。", "MatchRuleEdit_4", "tmc-fpm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            DynamicObject currentRowDynamicObject = this.getCurrentRowDynamicObject();
            String entryBusinessBillField = currentRowDynamicObject.getString("entry_businessbillfield");
            // 如果要选择维度映射字段, 那么必须要先选择业务字段. 单据字段如果没有选择直接提示
            if (EmptyUtil.isEmpty(entryBusinessBillField)) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择业务单据字段。",
                        "MatchRuleEdit_5", "tmc-fpm-formplugin", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            // 根据体系和业务单据字段类型过滤维度成员数据
            Dimension currentDimension = this.getCurrentDimension();
            // Members are limited to the system, the row's dimension and enabled entries. For a
            // basedata field the member's bizbasedata must equal the field's base entity, so
            // members mapped to another basedata type are not offered.
            QFilter qFilter = new QFilter("bodysysmanage", "=", ((DynamicObject) bodySys).getPkValue());
            String businessBill = this.getBusinessBill();
            IDataEntityProperty entryBusinessBillFieldType = matchRuleHelper.getFieldType(entryBusinessBillField, businessBill);
            if (BasedataProp.class.isAssignableFrom(entryBusinessBillFieldType.getClass())) {
                String baseEntityId = ((BasedataProp) entryBusinessBillFieldType).getBaseEntityId();
                qFilter.and("bizbasedata", "=", baseEntityId);
            }
            qFilter.and(new QFilter("dimension", "=", currentDimension.getId()));
            qFilter.and(new QFilter("enable", "=", "1"));

            // 如果辅助字段有值才需要加这个过滤
            String entrySecondBusinessBill = currentRowDynamicObject.getString("entry_secondbusinessbill");
            // When a secondary field is set, only members using assist basedata are listed. For a
            // basedata secondary field, its base entity must also match assistbizbasedata.
            if (EmptyUtil.isNotBlank(entrySecondBusinessBill)) {
                qFilter.and(new QFilter("useassistbasedata", "=", "1"));
                IDataEntityProperty entrySecondBusinessBillFieldType = matchRuleHelper.getFieldType(entrySecondBusinessBill, businessBill);
                if (BasedataProp.class.isAssignableFrom(entrySecondBusinessBillFieldType.getClass())) {
                    String baseEntityId = ((BasedataProp) entrySecondBusinessBillFieldType).getBaseEntityId();
                    qFilter.and("assistbizbasedata", "=", baseEntityId);
                }
            }
            BasedataEdit basedataEdit = (BasedataEdit) this.getView().getControl("entry_dimensionmembermap");
            basedataEdit.setF7BatchFill(false);
            // This callback id makes setDimensionMemberCallBack write the chosen member back to
            // the current row.
            showParameter.setCloseCallBack(new CloseCallBack(this, "entry_dimensionmembermap"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    /**
     * 获取当前鼠标定位的维度行
     *
     * @return 当前行的维度
     */
    private Dimension getCurrentDimension() {
        // Loads the dimension of the grid's current row through getDimension, which reads the
        // cache or the database on each call.
        DynamicObject dynamicObject = this.getCurrentRowDynamicObject();
        return getDimension(dynamicObject);
    }

    /**
     * 获取当前鼠标定位的维度行动态对象
     *
     * @return 当前行的动态对象
     */
    private DynamicObject getCurrentRowDynamicObject() {
        IDataModel model = getModel();
        // Uses the model's current row index, so a row must be focused in the entry grid.
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entryEntity = model.getEntryEntity("entryentity");
        DynamicObject dynamicObject = (DynamicObject) entryEntity.get(entryCurrentRowIndex);
        return dynamicObject;
    }

    private void bodySysF7Model() {
        BasedataEdit modelBE = (BasedataEdit) this.getControl("bodysys");
        modelBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // The system lookup is limited by ModelHelper's authorization filter.
            QFilter authQFilter = ModelHelper.getAuthQFilter();
            showParameter.getListFilterParameter().setFilter(authQFilter);
        });
    }

    private void confirmOrCancle(MessageBoxResult result) {
        // The flag is switched from Y to N before the field is written back, so the
        // propertyChanged fired by that write skips the confirm once. Yes writes the cached new
        // value and empties the member map; any other answer restores the cached old value.
        IDataModel model = this.getModel();
        int entryCurrentRowIndex = model.getEntryCurrentRowIndex("entryentity");
        this.resetFlag();
        if (MessageBoxResult.Yes.equals(result)) {
            // 点了是需要把新选择的值赋值到页面, 并清空维度成员映射
            model.setValue("entry_businessbillfield", this.getPageCache().get(BUSINESS_BILL_FIELD_CACHE_KEY_NEW_VALUE), entryCurrentRowIndex);
            model.setValue("entry_dimensionmembermap", "", entryCurrentRowIndex);
            // The new value is already in the model, so its write-back fires no change to consume the N flag.
            this.getPageCache().remove(BUSINESS_BILL_FIELD_CHANGE_FLAG);
            // 清空页面缓存的值
            this.clearPageCacheAndResetFlag();
            return;
        }
        // 假如说点击了取消, 就要将原来的值回显回去
        model.setValue("entry_businessbillfield", this.getPageCache().get(BUSINESS_BILL_FIELD_CACHE_KEY_OLD_VALUE), entryCurrentRowIndex);
        // 清空页面缓存的值
        this.clearPageCacheAndResetFlag();
    }

    private void clearPageCacheAndResetFlag() {
        // Removes only the two value keys; the flag key is left for resetDimensionMemberMap to
        // remove.
        this.getPageCache().remove(BUSINESS_BILL_FIELD_CACHE_KEY_NEW_VALUE);
        this.getPageCache().remove(BUSINESS_BILL_FIELD_CACHE_KEY_OLD_VALUE);
    }

    private void resetFlag() {
        // Only a pending Y flag is changed; a missing or N flag stays as it is.
        String businessBillFieldChangeFlag = this.getPageCache().get(BUSINESS_BILL_FIELD_CHANGE_FLAG);
        if (EmptyUtil.isNotBlank(businessBillFieldChangeFlag) && EmptyUtil.equals(BUSINESS_BILL_FIELD_CHANGE_FLAG_YES, businessBillFieldChangeFlag)) {
            this.getPageCache().put(BUSINESS_BILL_FIELD_CHANGE_FLAG, BUSINESS_BILL_FIELD_CHANGE_FLAG_NO);
        }
    }


    /**
     * 检测主业务单据和辅助业务单据是否相同, 如果相同就做出对应的提示
     */
    private void checkMainAndSecondBusinessBillFileSame() {
        // Works on the current row only and just shows a tip; the equal values are kept.
        int entryCurrentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        DynamicObject dynamicObject = (DynamicObject) entryEntity.get(entryCurrentRowIndex);
        String businessBillField = dynamicObject.getString("entry_businessbillfield");
        String secondBusinessBillField = dynamicObject.getString("entry_secondbusinessbill");
        Dimension dimension = this.getDimension(dynamicObject);
        if (EmptyUtil.isNotBlank(businessBillField) && EmptyUtil.isNotBlank(secondBusinessBillField) && EmptyUtil.equals(businessBillField, secondBusinessBillField)) {
            this.getView().showTipNotification(ResManager.loadKDString("%s对应的业务单据字段与辅助业务字段选项不可相同。",
                    "MatchRuleEdit_6", "tmc-fpm-formplugin", new Object[]{this.getDimensionName(dimension)}));
        }
    }

    /**
     * 重新选择业务单据字段时, 需要询问是否确认重置当前所选维度的映射关系
     *
     * @param propertyChangedArgs 属性改变事件
     */
    private void resetDimensionMemberMap(PropertyChangedArgs propertyChangedArgs) {
        // Only the first change entry is read.
        ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
        Object newValue = null;
        Object oldValue = null;
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            newValue = changeData.getNewValue();
            oldValue = changeData.getOldValue();
        }
        IPageCache pageCache = this.getPageCache();
        // An N flag marks the write-back from confirmOrCancle. The flag is removed, and the check
        // is skipped for this one change.
        String businessBillFieldChangeFlag = pageCache.get(BUSINESS_BILL_FIELD_CHANGE_FLAG);
        if (EmptyUtil.isNotBlank(businessBillFieldChangeFlag) && EmptyUtil.equals(businessBillFieldChangeFlag, BUSINESS_BILL_FIELD_CHANGE_FLAG_NO)) {
            pageCache.remove(BUSINESS_BILL_FIELD_CHANGE_FLAG);
            return;
        }
        DynamicObject currentRowDynamicObject = this.getCurrentRowDynamicObject();
        String entryDimensionMemberMap = currentRowDynamicObject.getString("entry_dimensionmembermap");
        // The confirm is needed only when a previous field existed and a member map is set. A
        // first choice, or a row without a mapping, changes silently. The new value is already in
        // the model while the confirm is open.
        if (Objects.nonNull(oldValue) && EmptyUtil.isNotBlank(entryDimensionMemberMap)) {
            this.getView().showConfirm("", ResManager.loadKDString("重新选择业务基础资料将清除当前所选维度成员的映射关系。是否继续？",
                    "MatchRuleEdit_7", "tmc-fpm-formplugin", new Object[0]), MessageBoxOptions.YesNo, ConfirmTypes.Default,
                    new ConfirmCallBackListener("entry_businessbillfield", this));
            pageCache.get(BUSINESS_BILL_FIELD_CACHE_KEY_NEW_VALUE);
            // 缓存新旧值, 确认后写入新值, 取消时回显旧值
            pageCache.put(BUSINESS_BILL_FIELD_CACHE_KEY_OLD_VALUE, oldValue.toString());
            // A null new value is cached as an empty string.
            pageCache.put(BUSINESS_BILL_FIELD_CACHE_KEY_NEW_VALUE, Objects.isNull(newValue) ? "" : newValue.toString());
            pageCache.put(BUSINESS_BILL_FIELD_CHANGE_FLAG, BUSINESS_BILL_FIELD_CHANGE_FLAG_YES);
        }
    }

    /**
     * 根据分录信息获取维度
     *
     * @param dynamicObject 分录行
     * @return 维度
     */
    private Dimension getDimension(DynamicObject dynamicObject) {
        // Precondition: the row references a dimension or detail field, and its primary key is
        // read as a Long.
        long dimesionOrDetailId = (Long) dynamicObject.getDynamicObject("entry_dimensiondetail").getPkValue();
        DimensionType dimensionType = this.getDimensionType(dynamicObject);
        Dimension dimension = loadDimension(dimesionOrDetailId, dimensionType);
        return dimension;
    }

    private DimensionType getDimensionType(DynamicObject dynamicObject) {
        String dimesionTypeStrValue = dynamicObject.getString("entry_dimensiontype");
        // Returns DETAILDIM only for the detail field table. Any other stored value, including
        // cff_dimension, yields null, which loadDimension treats as a main dimension loaded from
        // fpm_dimension.
        return EmptyUtil.equals(dimesionTypeStrValue, "fpm_detailplanfields") ? DimensionType.DETAILDIM : null;
    }

    private Dimension loadDimension(long dimesionOrDetailId, DimensionType dimensionType) {
        if (dimensionType == DimensionType.DETAILDIM) {
            DynamicObject dynamicObject = this.getDynamicObject(dimesionOrDetailId, "fpm_detailplanfields");
            return convertToDetailDimension(dynamicObject);
        } else {
            DynamicObject mainDimension = this.getDynamicObject(dimesionOrDetailId, "fpm_dimension");
            // Main dimensions are converted with an empty member list, so only the dimension's own
            // attributes are filled.
            return DimensionPOConverter.convertToMainDimension(mainDimension, Collections.EMPTY_LIST);
        }
    }

    /**
     * 将维度DynamicObject对象转换为维度领域模型
     *
     * @param detailDimEntry 明细维度数据
     * @return 维度
     */
    private Dimension convertToDetailDimension(DynamicObject detailDimEntry) {
        // Builds the model from the detail field row. Both its number and its detail type come
        // from detaildimtype, and the member type comes from datatype. Example: an ENUM field
        // whose option is A,B,C gets the member list [A, B, C].
        Dimension dimension = new Dimension();
        dimension.setId(detailDimEntry.getLong("id"));
        dimension.setSystemId(detailDimEntry.getLong("bodysys.id"));
        dimension.setName(detailDimEntry.getString("name"));
        dimension.setNumber(detailDimEntry.getString("detaildimtype"));
        dimension.setDimType(DimensionType.DETAILDIM);
        dimension.setDetailDimType(DetailDimType.getDimsionByNumber(detailDimEntry.getString("detaildimtype")));
        MemberType memberType = MemberType.getDimsionByNumber(detailDimEntry.getString("datatype"));
        dimension.setMemberType(memberType);
        if (memberType == MemberType.ENUM) {
            String enumVal = detailDimEntry.getString("option");
            dimension.setMemberValList(Arrays.asList(enumVal.split(",")));
        }
        dimension.setMustInput(detailDimEntry.getBoolean("ismustinput"));
        dimension.setVisible(detailDimEntry.getBoolean("isshow"));
        return dimension;
    }

    private void changeBusinessBillFieldSelect(PropertyChangedArgs e) {
        // For a chosen bill, the link-entity list is rebuilt from that bill and then linkentity is
        // cleared, so no link entity from the previous bill remains.
        ChangeData[] changeSet = e.getChangeSet();
        String newValue = "";
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            DynamicObject value = (DynamicObject) changeData.getNewValue();
            if (Objects.isNull(value)) {
                // 如果为空, 清空业务单据字段的选择, 下拉框也需要清空
                this.resetBusinessBillFieldSelect();
                this.cleanComboItem();
                return;
            } else {
                newValue = value.getString("number");
            }
        }
        this.initLinkEntityComboEditControl(newValue);
        // 重新选择业务单据, 需要重置关联实体
        this.getModel().setValue("linkentity", null);
    }

    private void initLinkEntityComboEditControl(String businessBill) {
        ComboEdit linkEntityControl = (ComboEdit) this.getControl("linkentity");
        // An empty bill gives an empty link-entity list.
        if (EmptyUtil.isEmpty(businessBill)) {
            linkEntityControl.setComboItems(Collections.emptyList());
            return;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBill);
        // allEntities 包含单据头实体和分录实体
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        // entryPropNames holds the names of entry properties declared directly on the bill; other
        // entities in getAllEntities that are not among them are not offered.
        Set<String> entryPropNames = (Set<String>) dataEntityType.getProperties().stream().filter(iDataEntityProperty ->
                iDataEntityProperty instanceof EntryProp).map(EntryProp.class::cast).map(DynamicProperty::getName).collect(Collectors.toSet());
        Object fetchPurpose = this.getModel().getValue("fetchpurpose");
        // 初始化设置 ComboItems
        List<ComboItem> comboItemList = new ArrayList<>(allEntities.size());
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType entryValue = entry.getValue();
            // Link entry types are never offered. An entity is kept when it is an entry property
            // of the bill or is the bill header itself. For the plan report purpose, entries
            // listed in SKIP_ENTRY for this bill are dropped. The header is captioned with the
            // BILL_HEAD name, entries use their own display names, and the item value is the
            // entity key.
            if (!(entry.getValue() instanceof LinkEntryType)) {
                if (entryPropNames.contains(entry.getKey())
                        || Objects.equals(entry.getKey(), businessBill)) {
                    if (Objects.equals(fetchPurpose, MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode()) && !BillEntityType.class.isInstance(entryValue)) {
                        Set<String> skipEntry = SKIP_ENTRY.get(businessBill);
                        if (CollectionUtils.isNotEmpty(skipEntry) && skipEntry.contains(entryValue.getName())) {
                            continue;
                        }
                    }
                    String key = entry.getKey();
                    comboItemList.add(new ComboItem(BillEntityType.class.isInstance(entryValue) ?
                            new LocaleString(MatchRuleLinkEntityEnum.BILL_HEAD.getName()) : entryValue.getDisplayName(), key));
                }
            }
        }
        linkEntityControl.setComboItems(comboItemList);
    }

    /**
     * 用于业务单据为空时, 需要清除下拉框
     */
    private void cleanComboItem() {
        // Clears all three lists at once, for the case where the business bill itself was removed.
        ComboEdit linkEntryComboEdit = (ComboEdit) this.getControl("linkentity");
        linkEntryComboEdit.setComboItems(Collections.emptyList());
        ComboEdit businessBillComboEdit = (ComboEdit) this.getControl("entry_businessbillfield");
        ComboEdit secondBusinessBillComboEdit = (ComboEdit) this.getControl("entry_secondbusinessbill");
        businessBillComboEdit.setComboItems(Collections.emptyList());
        secondBusinessBillComboEdit.setComboItems(Collections.emptyList());
    }

    /**
     * 单据体系改变后, 需要抓取对应单据体系的维度信息
     *
     * @param propertyChangedArgs 属性改变事件
     */
    private void grabDimensionOrDetailField(PropertyChangedArgs propertyChangedArgs) {
        ChangeData[] changeSet = propertyChangedArgs.getChangeSet();
        Object newValue = null;
        if (Objects.nonNull(changeSet) && changeSet.length > 0) {
            ChangeData changeData = changeSet[0];
            newValue = changeData.getNewValue();
        }
        // A cleared system passes null, which doGrabDimensionOrDetailField turns into the id 0.
        this.doGrabDimensionOrDetailField((DynamicObject) newValue);
    }

    private void doGrabDimensionOrDetailField(DynamicObject newValue) {
        // A null system becomes the id 0 before the lookup. The grid is deleted in every case, so
        // rows from a previous system never remain.
        Long bodySysPkValue = Objects.isNull(newValue) ? Long.valueOf(0L) : (Long) newValue.getPkValue();
        List<Dimension> dimensionList = this.getDimensionListByBodySysId(bodySysPkValue);
        IDataModel model = this.getModel();
        model.deleteEntryData("entryentity");
        // 设置业务单据字段和辅助字段下拉框的可选项
        this.initBillBodySelectControl();
        // 给维度/明细字段赋值, 隐藏行
        dimensionList.stream().sorted(DIMENSION_COMPARATOR).forEach(this::setDimensionOrDetailFieldAndVisiable);
    }

    private void setDimensionOrDetailFieldAndVisiable(Dimension dimension) {
        // A hidden dimension gets no row at all.
        if (needHideDimension(dimension)) {
            return;
        }
        IDataModel model = this.getModel();
        DimensionType dimType = dimension.getDimType();
        // Rows are appended in comparator order, so the row index follows the dimension score.
        int newEntryRow = model.createNewEntryRow("entryentity");
        // The row records which table its id points to: detail fields use fpm_detailplanfields,
        // and main dimensions use cff_dimension in the CFF app and fpm_dimension otherwise.
        String entityCode = dimType == DimensionType.DETAILDIM ? "fpm_detailplanfields" :
                (isCff() ? "cff_dimension" : "fpm_dimension");
        TmcViewInputHelper.setValWithoutDataChanged(model, "entry_dimensiontype", entityCode, newEntryRow);
        TmcViewInputHelper.setValWithoutDataChanged(model, "entry_dimensiondetail", dimension.getId().toString(), newEntryRow);
        // Period, recognised by the period enum number, uses the CONTAINS relation; every other
        // dimension uses EQUALS.
        boolean isPeriod = EmptyUtil.equals(dimension.getNumber(), DimsionEnums.PERIOD.getNumber());
        String mapRelation = isPeriod ? MatchRuleMapRelationEnum.CONTAINS.getCode() : MatchRuleMapRelationEnum.EQUALS.getCode();
        TmcViewInputHelper.setValWithoutDataChanged(model, "entry_maprelation", mapRelation, newEntryRow);
        TmcViewInputHelper.setValWithoutDataChanged(model, "entry_matchprop", getMatchPropValue(dimension), newEntryRow);
        this.disnableEntryField(dimension, newEntryRow);
    }

    /**
     * cff 维度未被选中时，维度名称为“null”
     * afp 明细维度设置为不显示时隐藏
     *
     * @param dimension 维度
     * @return 是否隐藏
     */
    private boolean needHideDimension(Dimension dimension) {
        // In CFF a dimension is hidden when its name is empty or the literal text null. Elsewhere
        // only detail fields with a non-null detail type that are marked not visible are hidden,
        // so main dimensions always get a row.
        if (isCff()) {
            return EmptyUtil.isEmpty(dimension.getName()) || dimension.getName().equals("null");
        }
        return dimension.getDetailDimType() != null && !dimension.isVisible();
    }

    private boolean isCff() {
        return AppTypeEnum.CFF.getCode().equals(this.getView().getFormShowParameter().getAppId());
    }

    private void disnableEntryField(Dimension dimension, int newEntryRow) {
        // Each rule only disables and nothing here enables a field, so fields locked earlier stay
        // locked. Example: a period dimension locks the secondary field, and an AMOUNT detail
        // field locks the match property.
        DimensionType dimType = dimension.getDimType();
        // 如果是期间或明细维度, 辅助字段不允许选择
        if (EmptyUtil.equals(dimension.getNumber(), DimsionEnums.PERIOD.getNumber())
                || dimType == DimensionType.DETAILDIM) {
            this.getView().setEnable(Boolean.FALSE, newEntryRow, "entry_secondbusinessbill");
        }
        // 不在允许映射的维度类型中, 不支持成员的映射
        if (!MatchRuleHelper.ALLOW_DIMENSION_MEMBER_MAP_DIMENSION_TYPE_SET.contains(dimType)) {
            this.getView().setEnable(Boolean.FALSE, newEntryRow, "entry_dimensionmembermap");
        }
        // 系统预定义维度和计划金额不允许设置允许为空
        if (MatchRuleHelper.SYSTEM_DEFINE_DIMENSION_DIMENSION_TYPE_SET.contains(dimType)
                || dimension.getDetailDimType() == DetailDimType.PLAN_AMOUNT) {
            this.getView().setEnable(Boolean.FALSE, newEntryRow, "entry_allowempty");
        }
        // 不允许成员映射的维度不能设置匹配方式
        if (!MatchRuleHelper.ALLOW_DIMENSION_MEMBER_MAP_DIMENSION_TYPE_SET.contains(dimType)) {
            this.getView().setEnable(Boolean.FALSE, newEntryRow, "entry_matchprop");
        }
        // 数值和日期没有匹配方式
        MemberType memberType = dimension.getMemberType();
        if (memberType == MemberType.AMOUNT || memberType == MemberType.DATE) {
            this.getView().setEnable(Boolean.FALSE, newEntryRow, "entry_matchprop");
        }
    }

    /**
     * 初始化业务单据字段和辅助字段下拉框
     */
    private void initBillBodySelectControl() {
        // Reads the bill and the link entity from the model and rebuilds the row field lists from
        // them.
        Object value = this.getModel().getValue("bodysys");
        // 没有单据体系时不需要初始化
        if (Objects.isNull(value)) {
            return;
        }
        String businessBill = this.getBusinessBill();
        String linkEntityType = (String) this.getModel().getValue("linkentity");
        this.initBillBusinessFieldComboEditControl(businessBill, linkEntityType);
    }

    private void initBillBusinessFieldComboEditControl(String businessBill, String linkEntityType) {
        ComboEdit businessBillComboEdit = (ComboEdit) this.getControl("entry_businessbillfield");
        ComboEdit secondBusinessBillComboEdit = (ComboEdit) this.getControl("entry_secondbusinessbill");
        Object value = this.getModel().getValue("bodysys");
        // 没有单据体系时不需要初始化
        if (Objects.isNull(value)) {
            return;
        }
        // No bill, or a link entity that is not one of the bill's entities, gives empty lists for
        // both combos.
        if (EmptyUtil.isEmpty(businessBill)) {
            businessBillComboEdit.setComboItems(Collections.emptyList());
            secondBusinessBillComboEdit.setComboItems(Collections.emptyList());
            return;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBill);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        // 假如要拿的实体不存在, 直接返回空
        if (!allEntities.containsKey(linkEntityType)) {
            businessBillComboEdit.setComboItems(Collections.emptyList());
            secondBusinessBillComboEdit.setComboItems(Collections.emptyList());
            return;
        }
        // 判断关联实体的实体类型, 如果是单据头实体就用 businessBill, 如果是分录就用 linkEntityType
        boolean needEntry = !BillEntityType.class.isInstance(allEntities.get(linkEntityType));
        // For a header link entity only header fields are offered, with plain keys. For an entry
        // link entity all fields are read, and the entry's own fields get an entry prefix.
        Map<String, EntryType> entryPropMap = needEntry ? this.getEntryPropMap(dataEntityType,linkEntityType) : Collections.emptyMap();
        Map<String, LocaleString> fieldColumn = this.getFields(businessBill, needEntry);
        // 获取除单据头之外所有分录上的字段, 不属于关联实体的分录字段需要排除
        Set<String> entryPropSet = (Set<String>) dataEntityType.getAllEntities().values().stream().filter(entityType -> !Objects.equals(businessBill, entityType.getName())).filter(entryEntity -> !(entryEntity instanceof LinkEntryType)).
                map(DynamicObjectType::getProperties).flatMap(Collection::stream).map(IMetadata::getName).collect(Collectors.toSet());
        List<ComboItem> businessBillComboItemList = new ArrayList<>(fieldColumn.size());
        List<ComboItem> secondBusinessBillComboItemList = new ArrayList<>(fieldColumn.size());
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, LocaleString> entry : fieldColumn.entrySet()) {
            LocaleString displayName = entry.getValue();
            String key = entry.getKey();
            // entryPropSet collects every field on the bill's non-link entries. Any of these that
            // is not on the chosen link entry is skipped, so fields of other entries never appear.
            if (entryPropSet.contains(key) && !entryPropMap.containsKey(key)) {
                continue;
            }
            // 关联实体分录上的字段使用 "分录名.字段名"
            if (entryPropMap.containsKey(key)) {
                EntryType entryProp = entryPropMap.get(key);
                // Example: field amount on entry entryentity gets the key entryentity.amount and a
                // caption such as Details.Amount, while header fields keep their bare key and
                // caption. The builder is emptied after each use because it is shared.
                key = sb.append(entryProp.getName()).append(".").append(key).toString();
                sb.delete(0, sb.length());
                displayName = getFullDisplayName(displayName, entryProp.getDisplayName(), sb);
            }
            ComboItem comboItem = new ComboItem();
            comboItem.setCaption(displayName);
            comboItem.setValue(key);
            // The same item objects go into both lists, so the secondary field offers exactly the
            // main field's options.
            businessBillComboItemList.add(comboItem);
            secondBusinessBillComboItemList.add(comboItem);
        }
        businessBillComboEdit.setComboItems(businessBillComboItemList);
        // 辅助字段给所有选项
        secondBusinessBillComboEdit.setComboItems(secondBusinessBillComboItemList);

    }

    /**
     * 获取业务单据的字段
     * 当关联实体为“单据头”时, 只取单据头字段
     * 否则取全部字段
     *
     * @param businessBill 业务单据
     * @param needEntry    关联实体是否为分录
     * @return 字段及显示名
     */
    private Map<String, LocaleString> getFields(String businessBill, boolean needEntry) {
        // With an entry link entity the full field map is returned; with the header, only keys
        // declared on the header entity are kept.
        Map<String, LocaleString> fieldColumn = ExpressionFromHelper.getFieldColumn(businessBill, false, true);
        // 关联实体为分录, 直接返回
        if (needEntry) {
            return fieldColumn;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(businessBill);
        Set<String> keySet = dataEntityType.getAllEntities().get(businessBill).getFields().keySet();
        return fieldColumn.entrySet().stream().filter(entry -> keySet.contains(entry.getKey())).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * 获取分录下的属性列表
     *
     * @param dataEntityType 单据实体类型
     * @param linkEntityType 关联实体
     * @return 属性名到所在分录的映射
     */
    private Map<String, EntryType> getEntryPropMap(MainEntityType dataEntityType,String linkEntityType) {
        // Every property of the link entry maps to that entry. The caller uses the map both to
        // test membership and to build the prefixed key.
        EntryType entryType = (EntryType)dataEntityType.getAllEntities().get(linkEntityType);
        return (Map) entryType.getProperties().stream().map(IMetadata::getName).collect(Collectors.toMap(Function.identity(), p -> entryType));
    }

    /**
     * 得到分录字段的全名("分录名.字段名")
     *
     * @param simpleDisplayName 字段显示名
     * @param entryDisplayName  分录显示名
     * @param sb                复用的 StringBuilder
     * @return 全名
     */
    private LocaleString getFullDisplayName(LocaleString simpleDisplayName, LocaleString entryDisplayName, StringBuilder sb) {
        // The copy made by fromMap is edited, so the caption stored in the field map stays
        // unchanged. Only languages present in the entry caption are rewritten, and a language
        // missing from the field caption gives the entry name plus a trailing dot. Example: entry
        // Details and field Amount give Details.Amount.
        sb.delete(0, sb.length());
        // 新构建"全名", 不能覆盖存在"Map"中的 displayName
        LocaleString displayName = LocaleString.fromMap(simpleDisplayName);
        for (Map.Entry<String, String> localStringEntry : entryDisplayName.entrySet()) {
            String languageType = localStringEntry.getKey();
            String displayNameSimple = (String) displayName.get(languageType);
            displayNameSimple = Objects.isNull(displayNameSimple) ? "" : displayNameSimple;
            displayName.put(languageType, sb.append(localStringEntry.getValue()).append(".").append(displayNameSimple).toString());
            sb.delete(0, sb.length());
        }
        return displayName;
    }

    /**
     * 根据体系 ID 获取当前体系下的维度列表.
     *
     * @param bodySysPkValue 体系 ID
     * @return 维度列表
     */
    private List<Dimension> getDimensionListByBodySysId(Long bodySysPkValue) {
        // A system that is not found, or has no dimensions, yields an empty list rather than null.
        if (EmptyUtil.isEmpty(bodySysPkValue)) {
            return Collections.emptyList();
        }
        // Dimensions come from the system aggregate loaded by DimensionRepository.
        DimensionRepository dimensionRepository = new DimensionRepository();
        FundPlanSystem fundPlanSystem = dimensionRepository.loadSystem(bodySysPkValue);

        List<Dimension> dimensionList;
        if (fundPlanSystem == null || CollectionUtils.isEmpty(dimensionList = fundPlanSystem.getDimList())) {
            dimensionList = new ArrayList<>(2);
        }
        // CFF drops the dimension whose number equals the plan-amount value; other apps drop
        // metric dimensions.
        if (isCff()) {
            return dimensionList.stream().filter(dimension -> !dimension.getNumber().equals(DetailDimTypeEnum.PLAN_AMOUNT.getValue())).collect(Collectors.toList());
        }
        // 指标类型的维度不显示
        return dimensionList.stream().filter(dimension -> dimension.getDimType() != DimensionType.METRIC).collect(Collectors.toList());
    }

    private void clearConditionRealFieldIfEmpty(PropertyChangedArgs e, MatchRuleConditionEnum conditionEnum) {
        // Clearing a condition's display text also clears its real and tag fields, so a blank
        // display cannot leave a stored condition behind.
        ChangeData[] changeSet = e.getChangeSet();
        if (changeSet == null || changeSet.length <= 0) {
            return;
        }
        Object newValue = changeSet[0].getNewValue();
        if (newValue == null || EmptyUtil.isBlank(newValue.toString())) {
            this.getModel().setValue(conditionEnum.getRealField(), "");
            this.getModel().setValue(conditionEnum.getTagField(), "");
        }
    }

    private void triggerBusinessBill(PropertyChangedArgs e) {
        // The purpose decides the bill. An empty purpose clears the bill. Plan report presets
        // fpm_inoutcollect and forecast presets cff_inoutcollect, each with the default apply
        // condition. Any other purpose clears the apply condition and the bill. Setting
        // businessbill fires its own case, which rebuilds the link entity and the field lists.
        ChangeData[] changeSet = e.getChangeSet();
        // 清空的时候, 需要把单据字段清空了
        if (changeSet == null || changeSet.length == 0) {
            this.getModel().setValue("businessbill", null);
            return;
        }
        ChangeData changeData = changeSet[0];
        String newValue;
        if (changeData == null || EmptyUtil.isBlank(newValue = (String) changeData.getNewValue())) {
            this.getModel().setValue("businessbill", null);
            return;
        }
        // 非计划编报和预测用途时, 清空适用条件和业务单据
        if (!EmptyUtil.equals(newValue, MatchRuleFetchPurposeEnum.PLAN_REPORT.getCode()) && !EmptyUtil.equals(newValue, MatchRuleFetchPurposeEnum.FORECAST.getCode())) {
            this.getModel().setValue(MatchRuleConditionEnum.APPLY_CONDITION.getTagField(), "");
            this.getModel().setValue(MatchRuleConditionEnum.APPLY_CONDITION.getField(), "");
            // Other purposes make allow-empty editable again, and handleAllowEmpty also restores
            // the per-dimension locks.
            handleAllowEmpty(true);
            this.getModel().setValue("businessbill", null);
            return;
        }
        if (EmptyUtil.equals(newValue, MatchRuleFetchPurposeEnum.FORECAST.getCode())) {
            this.getModel().setValue("businessbill", "cff_inoutcollect");
        } else {
            this.getModel().setValue("businessbill", "fpm_inoutcollect");
        }
        // For the two inout-collect purposes, allow-empty is zeroed and locked on every row.
        handleAllowEmpty(false);
        String expression = PLAN_REPORT_RULE_DEFAULT_APPLY_COND;
        this.getModel().setValue(MatchRuleConditionEnum.APPLY_CONDITION.getTagField(), expression);
        this.getModel().setValue(MatchRuleConditionEnum.APPLY_CONDITION.getField(), ResManager.loadKDString("废弃状态 等于 否", "MatchRuleEdit_12", "tmc-fpm-formplugin", new Object[0]));
    }

    private void handleAllowEmpty(boolean executePlan) {
        // Every row's allow-empty is set to 0 in both cases; only its enabled state follows the
        // flag.
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        for (int i = 0; i < entryEntity.size(); i++) {
            this.getModel().setValue("entry_allowempty", 0, i);
            this.getView().setEnable(executePlan, i, "entry_allowempty");
        }
        // 执行计划时恢复默认匹配方式和字段的可编辑状态
        if (executePlan) {
            // The loop above re-enabled allow-empty on every row, so disnableEntryField runs again
            // to lock it on system-defined and plan-amount rows. Empty match properties also get
            // their defaults here.
            for (int i = 0; i < entryEntity.size(); i++) {
                DynamicObject dynamicObject = (DynamicObject) entryEntity.get(i);
                Dimension dimension = this.getDimension(dynamicObject);
                this.setDefaultMatchPropIfNeed(dynamicObject, dimension, i);
                this.disnableEntryField(dimension, i);
            }
        }
    }

    private String getDimensionName(Dimension dimension) {
        // In the CFF app a non-empty CFF name is used in messages; otherwise the plain name is
        // used.
        if (isCff() && EmptyUtil.isNotEmpty(dimension.getCffName())) {
            return dimension.getCffName();
        }
        return dimension.getName();
    }
}
