package kd.tmc.fpm.business.spread.update.bean;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * What an edit of a cell comes to: the cell with the value to keep, and the error when the
 * entered value could not be taken (the cell then keeps its old value).
 */
public class CellUpdateResult {

    private final Cell cell;
    private final String errMsg;

    public CellUpdateResult(Cell cell, String errMsg) {
        this.cell = cell;
        this.errMsg = errMsg;
    }

    public Cell getCell() {
        return cell;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
