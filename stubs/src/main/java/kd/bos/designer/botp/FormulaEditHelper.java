// Stands in for the host platform: helpers of the expression editors.
package kd.bos.designer.botp;

import kd.bos.form.IFormView;

public class FormulaEditHelper {

    /** Puts the clicked node of the field tree at the end of the expression field. */
    public static void insertExpression(IFormView view, String treeKey, String expressionKey, String nodeId) {
        Object expression = view.getModel().getValue(expressionKey);
        view.getModel().setValue(expressionKey, (expression == null ? "" : expression) + nodeId);
    }
}
