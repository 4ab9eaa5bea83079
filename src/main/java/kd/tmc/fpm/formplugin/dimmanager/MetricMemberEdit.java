/*
 * Drives the edit form for a metric member. It makes the type, use and data-type fields required.
 * It fills a new record with the number and system taken from the parent view's page cache. It
 * also narrows the use and data-type choices to what the chosen metric type allows. Changing
 * metrictype reruns the same three handlers that afterBindData runs for a new record, so both
 * paths keep the combos and the formula requirement in step. The formula button opens a modal
 * formula editor whose closed callback writes the description and expression back into two fields,
 * and save is refused once 20 non-preset metric members are stored for the system.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.common.enums.AppTypeEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MetricMemberDataTypeEnum;
import kd.tmc.fpm.common.enums.MetricMemberTypeEnum;
import kd.tmc.fpm.common.enums.MetricMemberUseTypeEnum;

import org.apache.commons.collections.MapUtils;

/**
 * 度量指标编辑页面插件
 */
public class MetricMemberEdit extends AbstractBasePlugIn {
    /**
     * Registers the click on computeformula so that click() receives it; without this the formula
     * editor could not be opened.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("computeformula");
    }

    /**
     * Makes metrictype, metricuse and metricdatatype required on every load, whatever the status;
     * the formula field's requirement is set separately by handleFormulaMustInput.
     */
    @Override
    public void initialize() {
        super.initialize();
        FieldEdit fieldEdit = (FieldEdit) this.getControl("metrictype");
        fieldEdit.setMustInput(true);
        FieldEdit metricUse = (FieldEdit) this.getControl("metricuse");
        metricUse.setMustInput(true);
        FieldEdit dataType = (FieldEdit) this.getControl("metricdatatype");
        dataType.setMustInput(true);
    }

    /**
     * Runs only when a new data object is created, so number, bodysystem and dimension are
     * prefilled from the parent view before afterBindData adjusts the combos.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        getAndSetSysId();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // For a new record the combos are narrowed first and the defaults are written afterwards.
        // Setting metricdatatype to MONEY here keeps that default even when no metric type is
        // chosen yet and handleMetricDataType returns early.
        if (OperationStatus.ADDNEW == status) {
            handleMetricUseComboList();
            handleMetricDataType();
            handleFormulaMustInput();
            this.getModel().setValue("metricdatatype", MetricMemberDataTypeEnum.MONEY.getValue());
            this.getModel().setValue("dimtype", DimsionEnums.METRIC.getNumber());
        }

        // In edit mode flexpanelap1 is locked when the record is enabled, or when it is disabled
        // but preset; only a disabled, non-preset record keeps the panel editable.
        if (OperationStatus.EDIT == status) {
            boolean enable = BaseEnableEnum.ENABLE.getValue().equals(this.getModel().getValue("enable"));
            if (enable) {
                this.getView().setEnable(Boolean.FALSE, "flexpanelap1");
            } else {
                Boolean isPreset = (Boolean) this.getModel().getValue("preset");
                if (isPreset) {
                    this.getView().setEnable(Boolean.FALSE, "flexpanelap1");
                }
            }
        }
        // Clears the dirty flag so the defaults written above do not mark the freshly opened form
        // as modified.
        this.getModel().setDataChanged(false);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change-set entry is read. An event whose new and old values are equal is
        // ignored, so setting the same metric type again does not rebuild the combos or reset the
        // data type to MONEY.
        String key = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();

        boolean valueEqual = Objects.equals(newValue, oldValue);
        if (valueEqual) {
            return;
        }
        // Only metrictype drives dependent fields; a change to any other property passes through
        // the switch with no effect.
        switch (key) {
            case "metrictype":
                handleMetricUseComboList();
                handleMetricDataType();
                handleFormulaMustInput();
                break;
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // The control key is lowercased before matching, so the case labels must be lowercase.
        String key = c.getKey().toLowerCase();
        switch (key) {
            case "computeformula":
                // bodysystem must be set before the button is used, because its primary key is
                // read directly as the model parameter. The stored expression and its readable
                // description are passed so the editor opens with the current formula.
                DynamicObject systemObject = (DynamicObject)this.getModel().getValue("bodysystem");
                Map<String, Object> params = new HashMap<>();
                params.put("model", systemObject.getPkValue());
                params.put("expression", this.getModel().getValue("computeformulavalue_tag"));
                params.put("expressiondesc", this.getModel().getValue("computeformula"));
                FormShowParameter formShowParameter = new FormShowParameter();
                // The editor form depends on the app: cff_valueformulaconfig under CFF,
                // fpm_valueformulaconfig otherwise. The callback id computeformula is the value
                // that closedCallBack matches on.
                formShowParameter.setFormId(isCff()?"cff_valueformulaconfig":"fpm_valueformulaconfig");
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "computeformula"));
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
                formShowParameter.setCaption(ResManager.loadKDString("计算公式编辑", "MetricMemberEdit_00", "tmc-fpm-formplugin", new Object[0]));
                formShowParameter.setCustomParams(params);
                this.getView().showForm(formShowParameter);

                break;
             default:
                break;
        }
    }

    /**
     * True when the form was opened with the CFF app's code as its app id;
     * handleMetricUseComboList makes the same comparison inline.
     */
    private boolean isCff() {
        return AppTypeEnum.CFF.getCode().equals(this.getView().getFormShowParameter().getAppId());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 根据标识获取需要处理逻辑
        switch (actionId) {
            // Only the formula editor's callback id is handled; return data from any other id is
            // ignored.
            case "computeformula":
                handleValueFormulaCallback(closedCallBackEvent);
                break;
             default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        getModel().setDataChanged(getModel().getDataChanged());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();
        // Only save is checked. The count covers stored fpm_member rows of this system, other than
        // the record being saved, that are not preset and whose dimtype is METRIC. With 20 already
        // stored, save is cancelled and an
        // error is shown; with 19 it proceeds.
        if ("save".equals(operateKey)) {
            //新增 20 控制
            DynamicObject sys = (DynamicObject)this.getModel().getValue("bodysystem");
            QFilter filter = new QFilter("bodysystem", "=", sys.getPkValue());
            filter.and(new QFilter("preset", "=", false));
            filter.and(new QFilter("dimtype", "=", DimsionEnums.METRIC.getNumber()));
            filter.and(new QFilter("id", "!=", this.getModel().getDataEntity().getPkValue()));
            int count = TmcDataServiceHelper.count("fpm_member", new QFilter[]{filter});
            if (count >= 20) {
                getView().showErrorNotification(ResManager.loadKDString("新增度量及指标记录失败。当前体系下非预置指标数量不可超过20个，请确认。", "MetricMemberEdit_01", "tmc-fpm-formplugin", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * 从父页面缓存中获取编码和体系，并设置体系及度量维度
     */
    private boolean getAndSetSysId() {
        // Does nothing when there is no parent view. A missing cached system id stops after the
        // number is set, which leaves system and dimension empty.
        IFormView parentView = this.getView().getParentView();
        if (null != parentView) {
            String metricNumber = (String) parentView.getPageCache().get("MetricNumber");
            this.getModel().setValue("number", metricNumber);
            String modelId = (String) parentView.getPageCache().get("bodysystem.id");
            if (modelId == null) {
                return true;
            }
            // A multi-select system value arrives as a bracketed list, and only the first id is
            // kept; for example "[101, 202]" becomes "101".
            if (modelId.contains("[")) {//默认传进来为多选体系
                String[] modelIdArr = modelId.replace("[", "").replace("]", "").split(",");
                modelId = modelIdArr[0].trim();
            }
            this.getModel().setValue("bodysystem", modelId);

            // Looks up every fpm_dimension in this system whose base data is the METRIC dimension,
            // with no row limit, and takes the first key found. If none is found, dimension stays
            // unset; Long.valueOf requires the cached id to be numeric.
            List<Object> metricDimIds = QueryServiceHelper.queryPrimaryKeys("fpm_dimension", new QFilter[]{new QFilter("bodysystem", "=", Long.valueOf(modelId)), new QFilter("basedata", "=", DimsionEnums.METRIC.getNumber())}, null, -1);
            if (EmptyUtil.isNoEmpty(metricDimIds)) {
                this.getModel().setValue("dimension", metricDimIds.get(0));
            }
        }
        return false;
    }

    /**
     * 处理度量使用的数据列表
     */
    private void handleMetricUseComboList() {
        // Rebuilds the metricuse choices from scratch on each call. Under CFF the only choice is
        // FORECAST, whatever the metric type.
        ComboEdit metricUse = (ComboEdit) this.getControl("metricuse");
        List<ComboItem> comboItems = new ArrayList<>();
        if(AppTypeEnum.CFF.getCode().equals(this.getView().getFormShowParameter().getAppId())){
            comboItems.add(MetricMemberUseTypeEnum.convertCombo(MetricMemberUseTypeEnum.FORECAST));
            metricUse.setComboItems(comboItems);
            return;
        }
        // Otherwise both SELECT and ANALYSE are offered until a type is chosen. A BASE type then
        // narrows the list to ANALYSE, and an ANALYSE type narrows it to SELECT.
        comboItems.add(MetricMemberUseTypeEnum.convertCombo(MetricMemberUseTypeEnum.SELECT));
        comboItems.add(MetricMemberUseTypeEnum.convertCombo(MetricMemberUseTypeEnum.ANALYSE));
        metricUse.setComboItems(comboItems);
        MetricMemberTypeEnum memberType = getMetricMemberTypeEnum();
        if (memberType == null) {
            return;
        }
        if (MetricMemberTypeEnum.BASE == memberType) {
            comboItems.clear();
            comboItems.add(MetricMemberUseTypeEnum.convertCombo(MetricMemberUseTypeEnum.ANALYSE));
            metricUse.setComboItems(comboItems);
        } else if (MetricMemberTypeEnum.ANALYSE == memberType) {
            comboItems.clear();
            comboItems.add(MetricMemberUseTypeEnum.convertCombo(MetricMemberUseTypeEnum.SELECT));
            metricUse.setComboItems(comboItems);
        }
    }

    private MetricMemberTypeEnum getMetricMemberTypeEnum() {
        // Maps the stored metrictype value to its enum by code; an unset value is passed as the
        // text "null". Callers treat a null result as no type chosen.
        MetricMemberTypeEnum memberType
                = MetricMemberTypeEnum.getEnumByCode(String.valueOf(this.getModel().getValue("metrictype")));
        return memberType;
    }

    /**
     * 处理度量数据类型的数据列表
     */
    private void handleMetricDataType() {
        // The local named metricUse holds the metricdatatype combo. BASE allows only MONEY and
        // ANALYSE offers every data type, and both reset the value to MONEY; a null type leaves
        // the combo as it was.
        ComboEdit metricUse = (ComboEdit) this.getControl("metricdatatype");
        MetricMemberTypeEnum memberType = getMetricMemberTypeEnum();
        if (memberType == null) {
            return;
        }
        if (MetricMemberTypeEnum.BASE == memberType) {
            List<ComboItem> comboItems = new ArrayList<>();
            comboItems.add(MetricMemberDataTypeEnum.convertCombo(MetricMemberDataTypeEnum.MONEY));
            metricUse.setComboItems(comboItems);
            // The field is refreshed both before and after the value is set, so the client shows
            // the new item list and then the MONEY selection.
            this.getView().updateView("metricdatatype");
            this.getModel().setValue("metricdatatype", MetricMemberDataTypeEnum.MONEY.getValue());
            this.getView().updateView("metricdatatype");
        } else if (MetricMemberTypeEnum.ANALYSE == memberType) {
            List<ComboItem> comboItems = new ArrayList<>(MetricMemberDataTypeEnum.convertComboList());
            metricUse.setComboItems(comboItems);
            this.getView().updateView("metricdatatype");
            this.getModel().setValue("metricdatatype", MetricMemberDataTypeEnum.MONEY.getValue());
            this.getView().updateView("metricdatatype");
        }
    }

    /**
     * 计算公式字段值参数回调处理
     *
     * @param closedCallBackEvent 关闭事件对象
     */
    private void handleValueFormulaCallback(ClosedCallBackEvent closedCallBackEvent) {
        // A null or empty return leaves both formula fields unchanged. Otherwise the description
        // goes to computeformula and the raw expression to computeformulavalue_tag, mirroring the
        // parameters sent in click().
        Map<String, String> returnData = (Map<String, String>) closedCallBackEvent.getReturnData();
        if (MapUtils.isEmpty(returnData)) {
            return;
        }
        this.getModel().setValue("computeformula", returnData.get("expressiondesc"));
        this.getModel().setValue("computeformulavalue_tag", returnData.get("expression"));
    }

    /**
     * 计算公式是否必录
     */
    private void handleFormulaMustInput() {
        FieldEdit fieldEdit = (FieldEdit) this.getControl("computeformula");
        // The formula is required only for ANALYSE metrics. Any other type, including none chosen,
        // clears both the description and the expression, so switching away from ANALYSE discards
        // a formula already entered.
        if (getMetricMemberTypeEnum() == MetricMemberTypeEnum.ANALYSE) {
            fieldEdit.setMustInput(true);
        } else {
            this.getModel().setValue("computeformula", "");
            this.getModel().setValue("computeformulavalue_tag", "");
            fieldEdit.setMustInput(false);
        }
    }
}
