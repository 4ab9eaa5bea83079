/*
 * Lets a caller tailor the platform condition editor through show parameters. These parameters
 * bind the filter grid to an entity, show or hide the expression tab, the condition tab and the
 * operation area, narrow the filter columns to allowed entry entities, and replace the form title.
 * Columns without a caption are always dropped. Clicking a field-tree node inserts it into the
 * expression box unless the caller listed it as excluded. Errors raised while the base editor
 * handles a click are shown as notifications instead of propagating.
 */
package kd.tmc.fpm.formplugin.basesetting;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.ConditionEdit;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.form.IFormView;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.tmc.fbp.common.util.EmptyUtil;

public class AbnormalConditionEdit extends ConditionEdit implements BeforeFilterF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // The super call runs first so the base editor's listeners are registered, and this form
        // then also receives the filter grid's F7 selection events.
        super.registerListener(e);
        FilterGrid filterGrid = (FilterGrid)this.getView().getControl("ffiltergrid");
        filterGrid.addBeforeF7SelectListener(this);
    }

    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        IFormView view = this.getView();
        String entityNumber = (String)view.getFormShowParameter().getCustomParam("entitynumber");
        // With a blank or missing entitynumber, the grid keeps whatever entity the base editor
        // gave it.
        if (StringUtils.isNotBlank(entityNumber)) {
            FilterGrid filterGrid = (FilterGrid)view.getControl("ffiltergrid");
            filterGrid.setEntityNumber(entityNumber);
        }

        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Object o;
        if (customParams.containsKey("SHOW_ADVANCE_PANEL")) {
            o = customParams.get("SHOW_ADVANCE_PANEL");
            // The flag is read through toString, so either a Boolean or a string such as "false"
            // works, and an absent key leaves the visibility unchanged.
            this.getView().setVisible(Boolean.valueOf(o.toString()), new String[]{"tabpageap_expression"});
        }

        if (customParams.containsKey("SHOW_BASE_PANEL")) {
            o = customParams.get("SHOW_BASE_PANEL");
            this.getView().setVisible(Boolean.valueOf(o.toString()), new String[]{"tabpageap_condition"});
        }

        if (customParams.containsKey("SHOW_OP_BTN")) {
            o = customParams.get("SHOW_OP_BTN");
            this.getView().setVisible(Boolean.valueOf(o.toString()), new String[]{"fs_operation"});
        }

        Set selectedEntryEntities;
        // The value must be a fastjson array, since it is cast directly. A column stays only if
        // its entryEntity value is in the array, so an empty array removes every column.
        if (customParams.containsKey("SELECTABLE_ENTRY_ENTITY")) {
            JSONArray selectedEntryEntitiesJSON = (JSONArray)customParams.get("SELECTABLE_ENTRY_ENTITY");
            selectedEntryEntities = (Set)selectedEntryEntitiesJSON.stream().collect(Collectors.toSet());
            FilterGrid filterGrid = (FilterGrid)this.getView().getControl("ffiltergrid");
            List<Map<String, Object>> cols = filterGrid.getFilterColumns();
            cols.removeIf((map) -> {
                return !selectedEntryEntities.contains(map.get("entryEntity"));
            });
        }
        // 不显示没有字段名称的
        List<Map<String, Object>> filterColumns = ((FilterGrid)view.getControl("ffiltergrid")).getFilterColumns();
        // The emptiness check skips the removal when the grid has no filter columns.
        if (EmptyUtil.isNoEmpty(filterColumns)){
            filterColumns.removeIf(v -> EmptyUtil.isEmpty(v.get("fieldCaption")));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The title is replaced only when FORM_TITLE is passed, and the value's toString text is
        // used.
        if (customParams.containsKey("FORM_TITLE")){
            Object o = customParams.get("FORM_TITLE");
            this.getView().setFormTitle(new LocaleString(o.toString()));
        }
    }

    public void click(EventObject evt) {
        try {
            super.click(evt);
        } catch (Throwable throwable) {
            this.getView().showErrorNotification(throwable.getMessage());
        }

    }

    public void treeNodeClick(TreeNodeEvent e) {
        this.getControl("ffiltergrid");
        String nodeID = e.getNodeId().toString();

        // non_fields is read as a JSON array of node IDs. When it is blank or absent, every
        // clicked node is inserted.
        String nonFdStr = (String)this.getView().getFormShowParameter().getCustomParam("non_fields");

        if (StringUtils.isBlank(nonFdStr)){
            FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", nodeID);
            return;
        }

        Set<String> nonSet = SerializationUtils.fromJsonString(nonFdStr, Set.class);

        // A node whose ID is in the set is ignored. For example, with non_fields ["amount"],
        // clicking node amount leaves the expression unchanged.
        if (!nonSet.contains(nodeID)){
            FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", nodeID);
        }
    }

    public void beforeF7Select(BeforeFilterF7SelectEvent beforeFilterF7SelectEvent) {
    }
}
