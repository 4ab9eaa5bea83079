package kd.tmc.fpm.business.cache;

import kd.bos.form.PageCache;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * The page cache of a page, reached by its page id, for values of any type.
 */
public class FpmPageCacheService {

    private final PageCache pageCache;

    public FpmPageCacheService(String pageId) {
        this.pageCache = new PageCache(pageId);
    }

    /** The value kept under the key, or null. */
    public <T> T get(String key, Class<T> type) {
        return FpmSerializeUtil.deserialize(pageCache.get(key), type);
    }

    public void put(String key, Object value) {
        pageCache.put(key, FpmSerializeUtil.serialize(value));
    }

    public void remove(String key) {
        pageCache.remove(key);
    }
}
