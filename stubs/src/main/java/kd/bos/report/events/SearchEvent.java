// Stands in for the host platform: a search of a report's filter panel.
package kd.bos.report.events;

import java.util.EventObject;

public class SearchEvent extends EventObject {

    public SearchEvent(Object source) {
        super(source);
    }
}
