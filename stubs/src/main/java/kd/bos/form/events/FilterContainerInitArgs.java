// Stands in for the host platform: the filter panel of a list is set up.
package kd.bos.form.events;

import java.util.EventObject;

public class FilterContainerInitArgs extends EventObject {

    public FilterContainerInitArgs(Object source) {
        super(source);
    }
}
