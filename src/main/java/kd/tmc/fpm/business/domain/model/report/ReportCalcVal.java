package kd.tmc.fpm.business.domain.model.report;

import java.io.Serializable;

/**
 * A header cell of a report sheet: the dimension and member (value) it stands for, where it lies
 * and how many rows and columns it covers; whether it heads a total (summary), a column of
 * reference values, or a column of amounts (metric).
 */
public class ReportCalcVal implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object value;
    private Long dimensionId;
    private int row;
    private int col;
    private int rowSpan = 1;
    private int colSpan = 1;
    private boolean referenceCell;
    private boolean summary;
    private boolean metric;

    /** The member id, or null for a total or a column entered per row. */
    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Long getDimensionId() {
        return dimensionId;
    }

    public void setDimensionId(Long dimensionId) {
        this.dimensionId = dimensionId;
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

    public int getRowSpan() {
        return rowSpan;
    }

    public void setRowSpan(int rowSpan) {
        this.rowSpan = rowSpan;
    }

    public int getColSpan() {
        return colSpan;
    }

    public void setColSpan(int colSpan) {
        this.colSpan = colSpan;
    }

    public int getStartRow() {
        return row;
    }

    public int getEndRow() {
        return row + rowSpan - 1;
    }

    public int getStartCol() {
        return col;
    }

    public int getEndCol() {
        return col + colSpan - 1;
    }

    public boolean isReferenceCell() {
        return referenceCell;
    }

    public boolean isSummary() {
        return summary;
    }

    public void setSummary(boolean summary) {
        this.summary = summary;
    }

    public boolean isMetric() {
        return metric;
    }

    public void setMetric(boolean metric) {
        this.metric = metric;
    }
}
