// Stands in for the host platform: a search of a report's filter panel.
package kd.bos.report.events;

import java.util.EventObject;

import kd.bos.entity.report.ReportQueryParam;

public class SearchEvent extends EventObject {

    private final ReportQueryParam reportQueryParam;

    public SearchEvent(Object source, ReportQueryParam reportQueryParam) {
        super(source);
        this.reportQueryParam = reportQueryParam;
    }

    /** The query searched: the panel's fields as filter items. */
    public ReportQueryParam getRepotParam() {
        return reportQueryParam;
    }
}
