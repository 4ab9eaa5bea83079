package kd.tmc.fpm.business.mvc.view;

import java.util.List;
import java.util.Map;

import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * A page the inner-trade controller reports to: messages, the inner-trade pool dialog, and cells
 * the pool generates for the report.
 */
public interface IReportInnerTradeView {

    void showErrMessage(List<String> errMessageList);

    void showSuccessMessage(String successMessage);

    void showWarnMessage(String warnMessage);

    /** Opens the inner-trade pool dialog with these params. */
    void showInnerAuditPoolDialog(Map<String, Object> customShowParameter);

    /** Writes the generated cells to the report. */
    void generateData(List<Cell> cells);
}
