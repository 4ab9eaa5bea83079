// Stands in for the host platform: a formula of the formula editor: its expression and the expression as a person reads it.
package kd.bos.entity.botp;

public class CRFormula {

    private String expression = "";
    private String exprDesc = "";

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getExprDesc() {
        return exprDesc;
    }

    public void setExprDesc(String exprDesc) {
        this.exprDesc = exprDesc;
    }
}
