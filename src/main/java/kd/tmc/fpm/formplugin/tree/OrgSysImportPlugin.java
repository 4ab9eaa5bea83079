/*
 * Form plugin for picking organisation tree members, with a combo box of organisation view schemas
 * that controls which view the left tree shows. When new data is created, it reads the dimension
 * passed in by the caller and uses that dimension's linked base data number as the tree type,
 * falling back to a fixed default. It then loads the view schemas of that tree type into the combo
 * and preselects the default one. Changing the combo reloads both trees. The left tree filter is
 * limited to the chosen view number.
 */
package kd.tmc.fpm.formplugin.tree;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fpm.formplugin.template.dimmember.TreeDataSelectedPlugin;

/**
 * @Description 组织结构树导入插件
 */
public class OrgSysImportPlugin extends TreeDataSelectedPlugin {

    private static final String COMBOFIELD = "combofield";

    private static final String CAPORGTREETYPE = "08";
    private static final String CAPORGTREEVIEW = "08";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar confirm and cancel buttons are handled in click, on top of whatever
        // listeners the parent registers.
        this.addClickListeners(new String[]{"baritemconfirm", "baritemcancel"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String key = control.getKey();
        if ("baritemconfirm".equals(key)) {
            // Confirm only runs the form's "confirmop" operation; cancel closes the view without
            // running it.
            this.getView().invokeOperation("confirmop");
        } else if ("baritemcancel".equals(key)) {
            this.getView().close();
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        if (COMBOFIELD.equals(fieldKey)) {
            // Both trees are rebuilt, since the left filter depends on the combo value.
            refreshLeftTreeData();
            refreshRightTreeData();
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The combo is filled and given its default value before the parent handler runs.
        initCombo();
        super.afterCreateNewData(e);
    }

    private void initCombo() {
        //根据传入的维度加载对应的自定义树
        FormShowParameter showParameter = getView().getFormShowParameter();
        // The caller must pass "dimensionId" as a custom parameter whose text parses as a long.
        String dimensionIdStr = showParameter.getCustomParam("dimensionId").toString();
        //加载维度
        String selectFields = "id,basedatabiz";
        Map<Object, DynamicObject> dimMap = BusinessDataServiceHelper.loadFromCache("fpm_dimension", selectFields,
                new QFilter[]{new QFilter("id", "=", Long.valueOf(dimensionIdStr))});
        String treeType = CAPORGTREETYPE; //树形结构类型
        if (dimMap != null && !dimMap.isEmpty()) {
            DynamicObject dimDy = dimMap.values().iterator().next();
            DynamicObject basedataBiz = dimDy.getDynamicObject("basedatabiz");
            // Without a linked base data record or its "fnumber", the default tree type stays in
            // use.
            if (basedataBiz != null && basedataBiz.getString("fnumber") != null) {
                treeType = basedataBiz.getString("fnumber");
            }
        }

        QFilter qFilter = new QFilter("treetype", "=", treeType);
        Map<Object, DynamicObject> viewSchemaMap = BusinessDataServiceHelper.loadFromCache("bos_org_viewschema",
                "id,number,name,isdefault", new QFilter[]{qFilter});
        List<ComboItem> comboItems = new ArrayList<>();
        ComboItem selectedItem = null;
        if (viewSchemaMap != null) {
            for (DynamicObject viewSchema : viewSchemaMap.values()) {
                ComboItem comboItem = new ComboItem();
                comboItem.setValue(viewSchema.getString("number"));
                comboItem.setCaption(new LocaleString(viewSchema.getString("name")));
                comboItems.add(comboItem);
                // Only the first schema flagged as default is chosen, so if several are flagged,
                // iteration order decides.
                if (selectedItem == null && viewSchema.getBoolean("isdefault")) {
                    selectedItem = comboItem;
                }
            }
        }
        ComboEdit combofield = getControl(COMBOFIELD);
        combofield.setComboItems(comboItems);
        // With no default schema the field stays empty, and getLeftQFilter then uses the fallback
        // view number.
        if (selectedItem != null) {
            this.getModel().setValue(COMBOFIELD, selectedItem.getValue());
        }
    }

    @Override
    protected QFilter getLeftQFilter() {

        Object viewValue = this.getModel().getValue(COMBOFIELD);
        String viewNumber = viewValue == null ? null : viewValue.toString();
        // A null or empty combo value falls back to the default view number.
        if (viewNumber == null || viewNumber.length() < 1) {
            viewNumber = CAPORGTREEVIEW;
        }
        //组织结构树过滤
        QFilter qFilter = new QFilter("view.number", "=", viewNumber);
        // The view condition is ANDed with the parent's filter, so both must hold.
        qFilter.and(super.getLeftQFilter());
        return qFilter;
    }


}
