/*
 * Exposes a Kotlin Function instance through getFunctionDelegate.
 */
package unnamed;

import kotlin.Function;

public interface DelegateProvider {

    /**
     * Returns the function delegate.
     *
     * @return The function delegate.
     */
     Function<?> getFunctionDelegate();

}
