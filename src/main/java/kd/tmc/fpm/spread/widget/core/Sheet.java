package kd.tmc.fpm.spread.widget.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The sheet of a book ("Sheet1"): its cells and the rows it keeps hidden.
 */
public class Sheet {

    private final List<Cell> cellList = new ArrayList<>();
    private final Set<Integer> hiddenRows = new TreeSet<>();

    /** The numbers 0 to max, both included. */
    public static List<Integer> generateIntegerNumByScope(int max) {
        return IntStream.rangeClosed(0, max).boxed().collect(Collectors.toList());
    }

    public List<Cell> getCellList() {
        return cellList;
    }

    /** The rows the sheet keeps hidden. */
    public Set<Integer> getHiddenRows() {
        return hiddenRows;
    }

    /** The rows that hold cells, in order; [0] for an empty sheet. */
    public List<Integer> getRows() {
        return numbers(cellList.stream().map(Cell::getRow).collect(Collectors.toSet()));
    }

    /** The columns that hold cells, in order; [0] for an empty sheet. */
    public List<Integer> getCols() {
        return numbers(cellList.stream().map(Cell::getCol).collect(Collectors.toSet()));
    }

    private static List<Integer> numbers(Set<Integer> used) {
        return used.isEmpty() ? new ArrayList<>(Collections.singletonList(0)) : new ArrayList<>(new TreeSet<>(used));
    }

    /** The last row that holds a cell, 0 for an empty sheet. */
    public int getMaxRow() {
        return cellList.stream().mapToInt(Cell::getRow).max().orElse(0);
    }

    /** The last column that holds a cell, 0 for an empty sheet. */
    public int getMaxCol() {
        return cellList.stream().mapToInt(Cell::getCol).max().orElse(0);
    }
}
