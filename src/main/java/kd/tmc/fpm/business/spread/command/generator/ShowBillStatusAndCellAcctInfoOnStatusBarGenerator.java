/*
 * Builds one setStatusBar command with two texts: the bill status first, then the plan status,
 * each as a localized label followed by the given name.
 */
package kd.tmc.fpm.business.spread.command.generator;

import java.util.Arrays;

import kd.bos.dataentity.resource.ResManager;
import kd.tmc.fpm.business.spread.command.AbsSpreadCommand;
import kd.tmc.fpm.business.spread.command.SpreadMethodCommand;
import kd.tmc.fpm.spread.command.SpreadCommandInvoker;

/**
 * Shows the report's bill status and plan status on the spreadsheet's status bar.
 */
public class ShowBillStatusAndCellAcctInfoOnStatusBarGenerator {

    public AbsSpreadCommand generatorChain(SpreadCommandInvoker invoker, String billStatusName, String planStatusName) {
        String billStatus = ResManager.loadKDString("单据状态：", "ShowBillStatusAndCellAcctInfoOnStatusBarGenerator_0", "tmc-fpm-business", new Object[0]);
        String planStatus = ResManager.loadKDString("计划状态：", "ShowBillStatusAndCellAcctInfoOnStatusBarGenerator_1", "tmc-fpm-business", new Object[0]);
        // The name is joined straight onto its label, with no separator beyond the label's own
        // colon.
        return new SpreadMethodCommand(invoker, "setStatusBar", Arrays.asList(billStatus + billStatusName, planStatus + planStatusName));
    }
}
