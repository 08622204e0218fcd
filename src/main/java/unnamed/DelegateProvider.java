package unnamed;

public interface DelegateProvider {

    /**
     * Returns the function delegate.
     *
     * @return The function delegate.
     */
     FunctionDelegate<?> getFunctionDelegate();

}
