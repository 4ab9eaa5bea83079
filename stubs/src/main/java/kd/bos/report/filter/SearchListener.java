// Stands in for the host platform: hears the search of a report's filter panel.
package kd.bos.report.filter;

import kd.bos.report.events.SearchEvent;

public interface SearchListener {

    void search(SearchEvent searchEvent);
}
