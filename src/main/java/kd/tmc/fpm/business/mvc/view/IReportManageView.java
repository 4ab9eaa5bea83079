package kd.tmc.fpm.business.mvc.view;

import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.FormulaCell;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * The page that shows a report for the report manage controller: the controller draws the sheet
 * and its cells, sets the page fields and the page members, and reports through it.
 */
public interface IReportManageView {

    /** Draws the whole sheet of a book. */
    void refreshBook(Book book);

    /** Redraws cells with their values. */
    void updateCell(List<Cell> cells);

    /** Empties cells. */
    void cleanCell(List<Cell> cells);

    /** Gives cells their formulas. */
    void cellFormulaUpdate(List<FormulaCell> formulaCells);

    /** Shows the page members of the template's page dimensions; isChange sets them without change events. */
    void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate);

    /** Sets the buttons for the report's state again. */
    void refreshPageControl();

    /** Rewrites page fields without marking the page changed. */
    void refreshFields(Map<String, Object> fieldValues);

    /** The page's data, whose fields reportorg, pagedim1 and pagedim2 show the page members. */
    IDataModel getModel();

    IPageCache getCache();

    String getPageId();

    void showErrMessage(List<String> errMessageList);

    void showSuccessMessage(String successMessage);

    void showWarnMessage(String warnMessage);
}
