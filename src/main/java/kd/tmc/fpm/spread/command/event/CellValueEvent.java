package kd.tmc.fpm.spread.command.event;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * A person entered a value in a cell of the spreadsheet.
 */
public class CellValueEvent {

    private final Cell cell;
    private Object newValue;

    public CellValueEvent(Cell cell, Object newValue) {
        this.cell = cell;
        this.newValue = newValue;
    }

    /** The cell edited (its row and column). */
    public Cell getCell() {
        return cell;
    }

    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }
}
