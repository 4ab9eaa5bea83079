/*
 * Makes a single clearCells command. The cells are sent at their own positions with their value
 * and any shown text, and a lock flag is added only when the generator was built with withLock.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.List;

import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.SpreadMethodCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Empties cells of the spreadsheet; when asked, their locks are set again too.
 */
public class CleanCellUpdateGenerator {

    private final boolean withLock;

    public CleanCellUpdateGenerator(boolean withLock) {
        this.withLock = withLock;
    }

    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, List<Cell> cells) {
        // Zero offsets keep each cell at its own row and column.
        return new SpreadMethodCommand(invoker, "clearCells", CellInfo.of(cells, 0, 0, withLock));
    }
}
