/*
 * Makes a single updateCells command. The cells are sent at their own positions with their value
 * and shown text, and a lock flag is added only when withLock is set; that flag is true for locked
 * or summary cells.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.List;

import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.SpreadMethodCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Sends cells' values (and, when asked, their locks) to the spreadsheet.
 */
public class DefaultCellUpdateGenerator {

    private final boolean withLock;

    public DefaultCellUpdateGenerator(boolean withLock) {
        this.withLock = withLock;
    }

    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, List<Cell> cells) {
        // Zero offsets keep each cell at its own row and column.
        return new SpreadMethodCommand(invoker, "updateCells", CellInfo.of(cells, 0, 0, withLock));
    }
}
