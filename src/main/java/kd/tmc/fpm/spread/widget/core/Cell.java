package kd.tmc.fpm.spread.widget.core;

import java.io.Serializable;

import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.spread.widget.CellTypeEnum;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;

/**
 * A cell of the spreadsheet: its place (row and column from 0), its value, the text shown for it,
 * its type and whether it is a summary or locked cell, what it is picked from, the part of the
 * sheet it belongs to and its style. A new value entered in it is kept apart until it is written
 * to the report.
 */
public class Cell implements Serializable {

    private static final long serialVersionUID = 1L;

    private int row;
    private int col;
    private Object value;
    private Object newValue;
    private String displayValue;
    private CellTypeEnum cellType = CellTypeEnum.TEXT;
    private boolean summary;
    private boolean locked;
    private Object widgetValue;
    private CellDimTypeEnum cellDimType;
    private CellStyleInfo styleInfo;
    private int cellStyleMark;

    public Cell() {
    }

    public Cell(int row, int col, Object value) {
        this.row = row;
        this.col = col;
        this.value = value;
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

    public void setRowAndCol(int row, int col) {
        this.row = row;
        this.col = col;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    /** The value just entered, not yet written to the report; null when there is none. */
    public Object getNewValue() {
        return newValue;
    }

    public void setNewValue(Object newValue) {
        this.newValue = newValue;
    }

    /** The text shown instead of the value (a record's name for its id, say); null shows the value. */
    public String getDisplayValue() {
        return displayValue;
    }

    public void setDisplayValue(String displayValue) {
        this.displayValue = displayValue;
    }

    public CellTypeEnum getCellType() {
        return cellType;
    }

    public void setCellType(CellTypeEnum cellType) {
        this.cellType = cellType;
    }

    /** Whether the value is computed from other cells (a total), so that it is not entered. */
    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    /** Whether the cell cannot be edited. */
    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** The entity name of a lookup cell, or a map of value to text of a drop-down cell. */
    public Object getWidgetValue() {
        return widgetValue;
    }

    public void setWidgetValue(Object widgetValue) {
        this.widgetValue = widgetValue;
    }

    /** Whether the cell holds data (an amount) or the members of a header, unless set otherwise. */
    public CellDimTypeEnum getCellDimType() {
        if (cellDimType != null) {
            return cellDimType;
        }
        return cellType == CellTypeEnum.AMOUNT ? CellDimTypeEnum.DATADIMS : CellDimTypeEnum.DIMS;
    }

    public void setCellDimType(CellDimTypeEnum cellDimType) {
        this.cellDimType = cellDimType;
    }

    /** How the cell is drawn (its background, its lock); null for the default style. */
    public CellStyleInfo getStyleInfo() {
        return styleInfo;
    }

    public void setStyleInfo(CellStyleInfo styleInfo) {
        this.styleInfo = styleInfo;
    }

    /** The marks of the cell's auxiliary style (see AuxiliaryCellStyleConvert); 0 for none. */
    public int getCellStyleMark() {
        return cellStyleMark;
    }

    public void setCellStyleMark(int cellStyleMark) {
        this.cellStyleMark = cellStyleMark;
    }
}
