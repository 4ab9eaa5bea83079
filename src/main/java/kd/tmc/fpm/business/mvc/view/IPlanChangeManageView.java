package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.business.domain.model.report.PlanChangeHeader;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;
import kd.tmc.fpm.spread.widget.core.Book;
import kd.tmc.fpm.spread.widget.core.Cell;

/**
 * A page showing the adjustment sheet of a plan adjustment bill, which the change-manage
 * controller draws through and keeps its state in.
 */
public interface IPlanChangeManageView {

    /** Shows the page members the sheet is laid out for (isChange: without change events). */
    void refreshPageDim(List<ReportCalcVal> reportCalcVals, boolean isChange, ReportTemplate reportTemplate);

    /** Draws a newly laid out sheet; null when there is nothing to show. */
    void refreshBook(Book book);

    /** Redraws cells. */
    void updateCell(List<Cell> cells);

    /** The reference items, detail periods and rows the sheet is laid out with. */
    PlanChangeHeader getReferIndex();

    IPageCache getCache();

    String getPageId();
}
