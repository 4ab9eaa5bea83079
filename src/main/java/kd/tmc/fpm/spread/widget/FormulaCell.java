package kd.tmc.fpm.spread.widget;

/**
 * A cell whose value the spreadsheet computes from a formula, e.g. "=SUM(B3:B5)".
 */
public class FormulaCell {

    private int row;
    private int col;
    private String formula;

    public FormulaCell() {
    }

    public FormulaCell(int row, int col, String formula) {
        this.row = row;
        this.col = col;
        this.formula = formula;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public int getCol() {
        return col;
    }

    public void setCol(int col) {
        this.col = col;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
