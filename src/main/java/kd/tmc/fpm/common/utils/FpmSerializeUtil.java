package kd.tmc.fpm.common.utils;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson2.JSONReader;

/**
 * Turns values into JSON text for page caches and text fields, and back. The text names the
 * classes of the objects in it; reading it back builds those of this program and java.util alone.
 */
public class FpmSerializeUtil {

    public static String serialize(Object value) {
        return JSON.toJSONString(value, SerializerFeature.WriteClassName, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> List<T> deserializeList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    /** The value the text holds, as that type; null for no text. */
    public static <T> T deserialize(String json, Class<T> type) {
        if (json == null) {
            return null;
        }
        Object value = com.alibaba.fastjson2.JSON.parseObject(json, Object.class, JSONReader.autoTypeFilter("kd.tmc.fpm.", "java.util."));
        return type.isInstance(value) ? type.cast(value) : JSON.parseObject(json, type);
    }
}
