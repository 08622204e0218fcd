package unnamed;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.transition.Transition;

/**
 * 根据数据来源和是否为首个资源，给出资源所用 {@link Transition} 的接口。
 *
 * @param <R> 资源类型。
 */
public interface ResourceProvider<R> {
    /**
     * 返回用于给定数据来源的过渡。
     *
     * @param dataSource      资源的数据来源。
     * @param isFirstResource 是否为首个资源。
     * @return 要使用的过渡。
     */
    Transition<R> build(DataSource dataSource, boolean isFirstResource);
}
