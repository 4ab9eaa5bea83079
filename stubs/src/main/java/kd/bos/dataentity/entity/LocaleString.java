// Stands in for the host platform: a text with one value a language (mltext fields).
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> {

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    /** A copy of the values by language. */
    public static LocaleString fromMap(Map<String, String> values) {
        LocaleString copy = new LocaleString();
        copy.putAll(values);
        return copy;
    }

    /** The value in the current user's language. */
    public String getLocaleValue() {
        return get(RequestContext.get().getLang().name());
    }

    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang().name(), value);
    }

    @Override
    public String toString() {
        return getLocaleValue();
    }
}
