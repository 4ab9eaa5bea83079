/*
 * Drives the edit form of a smart collection plan: the user picks a source business bill and a
 * link entity inside it, maps source fields onto a fixed target bill, and sets an apply condition,
 * applicable organizations and sync strategies. On bind, initPage fills or tops up the
 * field-mapping entry from the target bill's metadata and locks controls according to status and
 * the enable flag. After that, propertyChanged keeps dependent values, combo lists and per-row
 * enable states consistent. Clicks open modal expression, formula and operation pickers, whose
 * results come back through closedCallBack keyed by action id. On save, beforeDoOperation runs the
 * apply-filter depth check and then mappingEntryCheck, and cancels on any failure. Almost every
 * helper rereads the chosen source bill and link entity from the model.
 */
package kd.tmc.fpm.formplugin.collet.plan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.CRValByConditions;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.tmc.fbp.common.helper.ExpressionFromHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.helper.SchemeGatherHelper;
import kd.tmc.fpm.common.enums.DataSyncStrategyEnum;
import kd.tmc.fpm.common.enums.GetValueTypeEnum;
import kd.tmc.fpm.common.enums.MatchRuleLinkEntityEnum;
import kd.tmc.fpm.common.property.InOutPlanCollectProp;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;
import kd.tmc.fpm.formplugin.helper.ExpressionFormHelper;

/**
 * 智能采集方案
 */
public class SmartCollectPlanPlugin extends AbstractFormPlugin {
    /**
     * Operation keys of the source bill that are hidden from the sync-operation picker opened from
     * entry_syncopname. The set is wrapped unmodifiable after the anonymous subclass's initializer
     * adds its single key.
     */
    private final static Set<String> FILTER_OPERATOR_PROP = Collections.unmodifiableSet(new HashSet<String>(128) {
        private static final long serialVersionUID = 2611901015446984920L;
        {
            add("beforesubmit");
        }});
    /**
     * Registers the three controls whose clicks are routed through click below; a key not listed
     * here never reaches that switch.
     */
    @Override
    public void initialize() {
        super.initialize();
        //点击监听
        addClickListeners("applycondition",//适用条件
                "getvaluedesc",//取值表达式
                "entry_syncopname");//同步策略操作
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // The org F7 list is narrowed to organizations the current user may view on the chosen
        // source bill, so a source bill must be picked first.
        BasedataEdit orgRangeF7 = getView().getControl("org");
        //组织控制，授权
        orgRangeF7.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            DynamicObject sourceBill = this.getModel().getDataEntity().getDynamicObject("sourcebill");
            Optional<DynamicObject> sourceBillOp= Optional.ofNullable(sourceBill);
            // Without a source bill there is no entity to read the main organization from, so the
            // lookup is cancelled with a tip.
            if (!sourceBillOp.isPresent()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择来源业务单据。", "SmartCollectPlanPlugin_06", "tmc-fpm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            String sourceBillEntityId=sourceBillOp.get().getString("number");
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sourceBillEntityId);
            //主组织属性
            String mainOrg= dataEntityType.getMainOrg();
            MainOrgProp mainOrgProp = (MainOrgProp)dataEntityType.findProperty(mainOrg);
            // A source bill without a main org property leaves the F7 list unfiltered;
            // sourceBillPropertyChanged already rejects such bills when they are selected.
            if (EmptyUtil.isEmpty(mainOrgProp)){
               return;
            }
            // The main org property's org function is passed to the list as orgFuncId, and the
            // same org function is used in the permission query below.
            ListShowParameter showParameter = (ListShowParameter)beforeF7SelectEvent.getFormShowParameter();
            //组织功能
            showParameter.setCustomParam("orgFuncId", mainOrgProp.getOrgFunc());
            //获得用户在所选业务单据上有组织查看权限的组织范围
            HasPermOrgResult userPermOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(),
                    mainOrgProp.getOrgFunc(),
                    dataEntityType.getAppId(), sourceBillEntityId, "47150e89000000ac");
            // When the user holds all-org permission no filter is set. Otherwise the list is
            // restricted to the ids returned as permitted, e.g. permitted ids 101 and 102 give the
            // filter id in (101, 102).
            if (!userPermOrgResult.hasAllOrgPerm()){
                QFilter filter = new QFilter("id", "in", userPermOrgResult.getHasPermOrgs());
                showParameter.getListFilterParameter().setFilter(filter);
            }
        });

    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The control key selects the action; every key handled here was registered in initialize.
        Control ctr = (Control) evt.getSource();
        String key = ctr.getKey();
        switch (key){
            case "applycondition":
                //适用条件
                String applyCondition = ResManager.loadKDString("适用条件", "SmartCollectPlanPlugin_02", "tmc-fpm-formplugin");
                // A null row makes openExpressionForm read the stored condition from the header
                // field saveapplycondition_tag. The same string is the callback id, which
                // closedCallBack hands to ExpressionFromHelper.
                this.openExpressionForm("saveapplycondition_tag",
                        null, applyCondition, "saveapplycondition_tag",
                        false, true, false);
                break;
            case "getvaluedesc":
                //取值表达式
                int index = this.getModel().getEntryCurrentRowIndex("entry_fieldmapping");
                DynamicObject fieldMappingEntry = this.getModel().getEntryRowEntity("entry_fieldmapping", index);
                String valType = fieldMappingEntry.getString("valtype");
                if (GetValueTypeEnum.CALC_FORMULA.getValue().equals(valType)){
                    this.openFormulaForm();
                }
                break;
            case "entry_syncopname":
                //同步策略操作
                DynamicObject sourceEntityType = (DynamicObject)this.getModel().getValue("sourcebill");
                // The operation list comes from the source bill's metadata, so nothing can be
                // offered until a source bill is chosen.
                if (EmptyUtil.isEmpty(sourceEntityType)){
                    this.getView().showTipNotification(ResManager.loadKDString("请选择来源业务单据。", "SmartCollectPlanPlugin_06", "tmc-fpm-formplugin"));
                    return;
                }
                //从来源业务单据的操作中选择
                int currSelectRow = this.getModel().getEntryCurrentRowIndex("entry_syncstrategy");
                // Keys already chosen for this strategy row are stored comma-separated and sent
                // back as the pre-selection.
                String opKeyStr= (String)this.getModel().getValue("entry_syncopkey",currSelectRow);
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("fpm_billoperation");
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_OP"));
                // Every operation of the source bill is offered except the keys in
                // FILTER_OPERATOR_PROP. In each kept map, the per-language name map is replaced by
                // the string for the current language.
                List<Map<String, Object>> opList = EntityMetadataCache.getDataEntityOperate(sourceEntityType.getString("number"));
                List<Map<String,Object>> opFilterList = new ArrayList<>(opList.size());
                for (Map<String,Object> opMap: opList) {
                    Object opKey = opMap.get("key");
                    // Operations with an empty key are kept, since only a non-empty key listed in
                    // FILTER_OPERATOR_PROP is skipped.
                    if (EmptyUtil.isNoEmpty(opKey)
                        && FILTER_OPERATOR_PROP.contains(opKey)){
                        continue;
                    }
                    Map<String, String> name =(Map<String, String>)opMap.get("name");
                    opMap.put("name", name.get(Lang.get().toString()));
                    opFilterList.add(opMap);
                }
                showParameter.getCustomParams().put("operator", opFilterList);
                if (EmptyUtil.isNotEmpty(opKeyStr)){
                    // For example, a stored value save,audit becomes the list [save, audit]; an
                    // empty value sends no pre-selection at all.
                    String[] selectedKeyArr = opKeyStr.split(",");
                    showParameter.getCustomParams().put("operator_selected",Arrays.asList(selectedKeyArr));
                }

                // The picker's result returns through closedCallBack under CALLBACK_OP.
                this.getView().showForm(showParameter);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs evt) {
        super.beforeDoOperation(evt);
        // Only the save operation is checked here; other operations pass through unchanged.
        AbstractOperate op = (AbstractOperate) evt.getSource();
        String operateKey = op.getOperateKey();
        if ("save".equals(operateKey)) {
            // The apply-filter depth check runs first and the OR short-circuits. When it fails,
            // mappingEntryCheck does not run for that attempt, so neither its notifications nor
            // its copying of constant values into getvaluesave_tag happen.
            boolean cancel = this.existMoreThan3LevelFieldInApplyFilter();
            cancel = cancel || this.mappingEntryCheck();
            evt.setCancel(cancel);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // initPage rebuilds the mapping entry, combo items and control states before the strategy
        // defaults are checked.
        initPage();
        //同步策略
        int strategyCnt = this.getModel().getEntryRowCount("entry_syncstrategy");
        // A plan with no sync strategy rows gets exactly two: row 0 set to the UPDATE strategy and
        // row 1 to DISCARD. Plans that already have any strategy row are left as they are.
        if (strategyCnt == 0){
            //无策略时生成两条默认策略
            this.getModel().batchCreateNewEntryRow("entry_syncstrategy",2);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                    "entry_strategy",
                    DataSyncStrategyEnum.UPDATE.getValue(),
                    0);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                    "entry_strategy",
                    DataSyncStrategyEnum.DISCARD.getValue(),
                    1);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        // Only the first entry of the change set is read. Entry rows are located by the entry's
        // current row index, not taken from the change data.
        String propName = e.getProperty().getName();
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        int row = 0;
        switch (propName){
            case "sourcebill":
                //来源业务单据
                sourceBillPropertyChanged(e);
                break;
            case "valtype":
                //取数方式
                row = this.getModel().getEntryCurrentRowIndex("entry_fieldmapping");
                // Changing the value type invalidates everything set under the old type. Source
                // field, description, saved value and tag are therefore cleared before the sync
                // controls are recomputed with no value.
                this.getModel().setValue("sourcefieldsave", null,row);
                this.getModel().setValue("getvaluedesc", null,row);
                this.getModel().setValue("getvaluesave", null,row);
                this.getModel().setValue("getvaluesave_tag", null,row);
                // The current sync flag is kept and rechecked; for a constant, or for a source
                // field that is now empty, updateSyncPropStatus forces it off.
                boolean enableSync = (boolean) this.getModel().getValue("sync", row);
                updateSyncPropStatus((String)newValue, null,enableSync,row);
                break;
            case "sync":
                //是否同步至列表
                row = this.getModel().getEntryCurrentRowIndex("entry_fieldmapping");
                // Rechecks the row with its stored type, its stored source field and the new sync
                // flag; for example, turning sync off clears syncprop.
                String valueType = (String)this.getModel().getValue("valtype", row);
                Object val = this.getModel().getValue("sourcefieldsave", row);
                updateSyncPropStatus(valueType, val,(Boolean)newValue, row);
                break;

            case "entry_syncopname":
                // Clearing the displayed operation names also clears the stored keys of the
                // current strategy row, so the two fields stay paired.
                if (EmptyUtil.isEmpty( (String)newValue)){
                    row=this.getModel().getEntryCurrentRowIndex("entry_syncstrategy");
                    this.getModel().setValue("entry_syncopkey",null,row);
                }
                break;
            case "judgeunique":
                //是否数据判断规则唯一值
                List<DynamicObject> enableUniqueJudgeFields = this.getModel().getEntryEntity("entry_fieldmapping")
                        .stream()
                        .filter(Objects::nonNull)
                        .filter(o -> o.getBoolean("judgeunique"))
                        .collect(Collectors.toList());
                // The count already includes the row just ticked. Ticking a sixth field gives 6 >
                // 5, so that row is unticked again with a tip.
                row = this.getModel().getEntryCurrentRowIndex("entry_fieldmapping");
                if (enableUniqueJudgeFields.size() > 5) {
                    this.getModel().setValue("judgeunique",
                            false, row);
                    this.getView().showTipNotification(ResManager.loadKDString("最多只能选择5个字段作为“数据判断规则唯一值”。",
                            "SmartCollectPlanPlugin_07", "tmc-fpm-formplugin"));
                }
                //多选基础资料字段不能选为唯一值
                DynamicObject rowEntity = this.getModel().getEntryRowEntity("entry_fieldmapping", row);
                // The target bill's metadata decides whether the row's target field is a
                // multi-select basedata property; such a field is unticked as well.
                String targetBill = Optional.ofNullable(this.getModel().getDataEntity().getDynamicObject("targetbill"))
                        .map(o -> o.getString("number"))
                        .orElseGet(() -> null);
                MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(targetBill);
                IDataEntityProperty property = mainEntityType.findProperty(rowEntity.getString("targetfieldprop"));
                if (property instanceof MulBasedataProp) {
                    this.getModel().setValue("judgeunique",
                            false, row);
                    this.getView().showTipNotification(ResManager.loadKDString("数据判断规则唯一值不支持多选基础资料类型。",
                            "SmartCollectPlanPlugin_08", "tmc-fpm-formplugin"));
                }
                break;
            case "linkentity":
                // Choosing another link entity rebuilds the whole mapping entry from the target
                // bill, because getExcludeProp keeps sourcebillentryid only for an entry link
                // entity. Earlier per-row mapping settings are lost.
                initTargetBillFieldIntoEntry();

                //适用条件回到初始状态
                this.getModel().setValue("applycondition", null);
                // The apply condition is cleared in its display, saved and tag forms, so no
                // condition built on the previous entity's fields survives. The source-field and
                // sync-property combo lists are then refilled from the new entity.
                this.getModel().setValue("saveapplycondition", null);
                this.getModel().setValue("saveapplycondition_tag", null);

                //刷新源单字段下拉框
                initSourceBillDownBox(newValue == null ? null : newValue.toString());
                break;
            case "sourcefieldsave":
                // Picking a source field can enable the sync controls and, when sync is on, copies
                // the field key into syncprop.
                row = this.getModel().getEntryCurrentRowIndex("entry_fieldmapping");
                valueType = (String)this.getModel().getValue("valtype", row);
                boolean isSync = (Boolean)this.getModel().getValue("sync", row);
                updateSyncPropStatus(valueType, newValue,isSync, row);
                break;
            default:
                break;
        }

    }

    /**
     * Recomputes one mapping row's sync controls and flags from its value type, source-field value
     * and sync flag. Sync is editable only when the row has a formula or a non-empty value and the
     * plan is new or not enabled. syncprop is editable only when, in addition, sync is on and the
     * type is a formula. Example: a source-field row with value billno on a new plan gets sync
     * enabled and syncprop locked, and if sync is ticked, syncprop receives billno.
     */
    private void updateSyncPropStatus(String valType, Object val, boolean sync,int row){

        //表达式和取值类型
        boolean isFormula = GetValueTypeEnum.CALC_FORMULA.getValue().equals(valType);
        boolean isSourceField = GetValueTypeEnum.SOURCE_FIELD.getValue().equals(valType);
        boolean isConst = GetValueTypeEnum.CONSTANT.getValue().equals(valType);
        boolean valIsEmpty = EmptyUtil.isEmpty(val);
        //新建或未启用时同步字段属性生效
        boolean billDisable = !this.getModel().getDataEntity().getBoolean("enable");
        boolean isAddNew = getView().getFormShowParameter().getStatus() == OperationStatus.ADDNEW;
        boolean enableSync = (isFormula || !valIsEmpty) && (isAddNew || billDisable);
        boolean enableSyncProp = enableSync&&sync&&isFormula;
        this.getView().setEnable(enableSyncProp,row,"syncprop");
        this.getView().setEnable(enableSync,row,"sync");

        String currTargetProp = (String) this.getModel().getValue("targetfieldprop", row);
        // Rows targeting sourcebillid or sourcebillentryid are always uniqueness keys: judgeunique
        // is set true and locked on every recompute.
        boolean sourceIdProp = "sourcebillid".equals(currTargetProp)
                || "sourcebillentryid".equals(currTargetProp);
        if (sourceIdProp){
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                    "judgeunique",
                    true,
                    row);
            this.getView().setEnable(false, row, new String[]{"judgeunique"});
        }
        //常量或无源字段不能勾选同步
        if (isConst||(isSourceField&&valIsEmpty)) {
            // Only the model value is forced off here; the sync flag passed in is still the one
            // used by the two checks below.
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                    "sync",
                    false,
                    row);
        }

        // A ticked source-field row mirrors its source field into syncprop, e.g. value billno
        // makes syncprop billno. Formula rows keep the syncprop the user picks.
        if (isSourceField&&sync){
            //源单字段同步时同步属性取源单字段
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                    "syncprop",
                    val,
                    row);
        }
        // A call with sync false always empties syncprop, so the property does not outlive an
        // unticked sync flag.
        if (!sync){
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                    "syncprop",
                    null,
                    row);
        }
    }
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // The action id is the one given to CloseCallBack when the modal was opened; an unknown id
        // is ignored.
        String actionId = evt.getActionId();
        switch (actionId){
            case "CALLBACK_BYCONDITION":
                //条件取值弹框回调
                String condition = Optional.ofNullable((Object) evt.getReturnData())
                        .map(Objects::toString)
                        .orElseGet(() -> null);
                // A blank result means the dialog returned no data. Otherwise the raw JSON is kept
                // in getvaluesave_tag, and its description, cut to 1024 characters, is shown in
                // getvaluedesc.
                if (!StringUtils.isBlank(condition)) {
                    CRValByConditions byCondi = SerializationUtils.fromJsonString(condition, CRValByConditions.class);
                    this.getModel().setValue("getvaluesave_tag", condition);
                    this.getModel().setValue("getvaluedesc", cutStr(byCondi.getDescription(),1024));
                }
                break;
            case "CALLBACK_FORMULA":
                //表达式设计器公式
                String formula = Optional.ofNullable((Object) evt.getReturnData())
                        .map(Objects::toString)
                        .orElseGet(() -> null);
                // The formula JSON is stored whole as the tag, which getFieldMappingExpress later
                // deserializes. Only the expression description, cut by cutStr to 1024 characters,
                // goes to getvaluedesc.
                if (!EmptyUtil.isBlank(formula)) {
                    this.getModel().setValue("getvaluesave_tag", formula);
                    CRFormula crFormula = SerializationUtils.fromJsonString(formula, CRFormula.class);
                    this.getModel().setValue("getvaluedesc", cutStr(crFormula.getExprDesc(),1024));
                }
                break;
            case "saveapplycondition_tag":
                // The apply-condition dialog's result is written through the shared helper into
                // applycondition and saveapplycondition_tag.
                ExpressionFromHelper.dealCallbackOfCloseForm(evt,
                        "applycondition",
                        "saveapplycondition_tag",
                        this);
                break;
            case "CALLBACK_OP"://单据操作回调
                // The picker returns a map holding comma-joined key and name strings; a null or
                // empty map leaves the strategy row unchanged.
                Map<String,String> returnData = (Map<String, String>) evt.getReturnData();
                if(returnData == null || returnData.isEmpty()){
                    return;
                }
                String opKeyStr = returnData.get("key");
                String opNameStr =returnData.get("name");
                // If either string is longer than 2000 characters, an error is shown and nothing
                // is written, e.g. when many selected operations have joined names reaching 2001
                // characters.
                if(opKeyStr.length() > 2000 || opNameStr.length() > 2000){
                    this.getView().showErrorNotification(ResManager.loadKDString("操作数量过多，文本长度应小于等于2000。请重新选择。",
                            "SmartCollectPlanPlugin_12", "tmc-fpm-formplugin"));
                    return;
                }
                // Both values go to the strategy entry's current row, keeping keys and names of
                // the same selection together.
                int rowIndex = this.getModel().getEntryCurrentRowIndex("entry_syncstrategy");
                this.getModel().setValue("entry_syncopkey",opKeyStr,rowIndex);
                this.getModel().setValue("entry_syncopname",opNameStr,rowIndex);
                break;
            default:
                break;
        }
    }



    /**
     * Fills the linkentity combo with the entities of the given source bill, skipping link entries
     * and sub-entries; an empty bill number leaves the combo with no items. Each item's value is
     * the entity key. The bill head entity is labelled with the BILL_HEAD name of
     * MatchRuleLinkEntityEnum, and every other entity with its own display name.
     */
    private void initLinkEntity(String billNumber) {
        /**
         * 根据来源单据的实体初始化取数关联实体下拉项
         */
        ComboEdit linkEntityControl = (ComboEdit) this.getControl("linkentity");
        //来源单据没有选择，则不允许选取关联实体
        if (EmptyUtil.isEmpty(billNumber)) {
            linkEntityControl.setComboItems(Collections.emptyList());
            return;
        }
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();

        List<ComboItem> comboItemList=new ArrayList<>(allEntities.size());
        for (Map.Entry<String, EntityType> entry : allEntities.entrySet()) {
            EntityType entryValue=entry.getValue();
            if (LinkEntryType.class.isInstance(entry.getValue())||SubEntryType.class.isInstance(entry.getValue())){
                continue;
            }
            String key=entry.getKey();
            comboItemList.add(new ComboItem(BillEntityType.class.isInstance(entryValue)?
                    new LocaleString(MatchRuleLinkEntityEnum.BILL_HEAD.getName()): entryValue.getDisplayName(),key));
        }
        linkEntityControl.setComboItems(comboItemList);
    }

    /**
     * 页面初始化
     */
    private void initPage(){
        // Sets targetbill to fpm_inoutcollect first, because every mapping helper below reads the
        // target bill's number from that field.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        //字段映射关系初始化
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                "targetbill", "fpm_inoutcollect");
        //根据分录行数和单据状态确定分录数据维护方式
        int entryRowCount = this.getModel().getEntryRowCount("entry_fieldmapping");
        boolean enable = dataEntity.getBoolean("enable");
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // There are three cases. An empty entry is loaded in full. An existing entry on a plan
        // that is not enabled, or is new, gets missing target fields appended, enable states
        // reapplied and labels refreshed. An enabled plan opened in any other way keeps its entry
        // untouched.
        if (entryRowCount == 0) {
            //全新
            initTargetBillFieldIntoEntry();
        } else if (!enable || OperationStatus.ADDNEW == status) {//未启用或新增
            fillTargetBillNewFieldIntoEntry();//分录中没有的就填入进去
            fixedEntryFieldFeatures();//再次补齐字段的交互行为
            renameTargetFieldDesc();//目标表体表字段重新赋值
        }

        // Shows the saved apply condition's translated text in applycondition.
        dealApplyConditionMultiLanguageView();
        //来源单据类型需要刷新
        DynamicObject sourceBillDy  = dataEntity.getDynamicObject("sourcebill");
        // Rebuilds the link-entity and source-field combo lists from the saved source bill and
        // link entity; skipped when no source bill is saved.
        if (sourceBillDy != null) {
            initLinkEntity(sourceBillDy.getString("number"));
            initSourceBillDownBox(dataEntity.getString("linkentity"));
        }
        // In edit mode, an enabled plan has all configurable fields and entry buttons locked, and
        // a disabled one has them unlocked. Number, source bill and link entity stay locked either
        // way, since the mapping was built from them.
        if (OperationStatus.EDIT == status) {
            if (enable) {
                this.getView().setEnable(false, new String[]{"name", "targetbill", "applycondition", "remark", "entry_fieldmapping",
                        "entry_applyorg", "sync", "entry_syncimm", "entry_syncopkey", "entry_syncopname", "entry_syncstrategy",
                        "entryup", "entrydown", "addrow", "delrow"});
            } else {
                this.getView().setEnable(true, new String[]{"name", "targetbill", "applycondition", "remark", "entry_fieldmapping",
                        "entry_applyorg", "sync", "entry_syncimm", "entry_syncopkey", "entry_syncopname", "entry_syncstrategy",
                        "entryup", "entrydown", "addrow", "delrow"});
            }
            this.getView().setEnable(false, new String[]{"number", "sourcebill", "linkentity"});

        }
    }
    /**
     * 补齐分录字段的交互状态
     */
    private void fixedEntryFieldFeatures(){
        // Reapplies per-row enable states: isintercept is enabled only for text target fields, the
        // sync controls go through updateSyncPropStatus, and rows whose target field has a fixed
        // value are locked.
        DynamicObjectCollection fieldMappingEntrys=this.getModel().getDataEntity()
                .getDynamicObjectCollection("entry_fieldmapping");
        // targetbill must already be set, which initPage does before calling this.
        String billNumber = getModel().getDataEntity().getDynamicObject("targetbill").getString("number");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        for (int index = 0; index < fieldMappingEntrys.size(); index++) {
            DynamicObject entry = fieldMappingEntrys.get(index);
            String targetField=entry.getString("targetfieldprop");
            Object fieldProp = dataEntityType.findProperty(targetField);
            //文本字段允许截取
            boolean isIntercept=false;
            if (fieldProp instanceof TextProp) {
                isIntercept = true;
            }
            this.getView().setEnable(isIntercept,index,"isintercept");
            //再次编辑表达式赋值的字段
            String valueType = entry.getString("valtype");
            boolean isSync = entry.getBoolean("sync");
            Object val = entry.get("sourcefieldsave");
            updateSyncPropStatus(valueType, val, isSync, index);

            //对于有固定值的字段进行处理
            if (InOutPlanCollectProp.CONST_VAL_PROPS.contains(targetField)){
                // Fixed-value rows lock type, source field, uniqueness and sync after
                // updateSyncPropStatus has run, so this lock overrides any sync enabling done
                // there.
                this.getView().setEnable(false,index,
                        "valtype",
                        "sourcefieldsave",
                        "judgeunique",
                        "sync");
            }
        }

    }

    /**
     * 初始化目标单据字段到分录(打开表单初始化同步字段,全量加载)
     */
    private void initTargetBillFieldIntoEntry() {
        // Collects the target bill's non-entry fields minus getExcludeProp, orders them, and
        // replaces the mapping entry with one row per field.
        String billNumber = getModel().getDataEntity().getDynamicObject("targetbill").getString("number");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        //获取所有的实体类,即每张单据切割成多个实体作为选项
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        //排除掉分录实体,将实体和其属性作为可选字段同步分录,只同步基础实体
        Map<String, LocaleString> billAllPropMaps = getBillAllProps(allEntities, getExcludeProp());
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billNumber);
        // An empty field map returns early, leaving any existing mapping rows in place.
        if (billAllPropMaps != null && !billAllPropMaps.isEmpty()) {
            List<String> props = billAllPropMaps.entrySet()
                    .stream()
                    .filter(Objects::nonNull)
                    .sorted((a,b)-> {
                        Boolean abool = isMustInput(mainEntityType, a.getKey());
                        Boolean bbool = isMustInput(mainEntityType, b.getKey());
                        return bbool.compareTo(abool);
                    })
                    .map(Map.Entry::getKey)
                    .filter(o->!o.equals("opusertype") && !o.equals("opusername"))
                    .collect(Collectors.toList());
            // opusertype and opusername are taken out of the sorted list and appended last, so
            // they are always the final two rows, even when the field map lacks them.
            props.add("opusertype");
            props.add("opusername");
            // All existing rows are deleted first, so insertFieldMappingEntryRow starts filling
            // from row 0.
            this.getModel().deleteEntryData("entry_fieldmapping");
            insertFieldMappingEntryRow(props,billAllPropMaps,mainEntityType);
        }

    }

    /**
     * Appends rows only for target fields that have no mapping row yet, required ones first, so
     * existing rows and their settings stay as they are. Unlike initTargetBillFieldIntoEntry, it
     * neither deletes rows nor moves opusertype and opusername to the end. Example: an entry
     * holding fields a and b, with the target now offering a, b and c, gets one new row for c.
     */
    private void fillTargetBillNewFieldIntoEntry() {
        String billNumber = getModel().getDataEntity().getDynamicObject("targetbill").getString("number");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        //获取所有的实体类,即每张单据切割成多个实体作为选项
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        //排除掉分录实体,将实体和其属性作为可选字段同步分录,只同步基础实体
        Map<String, LocaleString> billAllPropMaps = getBillAllProps(allEntities, getExcludeProp());
        if (billAllPropMaps != null && !billAllPropMaps.isEmpty()) {
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billNumber);
            DynamicObjectCollection dbFieldMappingEntry = getModel().getDataEntity()
                    .getDynamicObjectCollection("entry_fieldmapping");

            // Target field keys already mapped; a row with an empty key only adds a null to the
            // set.
            Set<String> dbTargetFieldSet = dbFieldMappingEntry.stream()
                    .map(mapping -> mapping.getString("targetfieldprop"))
                    .collect(Collectors.toSet());

            List<String> props = billAllPropMaps.entrySet()
                    .stream()
                    .filter(Objects::nonNull)
                    .filter(o -> !dbTargetFieldSet.contains(o.getKey()))
                    .sorted((a, b) -> {
                        Boolean abool = isMustInput(mainEntityType, a.getKey());
                        Boolean bbool = isMustInput(mainEntityType, b.getKey());
                        return bbool.compareTo(abool);
                    })
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toList());
            insertFieldMappingEntryRow(props, billAllPropMaps,mainEntityType);
        }

    }

    /**
     * Appends one mapping row per key in props, in list order. Each row's required flag, label,
     * key, value type and control states are initialized from mainEntityType's property metadata.
     */
    private void insertFieldMappingEntryRow(List<String> props,
                                            Map<String, LocaleString> billAllPropMaps,
                                            MainEntityType mainEntityType) {
        if (EmptyUtil.isEmpty(props)) {
           return;
        }

        DynamicObjectCollection fieldMappingEntry = getModel().getDataEntity()
                .getDynamicObjectCollection("entry_fieldmapping");
        // New rows are appended after the existing ones, so the first new row's index is the old
        // size; e.g. 10 existing rows and 3 keys fill rows 10, 11 and 12.
        int index = fieldMappingEntry.size();
        getModel().batchCreateNewEntryRow("entry_fieldmapping", props.size());
        for (String prop : props) {
            LocaleString displayName = billAllPropMaps.get(prop);
            Object fieldProp = mainEntityType.findProperty(prop);
            //必填字段
            boolean mustInput=false;
            // A key with no property on the target bill, or one that is neither BasedataProp nor
            // FieldProp, stays not required.
            if (fieldProp instanceof BasedataProp) {
                mustInput = ((BasedataProp) fieldProp).isMustInput();
            }else if (fieldProp instanceof FieldProp){
                mustInput = ((FieldProp) fieldProp).isMustInput();
            }

            //部分取值方式固定，排除必填
            if (InOutPlanCollectProp.CONST_VAL_PROPS.contains(prop)
                || InOutPlanCollectProp.LINK_VAL_PROP.contains(prop)){
                // Fields in CONST_VAL_PROPS or LINK_VAL_PROP are never marked required, whatever
                // their metadata says.
                mustInput = false;
            }
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                    "mustinput",
                    mustInput, index);

            //文本字段允许截取
            boolean isIntercept=false;
            if (fieldProp instanceof TextProp) {
                isIntercept = true;
            }
            // Only text target fields may be truncated, and every new row starts with truncation
            // off.
            this.getView().setEnable(isIntercept,index,"isintercept");
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                    "isintercept",
                    false, index);

            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                    "targetfielddesc",
                    displayName, index);
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                    "targetfieldprop",
                    prop, index);
            //固定取值的字段
            if (InOutPlanCollectProp.CONST_VAL_PROPS.contains(prop)){
                // Fixed-value fields are typed as source fields and have type, source field,
                // uniqueness and sync locked.
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                        "valtype",
                        GetValueTypeEnum.SOURCE_FIELD.getValue(),
                        index);
                this.getView().setEnable(false,index,"valtype",
                        "sourcefieldsave",
                        "judgeunique",
                        "sync");
            }

            // Every new row starts as a source field with no value and sync off, which forces sync
            // false and clears syncprop. For sourcebillid or sourcebillentryid, it also sets and
            // locks judgeunique.
            updateSyncPropStatus(GetValueTypeEnum.SOURCE_FIELD.getValue(),null,false,index);
            index++;
        }
    }

    /**
     * Returns the system and audit field keys that never get a mapping row; the set is built fresh
     * on each call.
     */
    private Set<String> getExcludeProp() {
        Set<String> excludeProps = new HashSet<>(10);
        excludeProps.add("creator");
        excludeProps.add("modifier");
        excludeProps.add("auditdate");
        excludeProps.add("createtime");
        excludeProps.add("modifytime");
        excludeProps.add("datasource");
        excludeProps.add("sourceapp");
        excludeProps.add("sourcebill");
        excludeProps.add("sourcebillnumber");
        excludeProps.add("sourcebillentryid");
        excludeProps.add("abandonstatus");
        excludeProps.add("abandonreason");
        excludeProps.add("batchno");
        excludeProps.add("approvalbillno");
        excludeProps.add("approvalbillid");
        excludeProps.add("crontemplateid");
        excludeProps.add("auditor");
        DynamicObject dataEntity = getModel().getDataEntity();
        //取数关联实体
        DynamicObject sourcebill = dataEntity.getDynamicObject("sourcebill");
        // When a source bill is chosen and the link entity names an EntryProp on it,
        // sourcebillentryid is removed from the set and so gets a mapping row. With the head as
        // link entity, or with none, it stays excluded.
        if (EmptyUtil.isNoEmpty(sourcebill)){
            String billNumber = sourcebill.getString("number");
            String linkEntity = dataEntity.getString("linkentity");
            MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billNumber);
            IDataEntityProperty property = mainEntityType.findProperty(linkEntity);
            if (linkEntity != null && (property instanceof EntryProp)) {
                excludeProps.remove("sourcebillentryid");
            }
        }
        return excludeProps;
    }


    /**
     * Maps every field key of the non-entry entities to its display name, skipping link entries,
     * entries and the excluded keys. A key found in more than one entity keeps the display name of
     * the last entity iterated. An empty entity map yields an empty map, never null.
     */
    private Map<String, LocaleString> getBillAllProps(Map<String, EntityType> allEntities, Set<String> excludeBillFields) {
        Set<Map.Entry<String, EntityType>> entries = allEntities.entrySet();
        Map<String, LocaleString> billAllFields = new HashMap<>(16);
        for (Map.Entry<String, EntityType> entry : entries) {
            EntityType entityType = entry.getValue();
            //去除连接实体和分录属性
            if (LinkEntryType.class.isInstance(entityType)
             || EntryType.class.isInstance(entityType)) {
                continue;
            }
            Map<String, IDataEntityProperty> fields = entityType.getFields();
            for (Map.Entry<String, IDataEntityProperty> fieldPropEntry : fields.entrySet()) {
                String fieldName = fieldPropEntry.getValue().getDisplayName().toString();
                String fieldProp = fieldPropEntry.getKey();
                if (excludeBillFields.contains(fieldProp)) {
                    continue;
                }
                billAllFields.put(fieldProp,new LocaleString(fieldName));
            }

        }
        return billAllFields;
    }

    /**
     * Opens the condition designer modal on the source bill's fields; without both a source bill
     * and a link entity, an error is shown and nothing opens. The stored JSON is read from
     * fieldSign on the given mapping row, or on the header when row is null. An empty value falls
     * back to the field-tree JSON. The result returns to closedCallBack under callbackId.
     */
    public void openExpressionForm(String fieldSign,
                                   Integer row,
                                   String fromTitle,
                                   String callbackId,
                                   boolean showAdvancePanel,
                                   boolean showBasePanel,
                                   boolean showOpBtn) {

        DynamicObject dataEntity = getModel().getDataEntity();
        String sourceBillId = Optional.ofNullable(dataEntity.getDynamicObject("sourcebill"))
                                .map(o-> o.getString("number"))
                                .orElseGet(() ->null);
        if (EmptyUtil.isEmpty(sourceBillId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择来源单据类型。",
                    "SmartCollectPlanPlugin_01", "tmc-fpm-formplugin"));
            return;
        }

        String linkEntity=dataEntity.getString("linkentity");
        if (EmptyUtil.isEmpty(linkEntity)){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择取数关联实体。",
                    "SmartCollectPlanPlugin_14", "tmc-fpm-formplugin"));
            return;
        }
        String conditionJson = null;
        if (row != null) {
            DynamicObject rowEntity = getModel().getEntryRowEntity("entry_fieldmapping", row);
            conditionJson = rowEntity.getString(fieldSign);
        }else {
            conditionJson = dataEntity.getString(fieldSign);
        }

        // The field tree is looked up under a key built from page id, source bill number and link
        // entity, e.g. p1, b1 and e1 give p1:b1:e1, so changing either selection yields a
        // different key.
        String cacheKey=String.format("%s:%s:%s", this.getView().getPageId(), sourceBillId,linkEntity);
        String fieldNodesJson = ExpressionFormHelper.getSourceBillFieldNode(sourceBillId, cacheKey, this,linkEntity);
        //从没有编辑过的节点展示
        conditionJson=EmptyUtil.isNoEmpty(conditionJson)?conditionJson:fieldNodesJson;
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("fpm_abnormal_condition");
        showParameter.getCustomParams().put("formula", conditionJson);
        showParameter.getCustomParams().put("entitynumber", sourceBillId);
        showParameter.getCustomParams().put("treenodes", fieldNodesJson);
        showParameter.getCustomParams().put("SHOW_ADVANCE_PANEL", showAdvancePanel);
        showParameter.getCustomParams().put("SHOW_BASE_PANEL", showBasePanel);
        showParameter.getCustomParams().put("SHOW_OP_BTN", showOpBtn);
        showParameter.getCustomParams().put("FORM_TITLE", fromTitle);
        showParameter.setCaption(fromTitle);
        //可选择的实体
        Set<String> selectedEntryEntities = new HashSet<>(2, 1.0f);
        selectedEntryEntities.add(sourceBillId);
        selectedEntryEntities.add(linkEntity);
        showParameter.getCustomParams().put("SELECTABLE_ENTRY_ENTITY", selectedEntryEntities);

        //不显示高级面板时固定弹窗尺寸
        if (!showAdvancePanel) {
            // Without the advanced panel, the modal gets a fixed size of 780 by 300 pixels.
            StyleCss css = new StyleCss();
            css.setWidth("780px");
            css.setHeight("300px");
            showParameter.getOpenStyle().setInlineStyleCss(css);
        }

        // The serialized function list is built once per page and then read from the page cache
        // under the key functiontypes, which openFormulaForm also uses.
        String funcsXML = getView().getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            getView().getPageCache().put("functiontypes", funcsXML);
        }

        showParameter.getCustomParams().put("functiontypes", funcsXML);
        showParameter.setCloseCallBack(new CloseCallBack(this, callbackId));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);

    }

    /**
     * Opens the formula designer for the current mapping row, with the same source-bill and
     * link-entity preconditions as openExpressionForm. An empty row tag is replaced by the JSON of
     * a new CRFormula, so the designer always receives a formula object. The result returns under
     * CALLBACK_FORMULA.
     */
    private void openFormulaForm() {
        int row = this.getModel().getEntryCurrentRowIndex("entry_fieldmapping");
        DynamicObject dataEntity = getModel().getDataEntity();
        String sourceBillId = Optional.ofNullable(dataEntity.getDynamicObject("sourcebill"))
                .map(o-> o.getString("number"))
                .orElseGet(() ->null);
        if (EmptyUtil.isEmpty(sourceBillId)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择来源单据类型。",
                    "SmartCollectPlanPlugin_01", "tmc-fpm-formplugin"));
            return;
        }
        //取数关联实体
        String linkEntity=dataEntity.getString("linkentity");
        if (EmptyUtil.isEmpty(linkEntity)){
            this.getView().showErrorNotification(ResManager.loadKDString("请选择取数关联实体。",
                    "SmartCollectPlanPlugin_14", "tmc-fpm-formplugin"));
            return;
        }

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("botp_formula");
        DynamicObject rowEntity = getModel().getEntryRowEntity("entry_fieldmapping", row);
        String formula = rowEntity.getString("getvaluesave_tag");
        if (EmptyUtil.isEmpty(formula)) {
            formula = SerializationUtils.toJsonString(new CRFormula());
        }

        showParameter.getCustomParams().put("formula", formula);
        showParameter.getCustomParams().put("entitynumber", sourceBillId);
        // Uses the same cache key format as openExpressionForm for the source bill's field tree.
        String cacheKey=String.format("%s:%s:%s", this.getView().getPageId(), sourceBillId,linkEntity);
        String fieldNodes = ExpressionFormHelper.getSourceBillFieldNode(sourceBillId, cacheKey, this,linkEntity);
        showParameter.getCustomParams().put("treenodes", fieldNodes);
        String funcsXML = getView().getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = FunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            getView().getPageCache().put("functiontypes", funcsXML);
        }

        showParameter.getCustomParams().put("functiontypes", funcsXML);

        showParameter.setCloseCallBack(new CloseCallBack(this, "CALLBACK_FORMULA"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(showParameter);

    }

    /**
     * Reports a target property's required flag for sorting; a missing property, or one that is
     * neither BasedataProp nor FieldProp, counts as not required.
     */
    private boolean isMustInput(MainEntityType mainEntityType,String prop){
        Object fieldProp = mainEntityType.findProperty(prop);
        boolean mustInput=false;
        if (fieldProp instanceof BasedataProp) {
            mustInput = ((BasedataProp) fieldProp).isMustInput();
        }else if (fieldProp instanceof FieldProp){
            mustInput = ((FieldProp) fieldProp).isMustInput();
        }
       return mustInput;
    }

    /**
     * 初始化源单字段下拉框
     *
     * @param linkEntity 取数关联实体
     */
    private void initSourceBillDownBox(String linkEntity) {
        // Source field and sync property get the same item list, so a sync property is chosen from
        // the same fields as a source field.
        List<ComboItem> comboItems = getComboItemList(linkEntity);
        ComboEdit sourcebillCombo = (ComboEdit) this.getControl("sourcefieldsave");
        ComboEdit syncOpNameCombo = (ComboEdit) this.getControl("syncprop");
        sourcebillCombo.setComboItems(comboItems);
        syncOpNameCombo.setComboItems(comboItems);
    }

    /**
     * Builds the source-field choices: all fields of the source bill head and, when linkEntity is
     * an entry of the source bill, that entry's fields too. Entry fields are labelled
     * EntryName.FieldName with the field key as value; e.g. entry Details with field Amount gives
     * the label Details.Amount. An empty linkEntity returns an empty list, and a head link entity
     * yields head fields only.
     */
    private List<ComboItem> getComboItemList(String linkEntity){
        if (EmptyUtil.isEmpty(linkEntity)) {
            //未选择关联实体时没有可选字段
            return new ArrayList<>(0);
        }
        DynamicObject dataEntity = this.getModel().getDataEntity();
        //来源业务单据,linkEntity关联的实体
        String sourcebillNumber = dataEntity.getDynamicObject("sourcebill").getString("number");
        MainEntityType sourceMainType = EntityMetadataCache.getDataEntityType(sourcebillNumber);
        boolean isEntrys=sourceMainType.findProperty(linkEntity) instanceof EntryProp;
        //获取基础实体的所有字段,分录实体只显示选中的分录实体的字段
        List<ComboItem> comboItems = new ArrayList<>(10);
        //获取所有的实体类,即每张单据切割成多个实体作为选项
        for (Map.Entry<String, EntityType> entityTypeEntry : sourceMainType.getAllEntities().entrySet()) {
            //去除连接实体
            if (LinkEntryType.class.isInstance(entityTypeEntry.getValue())) {
                continue;
            }
            if (BillEntityType.class.isInstance(entityTypeEntry.getValue())){
                //基础实体属性
                EntityType entityType = entityTypeEntry.getValue();
                for (Map.Entry<String, IDataEntityProperty> propertyEntry : entityType.getFields().entrySet()) {
                    String fieldName = propertyEntry.getValue().getDisplayName().toString();
                    String fieldProp = propertyEntry.getKey();
                    ComboItem combo = new ComboItem(new LocaleString(fieldName), fieldProp);
                    comboItems.add(combo);
                }
            }
            String entryNumber=entityTypeEntry.getKey();
            // Only the chosen entry is listed; other entries of the source bill contribute no
            // fields.
            if (isEntrys&&linkEntity.equals(entryNumber)){
                //分录实体属性
                EntityType entityType = entityTypeEntry.getValue();
                String entryName= entityType.getDisplayName().getLocaleValue();
                for (Map.Entry<String, IDataEntityProperty> propertyEntry : entityType.getFields().entrySet()) {
                    String fieldName = propertyEntry.getValue().getDisplayName().toString();
                    fieldName = String.format("%s.%s", entryName, fieldName);
                    String fieldProp = propertyEntry.getKey();
                    ComboItem combo = new ComboItem(new LocaleString(fieldName), fieldProp);
                    comboItems.add(combo);
                }
            }
        }
        return comboItems;
    }

    /**
     * Returns an empty string for null or empty input, and otherwise at most range characters;
     * e.g. a 1500-character text with range 1024 keeps its first 1024.
     */
    private String cutStr(String descript,int range){
        if (EmptyUtil.isEmpty(descript)){
            return "";
        }
        if ((descript).length()>range){
            descript=descript.substring(0,range);
        }
        return descript;
    }

    /**
     * Validates the mapping entry on save and returns true to cancel. Every check before the last
     * one runs and shows its own message even after an earlier failure. The three-level formula
     * check is skipped once any earlier check has failed.
     */
    private boolean mappingEntryCheck() {
        boolean isCancle=false;
        //提交字段校验
        DynamicObjectCollection fieldMappingItems = this.getModel().getEntryEntity("entry_fieldmapping");
        //常量取值表达式为当前常量的值
        fieldMappingItems.stream().filter(Objects::nonNull)
                .filter(o -> {
                    String valType = o.getString("valtype");
                    return GetValueTypeEnum.compare(GetValueTypeEnum.CONSTANT, valType);
                })
                .forEach(o -> {
                    // For constant rows, the text typed in getvaluedesc is the value itself, so it
                    // is copied into the tag that getFieldMappingExpress reads for constants; this
                    // happens before any check reads it.
                    String constantVal = o.getString("getvaluedesc");
                    o.set("getvaluesave_tag", constantVal);
        });
        Optional<DynamicObject> anyOp = fieldMappingItems.stream()
                    //是否勾选数据唯一性判断
                    .filter(Objects::nonNull)
                    .filter(o -> o.getBoolean("judgeunique"))
                    .findAny();
        //必须勾选唯一值
        boolean isSelUniqueField = anyOp.isPresent();
        // At least one uniqueness row is required; with none, the save is cancelled.
        if (!isSelUniqueField) {
            //消息提醒
            this.getView().showTipNotification(ResManager.loadKDString("请选择字段映射分录中的字段作为数据判断规则的唯一值。",
                    "SmartCollectPlanPlugin_05", "tmc-fpm-formplugin"));
            isCancle=true;
        }

        //作为唯一值判断的字段，取值表达式不能为空
        anyOp = fieldMappingItems.stream()
                        .filter(Objects::nonNull)
                        .filter(o -> o.getBoolean("judgeunique"))
                        .filter(o -> {
                            // Default uniqueness targets listed in
                            // DEFAULT_FIELD_MAPPING_JUDGE_UNIQUE_TARGET_PROPS are exempt. Any
                            // other uniqueness row with an empty expression fails, and the message
                            // names the first one found.
                            String targetFieldProp = o.getString("targetfieldprop");
                            return !InOutPlanCollectProp.DEFAULT_FIELD_MAPPING_JUDGE_UNIQUE_TARGET_PROPS.contains(targetFieldProp);
                        })
                        .filter(o -> {
                            String express = getFieldMappingExpress(o);
                            return EmptyUtil.isEmpty(express);
                        }).findAny();
        if (anyOp.isPresent()) {
            this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，目标字段“%s”作为数据唯一性判断字段时，源单字段或取值表达式不能全为空，请检查配置。",
                            "SmartCollectPlanPlugin_13", "tmc-fpm-formplugin"),
                    anyOp.get().getString("targetfielddesc")));
            isCancle=true;
        }

        //必填字段
        Set<Boolean> isWriteSet = fieldMappingItems.stream()
                .filter(Objects::nonNull)
                .filter(o -> o.getBoolean("mustinput"))
                .map(item -> {
                    // Each required row maps to whether it has an expression, so a set holding
                    // false means at least one required row has none; e.g. three required rows
                    // with one empty give {true, false}.
                    String express = getFieldMappingExpress(item);
                    return EmptyUtil.isNoEmpty(express);
                })
                .collect(Collectors.toSet());
        if (isWriteSet.contains(false)) {
            this.getView().showTipNotification(ResManager.loadKDString("必录字段未设置表达式。",
                    "SmartCollectPlanPlugin_09", "tmc-fpm-formplugin"));
            isCancle=true;
        }
        //校验常量取值表达式
        DynamicObject targetBillObj = this.getModel().getDataEntity().getDynamicObject("targetbill");
        // Constant values on combo target fields must equal one of the combo's item values, e.g. a
        // constant 3 on a combo with values 1 and 2 fails. Non-combo fields, unknown fields and
        // combos with no items are not checked here.
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(targetBillObj.getString("number"));
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
        IDataEntityProperty iDataEntityProperty;
        List<String> errMessageList=new ArrayList<>(fieldMappingItems.size());
        for (DynamicObject fieldMappingItem : fieldMappingItems) {
            String valType = fieldMappingItem.getString("valtype");
            if (!GetValueTypeEnum.compare(GetValueTypeEnum.CONSTANT, valType)) {
                continue;
            }
            String targetFieldProp = fieldMappingItem.getString("targetfieldprop");
            iDataEntityProperty = allFields.get(targetFieldProp);
            if (iDataEntityProperty == null) {
                continue;
            }
            LocaleString displayName = iDataEntityProperty.getDisplayName();
            String value = fieldMappingItem.getString("getvaluedesc");

            if (!(iDataEntityProperty instanceof ComboProp)) {
                continue;
            }

            List<ValueMapItem> comboItems = ((ComboProp) iDataEntityProperty).getComboItems();
            if (CollectionUtils.isEmpty(comboItems)) {
                continue;
            }
            boolean noneMatch = comboItems.stream().noneMatch(item -> StringUtils.equals(item.getValue(), value));
            if (noneMatch) {
                String format = String.format(
                        ResManager.loadKDString(
                                "保存失败，目标字段“%1$s”所设置的常量取值表达式无法匹配对应“下拉值”，请检查取值表达式配置。",
                                "SmartCollectPlanPlugin_15",
                                "tmc-fpm-formplugin"),
                        displayName.getLocaleValue());
                errMessageList.add(format);
            }
        }
        // All combo mismatches are collected first and then shown together through showErrMessage.
        if (errMessageList.size()>0){
            isCancle=true;
            showErrMessage(errMessageList);
        }
        //取值表达式中分录属性不允许超过三级
        isCancle=isCancle||this.existMoreThan3LevelFieldInCalcFormula(fieldMappingItems);
       return isCancle;
    }


    /**
     * Shows several messages as one dialog joined by line breaks, and a single message as an error
     * notification; null or empty input shows nothing.
     */
    public void showErrMessage(List<String> errMessageList) {
        if(CollectionUtils.isEmpty(errMessageList)){
            return;
        }
        if(errMessageList.size() > 1){
            //提示
            this.getView().showMessage(ResManager.loadKDString("有多条错误消息需要确认。", "ReportPlanPlugin_1", "tmc-fpm-formplugin"),
                    errMessageList.stream().reduce((a, b) -> a+'\n'+b).orElse(""),MessageTypes.Default);
        }else if(errMessageList.size() == 1){
            this.getView().showErrorNotification(errMessageList.get(0));
        }

    }
    /**
     * 目标单据字段显示字段重新赋值
     */
    private void renameTargetFieldDesc() {
        // Refreshes each row's targetfielddesc from the target bill's current display names,
        // matched by target field key; rows whose key is no longer offered keep their old label.
        String billNumber = getModel().getDataEntity().getDynamicObject("targetbill").getString("number");
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(billNumber);
        //获取所有的实体类,即每张单据切割成多个实体作为选项
        Map<String, EntityType> allEntities = dataEntityType.getAllEntities();
        //排除掉分录实体,将实体和其属性作为可选字段同步分录,只同步基础实体
        Map<String, LocaleString> billAllPropMaps = getBillAllProps(allEntities, getExcludeProp());

        //获取分录
        DynamicObjectCollection fieldMappingDyColl = getModel().getDataEntity()
                .getDynamicObjectCollection("entry_fieldmapping");
        if (EmptyUtil.isEmpty(fieldMappingDyColl)){return;}
        for (int i = 0; i < fieldMappingDyColl.size(); i++) {
            DynamicObject fieldMapping = fieldMappingDyColl.get(i);
            String targetFieldProp = fieldMapping.getString("targetfieldprop");
            if (EmptyUtil.isNoEmpty(targetFieldProp)&& billAllPropMaps.containsKey(targetFieldProp)){
                LocaleString displayName = billAllPropMaps.get(targetFieldProp);
                TmcViewInputHelper.setValWithoutDataChanged(getModel(), "targetfielddesc", displayName,i);
            }
        }
    }

    //取值表达式值
    private String getFieldMappingExpress(DynamicObject fieldMapping) {
        // The expression used for a row depends on its value type. Constants use the tag copied in
        // mappingEntryCheck, formulas use the expression inside the deserialized CRFormula JSON,
        // and all other types use the selected source field key. An empty formula tag is returned
        // as it is.
        GetValueTypeEnum valueTypeEnum = GetValueTypeEnum.getValueTypeEnum(fieldMapping.getString("valtype"));
        String express;
        switch (valueTypeEnum) {
            case CONSTANT:
                express = fieldMapping.getString("getvaluesave_tag");
                break;
            case CALC_FORMULA:
                express = fieldMapping.getString("getvaluesave_tag");
                if (EmptyUtil.isNoEmpty(express)){
                    CRFormula formula = (CRFormula) FpmSerializeUtil.deserialize(express, CRFormula.class);
                    express = formula.getExpression();
                }
                break;
            default:
                express = fieldMapping.getString("sourcefieldsave");
                break;
        }
        return express;
    }

    //适用条件不允许超过两级关系
    private boolean existMoreThan3LevelFieldInApplyFilter(){
        // Checks each field of the saved apply condition with existMoreThan3LevelField, using the
        // chosen source bill's relation map; the first offending field shows a tip and returns
        // true.
        DynamicObject dataEntity = getModel().getDataEntity();
        if (EmptyUtil.isEmpty(dataEntity.getString("saveapplycondition_tag"))) {// no condition (nor source bill): nothing to check
            return false;
        }
        DynamicObject sourceBillDy  = dataEntity.getDynamicObject("sourcebill");
        String sourceBillId = sourceBillDy.getString("number");
        Map<String, String> fieldMappingRelation = SchemeGatherHelper.getFieldMappingRelation(sourceBillId);
        //适用条件
        String formula = dataEntity.getString("saveapplycondition_tag");
        CRCondition applyFilter = SerializationUtils.fromJsonString(formula, CRCondition.class);
        List<SimpleFilterRow> filterFiledRows = applyFilter.getFilterCondition().getFilterRow();
        for (SimpleFilterRow filterFiledRow : filterFiledRows) {
            String fieldName = filterFiledRow.getFieldName();
            if (this.existMoreThan3LevelField(fieldName,fieldMappingRelation)) {
                this.getView().showTipNotification(ResManager.loadKDString("保存失败，适用条件中分录属性只支持“分录.基础资料.基础属性”三级格式，请修改。",
                        "SmartCollectPlanPlugin_16", "tmc-fpm-formplugin"));
                return true;
            }
        }
        return false;
    }

    //表达式不允许超过两级关系
    private boolean existMoreThan3LevelFieldInCalcFormula(DynamicObjectCollection fieldMappingItems) {
        // Only formula rows are examined. The first offending variable stops the scan, and the tip
        // names both the target field and the variable.
        DynamicObject dataEntity = getModel().getDataEntity();
        DynamicObject sourceBillDy  = dataEntity.getDynamicObject("sourcebill");
        String sourceBillId = sourceBillDy.getString("number");
        Map<String, String> fieldMappingRelation = SchemeGatherHelper.getFieldMappingRelation(sourceBillId);

        for (DynamicObject fieldMapping: fieldMappingItems) {
            if (fieldMapping==null){
                continue;
            }
            GetValueTypeEnum valueTypeEnum = GetValueTypeEnum.getValueTypeEnum(fieldMapping.getString("valtype"));
            if(valueTypeEnum!= GetValueTypeEnum.CALC_FORMULA){
                continue;
            }
            String express = getFieldMappingExpress(fieldMapping);
            if (EmptyUtil.isEmpty(express)){
                continue;
            }
            // Every variable the parser finds in the expression is checked in turn against the
            // same relation map.
            String[] exprVariables = CalcExprParser.getExprVariables(express);
            for (String fieldName : exprVariables) {
                if (this.existMoreThan3LevelField(fieldName,fieldMappingRelation)) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("保存失败，目标字段“%1$s”取值表达式，分录属性只支持“分录.基础资料.基础属性”三级格式，不可选择“%2$s”表达式。",
                            "SmartCollectPlanPlugin_17", "tmc-fpm-formplugin"), fieldMapping.getString("targetfielddesc"), fieldName));
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Splits a field path on dots and checks it only when the first segment has a non-empty value
     * in fieldMappingRelation; such a path is too deep when it has more than two segments. For
     * example, a.b with a mapped returns false and a.b.c with a mapped returns true. Any path
     * whose first segment is unmapped returns false.
     */
    private boolean existMoreThan3LevelField(String fieldId,Map<String, String> fieldMappingRelation){
        String[] splitFieldIdArr = fieldId.split("\\.");
        // String.split drops trailing empty strings, so only a path made of dots alone, such as a
        // single dot, gives zero segments.
        if (splitFieldIdArr.length == 0) {
            return false;
        }
        String entryId = fieldMappingRelation.get(splitFieldIdArr[0]);
        if (EmptyUtil.isNoEmpty(entryId)) {
            return splitFieldIdArr.length > 2;
        }
        return false;
    }

    //来源业务单据选择
    private void sourceBillPropertyChanged(PropertyChangedArgs e)  {
        // Clearing the source bill returns here at once, leaving link entity, mappings and
        // strategies as they were.
        ChangeData changedata = e.getChangeSet()[0];
        Object newValue = changedata.getNewValue();
        if (newValue == null) {
            return;
        }
        DynamicObject sourceBillDy= (DynamicObject)newValue;
        String sourceBillEntityId=sourceBillDy.getString("number");
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(sourceBillEntityId);
        //主组织属性
        String mainOrg= dataEntityType.getMainOrg();
        MainOrgProp mainOrgProp = (MainOrgProp)dataEntityType.findProperty(mainOrg);
        // A bill without a main organization property is rejected: the selection is reverted and
        // the link entity, apply condition, strategy operations and applicable organizations are
        // reset, but the mapping is not rebuilt.
        if (Objects.isNull(mainOrgProp)){
            getModel().setValue("sourcebill",null);
            getModel().setValue("linkentity",null);
            getModel().setValue("applycondition",null);
            getModel().setValue("saveapplycondition",null);
            getModel().setValue("saveapplycondition_tag",null);
            DynamicObjectCollection syncStrategyEntry = this.getModel().getEntryEntity("entry_syncstrategy");
            for(int i = 0; i < syncStrategyEntry.size(); i++ ){
                getModel().setValue("entry_syncopname",null,i);
                getModel().setValue("entry_syncimm",false,i);
                getModel().setValue("entry_syncopkey",null,i);
            }
            getModel().deleteEntryData("entry_applyorg");
            getView().showTipNotification(String.format(ResManager.loadKDString("业务对象“%1$s”未设置主业务组织字段，不能作为采集的来源业务单据。", "SmartCollectPlanPlugin_18", "tmc-fpm-formplugin"),sourceBillDy.getString("name")));
                return;
        }
        // linkentity is cleared before the mapping is rebuilt, so getExcludeProp sees no entry
        // link entity and keeps sourcebillentryid excluded.
        getModel().setValue("linkentity",null);
        //来源单据类型需要刷新
        initLinkEntity(sourceBillDy.getString("number"));
        //初始化目标表字段
        this.initTargetBillFieldIntoEntry();
        //适用条件回到初始状态
        this.getModel().setValue("applycondition", null);
        this.getModel().setValue("saveapplycondition", null);
        this.getModel().setValue("saveapplycondition_tag", null);

        // Operations and organizations were chosen for the previous bill. Each strategy row's
        // operation names, keys and immediate-sync flag are therefore reset, and the applicable
        // organizations are deleted.
        DynamicObjectCollection syncStrategyEntry = this.getModel().getEntryEntity("entry_syncstrategy");
        for(int i = 0; i < syncStrategyEntry.size(); i++ ){
            getModel().setValue("entry_syncopname",null,i);
            getModel().setValue("entry_syncimm",false,i);
            getModel().setValue("entry_syncopkey",null,i);
        }
        getModel().deleteEntryData("entry_applyorg");
    }

    /**
     * Rebuilds the visible apply-condition text from the saved condition JSON using its translated
     * expression, cut to 1024 characters. A blank translation gives an empty string, and no saved
     * condition leaves the field untouched.
     */
    private void dealApplyConditionMultiLanguageView() {
        String condition=(String) this.getModel().getDataEntity().getString("saveapplycondition_tag");
        if (EmptyUtil.isNoEmpty(condition)){
            CRCondition filterObj = SerializationUtils.fromJsonString(condition, CRCondition.class);
            String desp = StringUtils.isNotEmpty(filterObj.getExprTran().trim()) ? filterObj.getExprTran() : "";
            if (desp.length()>1024){
                desp=desp.substring(0,1024);
            }
            TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                    "applycondition",
                    desp);
        }
    }
}
