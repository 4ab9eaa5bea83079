package kd.tmc.fpm.utils.report;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import kd.tmc.fpm.business.spread.command.chain.LockSheetCmdChain;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * Sheet-wide commands of the report spreadsheet.
 */
public class SheetUtils {

    /** Locks the sheet when the condition holds, else unlocks it. */
    public static void lockSheet(SpreadCommandInvoker invoker, BooleanSupplier lock) {
        new LockSheetCmdChain(invoker, Collections.singletonList("Sheet1"), lock.getAsBoolean()).execCommand();
    }
}
