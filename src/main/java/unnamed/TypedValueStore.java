package unnamed;

import com.alibaba.fastjson.parser.deserializer.ParseProcess;

import java.lang.reflect.Type;

/**
 * 在 {@link ParseProcess} 之上按键写入值、并按键查询值类型的接口。
 */
public interface TypedValueStore extends ParseProcess {

    /**
     * 以给定键写入一个值。
     *
     * @param key   属性名称。
     * @param value 要设置的属性值。
     */
    void put(String key, Object value);

    /**
     * 返回给定键对应的类型。
     *
     * @param key 属性名称。
     * @return {@code key} 对应的类型。
     */
    Type getType(String key);
}
