package unnamed;

/**
 * Marker for the handlers that are called while an object is serialized.
 */
public interface EventBase {
}
