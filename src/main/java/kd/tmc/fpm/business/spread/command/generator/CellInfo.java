package kd.tmc.fpm.business.spread.command.generator;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Cells as the client spreadsheet takes them: "r" and "c" (row and column), "v" (the value), "t"
 * (the text shown instead), "l" (locked), "f" (a formula).
 */
public final class CellInfo {

    private CellInfo() {
    }

    /** The cells moved by the offsets, with the text shown and, when asked, whether each is locked. */
    public static List<Map<String, Object>> of(List<? extends Cell> cells, int rowOffset, int colOffset, boolean withLock) {
        return cells.stream().map(cell -> {
            Map<String, Object> info = place(cell.getRow() + rowOffset, cell.getCol() + colOffset);
            info.put("v", cell.getNewValue() != null ? cell.getNewValue() : cell.getValue());
            if (cell.getDisplayValue() != null) {
                info.put("t", cell.getDisplayValue());
            }
            if (withLock) {
                info.put("l", cell.isLocked() || cell.isSummary());
            }
            return info;
        }).collect(Collectors.toList());
    }

    public static Map<String, Object> of(FormulaCell cell) {
        Map<String, Object> info = place(cell.getRow(), cell.getCol());
        info.put("f", cell.getFormula());
        return info;
    }

    private static Map<String, Object> place(int row, int col) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("r", row);
        info.put("c", col);
        return info;
    }
}
