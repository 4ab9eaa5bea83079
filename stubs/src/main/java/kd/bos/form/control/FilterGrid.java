// Stands in for the host platform: a filter grid: one column a field of an entity, and the filter rows a person enters.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import host.FormView;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

/**
 * Its columns and rows outlive a request, as the client keeps them. A column is a map with
 * "fieldName" (an entry's field as "entry.field"), "fieldCaption" (null for a field the metadata
 * names no caption for), "entryEntity" (the entity that holds the field) and "fieldType".
 */
public class FilterGrid extends Control {

    private final State state;
    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();

    public FilterGrid(String key, IFormView view) {
        super(key, view);
        state = ((FormView) view).getControlState(key, State::new);
    }

    /** Binds the grid to an entity: a column for each field of it and of its entries. */
    public void setEntityNumber(String entityNumber) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        state.columns.clear();
        for (EntityType entity : type.getAllEntities().values()) {
            entity.getFieldTypes().forEach((field, fieldType) -> {
                if (!"id".equals(field) && !"seq".equals(field)) {
                    Map<String, Object> column = new LinkedHashMap<>();
                    column.put("fieldName", entity == type ? field : entity.getName() + "." + field);
                    column.put("fieldCaption", entity.getCaption(field));
                    column.put("entryEntity", entity.getName());
                    column.put("fieldType", fieldType);
                    state.columns.add(column);
                }
            });
        }
        ((FormView) getView()).setClientProperty(getKey(), "entityNumber", entityNumber);
    }

    /** The columns the grid offers; removing one from the list removes it from the grid. */
    public List<Map<String, Object>> getFilterColumns() {
        return state.columns;
    }

    /** The rows the grid shows, or null. */
    public FilterCondition getFilterCondition() {
        return state.condition;
    }

    /** Shows these rows, as a person enters them or a form puts them. */
    public void setFilterCondition(FilterCondition condition) {
        state.condition = condition;
        ((FormView) getView()).setClientProperty(getKey(), "filter", condition == null ? null : JSON.toJSONString(condition.getFilterRow()));
    }

    /** The listener hears of the lookups a person opens on base data values in the grid. */
    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    @Override
    public String toString() {
        List<Object> names = new ArrayList<>();
        state.columns.forEach(column -> names.add(column.get("fieldName") + " " + column.get("fieldCaption")));
        return "columns " + names + (state.condition == null ? "" : ", rows " + JSON.toJSONString(state.condition.getFilterRow()));
    }

    /** The columns and rows of one grid. */
    private static class State {

        private final List<Map<String, Object>> columns = new ArrayList<>();
        private FilterCondition condition;
    }
}
