// Stands in for the host platform: the list of an entity, run with the entity's list plug-ins.
package host;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * Rows are loaded with the show parameter's list filters, the filter panel's values (one "="
 * filter a field path) and what the plug-ins add in setFilter. Operations work on the selected
 * rows; a lookup list returns the row picked.
 */
public class ListView extends FormView {

    private final Map<String, Object> filterValues = new LinkedHashMap<>();
    private List<DynamicObject> rows = new ArrayList<>();
    private final List<Integer> selected = new ArrayList<>();

    public ListView(Session session, Metadata meta, ListShowParameter parameter, FormView parent) {
        super(session, meta, parameter, parent, meta.getListPlugins());
    }

    private ListFilterParameter listFilter() {
        return ((ListShowParameter) getFormShowParameter()).getListFilterParameter();
    }

    /** Whether the list was opened as the lookup of a base data field. */
    public boolean isLookUp() {
        return ((ListShowParameter) getFormShowParameter()).isLookUp();
    }

    /** Sets (or, with null, clears) a value in the filter panel and loads the rows again. */
    public void setFilterValue(String path, Object value) {
        if (value == null) {
            filterValues.remove(path);
        } else {
            filterValues.put(path, Values.toId(value));
        }
        refresh();
    }

    @Override
    protected void refresh() {
        List<QFilter> filters = new ArrayList<>(listFilter().getQFilters());
        if (listFilter().getFilter() != null) {
            filters.add(listFilter().getFilter());
        }
        filterValues.forEach((path, value) -> filters.add(new QFilter(path, "=", value)));
        SetFilterEvent event = new SetFilterEvent(this, filters);
        fire(plugin -> {
            if (plugin instanceof AbstractListPlugin) {
                ((AbstractListPlugin) plugin).setFilter(event);
            }
        });
        rows = Filters.load(meta.getFormId(), filters.toArray(new QFilter[0]));
        selected.clear();
        List<String> texts = new ArrayList<>();
        rows.forEach(row -> texts.add(Values.text(row)));
        record("rows", rows.size() + " " + texts);
    }

    public List<DynamicObject> getRows() {
        return rows;
    }

    /** Selects rows by their index in the list (0 first); in a lookup, picks the row and closes. */
    public void select(List<Integer> indexes) {
        selected.clear();
        selected.addAll(indexes);
        record("selected", String.valueOf(indexes));
        if (isLookUp()) {
            returnDataToParent(rows.get(indexes.get(0)).getPkValue());
            close();
        }
    }

    @Override
    protected List<DynamicObject> targets() {
        List<DynamicObject> targets = new ArrayList<>();
        selected.forEach(index -> targets.add(rows.get(index)));
        return targets;
    }

    @Override
    protected void saved(Object pk) {
        // the rows are loaded again after the operation
    }

    /** The list's "new": the entity's form opens for a new record. */
    public void addNew() {
        BaseShowParameter parameter = new BaseShowParameter();
        parameter.setFormId(meta.getFormId());
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showForm(parameter);
    }
}
