package kd.tmc.fpm.spread.widget;

/**
 * The cells a person selected in the spreadsheet: rows and columns from start to end, both ends
 * included.
 */
public class SpreadSelector {

    private int startRow;
    private int endRow;
    private int startCol;
    private int endCol;

    public int getStartRow() {
        return startRow;
    }

    public void setStartRow(int startRow) {
        this.startRow = startRow;
    }

    public int getEndRow() {
        return endRow;
    }

    public void setEndRow(int endRow) {
        this.endRow = endRow;
    }

    public int getStartCol() {
        return startCol;
    }

    public void setStartCol(int startCol) {
        this.startCol = startCol;
    }

    public int getEndCol() {
        return endCol;
    }

    public void setEndCol(int endCol) {
        this.endCol = endCol;
    }
}
