package unnamed;

/**
 * Makes a new mutable instance of a message from its default instance.
 */
public interface Converter {
    Object newMutableInstance(Object obj);
}
