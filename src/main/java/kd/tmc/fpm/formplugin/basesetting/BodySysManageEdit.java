/*
 * Backs the body-system edit form: it defaults the creator, manager and app fields on a new
 * record, locks the org once the record is saved, and fills currency and rate table from the
 * chosen org's accounting system. It also guards the row operations on the report-type entry
 * "applyrereportentry". Each operation is first checked in beforeDoOperation, which cancels it
 * through the event args, and then applied in afterDoOperation. Both steps read the grid's current
 * selection through getEntrySelectedRows. The enable operation runs buildEnableAndDisableData
 * twice, once to validate and once to apply, so both passes work on the same rows.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fpm.common.enums.AppTypeEnum;
import kd.tmc.fpm.common.enums.BodySysManagerTypeEnum;
import kd.tmc.fpm.common.enums.BodySystemSourceEnum;
import kd.tmc.fpm.common.enums.OrgControlEnum;
import kd.tmc.fpm.common.helper.ModelHelper;

import org.apache.commons.lang3.tuple.Pair;

public class BodySysManageEdit extends AbstractBasePlugIn {

    private static final Log logger = LogFactory.getLog(BodySysManageEdit.class);


    @Override
    public void registerListener(EventObject e) {
        // The org and report-type pickers get their list filters here, so the filters are in place
        // before the user can open either picker.
        super.registerListener(e);
        initOrgF7();
        initReportF7();
        getView().getModel().setDataChanged(Boolean.FALSE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // On a new record the current user is both the creator and the manager, and the manager
        // type is set to the creator value.
        String userId = RequestContext.get().getUserId();
        this.getModel().setValue("creatormanage", userId);
        this.getModel().setValue("managertype", BodySysManagerTypeEnum.CREATER.getValue());
        this.getModel().setValue("manager", userId);
        this.setAppInfo();
        this.initCombo();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // An unsaved record holds the Long 0 as its id. Any other value, including null, disables
        // the org field.
        Object value = getModel().getValue("id");
        // The org of a saved record cannot be changed
        if (!Long.valueOf(0).equals(value)) {
            getView().setEnable(Boolean.FALSE, "org");
        }
        DynamicObjectCollection entryEntity = getModel().getEntryEntity("applyrereportentry");
        // Fills the display-only text column from each row's boolean flag, with a localized yes or
        // no. It writes without marking the model as changed, so opening a record does not count
        // as an edit.
        for(int i =0;i<entryEntity.size();i++){
            DynamicObject data = entryEntity.get(i);
            if (data.getBoolean("issumreport")) {
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),"issumreporttext", ResManager.loadKDString("是", "BodySysManageEdit_2", "tmc-fpm-formplugin", new Object[0]),i);
            }else{
                TmcViewInputHelper.setValWithoutDataChanged(getModel(),"issumreporttext", ResManager.loadKDString("否", "BodySysManageEdit_3", "tmc-fpm-formplugin", new Object[0]),i);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        Object newValue = changeData.getNewValue();
        // Clearing the org leaves the currency and rate type as they were.
        if ("org".equals(key) && newValue != null) {
            Object orgId = ((DynamicObject) newValue).getPkValue();
            // The org is looked up again by its primary key, because only the accounting flag is
            // needed.
            DynamicObject orgObj = QueryServiceHelper.queryOne("bos_org", "fisaccounting",
                    new QFilter[]{new QFilter("id", "=", orgId)});
            if (Objects.isNull(orgObj)){
                return;
            }
            // Only accounting orgs carry a base currency and exchange rate table
            if (!orgObj.getBoolean("fisaccounting")) {
                return;
            }
            // Finds the accounting system whose base accounting org is this org. Its base currency
            // and exchange rate table ids are copied into the form, and both are cleared when no
            // such record exists. A non-accounting org returns earlier and keeps the previous
            // values.
            DynamicObject accountingSysBase = QueryServiceHelper.queryOne("bd_accountingsys_base",
                    "id,basecurrrency,exratetable"
                    , new QFilter[]{new QFilter("baseacctorg", "=", orgId)});
            if (accountingSysBase != null) {
                this.getModel().setValue("currency", accountingSysBase.getLong("basecurrrency"));
                this.getModel().setValue("ratetype", accountingSysBase.getLong("exratetable"));
            } else {
                this.getModel().setValue("currency", null);
                this.getModel().setValue("ratetype", null);
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String key = op.getOperateKey();
        if ("rereporttypedelete".equals(key)) {
            reReportTypeDeleteValidator(args);
        } else if ("rereporttypeenable".equals(key)) {
            reReportTypeEnableValidator(args);
        } else if ("rereporttypedisable".equals(key)) {
            reReportTypeDisableValidator(args);
        } else if ("issumreportopen".equals(key)) {
            reReportTypeOpenValidator(args);
        } else if ("issumreportclose".equals(key)) {
            reReportTypeCloseValidator(args);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // The entry rows are removed only when the checked delete succeeded, by calling the
        // separate "deleteentry" operation.
        if ("rereporttypedelete".equals(operateKey)) {
            if (args.getOperationResult().isSuccess()) {
                getView().invokeOperation("deleteentry");
            }
        } else if ("rereporttypedisable".equals(operateKey)) {
            setItemStatus("disable");
            getView().showSuccessNotification(
                    ResManager.loadKDString("禁用成功。", "BodySysManageEdit_5", "tmc-fpm-formplugin", new Object[0]));
        } else if ("rereporttypeenable".equals(operateKey)) {
            // Enabling is applied through setReReportTypeEnable, which recomputes the same enable
            // and disable split that the validator checked.
            setReReportTypeEnable();
        } else if ("issumreportopen".equals(operateKey)) {
            this.setIsSum(Boolean.TRUE);
            getView().showSuccessNotification(
                    ResManager.loadKDString("汇总上报已成功开启。", "BodySysManageEdit_6", "tmc-fpm-formplugin", new Object[0]));
        } else if ("issumreportclose".equals(operateKey)) {
            this.setIsSum(Boolean.FALSE);
            getView().showSuccessNotification(
                    ResManager.loadKDString("汇总上报已取消。", "BodySysManageEdit_7", "tmc-fpm-formplugin", new Object[0]));
        }
    }

    /**
     * Cancels when nothing is selected. Otherwise it checks each selected row that has a report
     * type, and the first one found in a template of this body system cancels the delete. That
     * row's number and name are then shown in the error.
     */
    private void reReportTypeDeleteValidator(BeforeDoOperationEventArgs args) {
        Pair<Boolean, Map<Integer, DynamicObject>> entrySelectedRows = this.getEntrySelectedRows("applyrereportentry");
        if (!entrySelectedRows.getLeft()) {
            args.setCancel(true);
            return;
        }
        Map<Integer, DynamicObject> right = entrySelectedRows.getRight();
        List<DynamicObject> selectedList = new ArrayList<>(right.values());
        // A report type referenced by a template of this body system cannot be deleted
        Object bodysystem = this.getModel().getDataEntity().getPkValue();
        boolean validatorResult = Boolean.FALSE;
        for (DynamicObject selected : selectedList) {
            DynamicObject rerporttype = selected.getDynamicObject("rerporttype");
            if (rerporttype == null) {
                continue;
            }
            // The filter matches templates whose model is this record and whose report-type
            // collection contains the row's report type.
            QFilter tQFilter = new QFilter("model", "=", bodysystem);
            tQFilter.and("reporttype.fbasedataid","=",rerporttype.getPkValue());
            validatorResult = TmcDataServiceHelper.exists("fpm_template",
                    new QFilter[]{tQFilter});
            if (validatorResult) {
                args.setCancel(true);
                getView().showErrorNotification(String.format(ResManager.loadKDString("“%1$s”（%2$s）已被资金计划模板引用，无法删除。", "BodySysManageEdit_9", "tmc-fpm-formplugin", new Object[0]),
                        rerporttype.getString("number"),
                        rerporttype.getString("name")));
                return;
            }
        }
    }

    /**
     * Splits the selection per org report cycle. Rows that would be switched off must pass the
     * disable check for this body system, and the rows that would be switched on must then pass
     * the enable check. The first check that fails cancels the operation and shows its message.
     */
    private void reReportTypeEnableValidator(BeforeDoOperationEventArgs args) {
        Pair<Boolean, Map<Integer, DynamicObject>> entrySelectedRows = getEntrySelectedRows("applyrereportentry");
        if (!entrySelectedRows.getLeft()) {
            args.setCancel(true);
        }
        // After the tip for an empty selection, the code goes on with an empty map, so the list
        // built from it is empty.
        Map<Integer, DynamicObject> right = entrySelectedRows.getRight();
        List<DynamicObject> selectedList = new ArrayList<>(right.values());
        Pair<List<DynamicObject>, List<DynamicObject>> listListPair = buildEnableAndDisableData(selectedList);
        List<DynamicObject> needDisable = listListPair.getLeft();
        List<DynamicObject> needEnable = listListPair.getRight();

        // Defaults to passing, so the disable check is skipped when enabling switches nothing off.
        Pair<Boolean,String> booleanStringPair = Pair.of(Boolean.TRUE, null);
        if (needDisable.size() > 0) {
            booleanStringPair = ModelHelper
                    .reReportTypeDisableValidator(this.getModel().getDataEntity().getPkValue(), needDisable);
        }
        if (!booleanStringPair.getLeft()) {
            args.setCancel(true);
            getView().showTipNotification(booleanStringPair.getRight());
            return;
        }
        booleanStringPair = ModelHelper.reReportTypeEnableValidator(needEnable);
        if (!booleanStringPair.getLeft()) {
            getView().showTipNotification(booleanStringPair.getRight());
            args.setCancel(true);
            return;
        }
    }

    private void reReportTypeDisableValidator(BeforeDoOperationEventArgs args) {
        Pair<Boolean, Map<Integer, DynamicObject>> entrySelectedRows = getEntrySelectedRows("applyrereportentry");
        if (!entrySelectedRows.getLeft()) {
            args.setCancel(true);
        }
        Map<Integer, DynamicObject> right = entrySelectedRows.getRight();
        List<DynamicObject> selectedList = new ArrayList<>(right.values());
        // Every selected row is checked against this body system, whatever its current status.
        Pair<Boolean,String> booleanStringPair = ModelHelper.reReportTypeDisableValidator(getModel().getDataEntity().getPkValue(), selectedList);
        if (!booleanStringPair.getLeft()) {
            args.setCancel(true);
            getView().showTipNotification(booleanStringPair.getRight());
            return;
        }
    }

    private void reReportTypeCloseValidator(BeforeDoOperationEventArgs args) {
        Pair<Boolean, Map<Integer, DynamicObject>> entrySelectedRows = getEntrySelectedRows("applyrereportentry");
        if (!entrySelectedRows.getLeft()) {
            args.setCancel(true);
        }
        Map<Integer, DynamicObject> right = entrySelectedRows.getRight();
        List<DynamicObject> selectedList = new ArrayList<>(right.values());
        // Only rows whose status is "enable" are passed to the close check.
        List<DynamicObject> enableList = selectedList.stream()
                .filter(i -> "enable".equals(i.get("rereporttypestatus"))).collect(Collectors.toList());
        if (!ModelHelper.reReportTypeCloseValidator(enableList)) {
            args.setCancel(true);
            return;
        }
    }

    private void reReportTypeOpenValidator(BeforeDoOperationEventArgs args) {
        Pair<Boolean, Map<Integer, DynamicObject>> entrySelectedRows = getEntrySelectedRows("applyrereportentry");
        if (!entrySelectedRows.getLeft()) {
            args.setCancel(true);
        }
        Map<Integer, DynamicObject> right = entrySelectedRows.getRight();
        List<DynamicObject> selectedList = new ArrayList<>(right.values());
        // Only rows whose status is "enable" are passed to the open check.
        List<DynamicObject> enableList = selectedList.stream()
                .filter(i -> "enable".equals(i.get("rereporttypestatus")))
                .collect(Collectors.toList());
        if (!ModelHelper.reReportTypeOpenValidator(enableList)) {
            args.setCancel(true);
            return;
        }
    }

    /**
     * Per org report cycle, the first selected report type is enabled; the other selected
     * and all unselected report types of the same cycle are disabled.
     */
    private Pair<List<DynamicObject>, List<DynamicObject>> buildEnableAndDisableData(List<DynamicObject> selectedList) {
        // Groups by the report type's org report cycle and skips rows with no report type.
        // Collectors.groupingBy throws NullPointerException on a null key, so each such report
        // type needs a cycle value. The order within a group follows the list passed in.
        Map<String, List<DynamicObject>> groupOrgReportInfo = selectedList.stream()
                .filter(i -> i.get("rerporttype") != null)
                .collect(Collectors.groupingBy(i -> i.getString("rerporttype.orgreportcycle")));
        DynamicObjectCollection allReportColl = getModel().getEntryEntity("applyrereportentry");
        // Unselected rows are the entry rows with a report type that contains() does not find in
        // the selected list.
        Map<String, List<DynamicObject>> otherUnSelectData = allReportColl.stream().filter(i -> i.get("rerporttype") != null && !selectedList.contains(i))
                .collect(Collectors.groupingBy(i -> i.getString("rerporttype.orgreportcycle")));
        Iterator<Map.Entry<String, List<DynamicObject>>> iterator = groupOrgReportInfo.entrySet().iterator();
        List<DynamicObject> needDisable = new ArrayList<>(10);
        List<DynamicObject> needEnable = new ArrayList<>(10);
        // Example: A and B are selected in cycle X, C is unselected in X, and D is unselected in
        // Y. A is enabled and B and C are disabled. D is in no selected cycle, so it is left
        // alone.
        while (iterator.hasNext()) {
            Map.Entry<String, List<DynamicObject>> next = iterator.next();
            List<DynamicObject> value = next.getValue();
            if (value.size() > 1) {
                needDisable.addAll(value.subList(1,value.size()));
            }
            needEnable.add(value.get(0));
            List<DynamicObject> dynamicObjects = otherUnSelectData.get(next.getKey());
            if (dynamicObjects != null && dynamicObjects.size() > 0) {
                needDisable.addAll(dynamicObjects);
            }
        }
        return Pair.of(needDisable, needEnable);
    }

    private void setReReportTypeEnable(){
        // Runs after the enable operation and uses the selection still shown in the grid, so it
        // gets the same split the validator checked. With no selection both lists are empty and no
        // row changes.
        Pair<Boolean, Map<Integer, DynamicObject>> entrySelectedRows = this.getEntrySelectedRows("applyrereportentry");
        Map<Integer, DynamicObject> selectedMap = entrySelectedRows.getRight();
        List<DynamicObject> selectedList = new ArrayList<>(selectedMap.values());

        Pair<List<DynamicObject>, List<DynamicObject>> listListPair = buildEnableAndDisableData(selectedList);
        List<DynamicObject> needDisable = listListPair.getLeft();
        List<DynamicObject> needEnable = listListPair.getRight();
        DynamicObjectCollection allDataColl = this.getModel().getEntryEntity("applyrereportentry");
        // Rows are matched by contains() against the entry collection. Rows in neither list keep
        // their status.
        for (int i = 0; i < allDataColl.size(); i++) {
            if (needDisable.size() > 0 && needDisable.contains(allDataColl.get(i))) {
                this.getModel().setValue("rereporttypestatus", "disable", i);
            } else if (needEnable.size() > 0 && needEnable.contains(allDataColl.get(i))) {
                this.getModel().setValue("rereporttypestatus", "enable", i);
            }
        }
        getView().showSuccessNotification(ResManager.loadKDString("启用成功。", "BodySysManageEdit_4", "tmc-fpm-formplugin", new Object[0]));
    }

    /**
     * Writes the status to each row index the grid reports as selected.
     */
    private void setItemStatus(String status) {
        EntryGrid control = getView().getControl("applyrereportentry");
        int[] selectRows = control.getSelectRows();
        for (int selectRow : selectRows) {
            getModel().setValue("rereporttypestatus", status, selectRow);
        }
    }

    /**
     * Writes only the boolean flag. The text column beside it is filled in afterBindData.
     */
    private void setIsSum(Boolean isSum) {
        EntryGrid control = getView().getControl("applyrereportentry");
        int[] selectRows = control.getSelectRows();
        for (int selectRow : selectRows) {
            getModel().setValue("issumreport", isSum, selectRow);
        }
    }

    /**
     * Returns a flag and a map from grid row index to that row's entity. An empty selection shows
     * the tip here and returns false with an empty map, so callers only need to cancel.
     */
    private Pair<Boolean, Map<Integer, DynamicObject>> getEntrySelectedRows(String entryName) {
        EntryGrid control = getView().getControl(entryName);
        int[] selectRows = control.getSelectRows();
        Map<Integer, DynamicObject> selectedMap = new HashMap<>(10);
        if (selectRows.length == 0) {
            getView()
                    .showTipNotification(ResManager.loadKDString("请选择一行进行操作。", "BodySysManageEdit_0", "tmc-fpm-formplugin", new Object[0]));
            return Pair.of(false, selectedMap);
        }
        for (int selectRow : selectRows) {
            selectedMap.put(selectRow,getModel().getEntryRowEntity(entryName,selectRow));
        }
        return Pair.of(true, selectedMap);
    }

    /**
     * Limits the org picker to the orgs the current user is authorized for, in this app and form,
     * under the given permission item. The filter is set each time the picker opens, so the list
     * follows the user's current rights.
     */
    protected void initOrgF7() {
        BasedataEdit orgBE = this.getControl("org");
        orgBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<Long> orgIds = TmcOrgDataHelper.getAuthorizedBankOrgId(
                    RequestContext.get().getCurrUserId(),
                    showParameter.getAppId(),
                    "fpm_bodysysmanage",
                    "47150e89000000ac");
            QFilter idQFilter = new QFilter("id","in",orgIds);
            showParameter.getListFilterParameter().setFilter(idQFilter);
        });
    }

    protected void initReportF7() {
        BasedataEdit reportBE = this.getControl("rerporttype");
        reportBE.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Offers only enabled report types, leaving out any already used in the entry, so one
            // type cannot be added twice. The used ids are read again each time the picker opens.
            showParameter.setCaption(ResManager.loadKDString("请选择编报类型","BodySysManageEdit_8", "tmc-fpm-formplugin", new Object[0]));
            QFilter qFilter = new QFilter("enable", "=", "1");
            DynamicObjectCollection reReportTypeColl = this.getModel().getDataEntity(true).getDynamicObjectCollection("applyrereportentry");
            List<Object> idList = reReportTypeColl.stream().filter(item -> item.getDynamicObject("rerporttype") != null).map(item -> item.getDynamicObject("rerporttype").getPkValue()).collect(Collectors.toList());
            if (!CollectionUtils.isEmpty(idList)) {
                qFilter.and(new QFilter("id", "not in", idList));
            }
            showParameter.getListFilterParameter().setFilter(qFilter);
        });
    }

    private void initCombo() {
        // Fills the org-control combo from OrgControlEnum, with each item's name as the caption
        // and its code as the value.
        ComboEdit orgControl = (ComboEdit) getView().getControl("orgcontrol");
        List<ComboItem> orgControlItemList = Arrays.stream(OrgControlEnum.values())
                .map(item -> new ComboItem(new LocaleString(item.getName()), item.getCode()))
                .collect(Collectors.toList());
        orgControl.setComboItems(orgControlItemList);
    }

    /**
     * Fills the source and app type fields from the app the form was opened in.
     */
    private void setAppInfo() {
        // The app type comes from the id of the app the form was opened in. For an unknown app
        // neither the source nor the app type fields are set.
        String appId = this.getView().getFormShowParameter().getAppId();
        AppTypeEnum appTypeEnum = AppTypeEnum.getByCode(appId);
        if (appTypeEnum == null) {
            return;
        }
        this.getModel().setValue("source", BodySystemSourceEnum.MANUAL.getValue());
        this.getModel().setValue("apptype", appTypeEnum.getCode());
        this.getModel().setValue("apptypevalue", appTypeEnum.getValue());
    }
}
