package unnamed;

import com.alibaba.fastjson.serializer.JSONSerializer;

import java.lang.reflect.Type;

public interface ValueSetter {
    /**
     * Implementations receive the value together with its reflective Type and the serializer features.
     */
    void setValue(JSONSerializer serializer, Object obj, Type type, int features);
}
