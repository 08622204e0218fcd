package unnamed;

import com.alibaba.fastjson.serializer.JSONSerializer;

import java.lang.reflect.Type;

public interface ValueSetter {
    /**
     * Implementations receive the value together with its reflective Type and an extra int.
     */
    void setValue(JSONSerializer i, Object obj, Type type, int i2);
}
