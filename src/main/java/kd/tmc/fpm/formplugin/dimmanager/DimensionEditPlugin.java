/*
 * Edit form for one budget dimension (fpm_dimension) that belongs to a body system. While the form
 * is opened it locks identity fields in edit mode, and it locks the reference field once members
 * exist. In add mode it takes the body system from the caller's custom parameters and fills in
 * defaults. Changes to memberfrom and relbasedata fill in the name, number, base type and
 * reference together. On save it picks a free custom slot for dimensionrel and copies the name
 * into cffname or the reverse, depending on the app. After any successful operation the form
 * closes.
 */
package kd.tmc.fpm.formplugin.dimmanager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcViewInputHelper;
import kd.tmc.fpm.common.enums.AppTypeEnum;
import kd.tmc.fpm.common.enums.CffDimensionEnum;
import kd.tmc.fpm.common.enums.DimMemberFromEnum;
import kd.tmc.fpm.common.enums.DimensionRelEnum;
import kd.tmc.fpm.common.enums.DimsionEnums;

/**
 * 预算维度编辑页面插件
 */
public class DimensionEditPlugin extends AbstractBasePlugIn {

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		FormShowParameter fsp = getView().getFormShowParameter();
		// Sets status without raising the data-changed flag, so opening the form does not count as
		// an edit.
		TmcViewInputHelper.setValWithoutDataChanged(getModel(), "status", "C");
		OperationStatus status = fsp.getStatus();

		if (OperationStatus.EDIT == status) {
			DynamicObject bodysystem = getSystem();
			String basedata = (String) getModel().getValue("basedata");
			// With no basedata the method returns before the field locking further down, so
			// basedata, number and the other identity fields stay editable.
			if (basedata == null) {
				return;
			}
			DimsionEnums dimEnums = DimsionEnums.getDimsionByNumber(basedata);
			if (DimsionEnums.ORG.getNumber().equals(dimEnums.getNumber())) {
				BasedataEdit basedataEdit = getControl("basedatabiz");
				basedataEdit.setMustInput(true);
				List<Long> tBodySystemList = new ArrayList<>();
				// For the org dimension, this collects the org ids of the current body system.
				// Existing members whose sourceid is outside that list lock basedatabiz. For
				// example, with system org 100 and members sourced from 100 and 200, the member
				// from 200 matches and the field is disabled.
				DynamicObjectCollection tBodySystems = QueryServiceHelper.query("fpm_bodysysmanage", "org.id",
						new QFilter[] { new QFilter("id", "=", bodysystem.getPkValue()) });
				for (DynamicObject tBodySystem : tBodySystems) {
					tBodySystemList.add(tBodySystem.getLong("org.id"));
				}
				QFilter tQFilter = new QFilter("bodysystem", "=", bodysystem.getPkValue())
						.and(new QFilter("dimtype", "=", dimEnums.getNumber()));
				tQFilter.and("sourceid", "not in", tBodySystemList);
				if (QueryServiceHelper.exists("fpm_member", new QFilter[] { tQFilter })) {
					getView().setEnable(Boolean.FALSE, "basedatabiz");
				}
			} else if (DimsionEnums.COMPANY.getNumber().equals(dimEnums.getNumber())) {
				// For the company dimension, any existing member of this type in the body system
				// locks basedatabiz.
				QFilter companyMemberFilter = new QFilter("bodysystem", "=", bodysystem.getPkValue()).and(
						new QFilter("dimtype", "=", dimEnums.getNumber()));
				if (QueryServiceHelper.exists("fpm_member", new QFilter[] { companyMemberFilter })) {
					getView().setEnable(Boolean.FALSE, "basedatabiz");
				}
			}

			// These fields are always locked in edit mode, whatever the dimension type, once
			// basedata is present.
			getView().setEnable(Boolean.FALSE, "basedata");
			getView().setEnable(Boolean.FALSE, "number");
			getView().setEnable(Boolean.FALSE, "memberfrom");
			getView().setEnable(Boolean.FALSE, "dimensionrel");
			getView().setEnable(Boolean.FALSE, "relbasedata");
		}
		else if (OperationStatus.ADDNEW == status) {
			// The caller must pass "bodysystem" in the custom parameters. It is written without
			// marking the form dirty, and basedatabiz starts disabled.
			Map<String, Object> customParams = fsp.getCustomParams();
			Object modelId = customParams.get("bodysystem");
			TmcViewInputHelper.setValWithoutDataChanged(getModel(), "bodysystem", modelId);
			getView().setEnable(Boolean.FALSE, "basedatabiz");
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 判断「维度」操作状态
		OperationStatus status = getView().getFormShowParameter().getStatus();
		// Defaults apply only to new records. The setValue calls below mark the model as changed,
		// which is why the flag is reset at the end.
		if(status == OperationStatus.ADDNEW) {
			// 获取当前维度来源
			String memberFrom = (String) getModel().getValue("memberfrom");
			if(DimMemberFromEnum.CUSTOM.getCode().equals(memberFrom)) {// 自定义维度
				BasedataEdit relbasedata = (BasedataEdit) this.getControl("relbasedata");
				// 基础资料不是必录
				relbasedata.setMustInput(Boolean.FALSE);
				// 基础资料为空
				getModel().setValue("relbasedata", "");
				// 维度引用为空
				getModel().setValue("basedatabiz", "");
				// 维度基础类型为「自定义维度」
				getModel().setValue("basedata", DimsionEnums.CUSTOM.getNumber());
			}else {// 基础资料维度
				BasedataEdit relbasedata = (BasedataEdit) this.getControl("relbasedata");
				// 基础资料是必录
				relbasedata.setMustInput(Boolean.TRUE);
				// 基础资料为「组织」
				getModel().setValue("relbasedata", "bos_org");
				// 维度引用为「公司」
				getModel().setValue("basedatabiz", "08");
				// 维度名称为「公司」
				getModel().setValue("name", DimsionEnums.COMPANY.getName());
				// 智能财务名称为「公司」
				getModel().setValue("cffname", CffDimensionEnum.COMPANY.getName());
				// 维度编码为「公司」
				getModel().setValue("number", DimsionEnums.COMPANY.getNumber());
				// 维度基础类型为「公司」
				getModel().setValue("basedata", DimsionEnums.COMPANY.getNumber());
			}
		}
		// 数据变更标记置为false
		getModel().setDataChanged(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String key = e.getProperty().getName();
		// Only the first change entry is read, and it is compared by equals against the enum code.
		Object newValue = e.getChangeSet()[0].getNewValue();
		switch (key) {
		case "memberfrom":
			// A custom member source makes number mandatory and relbasedata optional, and clears
			// every field derived from a base data type so the user fills them in.
			if(DimMemberFromEnum.CUSTOM.getCode().equals(newValue)) {// 自定义维度
				TextEdit number = (TextEdit) this.getControl("number");
				// 编码设置为必录
				number.setMustInput(Boolean.TRUE);
				BasedataEdit relbasedata = (BasedataEdit) this.getControl("relbasedata");
				// 基础资料不是必录
				relbasedata.setMustInput(Boolean.FALSE);
				// 维度基础类型为「自定义维度」
				getModel().setValue("basedata", DimsionEnums.CUSTOM.getNumber());
				// 清空关联基础资料
				getModel().setValue("relbasedata", "");
				// 清空维度引用
				getModel().setValue("basedatabiz", "");
				// 清空维度名称
				getModel().setValue("name", new LocaleString());
				// 清空智能财务字段
				getModel().setValue("cffname", new LocaleString());
				// 清空维度编码
				getModel().setValue("number", "");
			}else {// 基础资料维度，默认为「公司」
				// Any other source defaults to the company dimension on the org base data type.
				// number becomes optional because it is filled in here.
				TextEdit number = (TextEdit) this.getControl("number");
				// 编码设置为非必录
				number.setMustInput(Boolean.FALSE);
				BasedataEdit relbasedata = (BasedataEdit) this.getControl("relbasedata");
				// 基础资料设置为必录
				relbasedata.setMustInput(Boolean.TRUE);
				// 基础资料为「组织」
				getModel().setValue("relbasedata", "bos_org");
				// 维度引用为「公司」
				getModel().setValue("basedatabiz", "08");
				// 维度名称为「公司」
				getModel().setValue("name", DimsionEnums.COMPANY.getName());
				// 维度编码为「公司」
				getModel().setValue("number", DimsionEnums.COMPANY.getNumber());
				// 维度基础类型为「公司」
				getModel().setValue("basedata", DimsionEnums.COMPANY.getNumber());
			}
			break;
		case "relbasedata":
			// A cleared base data selection leaves the derived fields as they are.
			if (Objects.isNull(newValue)) {
				return;
			}
			DynamicObject bosEntity = (DynamicObject) newValue;
			String number = bosEntity.getString("number");
			// Org maps to the company dimension and settlement type maps to its own preset
			// dimension. Any other base data becomes a custom dimension named and numbered after
			// the selected entity.
			if ("bos_org".equals(number)) {
				// 设置「维度引用」为公司
				getModel().setValue("basedatabiz", "08");
				// 维度名称为「公司」
				getModel().setValue("name", DimsionEnums.COMPANY.getName());
				// 智能财务名称为「公司」
				getModel().setValue("cffname", CffDimensionEnum.COMPANY.getName());
				// 维度编码为「公司」
				getModel().setValue("number", DimsionEnums.COMPANY.getNumber());
				// 维度基础类型为「公司」
				getModel().setValue("basedata", DimsionEnums.COMPANY.getNumber());
			}else if("bd_settlementtype".equals(number)){// 结算方式
				// 清空「维度引用」
				getModel().setValue("basedatabiz", "");
				// 维度名称为「结算方式」
				getModel().setValue("name", DimsionEnums.SETLTMENT.getName());
				// 智能财务名称为「结算方式」
				getModel().setValue("cffname", CffDimensionEnum.SETLTMENT.getName());
				// 维度编码为「结算方式」
				getModel().setValue("number", DimsionEnums.SETLTMENT.getNumber());
				// 维度基础类型为「结算方式」
				getModel().setValue("basedata", DimsionEnums.SETLTMENT.getNumber());
			}else {
				// 清空「维度引用」
				getModel().setValue("basedatabiz", "");
				// 维度名称
				getModel().setValue("name", new LocaleString(bosEntity.getString("name")));
				// 智能财务名称
				getModel().setValue("cffname", new LocaleString(bosEntity.getString("name")));
				// 维度编码
				getModel().setValue("number", number);
				// 维度基础类型为「自定义维度」
				getModel().setValue("basedata", DimsionEnums.CUSTOM.getNumber());
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate operate = (AbstractOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
		// handleCustomColumn runs before the name sync. Both only set model values, and the save
		// then continues with them.
		case "save":
			this.handleCustomColumn();
			this.handleCustomDimensionName();
			break;
		default:
			break;
		}
	}

	/**
	 * 处理自定义维度名称
	 *  「智能财务应用」下名称取智能财务名称，其他应用下智能财务名称取名称
	 */
	private void handleCustomDimensionName() {
		// 判断操作状态，如果不是「新增」，则不处理
		OperationStatus status = getView().getFormShowParameter().getStatus();
		// Only new records are synced. When the form's app is CFF, cffname overwrites name.
		// Otherwise name overwrites cffname.
		if(status != OperationStatus.ADDNEW) {
			return;
		}
		boolean isCff = AppTypeEnum.CFF.getCode().equals(getView().getFormShowParameter().getAppId());
		if(isCff) {// 获取智能财务名称
			getModel().setValue("name", getModel().getValue("cffname"));
		}else {// 获取维度名称
			getModel().setValue("cffname", getModel().getValue("name"));
		}
	}

	/**
	 * 自定义维度字段取值逻辑
	 */
	private void handleCustomColumn() {
		// A preset (main) dimension needs no custom slot. A null basedata is treated as non-preset
		// and goes on to slot assignment.
		Object currentDimType = getModel().getValue("basedata");
		if (Objects.nonNull(currentDimType)) {
			boolean mainDim = DimsionEnums.isMainDim(currentDimType.toString());
			// 若是预置维度，则直接跳过
			if (mainDim) {
				return;
			}
		}
		Object dimRel = getModel().getValue("dimensionrel");
		// 若是已经有值，则不再继续处理
		if (Objects.nonNull(dimRel)) {
			return;
		}
		DynamicObject system = getSystem();
		// 获取当前方案下的自定义维度字段信息
		QFilter qFilters = new QFilter("bodysystem", "=", system.getPkValue());
		qFilters.and(new QFilter("dimensionrel", "!=", ""));
		qFilters.and(new QFilter("dimensionrel", "!=", " "));
		qFilters.and(new QFilter("dimensionrel", "is not null", null));
		String prop = String.join(",", "basedata", "dimensionrel");
		DynamicObject[] load = TmcDataServiceHelper.load("fpm_dimension", prop,
				new QFilter[] { qFilters });
		List<DynamicObject> otherDim = Arrays.stream(load)
				.filter(item -> !DimsionEnums.isMainDim(item.getString("basedata")))
				.collect(Collectors.toList());
		// 判断是否存在自定义维度，若不存在则赋值自定义1
		if (CollectionUtils.isEmpty(otherDim)) {
			getModel().setValue("dimensionrel", DimensionRelEnum.CUSTOM_1.getCode());
			return;
		}
		List<String> customs = new ArrayList<>();
		customs.add(DimensionRelEnum.CUSTOM_1.getCode());
		customs.add(DimensionRelEnum.CUSTOM_2.getCode());
		customs.add(DimensionRelEnum.CUSTOM_3.getCode());
		// Used codes come from all loaded rows, preset ones included. Removing them from the three
		// custom codes leaves the free slots in order. For example, with CUSTOM_1 and CUSTOM_3
		// used, CUSTOM_2 is assigned. With all three used, dimensionrel stays empty.
		List<String> loadCustom = Arrays.stream(load)
				.map(item -> item.getString("dimensionrel"))
				.collect(Collectors.toList());
		customs.removeAll(loadCustom);
		if (CollectionUtils.isEmpty(customs)) {
			return;
		}
		getModel().setValue("dimensionrel", customs.get(0));
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if (e.getOperationResult() == null) {
			return;
		}
		String operateKey = e.getOperateKey();
		// Any operation whose validation passed closes the form. Only save also switches to edit
		// status and shows the success notice first.
		if (e.getOperationResult().getValidateResult().isSuccess()) {
			if("save".equals(operateKey)) {
				getView().setStatus(OperationStatus.EDIT);
				getView().showSuccessNotification(ResManager.loadKDString("保存成功", "DimensionEditPlugin_1", "tmc-fpm-formplugin", new Object[0]));	
			}
			getView().close();
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Both buttons get click listeners, but click only handles bar_confirm.
		this.addClickListeners(new String[] { "bar_confirm", "bar_cancel" });
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control source = (Control) evt.getSource();
		String key = source.getKey();
		switch (key) {
		case "bar_confirm":
			OperationStatus status = getView().getFormShowParameter().getStatus();
			// Confirm closes the form only in edit status. In any other status the click does
			// nothing here.
			if (OperationStatus.EDIT.equals(status)) {
				getView().close();
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads the bodysystem reference from the current data entity. Callers use its primary key in
	 * their filters.
	 */
	private DynamicObject getSystem() {
		return getModel().getDataEntity().getDynamicObject("bodysystem");
	}
}
