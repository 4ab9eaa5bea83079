// Stands in for the host platform: the filter panel of a list.
package kd.bos.filter;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class FilterContainer extends Control {

    public FilterContainer(String key, IFormView view) {
        super(key, view);
    }

    /** The list the panel filters; it holds the panel's filters. */
    public ListView getContext() {
        return (ListView) getView();
    }
}
