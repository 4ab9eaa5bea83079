// Stands in for the host platform: a filter on a property path ("org.id", "entry.field"), with nested and/or filters.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class QFilter {

    private final String property;
    private final String cp;
    private Object value;
    private final List<QFilterNest> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Replaces the value compared with. */
    public void __setValue(Object value) {
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new QFilterNest("and", filter));
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new QFilterNest("or", filter));
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** The filters joined to this one, in order. */
    public List<QFilterNest> getNests(boolean deep) {
        // This stub ignores deep and returns only the filters joined directly to this one, whereas
        // the platform, given true, also returns the filters nested inside those.
        return nests;
    }

    /** The filter with its nested filters as JSON text. */
    public String toSerializedString() {
        JSONObject json = new JSONObject();
        json.put("property", property);
        json.put("cp", cp);
        json.put("value", value);
        JSONArray nested = new JSONArray();
        nests.forEach(nest -> {
            JSONObject item = new JSONObject();
            item.put("op", nest.op);
            item.put("filter", nest.filter.toSerializedString());
            nested.add(item);
        });
        json.put("nests", nested);
        return json.toJSONString();
    }

    public static QFilter fromSerializedString(String text) {
        JSONObject json = JSON.parseObject(text);
        QFilter filter = new QFilter(json.getString("property"), json.getString("cp"), json.get("value"));
        for (Object item : json.getJSONArray("nests")) {
            JSONObject nest = (JSONObject) item;
            filter.nests.add(new QFilterNest(nest.getString("op"), fromSerializedString(nest.getString("filter"))));
        }
        return filter;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        nests.forEach(nest -> text.append(' ').append(nest.getOp()).append(" (").append(nest.getFilter()).append(')'));
        return text.toString();
    }

    /** A filter joined to another by "and" or "or". */
    public static class QFilterNest {

        private final String op;
        private final QFilter filter;

        QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
