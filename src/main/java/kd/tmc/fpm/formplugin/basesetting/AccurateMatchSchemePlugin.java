/*
 * Edits an exact-match scheme that pairs a field on our side with a field on the other side, and
 * hands the result back to the form that opened it. On creation, it loads the fund plan system
 * named by pass_param_system and builds both field drop-downs from its dimensions. It then refills
 * the rows from a serialized scheme if one was passed, and otherwise sets defaults on the first
 * row. The purpose parameter decides which controls are hidden or locked. On a successful confirm,
 * the rows are validated in order, and the first failure stops with a notification and keeps the
 * form open. A valid scheme is returned to the parent and the form closes.
 */
package kd.tmc.fpm.formplugin.basesetting;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.MemberType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.common.enums.InternalCancelRulePurposeEnum;
import kd.tmc.fpm.common.enums.MatchRelationEnum;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

import org.apache.commons.collections.CollectionUtils;

public class AccurateMatchSchemePlugin extends AbstractBasePlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter fsp = this.getView().getFormShowParameter();
        // A missing pass_param_system falls back to id 0. Any value present must parse as a long,
        // or Long.valueOf throws.
        Long systemId = Optional.ofNullable(fsp.getCustomParams().get("pass_param_system"))
                .map(value -> Long.valueOf(value.toString())).orElse(0L);
        FundPlanSystem fundPlanSystem = new DimensionRepository().loadSystem(systemId);
        String purpose =(String) fsp.getCustomParams().get("pass_param_purpose");
        // 设置下拉
        initDownBox(fundPlanSystem, purpose);

        // 初始化从外面传过来的参数
        Object o = fsp.getCustomParams().get("pass_param_accuratematchscheme");
        // initialDefVal is true only when no scheme was passed. The later steps write defaults
        // into row 0 only in that case, so restored values are never overwritten.
        boolean initialDefVal = EmptyUtil.isEmpty(o);
        if (!initialDefVal){
            // initParameters deletes all rows, including the row-0 defaults set while filling the
            // drop-downs, before it refills from the passed scheme.
            initParameters(o.toString());
        }
        // 往来组织标识的默认值及可见/可编辑状态
        initCorrespondenceOrg(purpose, initialDefVal);
        // 内部审计场景下不能修改 匹配关系/字段属性，并初始化默认值
        initMatchAttrAndRelationComboItemIfInnerAudit(purpose, initialDefVal);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operateKey = event.getOperateKey();
        // Only a successful confirm operation triggers validation and return. Other operations are
        // left to the base plugin.
        if(operateKey.equals("confirm") && event.getOperationResult().isSuccess()) {
            DynamicObjectCollection schemeEntryDys = this.getModel().getDataEntity().getDynamicObjectCollection("entryentity");
            if (EmptyUtil.isEmpty(schemeEntryDys)){
                this.getView().showErrorNotification(
                        ResManager.loadKDString("填写配置方案信息。", "AccurateMatchSchemePlugin_01", "tmc-fpm-formplugin"));
                return;
            }
            AccurateMatchScheme scheme = new AccurateMatchScheme();
            DynamicObject oneDy = (DynamicObject) schemeEntryDys.get(0);
            FormShowParameter fsp = this.getView().getFormShowParameter();
            Long systemId = Optional.ofNullable(fsp.getCustomParams().get("pass_param_system"))
                    .map(value -> Long.valueOf(value.toString())).orElse(0L);
            FundPlanSystem fundPlanSystem = new DimensionRepository().loadSystem(systemId);
            // The map keys match the combo item values built in initOtherSideField and
            // initOurSideField: a dimension's number, or its detail dimension type number for
            // detail dimensions. This lets each stored row value be resolved back to its
            // Dimension.
            Map<String, Dimension> mappingMap = new HashMap<>(16);
            for (Dimension dimension : fundPlanSystem.getDimList()) {
                String key = dimension.getNumber();
                if (dimension.getDimType() == DimensionType.DETAILDIM) {
                    key = dimension.getDetailDimType().getNumber();
                }
                mappingMap.put(key, dimension);
            }
            String oneOurSideField = Optional.ofNullable(oneDy.getString("entry_our_match_field")).map(mappingMap::get).map(Dimension::getName).orElse("");
            String oneOtherSideField = Optional.ofNullable(oneDy.getString("entry_other_match_field")).map(mappingMap::get).map(Dimension::getName).orElse("");
            String oneRelation = Optional.ofNullable(oneDy.getString("entry_match_relation")).map(MatchRelationEnum::getDescName).orElse("");
            // The scheme name is built from the first row only. For example, our-side name A,
            // relation description B and other-side name C give 'A' B 'C'. A missing field yields
            // an empty quoted part, as in '' B 'C'.
            scheme.setName(String.format("'%1$s' %2$s '%3$s'", oneOurSideField, oneRelation, oneOtherSideField));
            int correspondenceOrgUniqueFlag = 0;
            List<AccurateMatchScheme.AccurateMatchSchemeEntry> schemeEntries = new ArrayList<>(schemeEntryDys.size());
            Map<String, Integer> ourSideMap = new HashMap<>(16);
            Map<String, Integer> otherSideMap = new HashMap<>(16);
            // The checks run row by row in this order: duplicate our-side field, duplicate
            // other-side field, same field on both sides, then text field matched by number. The
            // first failing row stops the whole confirm.
            for (int i = 0; i < schemeEntryDys.size(); i++) {
                DynamicObject entry = (DynamicObject)schemeEntryDys.get(i);
                AccurateMatchScheme.AccurateMatchSchemeEntry schemeEntry = new AccurateMatchScheme.AccurateMatchSchemeEntry();
                // 本方分录不能重复
                String ourSideField = entry.getString("entry_our_match_field");
                Integer row1 = ourSideMap.get(ourSideField);
                // The map stores 1-based row numbers, so the message cites both rows. For example,
                // if rows 1 and 3 share an our-side field, the check fires at i = 2 and reports
                // rows 3 and 1.
                if (EmptyUtil.isNoEmpty(row1)){
                    ComboEdit comboEdit = (ComboEdit) this.getControl("entry_our_match_field");
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("请确认第“%1$s”行及第“%2$s”行分录中，%3$s设置不允许重复。", "AccurateMatchSchemePlugin_04", "tmc-fpm-formplugin"),
                            (i + 1),
                            row1,
                            comboEdit.getProperty().getDisplayName().getLocaleValue()
                    ));
                    return;
                }
                ourSideMap.put(ourSideField, (i + 1));
                // 对方分录不能重复
                String otherSideField = entry.getString("entry_other_match_field");
                Integer row2 = otherSideMap.get(otherSideField);
                if (EmptyUtil.isNoEmpty(row2)){
                    ComboEdit comboEdit = (ComboEdit) this.getControl("entry_other_match_field");
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("请确认第“%1$s”行及第“%2$s”行分录中，%3$s设置不允许重复。", "AccurateMatchSchemePlugin_04", "tmc-fpm-formplugin"),
                            (i + 1),
                            row2,
                            comboEdit.getProperty().getDisplayName().getLocaleValue()
                    ));
                    return;
                }
                otherSideMap.put(otherSideField, (i + 1));
                // 本方反方不能相同
                if (ourSideField.equals(otherSideField)){
                    this.getView().showErrorNotification(
                            String.format(
                                    ResManager.loadKDString("保存失败。第“%1$s”行分录中，本方及对方匹配的维度/字段不允许设置为同一个。请确认。", "AccurateMatchSchemePlugin_03", "tmc-fpm-formplugin"),
                                    (i + 1)
                            ));
                    return;
                }
                schemeEntry.setRelation(MatchRelationEnum.getRelation(entry.getString("entry_match_relation")));
                String attr = entry.getString("entry_match_attr");
                // A row value that is not a key of mappingMap, such as a blank field, stops the
                // confirm with a notification.
                Dimension ourSideDimension = mappingMap.get(ourSideField);
                Dimension otherSideDimension = mappingMap.get(otherSideField);
                if (ourSideDimension == null || otherSideDimension == null){
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("保存失败。第“%1$s”行分录中，本方及对方匹配的维度/字段不允许为空，请确认。", "AccurateMatchSchemePlugin_06", "tmc-fpm-formplugin"),
                            (i + 1)
                    ));
                    return;
                }
                // 纯文本类型字段不允许按编码匹配
                if ((ourSideDimension.getMemberType() == MemberType.TEXT || otherSideDimension.getMemberType() == MemberType.TEXT) && "number".equals(attr)){
                    this.getView().showErrorNotification(String.format(
                            ResManager.loadKDString("保存失败。第“%1$s”行分录中，交易双方的匹配所配置字段存在纯文本类型，不允许通过“编码”匹配，请确认。", "AccurateMatchSchemePlugin_05", "tmc-fpm-formplugin"),
                            (i + 1)
                    ));
                    return;
                }

                boolean isCorrespondenceOrg = entry.getBoolean("entry_correspondence_org");
                schemeEntry.setCorrespondenceOrg(isCorrespondenceOrg);
                if (isCorrespondenceOrg){
                    correspondenceOrgUniqueFlag++;
                }
                schemeEntry.setAttr(attr);
                schemeEntry.setOtherSideField(otherSideField);
                schemeEntry.setOurSideField(ourSideField);
                schemeEntries.add(schemeEntry);
            }
            // Exactly one row must be marked as the correspondence organisation. Both zero rows
            // and two or more rows fail here, after every row has passed the per-row checks.
            if (CollectionUtils.isNotEmpty(schemeEntryDys) && correspondenceOrgUniqueFlag != 1){
                this.getView().showErrorNotification(
                        ResManager.loadKDString("保存失败，请设置唯一的一组匹配字段记录作为往来组织标识。",
                                "AccurateMatchSchemePlugin_02", "tmc-fpm-formplugin"));
                return;
            }
            scheme.setSchemeEntrys(schemeEntries);
            // The parent receives the AccurateMatchScheme object itself, and closing the form
            // follows only after a successful validation.
            this.getView().returnDataToParent(scheme);
            this.getView().close();
        }
    }
    private void initParameters(String json){
        AccurateMatchScheme scheme = FpmSerializeUtil.deserialize(json, AccurateMatchScheme.class);
        List<AccurateMatchScheme.AccurateMatchSchemeEntry> schemeEntrys = scheme.getSchemeEntrys();
        // 回填数据
        if (CollectionUtils.isEmpty(schemeEntrys)){
            return;
        }
        // 要删除多余的行
        this.getModel().deleteEntryData("entryentity");
        List<Map<String, Object>> entryValueMap = schemeEntrys.stream().map(schemeItem -> {
            Map<String, Object> params = new HashMap<>();
            params.put("entry_our_match_field", schemeItem.getOurSideField());
            // getRelation() is assumed non-null for each passed entry, since its relation code is
            // read directly to refill the row.
            params.put("entry_match_relation", schemeItem.getRelation().getRelation());
            params.put("entry_other_match_field", schemeItem.getOtherSideField());
            params.put("entry_match_attr", schemeItem.getAttr());
            params.put("entry_correspondence_org", schemeItem.isCorrespondenceOrg());
            return params;
        }).collect(Collectors.toList());
        // All passed rows are written in one batch, and updateView then refreshes the entry grid
        // to show them.
        TmcViewInputHelper.batchFillEntity(
                "entryentity",
                (AbstractFormDataModel) this.getModel(),
                entryValueMap
        );
        this.getView().updateView("entryentity");
    }

    private void initDownBox(FundPlanSystem fundPlanSystem, String purpose) {
        initOurSideField(fundPlanSystem, purpose);
        initOtherSideField(fundPlanSystem);
    }

    private void initOtherSideField(FundPlanSystem fundPlanSystem) {
        List<Dimension> dimList = new ArrayList<>(5);
        // Plain dimensions are offered on the other side except metric, period, currency, subject
        // and organisation dimensions.
        List<Dimension> dimensions = fundPlanSystem.getDimList().stream()
                .filter(o -> o.getDimType() != DimensionType.DETAILDIM && o.getDimType() != DimensionType.METRIC)
                .filter(o -> o.getDimType() != DimensionType.PERIOD && o.getDimType() != DimensionType.CURRENCY
                        && o.getDimType() != DimensionType.SUBJECTS && o.getDimType() != DimensionType.ORG)
                .collect(Collectors.toList());
        dimList.addAll(dimensions);

        // Detail dimensions are added only if they are visible and hold base data, multi base data
        // or text. Their combo value is the detail dimension type number rather than the dimension
        // number.
        List<Dimension> detailDimensions = fundPlanSystem.getDimList().stream()
                .filter(o -> o.getDimType() == DimensionType.DETAILDIM)
                .filter(Dimension::isVisible)
                .filter(o -> o.getMemberType() == MemberType.BASE_DATA || o.getMemberType() == MemberType.TEXT
                        || o.getMemberType() == MemberType.MUTI_BASE_DATA).collect(Collectors.toList());
        dimList.addAll(detailDimensions);
        List<ComboItem> comboItems = new ArrayList<>(dimList.size());
        dimList.forEach(o -> {
            String number = o.getNumber();
            if (o.getDimType() == DimensionType.DETAILDIM){
                DetailDimType detailDimType = o.getDetailDimType();
                number = detailDimType.getNumber();
            }
            ComboItem combo = new ComboItem(new LocaleString(o.getName()), number);
            comboItems.add(combo);
        });

        ComboEdit sourcebillCombo = (ComboEdit)getControl("entry_other_match_field");
        sourcebillCombo.setComboItems(comboItems);

        // The other side of row 0 defaults to the counterparty name detail dimension when the
        // system has a visible one of that kind. Otherwise the field stays empty.
        detailDimensions.stream()
                .filter(item -> item.getDetailDimType() == DetailDimType.COUNTERPARTY_NAME)
                .findFirst()
                .ifPresent(counterPartyNameDim -> {
                    this.getModel().setValue("entry_other_match_field", counterPartyNameDim.getDetailDimType().getNumber(), 0);
                });
    }

    private void initOurSideField(FundPlanSystem fundPlanSystem, String purpose) {
        Predicate<Dimension> filter = o -> o.getDimType() != DimensionType.DETAILDIM && o.getDimType() != DimensionType.METRIC &&
                o.getDimType() != DimensionType.PERIOD && o.getDimType() != DimensionType.CURRENCY
                && o.getDimType() != DimensionType.SUBJECTS;
        // This added condition makes the earlier exclusions redundant, so only organisation
        // dimensions reach the our-side drop-down.
        filter = filter.and(o -> o.getDimType() == DimensionType.ORG);
        List<Dimension> dimList = fundPlanSystem.getDimList().stream()
                .filter(filter).collect(Collectors.toList());
        List<ComboItem> comboItems = new ArrayList<>(dimList.size());
        for (Dimension dimension : dimList) {
            ComboItem combo = new ComboItem(new LocaleString(dimension.getName()), dimension.getNumber());
            comboItems.add(combo);
        }
        ComboEdit sourceBillCombo = (ComboEdit)getControl("entry_our_match_field");
        sourceBillCombo.setComboItems(comboItems);
        // Row 0 defaults to the organisation dimension number. Any passed scheme later replaces
        // this when its rows are restored.
        getModel().setValue("entry_our_match_field", DimensionType.ORG.getNumber(), 0);
    }
    private void initCorrespondenceOrg(String purpose, boolean initialDefVal){
        if (initialDefVal){
            // With no passed scheme, row 0 is marked as the correspondence organisation, which
            // satisfies the exactly-one rule on confirm.
            this.getModel().setValue("entry_correspondence_org", Boolean.TRUE, 0);
        }
        // In inner audit the flag column is hidden, but the row-0 default still applies, so the
        // confirm check can still pass.
        boolean visible = !InternalCancelRulePurposeEnum.INNER_AUDIT.getNumber().equals(purpose);
        this.getView().setVisible(visible, new String[]{"entry_correspondence_org"});
        // 内部取消 只能选择是
        boolean isInnerCancel = InternalCancelRulePurposeEnum.INNER_CANCEL.getNumber().equals(purpose);
        if (isInnerCancel){
            // For inner cancel only row 0's flag is locked. Rows added later remain editable.
            getView().setEnable(Boolean.FALSE, 0, new String[]{"entry_correspondence_org"});
        }
    }

    /**
     * 如果途径是 内部审计
     * 那么匹配关系 只能 等于
     * 字段属性 只能是编码
     * @param purpose
     */
    private void initMatchAttrAndRelationComboItemIfInnerAudit(String purpose, boolean initialDefVal){
        // Defaults are written only when no scheme was passed, but the lock on row 0's attribute
        // and relation always applies in inner audit.
        if (InternalCancelRulePurposeEnum.INNER_AUDIT.getNumber().equals(purpose)){
            if (initialDefVal){
                this.getModel().setValue("entry_match_attr", "number", 0);
                this.getModel().setValue("entry_match_relation", MatchRelationEnum.EQUAL.getRelation(), 0);
            }

            this.getView().setEnable(Boolean.FALSE, 0, new String[]{"entry_match_attr"});
            this.getView().setEnable(Boolean.FALSE, 0, new String[]{"entry_match_relation"});
        }
    }
}
