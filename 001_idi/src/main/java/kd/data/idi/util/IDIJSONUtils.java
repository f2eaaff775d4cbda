/*
 * Thin wrappers over fastjson that parse JSON into an object or a typed list and write objects
 * back to JSON text.
 */
package kd.data.idi.util;

import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON 读写：方案配置（rule_tag）与检查结果都经这里序列化
 */
public class IDIJSONUtils {

    private IDIJSONUtils() {
    }

    public static <T> T cast(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }

    public static <T> List<T> jsonCastToList(String json, Class<T> clazz) {
        return JSON.parseArray(json, clazz);
    }

    /**
     * 同一对象被多处引用时也完整输出，不生成 $ref
     */
    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, SerializerFeature.DisableCircularReferenceDetect);
    }
}
