/*
 * Drives the edit form for a subject member in the "fpm_member" dimension, keeping flow, cash-flow
 * attribute, parent and period-link fields consistent. Form events run in the platform's order:
 * listeners and F7 filters are registered first, then a new record may be preset from its parent,
 * then bound data is adjusted for edit mode and the CFF app. A formula button opens a modal
 * formula editor whose result comes back through closedCallBack. The page cache carries a parent
 * member id, both from the parent view into a new record and from one save to the next "new" on
 * the same view.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.common.enums.AppTypeEnum;
import kd.tmc.fpm.common.enums.BeginOrEndMarkEnum;
import kd.tmc.fpm.common.enums.CashFlowAttrEnum;
import kd.tmc.fpm.common.enums.FlowEnum;
import kd.tmc.fpm.common.enums.WaysEnum;

/**
 * 科目成员编辑
 */
public class MemberSubjectEditPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
        // Both "formula" and "flow" get click listeners, but click() only acts on "formula".
        this.addClickListeners("formula", "flow");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Attaches the F7 listeners; their lambdas read the model's current data entity each time
        // a picker opens or closes.
        this.initF7();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Only the first change entry's new value is read, so a change affecting several rows is
        // handled as if it had one value.
        String name = e.getProperty().getName();
        ChangeData[] changeData = e.getChangeSet();
        Object newValue = changeData[0].getNewValue();
        // Picking a flow resets the cash-flow attribute: a balance flow gets OTHER, and any other
        // flow gets BUSINESS.
        if ("flow".equals(name)) {
            if (FlowEnum.BALANCE.getValue().equals(newValue)) {
                this.getModel().setValue("cashflowattr", CashFlowAttrEnum.OTHER.getValue());
            } else {
                // 非余额流向默认带入经营活动现金流属性
                this.getModel().setValue("cashflowattr", CashFlowAttrEnum.BUSINESS.getValue());
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView parentView = this.getView().getParentView();
        // Without a parent view there is no page cache to read a preset parent from, so the new
        // record stays blank.
        if (null == parentView) {
            return;
        }
        // The parent view's page cache may hold the id of the member this one is created under.
        String subjectId = this.getView().getParentView().getPageCache().get("cache_subjectmember_id");
        if (null != subjectId) {
            // That member's flow is copied so a child starts with its parent's flow; if the id
            // matches no row, nothing is preset.
            DynamicObject parentSubject = QueryServiceHelper.queryOne("fpm_member", "id,flow", new QFilter[]{new QFilter("id", "=", Long.parseLong(subjectId))});
            if (Objects.nonNull(parentSubject)) {
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "flow", parentSubject.getString("flow"));
                TmcViewInputHelper.setValWithoutDataChanged(this.getModel(), "parent", Long.parseLong(subjectId));
            }
        }
        // The key is removed even when no row was found, so a later new record from the same
        // parent view does not get the same parent again.
        this.getView().getParentView().getPageCache().remove("cache_subjectmember_id");
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 编辑非末级科目时，计算方式下拉框去掉明细上报
        OperationStatus opStatus = this.getView().getFormShowParameter().getStatus();
        // This branch runs only when the form opens in EDIT status; a new record keeps every
        // calculation method.
        if (opStatus.toString().equals("EDIT")) {
            boolean isleaf = (Boolean) this.getModel().getValue("isleaf");
            if (!isleaf) {
                // A non-leaf subject cannot use detailed reporting, so the combo is rebuilt with
                // every WaysEnum value except DETAILED_REPORT, keeping enum order.
                ComboEdit waysCombo = (ComboEdit) this.getControl("ways");
                WaysEnum[] waysEnums = WaysEnum.values();
                List<ComboItem> items = new ArrayList(waysEnums.length - 1);
                for (WaysEnum ways : waysEnums) {
                    if (!ways.getValue().equals(WaysEnum.DETAILED_REPORT.getValue())) {
                        items.add(new ComboItem(new LocaleString(ways.getName()), ways.getValue()));
                    }
                }
                waysCombo.setComboItems(items);
            }
            this.initLinkEndSubject();
        }

        // Read-only mode applies when the form is opened from the CFF app but the subject's body
        // system has a different app type value.
        boolean isCff = AppTypeEnum.CFF.getCode().equals(this.getView().getFormShowParameter().getAppId());
        int appTypeValue = this.getModel().getDataEntity().getInt("bodysystem.apptypevalue");
        if (isCff && !AppTypeEnum.CFF.getValue().equals(appTypeValue)) {
            // CFF 应用下查看非 CFF 体系的科目时只读
            this.getView().setEnable(false, "cashflowattr", "flow", "beginorendmark", "ways", "formula");
            this.getView().setVisible(false, "bar_save");
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("formula".equals(key)) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            parameter.setFormId("fpm_subjectformula");
            // This cast assumes "bodysysmanage" is set; its primary key is passed to the formula
            // editor as "model".
            Object modelId = ((DynamicObject) this.getModel().getValue("bodysysmanage")).getPkValue();
            // The stored expression comes from "formulavalue_tag", which closedCallBack keeps
            // equal to "formulavalue", and "formula" holds its readable description.
            Object express = this.getModel().getValue("formulavalue_tag");
            Object expressDesc = this.getModel().getValue("formula");
            Object subjectId = this.getModel().getValue("id");
            DynamicObject subjectDim = (DynamicObject) this.getModel().getValue("dimension");
            String rootName;
            // Only under CFF is the caption set and the root node named from the dimension's
            // "cffname"; otherwise the root node uses the dimension's "name".
            if (AppTypeEnum.CFF.getCode().equals(this.getView().getFormShowParameter().getAppId())) {
                // CFF 应用取维度的 cffname 作为根节点名称
                parameter.setCaption(ResManager.loadKDString("计算公式设置", "MemberSubjectEditPlugin_1", "tmc-fpm-formplugin"));
                rootName = subjectDim.getString("cffname");
            } else {
                rootName = subjectDim.getString("name");
            }
            parameter.setCustomParams(new HashMap<String, Object>() {
                private static final long serialVersionUID = 1L;

                {
                    this.put("model", modelId);
                    this.put("id", subjectId);
                    this.put("express", express);
                    this.put("expressDesc", expressDesc);
                    this.put("rootName", rootName);
                }
            });
            // The action id must match the one checked in closedCallBack, or the editor's result
            // is dropped.
            parameter.setCloseCallBack(new CloseCallBack(this, "close_formulaedit"));
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent ccevt) {
        super.closedCallBack(ccevt);
        String actionId = ccevt.getActionId();
        if ("close_formulaedit".equals(actionId)) {
            Map<String, String> returnData = (Map) ccevt.getReturnData();
            // A null return means the editor closed without returning data, so the current formula
            // stays.
            if (null == returnData) {
                return;
            }
            String descript = returnData.get("expressiondesc");
            // Descriptions longer than 1000 characters are cut to the first 997; for example, 1200
            // characters become 997, and a 1000-character text is kept whole.
            this.getModel().setValue("formula", descript.length() > 1000 ? descript.substring(0, 997) : descript);
            // The raw expression goes into both fields so the next formula click reopens the
            // editor with it.
            this.getModel().setValue("formulavalue", returnData.get("expression"));
            this.getModel().setValue("formulavalue_tag", returnData.get("expression"));
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String opKey = afterDoOperationEventArgs.getOperateKey();
        switch (opKey) {
            case "save":
                // After a save, the saved member's parent id is stored (null if it has no parent)
                // for a following "new" on this view.
                DynamicObject parentMember = (DynamicObject) this.getModel().getValue("parent");
                this.getView().getPageCache().put("cache_subjectmember_upid", (String) Optional.ofNullable(parentMember)
                        .map(o -> o.getString("id")).orElseGet(() -> null));
                break;
            case "new":
                String subjectId = this.getView().getPageCache().get("cache_subjectmember_upid");
                // On "new", a stored parent id is set by key, then read back as a member object to
                // copy its flow into the new record.
                Optional.ofNullable(subjectId).ifPresent(o -> {
                    this.getModel().setValue("parent", o);
                    DynamicObject parent = (DynamicObject) this.getModel().getValue("parent");
                    if (null != parent) {
                        this.getModel().setValue("flow", parent.getString("flow"));
                    }
                    this.getModel().setValue("parent", parent);
                });
                // The stored id is used once; a second "new" gets no preset parent.
                this.getPageCache().remove("cache_subjectmember_upid");
                break;
            default:
                break;
        }
    }

    /**
     * 加载关联本期初科目的期末科目
     */
    private void initLinkEndSubject() {
        DynamicObject dataEntity = this.getModel().getDataEntity();
        // Forms whose entity has no "beginorendmark" property skip the lookup, since reading it
        // would fail.
        boolean containBeginMarkProp = dataEntity.getDataEntityType().getProperties().containsKey("beginorendmark");
        if (!containBeginMarkProp) {
            return;
        }
        String beginMarkStr = dataEntity.getString("beginorendmark");
        PeriodDirection beginMark = ITypeEnum.getByNumber(beginMarkStr, PeriodDirection.class);
        // Only a beginning-period subject can be linked by end subjects; an unknown or ending mark
        // leaves "linkendsubject" untouched.
        if (Objects.isNull(beginMark) || !beginMark.isBeginning()) {
            return;
        }
        long subjectId = dataEntity.getLong("id");
        // Finds every member whose "linksubject" points to this subject, that is, the end subjects
        // linked to it.
        List<Object> ids = QueryServiceHelper.queryPrimaryKeys("fpm_member",
                new QFilter[]{new QFilter("linksubject.id", "=", subjectId)}, null, -1);
        if (CollectionUtils.isEmpty(ids)) {
            return;
        }

        // Keys are turned into Long through their text form, whatever numeric type the query
        // returns.
        List<Long> pkValues = ids.stream()
                .map(item -> Long.parseLong(item.toString()))
                .collect(Collectors.toList());

        // The field is filled without the normal change path, so loading the form does not mark it
        // as edited.
        TmcViewInputHelper.setValWithoutDataChanged(this.getModel(),
                "linkendsubject", pkValues.toArray(new Long[]{}));
    }

    private void initF7() {
        IDataModel model = this.getModel();
        // 选择关联期初科目
        BasedataEdit linkSubjectEdit = (BasedataEdit) this.getControl("linksubject");
        linkSubjectEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Candidates for the linked beginning subject must have balance flow, a begin-period
            // mark, this member's dimension type and this member's body system.
            QFilter filter = new QFilter("flow", "=", FlowEnum.BALANCE.getValue());
            // 期初科目
            filter.and("beginorendmark", "=", BeginOrEndMarkEnum.BEGIN_PERIOD.getValue());
            // 维度类型
            filter.and("dimtype", "=", model.getValue("dimtype"));
            // 科目体系
            filter.and("bodysystem", "=", model.getDataEntity().getDynamicObject("bodysystem").getPkValue());
            showParameter.getListFilterParameter().setFilter(filter);
        });
        // 上级科目添加F7过滤
        BasedataEdit linkParentEdit = (BasedataEdit) this.getControl("parent");
        linkParentEdit.addBeforeF7SelectListener(beforeF7SelectEvent -> {
            String flow = model.getDataEntity().getString("flow");
            // The parent filter depends on flow, so the picker is cancelled with a message until a
            // flow is chosen.
            if (EmptyUtil.isBlank(flow)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择流向", "MemberSubjectEditPlugin_0", "tmc-fpm-formplugin"));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 启用的
            QFilter filter = new QFilter("enable", "=", "1");
            // 排除计算方式为 3 的科目
            filter.and("ways", "!=", "3");
            // 流向与本科目相同或为余额
            List<String> parentFlowList = FlowEnum.BALANCE.getValue().equals(flow)
                    ? Collections.singletonList(flow) : Arrays.asList(flow, FlowEnum.BALANCE.getValue());
            filter.and("flow", "in", parentFlowList);
            showParameter.getListFilterParameter().setFilter(filter);
        });
        linkSubjectEdit.addAfterF7SelectListener(afterF7SelectEvent -> {
            // The chosen id comes from the first selected row or, failing that, from typed input;
            // it stays null when neither is there.
            Long subjectId = null;
            ListSelectedRowCollection listSelectedRowCollection = afterF7SelectEvent.getListSelectedRowCollection();
            if (CollectionUtils.isNotEmpty(listSelectedRowCollection)) {
                ListSelectedRow listSelectedRow = listSelectedRowCollection.get(0);
                subjectId = Long.parseLong(listSelectedRow.getPrimaryKeyValue().toString());
            } else if (Objects.nonNull(afterF7SelectEvent.getInputValue())) {
                subjectId = Long.parseLong(afterF7SelectEvent.getInputValue().toString());
            }

            String prop = String.join(",", "number", "name", "linksubject.number", "linksubject.name");
            // Looks for another member in the same body system that already links to the chosen
            // beginning subject.
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("fpm_member", prop,
                    new QFilter[]{new QFilter("linksubject", "=", subjectId),
                            new QFilter("bodysysmanage", "=", model.getDataEntity().getDynamicObject("bodysystem").getPkValue())});
            if (Objects.nonNull(dynamicObject)) {
                String repeatNumber = dynamicObject.getString("number");
                String number = model.getDataEntity().getString("number");
                // A match with this member's own number is allowed; any other match breaks the
                // rule of one end subject per beginning subject, so an error is shown and the link
                // is cleared.
                if (!EmptyUtil.equals(repeatNumber, number)) {
                    String msg = ResManager.loadKDString("保存失败，期初科目“%1$s”已被“%2$s”关联，系统限制同一个期初科目仅允许被一个期末计划科目关联，请确认相关配置。",
                            "SubjectMemberEditPlugin_05", "tmc-fpm-formplugin");
                    String beginName = dynamicObject.getString("linksubject.number") + dynamicObject.getString("linksubject.name");
                    String endName = repeatNumber + dynamicObject.getString("name");
                    this.getView().showErrorNotification(String.format(msg, beginName, endName));
                    this.getView().getModel().setValue("linksubject", null);
                }
            }
        });
    }
}
