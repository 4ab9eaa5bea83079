/*
 * Sends at most two client calls: rows first, then columns, each with the same visible flag. Only
 * a null list skips a side; an empty list is still sent.
 */
package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * Shows or hides rows and columns of the sheet; a null list leaves that side alone.
 */
public class RowAndColVisibleCmdChain extends AbsSpreadCommand {

    private final List<Integer> rows;
    private final List<Integer> cols;
    private final boolean visible;

    public RowAndColVisibleCmdChain(SpreadCommandInvoker invoker, List<Integer> rows, List<Integer> cols, boolean visible) {
        super(invoker);
        this.rows = rows;
        this.cols = cols;
        this.visible = visible;
    }

    @Override
    protected void execute() {
        if (rows != null) {
            invoker.invoke("setRowsVisible", rows, visible);
        }
        if (cols != null) {
            invoker.invoke("setColsVisible", cols, visible);
        }
    }
}
