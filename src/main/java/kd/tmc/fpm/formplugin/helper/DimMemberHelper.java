package kd.tmc.fpm.formplugin.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fpm.common.bean.TreeDataSelectedPluginParam;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.TreeDataSelectedCascadeType;
import kd.tmc.fpm.common.enums.TreeDataSelectedType;

/**
 * Opens the two-tree selection dialog on the members of a dimension of a body system, to pick
 * members; the dialog returns its TreeDataSelectedReturnData to the plug-in's close callback.
 */
public class DimMemberHelper {

    /** The two-tree selection dialog. */
    private static final String TREE_SELECT_FORM = "fpm_dimsysimport";

    public static MemberTreeCustomParamBuilder memberTreeCustomParamBuilder() {
        return new MemberTreeCustomParamBuilder();
    }

    /**
     * Shows the dialog as a modal child of the param's plug-in: on the left the members of the
     * dimension (enabled ones only with filterDisable, only the enableSelectedIds when given), on
     * the right the selectedIds. The applyFunction may change the show parameter last.
     */
    public static void buildMemberTreeCustomF7(MemberTreeCustomParam param) {
        QFilter left = new QFilter("bodysystem", "=", param.modelId).and("dimtype", "=", param.dimensionEnum.getNumber());
        if (param.filterDisable) {
            left.and("enable", "=", BaseEnableEnum.ENABLE.getValue());
        }
        if (param.enableSelectedIds != null) {
            left.and("id", "in", param.enableSelectedIds);
        }
        String title = String.format(ResManager.loadKDString("%s成员", "DimMemberHelper_0", "tmc-fpm-formplugin", new Object[0]),
                param.dimensionEnum.getName());
        TreeDataSelectedPluginParam data = new TreeDataSelectedPluginParam();
        data.setTitle(title);
        data.setLeftTreeEntityName("fpm_member");
        data.setLeftTreeQFilterStr(left.toSerializedString());
        data.setRightTreeEntityName("fpm_member");
        List<Object> selected = param.selectedIds == null ? new ArrayList<>() : param.selectedIds;
        data.setRightPkList(selected);
        data.setRightSourcePkList(selected);
        data.setTreeDataSelectedType(param.treeDataSelectedType);
        data.setCascadeType(param.cascadeType);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(TREE_SELECT_FORM);
        showParameter.setAppId(param.plugin.getView().getFormShowParameter().getAppId());
        showParameter.setCaption(title);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCloseCallBack(new CloseCallBack(param.plugin, param.key));
        showParameter.setCustomParam(TreeDataSelectedPluginParam.class.getName(), JSON.toJSONString(data));
        if (param.applyFunction != null) {
            param.applyFunction.accept(showParameter);
        }
        param.plugin.getView().showForm(showParameter);
    }

    /** What the member dialog is opened with. */
    public static class MemberTreeCustomParam {

        private boolean filterDisable;
        private Long modelId;
        private AbstractFormPlugin plugin;
        private DimsionEnums dimensionEnum;
        private String key;
        private TreeDataSelectedCascadeType cascadeType;
        private TreeDataSelectedType treeDataSelectedType = TreeDataSelectedType.SETPARENT;
        private List<Object> selectedIds;
        private List<Long> enableSelectedIds;
        private Consumer<FormShowParameter> applyFunction;
    }

    /** Sets the parts of a MemberTreeCustomParam one by one. */
    public static class MemberTreeCustomParamBuilder {

        private final MemberTreeCustomParam param = new MemberTreeCustomParam();

        /** Leaves the disabled members out. */
        public MemberTreeCustomParamBuilder filterDisable(boolean filterDisable) {
            param.filterDisable = filterDisable;
            return this;
        }

        /** The body system. */
        public MemberTreeCustomParamBuilder modelId(Long modelId) {
            param.modelId = modelId;
            return this;
        }

        /** The plug-in whose form opens the dialog and hears its closing. */
        public MemberTreeCustomParamBuilder plugin(AbstractFormPlugin plugin) {
            param.plugin = plugin;
            return this;
        }

        public MemberTreeCustomParamBuilder dimensionEnum(DimsionEnums dimensionEnum) {
            param.dimensionEnum = dimensionEnum;
            return this;
        }

        /** The close callback id. */
        public MemberTreeCustomParamBuilder key(String key) {
            param.key = key;
            return this;
        }

        public MemberTreeCustomParamBuilder treeDataSelectedCascadeType(TreeDataSelectedCascadeType cascadeType) {
            param.cascadeType = cascadeType;
            return this;
        }

        public MemberTreeCustomParamBuilder treeDataSelectedType(TreeDataSelectedType treeDataSelectedType) {
            param.treeDataSelectedType = treeDataSelectedType;
            return this;
        }

        /** The members chosen before, shown on the right; null for none. */
        public MemberTreeCustomParamBuilder selectedIds(List<Object> selectedIds) {
            param.selectedIds = selectedIds;
            return this;
        }

        /** The only members that may be picked; null for all. */
        public MemberTreeCustomParamBuilder enableSelectedIds(List<Long> enableSelectedIds) {
            param.enableSelectedIds = enableSelectedIds;
            return this;
        }

        public MemberTreeCustomParamBuilder applyFunction(Consumer<FormShowParameter> applyFunction) {
            param.applyFunction = applyFunction;
            return this;
        }

        public MemberTreeCustomParam build() {
            return param;
        }
    }
}
