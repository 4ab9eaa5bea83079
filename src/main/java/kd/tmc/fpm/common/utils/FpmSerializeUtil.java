package kd.tmc.fpm.common.utils;

import java.util.List;

import com.alibaba.fastjson.JSON;

/**
 * Turns values into JSON text for page caches and text fields, and back.
 */
public class FpmSerializeUtil {

    public static String serialize(Object value) {
        return JSON.toJSONString(value);
    }

    public static <T> List<T> deserializeList(String json, Class<T> type) {
        return JSON.parseArray(json, type);
    }

    public static <T> T deserialize(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
