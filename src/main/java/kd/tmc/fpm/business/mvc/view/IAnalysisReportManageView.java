package kd.tmc.fpm.business.mvc.view;

import java.util.List;

import kd.bos.form.IPageCache;
import kd.tmc.fpm.spread.widget.core.Book;

/**
 * The page that shows an analysis for the analysis controller: the controller draws the book and
 * reports through it.
 */
public interface IAnalysisReportManageView {

    /** Draws the book of an analysis; null when there is nothing to lay out. */
    void refreshBook(Book book);

    /** The cache the controller keeps the analysis in, under "<analysis kind>_analysereportdatamanager_cache". */
    IPageCache getCache();

    /** The page whose sheet cells the controller keeps. */
    String getPageId();

    void showErrMessage(List<String> errMessageList);
}
