package kd.tmc.fpm.business.spread.command;

import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * A command sent through the page's invoker, with the command that follows it in its chain.
 */
public abstract class AbsSpreadCommand implements ISpreadCommand {

    protected final SpreadCommandInvoker invoker;
    private ISpreadCommand next;

    protected AbsSpreadCommand(SpreadCommandInvoker invoker) {
        this.invoker = invoker;
    }

    /** Sends this command's own calls to the spreadsheet. */
    protected abstract void execute();

    @Override
    public void execCommand() {
        execute();
        if (next != null) {
            next.execCommand();
        }
    }

    @Override
    public void appendTailCommand(ISpreadCommand command) {
        if (next == null) {
            next = command;
        } else {
            next.appendTailCommand(command);
        }
    }
}
