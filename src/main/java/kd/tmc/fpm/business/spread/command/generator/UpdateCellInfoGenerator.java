/*
 * Sends cells at positions moved by fixed row and column offsets. It can drop the shown text or
 * add the lock flag. When clearFirst is set, a clear of the same moved cells is chained before the
 * update, so the new values land on emptied cells.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.List;
import java.util.Map;

import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.SpreadMethodCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Redraws cells moved by row and column offsets: optionally emptied first, with or without the
 * text shown for them and their locks.
 */
public class UpdateCellInfoGenerator {

    private final boolean clearFirst;
    private final boolean withText;
    private final int rowOffset;
    private final int colOffset;
    private final boolean withLock;

    public UpdateCellInfoGenerator(boolean clearFirst, boolean withText, int rowOffset, int colOffset, boolean withLock) {
        this.clearFirst = clearFirst;
        this.withText = withText;
        this.rowOffset = rowOffset;
        this.colOffset = colOffset;
        this.withLock = withLock;
    }

    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, List<Cell> cells) {
        // Offsets are added to each cell's own position. For example, with offsets 2 and 1, the
        // cell at row 0, column 3 is sent as r 2, c 4.
        List<Map<String, Object>> infos = CellInfo.of(cells, rowOffset, colOffset, withLock);
        // The text key is removed after the maps are built, so only the value is sent.
        if (!withText) {
            infos.forEach(info -> info.remove("t"));
        }
        ISpreadCommand update = new SpreadMethodCommand(invoker, "updateCells", infos);
        if (!clearFirst) {
            return update;
        }
        // The clear uses the same offsets and no lock flag. The update is appended to it, so the
        // chain clears first and then updates.
        ISpreadCommand clear = new SpreadMethodCommand(invoker, "clearCells", CellInfo.of(cells, rowOffset, colOffset, false));
        clear.appendTailCommand(update);
        return clear;
    }
}
