// Stands in for the host platform: gives a list its rows; a list plug-in may extend it and change the rows it gives.
package kd.bos.mvc.list;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import host.Filters;
import host.Metadata;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/**
 * The stored records of the list's entity that its filters hold for. When the list has a column
 * of an entry ("entry.field"), a row is an entry row: the header's fields, "entry.id" and the
 * entry's fields as "entry.field"; a record without entry rows gives one row with "entry.id" 0.
 */
public class ListDataProvider {

    private String entity;
    private QFilter[] filters = new QFilter[0];
    private List<String> columns = Collections.emptyList();

    /** What the list loads: its entity, the filters and the columns it shows. */
    void setQuery(String entity, QFilter[] filters, List<String> columns) {
        this.entity = entity;
        this.filters = filters;
        this.columns = columns;
    }

    /** The rows from start on, at most limit of them (-1 for all). */
    public DynamicObjectCollection getData(int start, int limit) {
        DynamicObjectType header = Metadata.form(entity).getEntityType();
        DynamicObjectType entry = columns.stream().map(column -> header.getEntryType(column.split("\\.")[0]))
                .filter(Objects::nonNull).findFirst().orElse(null);
        DynamicObjectCollection rows = entry == null ? new DynamicObjectCollection(header) : flatRows(header, entry);
        if (entry == null) {
            rows.addAll(Filters.load(entity, filters));
        }
        int from = Math.min(start, rows.size());
        DynamicObjectCollection page = new DynamicObjectCollection(rows.getDynamicObjectType());
        page.addAll(rows.subList(from, limit < 0 ? rows.size() : Math.min(rows.size(), from + limit)));
        return page;
    }

    private DynamicObjectCollection flatRows(DynamicObjectType header, DynamicObjectType entry) {
        String prefix = entry.getName() + ".";
        DynamicObjectType type = new DynamicObjectType(header.getName(), null);
        header.getFieldTypes().forEach(type::addField);
        entry.getFieldTypes().forEach((key, fieldType) -> type.addField(prefix + key, fieldType));
        DynamicObjectCollection rows = new DynamicObjectCollection(type);
        for (DynamicObject object : Store.get().loadAll(header)) {
            List<DynamicObject> entryRows = object.getDynamicObjectCollection(entry.getName());
            for (DynamicObject entryRow : entryRows.isEmpty() ? Collections.<DynamicObject>singletonList(null) : entryRows) {
                Map<String, DynamicObject> bound = entryRow == null ? Collections.emptyMap() : Collections.singletonMap(entry.getName(), entryRow);
                if (Filters.test(filters, object, bound)) {
                    DynamicObject row = rows.addNew();
                    copy(object, header, "", row);
                    if (entryRow != null) {
                        copy(entryRow, entry, prefix, row);
                    }
                    row.getChangedKeys().clear();
                }
            }
        }
        return rows;
    }

    /** Copies the fields of a record or entry row into a list row, under the prefix; base data by id. */
    private static void copy(DynamicObject from, DynamicObjectType type, String prefix, DynamicObject to) {
        type.getFieldTypes().forEach((key, fieldType) -> {
            String suffix = fieldType.startsWith("basedata:") ? "_id" : "";
            to.set(prefix + key + suffix, from.get(key + suffix));
        });
    }
}
