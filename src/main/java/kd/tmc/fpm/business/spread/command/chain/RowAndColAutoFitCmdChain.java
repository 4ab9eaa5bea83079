package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * Fits the height of rows and the width of columns to their contents, plus a margin in pixels; a
 * null list leaves that side alone.
 */
public class RowAndColAutoFitCmdChain extends AbsSpreadCommand {

    private final List<Integer> rows;
    private final List<Integer> cols;
    private final int rowMargin;
    private final int colMargin;

    public RowAndColAutoFitCmdChain(SpreadCommandInvoker invoker, List<Integer> rows, List<Integer> cols, int rowMargin, int colMargin) {
        super(invoker);
        this.rows = rows;
        this.cols = cols;
        this.rowMargin = rowMargin;
        this.colMargin = colMargin;
    }

    @Override
    protected void execute() {
        if (rows != null) {
            invoker.invoke("autoFitRows", rows, rowMargin);
        }
        if (cols != null) {
            invoker.invoke("autoFitCols", cols, colMargin);
        }
    }
}
