// Stands in for the host platform: the formula editor (botp_formula).
package host;

import java.util.Collections;
import java.util.EventObject;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.FormulaEditHelper;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * Opened with "formula" (a CRFormula as JSON) and "treenodes" (the field tree as JSON). The
 * expression is "expression"; a clicked field of the tree "tv_fields" goes into it. "btnok"
 * returns the formula as JSON, whose description names the fields by their captions in the tree,
 * and closes; "btncancel" closes.
 */
public class FormulaEdit extends AbstractFormPlugin implements TreeNodeClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("btnok", "btncancel");
        this.<TreeView>getControl("tv_fields").addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String formula = getView().getFormShowParameter().getCustomParam("formula");
        if (StringUtils.isNotBlank(formula)) {
            getModel().setValue("expression", SerializationUtils.fromJsonString(formula, CRFormula.class).getExpression());
        }
        TreeNode root = tree();
        if (root != null) {
            this.<TreeView>getControl("tv_fields").setRootNodes(Collections.singletonList(root));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        if ("btnok".equals(key)) {
            CRFormula formula = new CRFormula();
            Object expression = getModel().getValue("expression");
            formula.setExpression(expression == null ? "" : expression.toString());
            String desc = formula.getExpression();
            TreeNode root = tree();
            for (String variable : CalcExprParser.getExprVariables(desc)) {
                TreeNode node = root == null ? null : root.getTreeNode(variable, 3);
                if (node != null) {
                    desc = desc.replaceAll("(?<![\\w.])" + Pattern.quote(variable) + "(?![\\w.])", Matcher.quoteReplacement(node.getText()));
                }
            }
            formula.setExprDesc(desc);
            getView().returnDataToParent(SerializationUtils.toJsonString(formula));
            getView().close();
        } else if ("btncancel".equals(key)) {
            getView().close();
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        FormulaEditHelper.insertExpression(getView(), "tv_fields", "expression", e.getNodeId().toString());
    }

    private TreeNode tree() {
        String nodes = getView().getFormShowParameter().getCustomParam("treenodes");
        return StringUtils.isBlank(nodes) ? null : SerializationUtils.fromJsonString(nodes, TreeNode.class);
    }
}
