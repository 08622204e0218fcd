/*
 * Thin static wrappers over fastjson's JSON class. Callers parse objects, lists and generic
 * JSONObject trees, and serialize objects, through one place.
 */
package unnamed;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

public class JsonUtils {
    public static <T> T fromJson(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }

    public static <T> List<T> fromJsonList(String text, Class<T> clazz) {
        return JSON.parseArray(text, clazz);
    }

    public static JSONObject parseObject(String text) {
        return JSON.parseObject(text);
    }

    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }
}
