package kd.tmc.fpm.business.spread.command;

import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * One call of a method of the client spreadsheet with its arguments.
 */
public class SpreadMethodCommand extends AbsSpreadCommand {

    private final String method;
    private final Object[] args;

    public SpreadMethodCommand(SpreadCommandInvoker invoker, String method, Object... args) {
        super(invoker);
        this.method = method;
        this.args = args;
    }

    @Override
    protected void execute() {
        invoker.invoke(method, args);
    }
}
