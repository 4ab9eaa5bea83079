// Stands in for the host platform: text values a form keeps between requests.
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String get(String key);

    /** Puts a value; null removes the key. */
    void put(String key, String value);

    void put(Map<String, String> values);

    void remove(String key);
}
