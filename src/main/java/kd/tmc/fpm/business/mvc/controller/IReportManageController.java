package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.tmc.fpm.business.domain.model.report.BizReportQueryParam;
import kd.tmc.fpm.business.domain.model.report.BizReportRefreshParam;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Loads a plan report into its page and carries out what the page asks of it.
 */
public interface IReportManageController {

    void loadReportByParam(BizReportQueryParam queryParam);

    /** Forgets the report state the page keeps. */
    void release();

    void deleteRows(AskExecuteEvent event);

    /** Fills the report from the collection bills its match rule maps; the plan amounts too with true or a template filling them. */
    void smartGetVal(boolean updatePlanAmt);

    /** Cells of lookups and drop-downs pasted or typed as text. */
    void copyDataHandle(List<Cell> cells);

    void updateReportData(List<Cell> cells);

    void refreshReport(BizReportRefreshParam refreshParam);

    void submitReport();

    void clearTotalRows();

    /** Sets the total rows to the totals of these amount cells. */
    void updateTotalRows(List<Cell> cells);
}
