package kd.tmc.fpm.business.spread.command;

/**
 * A command to the client spreadsheet; commands are chained, so that one execCommand runs a
 * command and then those appended after it, in order.
 */
public interface ISpreadCommand {

    void execCommand();

    /** Appends a command at the end of the chain this command starts. */
    void appendTailCommand(ISpreadCommand command);
}
