// Stands in for the host platform: the client's spreadsheet control; it keeps what the method calls sent to it set.
package host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import com.alibaba.fastjson.JSON;

/**
 * The spreadsheet is a renderer: it is not rebuilt here. Each method call a plug-in sends
 * (IClientViewProxy.invokeControlMethod) is kept as the client would show it: cell values, shown
 * texts, formulas and locks ("updateCells", "clearCells", "setFormulas"; "resetSheet" empties rows), hidden rows
 * and columns ("setRowsVisible", "setColsVisible"), the sheet lock ("lockSheets"), the context menu
 * ("setContextMenuItems", "hideContextMenuItems"), the status bar ("setStatusBar") and the last
 * lookup list ("setLookupData"). Other calls are only recorded.
 */
public class Spread {

    /** A cell as shown: its value, the text shown for it, its formula and whether it is locked. */
    public static class CellState {
        Object value;
        String text;
        String formula;
        boolean locked;

        public String getText() {
            return text != null ? text : value == null ? "" : Values.text(value);
        }

        public boolean isLocked() {
            return locked;
        }
    }

    private final TreeMap<Integer, TreeMap<Integer, CellState>> cells = new TreeMap<>();
    private final TreeSet<Integer> hiddenRows = new TreeSet<>();
    private final TreeSet<Integer> hiddenCols = new TreeSet<>();
    private final Map<String, Boolean> lockedSheets = new LinkedHashMap<>();
    private final List<String> menuItems = new ArrayList<>();
    private final List<String> statusBar = new ArrayList<>();
    private Object lookupData;

    /** Applies a method call; says in a few words what it did, for the record. */
    @SuppressWarnings("unchecked")
    String apply(String method, Object[] args) {
        Object first = args.length > 0 ? JSON.toJSON(args[0]) : null;
        switch (method) {
            case "updateCells":
                for (Map<String, Object> cell : (List<Map<String, Object>>) first) {
                    CellState state = cell(cell);
                    state.value = cell.get("v");
                    state.text = (String) cell.get("t");
                    if (cell.containsKey("l")) {
                        state.locked = Boolean.TRUE.equals(cell.get("l"));
                    }
                }
                return ((List<?>) first).size() + " cells";
            case "clearCells":
                for (Map<String, Object> cell : (List<Map<String, Object>>) first) {
                    CellState state = cell(cell);
                    state.value = null;
                    state.text = null;
                    state.formula = null;
                    if (cell.containsKey("l")) {
                        state.locked = Boolean.TRUE.equals(cell.get("l"));
                    }
                }
                return ((List<?>) first).size() + " cells";
            case "setFormulas":
                for (Map<String, Object> cell : (List<Map<String, Object>>) first) {
                    cell(cell).formula = (String) cell.get("f");
                }
                return ((List<?>) first).size() + " cells";
            case "resetSheet":
                Collection<Integer> rows = (Collection<Integer>) first;
                Collection<Integer> cols = (Collection<Integer>) JSON.toJSON(args[1]);
                rows.forEach(cells::remove);
                hiddenRows.removeAll(rows);
                hiddenCols.removeAll(cols);
                return rows.size() + " rows and " + cols.size() + " columns cleared";
            case "setRowsVisible":
                return visible(hiddenRows, (Collection<Integer>) first, (Boolean) args[1], "rows");
            case "setColsVisible":
                return visible(hiddenCols, (Collection<Integer>) first, (Boolean) args[1], "cols");
            case "lockSheets":
                ((List<String>) first).forEach(sheet -> lockedSheets.put(sheet, (Boolean) args[1]));
                return first + (Boolean.TRUE.equals(args[1]) ? " locked" : " unlocked");
            case "setContextMenuItems":
                menuItems.clear();
                menuItems.addAll((List<String>) first);
                return String.join(", ", menuItems);
            case "hideContextMenuItems":
                menuItems.removeAll((List<String>) first);
                return String.join(", ", (List<String>) first);
            case "setStatusBar":
                statusBar.clear();
                statusBar.addAll((List<String>) first);
                return String.join(" | ", statusBar);
            case "setLookupData":
                lookupData = first;
                return JSON.toJSONString(first);
            default:
                String text = JSON.toJSONString(args);
                return text.length() > 200 ? text.substring(0, 200) + "..." : text;
        }
    }

    private CellState cell(Map<String, Object> cell) {
        int row = ((Number) cell.get("r")).intValue();
        int col = ((Number) cell.get("c")).intValue();
        return cells.computeIfAbsent(row, r -> new TreeMap<>()).computeIfAbsent(col, c -> new CellState());
    }

    private static String visible(TreeSet<Integer> hidden, Collection<Integer> keys, boolean visible, String what) {
        if (keys == null) {
            return "no " + what;
        }
        if (visible) {
            hidden.removeAll(keys);
        } else {
            hidden.addAll(keys);
        }
        return what + " " + keys + (visible ? " shown" : " hidden");
    }

    /** The cell at a row and column (both from 0), or null when nothing was sent to it. */
    public CellState getCell(int row, int col) {
        TreeMap<Integer, CellState> cols = cells.get(row);
        return cols == null ? null : cols.get(col);
    }

    /** The text shown in a cell, "" for an empty one. */
    public String getText(int row, int col) {
        CellState cell = getCell(row, col);
        return cell == null ? "" : cell.getText();
    }

    public boolean isRowHidden(int row) {
        return hiddenRows.contains(row);
    }

    /** Whether the sheet is locked, so that no cell can be edited. */
    public boolean isLocked(String sheet) {
        return lockedSheets.getOrDefault(sheet, false);
    }

    public List<String> getMenuItems() {
        return menuItems;
    }

    public List<String> getStatusBar() {
        return statusBar;
    }

    /** What the last "setLookupData" offered. */
    public Object getLookupData() {
        return lookupData;
    }

    /**
     * The sheet as lines: locks, menu and status bar, then each row with a value as
     * "ROW: ADDRESS=TEXT ...", where a locked cell ends in "#", a formula shows after "=", and a
     * hidden row or column is marked.
     */
    public List<String> lines() {
        List<String> lines = new ArrayList<>();
        lines.add("sheet" + (lockedSheets.containsValue(true) ? " (locked)" : "") + ", menu: " + menuItems
                + ", status bar: " + statusBar + (hiddenCols.isEmpty() ? "" : ", hidden columns: " + hiddenCols));
        cells.forEach((row, cols) -> {
            List<String> shown = new ArrayList<>();
            cols.forEach((col, cell) -> {
                if (!cell.getText().isEmpty() || cell.formula != null) {
                    shown.add(address(col, row) + "=" + cell.getText() + (cell.formula == null ? "" : " (" + cell.formula + ")")
                            + (cell.locked ? "#" : "") + (hiddenCols.contains(col) ? " (hidden)" : ""));
                }
            });
            if (!shown.isEmpty()) {
                lines.add(row + (hiddenRows.contains(row) ? " (hidden)" : "") + ": " + String.join("  ", shown));
            }
        });
        return lines;
    }

    /** The address of a cell as a spreadsheet names it, e.g. column 1 of row 4 is "B5". */
    static String address(int col, int row) {
        StringBuilder name = new StringBuilder();
        for (int c = col + 1; c > 0; c = (c - 1) / 26) {
            name.insert(0, (char) ('A' + (c - 1) % 26));
        }
        return name.toString() + (row + 1);
    }
}
