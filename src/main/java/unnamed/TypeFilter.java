package unnamed;

import com.alibaba.fastjson.serializer.SerializeFilter;

/**
 * 在写出属性之前判断是否写出该属性。
 */
public interface TypeFilter extends SerializeFilter {

    /**
     * @return 写出名为 {@code name} 的属性时为 true
     */
    boolean apply(SerializeConfig config, Object object, String name);
}
