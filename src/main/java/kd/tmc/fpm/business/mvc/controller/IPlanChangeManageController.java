package kd.tmc.fpm.business.mvc.controller;

import java.util.List;

import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.tmc.fpm.business.domain.model.report.PlanChangeRecord;
import kd.tmc.fpm.spread.command.event.AskExecuteEvent;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * Manages the adjustment sheet a page shows of one report of a plan adjustment bill: loads and
 * draws it, takes the adjustments entered, saves the bill's header and adjustments, and checks
 * what is left of the plans after the adjustments.
 */
public interface IPlanChangeManageController {

    /** Loads the report's sheet with the template's first page members. */
    void load(Long adjustId, Long reportId, String pageId);

    /** Loads the report's sheet with the page members given (the report org first). */
    void load(Long adjustId, Long reportId, List<Long> pageMembers, String pageId);

    /** Texts pasted or typed in lookup and drop-down cells: the records they name are entered. */
    void copy(List<Cell> cells);

    /** Values entered in cells. */
    void update(List<Cell> cells);

    /** Forgets the sheet shown. */
    void release();

    /** Saves the bill's header and the adjustments of the page shown. */
    void save(PlanChangeRecord record);

    /** Clears the adjustments of rows of a detail sheet. */
    void deleteRows(AskExecuteEvent event);

    /** Cancels the operation and asks the person when a plan would be left with less than is locked and spent. */
    void checkAdjustedAvailableAmt(List<Long> adjustIds, BeforeDoOperationEventArgs args);
}
