package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;
import java.util.stream.Collectors;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.generator.CellInfo;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;
import kd.tmc.fpm.spread.widget.FormulaCell;

/**
 * Gives cells their formulas, on a named sheet or on the first one when the name is null.
 */
public class CellFormulaCmdChain extends AbsSpreadCommand {

    private final String sheet;
    private final List<FormulaCell> cells;

    public CellFormulaCmdChain(SpreadCommandInvoker invoker, String sheet, List<FormulaCell> cells) {
        super(invoker);
        this.sheet = sheet;
        this.cells = cells;
    }

    @Override
    protected void execute() {
        invoker.invoke("setFormulas", cells.stream().map(CellInfo::of).collect(Collectors.toList()), sheet);
    }
}
