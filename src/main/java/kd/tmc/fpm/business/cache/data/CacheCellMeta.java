package kd.tmc.fpm.business.cache.data;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.tmc.fpm.business.spread.datamanager.impl.ReportCalcTree;

/**
 * The layout of a drawn report sheet: its row and column header trees (a detail sheet has no row
 * tree), where its data block starts (row and column offset) and ends, the rows the template
 * keeps hidden, the number of cells with a value in each data row, and the members each data row
 * and amount column stands for.
 */
public class CacheCellMeta {

    private Set<Integer> hideRowSet = new TreeSet<>();
    private ReportCalcTree colDimTree = new ReportCalcTree();
    private ReportCalcTree rowDimTree;
    private int rowOffSet;
    private int colOffSet;
    private int maxRow;
    private int maxCol;
    private Map<Integer, Integer> rowNonEmptyValMap = new HashMap<>();
    private Map<Integer, Map<Long, Object>> rowDimValMap = new HashMap<>();
    private Map<Integer, Map<Long, Object>> colDimValMap = new HashMap<>();

    public Set<Integer> getHideRowSet() {
        return hideRowSet;
    }

    public void setHideRowSet(Set<Integer> hideRowSet) {
        this.hideRowSet = hideRowSet;
    }

    public ReportCalcTree getColDimTree() {
        return colDimTree;
    }

    public void setColDimTree(ReportCalcTree colDimTree) {
        this.colDimTree = colDimTree;
    }

    /** The row header tree, or null for a sheet without row dimensions. */
    public ReportCalcTree getRowDimTree() {
        return rowDimTree;
    }

    public void setRowDimTree(ReportCalcTree rowDimTree) {
        this.rowDimTree = rowDimTree;
    }

    /** The first data row. */
    public int getRowOffSet() {
        return rowOffSet;
    }

    public void setRowOffSet(int rowOffSet) {
        this.rowOffSet = rowOffSet;
    }

    /** The first data column. */
    public int getColOffSet() {
        return colOffSet;
    }

    public void setColOffSet(int colOffSet) {
        this.colOffSet = colOffSet;
    }

    public int getMaxRow() {
        return maxRow;
    }

    public void setMaxRow(int maxRow) {
        this.maxRow = maxRow;
    }

    public int getMaxCol() {
        return maxCol;
    }

    public void setMaxCol(int maxCol) {
        this.maxCol = maxCol;
    }

    /** Data row to the number of its cells holding a value. */
    public Map<Integer, Integer> getRowNonEmptyValMap() {
        return rowNonEmptyValMap;
    }

    public void setRowNonEmptyValMap(Map<Integer, Integer> rowNonEmptyValMap) {
        this.rowNonEmptyValMap = rowNonEmptyValMap;
    }

    /** Data row of a fixed sheet to its row dimensions' members (dimension id to member id). */
    public Map<Integer, Map<Long, Object>> getRowDimValMap() {
        return rowDimValMap;
    }

    public void setRowDimValMap(Map<Integer, Map<Long, Object>> rowDimValMap) {
        this.rowDimValMap = rowDimValMap;
    }

    /** Amount column to its column dimensions' members (dimension id to member id). */
    public Map<Integer, Map<Long, Object>> getColDimValMap() {
        return colDimValMap;
    }

    public void setColDimValMap(Map<Integer, Map<Long, Object>> colDimValMap) {
        this.colDimValMap = colDimValMap;
    }
}
