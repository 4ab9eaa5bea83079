package kd.tmc.fpm.business.spread.command.chain;

import java.util.List;

import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * Locks sheets, so that no cell can be edited, or unlocks them, so that the cells not locked
 * themselves can be.
 */
public class LockSheetCmdChain extends AbsSpreadCommand {

    private final List<String> sheets;
    private final boolean lock;

    public LockSheetCmdChain(SpreadCommandInvoker invoker, List<String> sheets, boolean lock) {
        super(invoker);
        this.sheets = sheets;
        this.lock = lock;
    }

    @Override
    protected void execute() {
        invoker.invoke("lockSheets", sheets, lock);
    }
}
