/*
 * Lets an array pool create and measure int arrays. It reports four bytes per element, so an
 * array's size in bytes is its length times four.
 */
package unnamed;

/**
 * Adapter for {@code int[]} arrays.
 */
public final class IntArrayPoolAdapter implements ArrayPoolAdapter<int[]> {
    @Override
    public int getLength(int[] array) {
        return array.length;
    }

    @Override
    public int[] newArray(int length) {
        return new int[length];
    }

    @Override
    public String getPoolName() {
        return "IntegerArrayPool";
    }

    @Override
    public int getElementSize() {
        return 4;
    }
}
