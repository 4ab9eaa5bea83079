// Stands in for the host platform: the page cache of a page, reached by its page id.
package kd.bos.form;

import java.util.Map;

import host.FormView;

/**
 * The same values the form's own page cache holds, for code that knows only the page id.
 */
public class PageCache implements IPageCache {

    private final IPageCache cache;

    public PageCache(String pageId) {
        this.cache = FormView.pageCache(pageId);
    }

    @Override
    public String get(String key) {
        return cache.get(key);
    }

    @Override
    public void put(String key, String value) {
        cache.put(key, value);
    }

    @Override
    public void put(Map<String, String> values) {
        cache.put(values);
    }

    @Override
    public void remove(String key) {
        cache.remove(key);
    }
}
