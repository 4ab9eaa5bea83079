// Stands in for the host platform: the grid of a list.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.mvc.list.ListView;

/** The grid of a list: before each load it tells its listeners, which may give it a data provider. */
public class BillList extends Control {

    private final List<BeforeBindDataListener> beforeBindDataListeners = new ArrayList<>();
    private final List<CreateListDataProviderListener> createListDataProviderListeners = new ArrayList<>();

    public BillList(String key, ListView view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((ListView) getView()).getSelectedRows();
    }

    /** The row the person last clicked into. */
    public ListSelectedRow getCurrentSelectedRowInfo() {
        return ((ListView) getView()).getCurrentRow();
    }

    /** Loads the rows again; the selection keeps the rows still shown. */
    public void refresh() {
        ((ListView) getView()).refresh();
    }

    public void addBeforeBindDataListener(BeforeBindDataListener listener) {
        beforeBindDataListeners.add(listener);
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        createListDataProviderListeners.add(listener);
    }

    /** The grid is about to load: its before-bind listeners, then its provider listeners. */
    public void beforeLoad(BeforeCreateListDataProviderArgs args) {
        BeforeBindDataEvent event = new BeforeBindDataEvent(this);
        new ArrayList<>(beforeBindDataListeners).forEach(listener -> listener.beforeBindData(event));
        new ArrayList<>(createListDataProviderListeners).forEach(listener -> listener.beforeCreateListDataProvider(args));
    }
}
