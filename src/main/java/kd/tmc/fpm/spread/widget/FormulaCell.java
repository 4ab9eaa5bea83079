package kd.tmc.fpm.spread.widget;

/**
 * A cell whose value the spreadsheet computes from a formula, e.g. "=SUM(B3:B5)".
 */
public class FormulaCell {

    private final int row;
    private final int col;
    private final String formula;

    public FormulaCell(int row, int col, String formula) {
        this.row = row;
        this.col = col;
        this.formula = formula;
    }

    public int getRow() {
        return row;
    }

    public int getCol() {
        return col;
    }

    public String getFormula() {
        return formula;
    }
}
