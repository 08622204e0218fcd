/*
 * A two-argument function: apply combines a T and a U into an R.
 */
package unnamed;

public interface BinaryOperation<T, U, R> {
    R apply(T first, U second);
}
