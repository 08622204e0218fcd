package unnamed;

/**
 * An interface for interacting with arrays of different types.
 *
 * @param <T> An array type.
 */
public interface ArrayPoolAdapter<T> {
    /** Returns the name of the pool. */
    String getPoolName();

    /** Returns the length of the array. */
    int getLength(T array);

    /**
     * Returns a new array of the given length and the array's defined type.
     *
     * @param length The length of the array to return.
     */
    T newArray(int length);

    /** Returns the size in bytes of an array element. */
    int getElementSize();
}
