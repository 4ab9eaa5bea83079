// Stands in for the host platform: the condition editor: filter rows on an entity's fields, a field tree and an expression.
package kd.bos.designer.botp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Opened with "formula" (a CRCondition as JSON, whose rows and expression it shows) and
 * "treenodes" (the field tree as JSON) as custom params. The filter grid is "ffiltergrid", the
 * tree "tv_fields" and the expression "fexpression". "btnok" checks the rows against the grid's
 * columns, returns the condition as JSON with its readable text and closes; a row on a field the
 * grid does not offer, or with a compare type it does not know, throws. "btncancel" closes.
 */
public class ConditionEdit extends AbstractFormPlugin implements TreeNodeClickListener {

    private static final Map<String, String> COMPARE_TYPES = new HashMap<>();

    static {
        COMPARE_TYPES.put("105", "等于");
        COMPARE_TYPES.put("83", "不等于");
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel");
        TreeView tree = getControl("tv_fields");
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String formula = getView().getFormShowParameter().getCustomParam("formula");
        if (StringUtils.isNotBlank(formula)) {
            CRCondition condition = SerializationUtils.fromJsonString(formula, CRCondition.class);
            getModel().setValue("fexpression", condition.getExpression());
            FilterGrid grid = getControl("ffiltergrid");
            grid.setFilterCondition(condition.getFilterCondition());
        }
        String nodes = getView().getFormShowParameter().getCustomParam("treenodes");
        if (StringUtils.isNotBlank(nodes)) {
            TreeView tree = getControl("tv_fields");
            tree.setRootNodes(Collections.singletonList(SerializationUtils.fromJsonString(nodes, TreeNode.class)));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            CRCondition condition = new CRCondition();
            Object expression = getModel().getValue("fexpression");
            condition.setExpression(expression == null ? "" : expression.toString());
            FilterGrid grid = getControl("ffiltergrid");
            condition.setFilterCondition(grid.getFilterCondition());
            condition.setExprTran(describe(grid, condition.getExpression()));
            getView().returnDataToParent(SerializationUtils.toJsonString(condition));
            getView().close();
        } else if ("btncancel".equals(key)) {
            getView().close();
        }
    }

    /** A clicked field goes into the expression. */
    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        FormulaEditHelper.insertExpression(getView(), "tv_fields", "fexpression", e.getNodeId().toString());
    }

    /** The rows as "caption compare values", then the expression, joined with "并且". */
    private static String describe(FilterGrid grid, String expression) {
        List<String> parts = new ArrayList<>();
        FilterCondition filter = grid.getFilterCondition();
        for (SimpleFilterRow row : filter == null ? Collections.<SimpleFilterRow>emptyList() : filter.getFilterRow()) {
            Map<String, Object> column = grid.getFilterColumns().stream().filter(c -> Objects.equals(c.get("fieldName"), row.getFieldName()))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException(ResManager.loadKDString("条件字段“%s”不在可选字段中。",
                            "ConditionEdit_0", "bos", row.getFieldName())));
            String compare = COMPARE_TYPES.get(row.getCompareType());
            if (compare == null) {
                throw new IllegalArgumentException(ResManager.loadKDString("不支持比较方式“%s”。", "ConditionEdit_1", "bos", row.getCompareType()));
            }
            List<String> values = new ArrayList<>();
            for (Map<String, Object> item : row.getValue() == null ? Collections.<Map<String, Object>>emptyList() : row.getValue()) {
                String value = String.valueOf(item.get("value"));
                boolean yes = "1".equals(value) || "true".equals(value);
                values.add("boolean".equals(column.get("fieldType")) ? (yes ? "是" : "否") : value);
            }
            parts.add(column.get("fieldCaption") + " " + compare + " " + String.join(",", values));
        }
        if (StringUtils.isNotBlank(expression)) {
            parts.add(expression);
        }
        return String.join(" 并且 ", parts);
    }
}
