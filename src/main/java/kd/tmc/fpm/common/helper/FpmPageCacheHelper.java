package kd.tmc.fpm.common.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * Values of any type kept in a page's cache.
 */
public class FpmPageCacheHelper {

    /** The value kept under the key, or null. */
    public static <T> T getCacheData(IFormView view, String key, Class<T> type) {
        return FpmSerializeUtil.deserialize(view.getPageCache().get(key), type);
    }

    public static void setCacheData(IFormView view, String key, Object value) {
        view.getPageCache().put(key, FpmSerializeUtil.serialize(value));
    }

    /** The list kept under the key, with elements of that type; empty when none is kept. */
    public static <T> List<T> getCacheDatas(IFormView view, String key, Class<T> type) {
        String json = view.getPageCache().get(key);
        return json == null ? new ArrayList<>() : FpmSerializeUtil.deserializeList(json, type);
    }

    public static void removeCache(IFormView view, String key) {
        view.getPageCache().remove(key);
    }
}
