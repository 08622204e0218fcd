package unnamed;

import com.alibaba.fastjson.serializer.SerializeFilter;

/**
 * 条件求值器
 */
public interface ConditionEvaluator extends SerializeFilter {

    /**
     * 对键值条件进行布尔判断
     *
     * @param object 主数据
     * @param key 判断键名
     * @param value 键对应的值
     * @return 判断条件是否成立
     */
    boolean evaluate(Object object, String key, Object value);
}
