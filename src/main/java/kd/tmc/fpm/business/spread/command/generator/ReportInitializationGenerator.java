package kd.tmc.fpm.business.spread.command.generator;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fpm.business.spread.command.ISpreadCommand;
import kd.tmc.fpm.business.spread.command.SpreadMethodCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * Draws a whole book: the rows and columns the previous book used are emptied and shown again,
 * then every cell is sent with its text and lock, and the rows the sheet keeps hidden are hidden.
 */
public class ReportInitializationGenerator {

    private final List<Integer> prevRows;
    private final List<Integer> prevCols;

    public ReportInitializationGenerator(List<Integer> prevRows, List<Integer> prevCols) {
        this.prevRows = prevRows;
        this.prevCols = prevCols;
    }

    public ISpreadCommand generatorChain(SpreadCommandInvoker invoker, Book book) {
        ISpreadCommand chain = new SpreadMethodCommand(invoker, "resetSheet", prevRows, prevCols);
        chain.appendTailCommand(new SpreadMethodCommand(invoker, "updateCells", CellInfo.of(book.getSheet().getCellList(), 0, 0, true)));
        if (!book.getSheet().getHiddenRows().isEmpty()) {
            chain.appendTailCommand(new SpreadMethodCommand(invoker, "setRowsVisible", new ArrayList<>(book.getSheet().getHiddenRows()), false));
        }
        return chain;
    }
}
