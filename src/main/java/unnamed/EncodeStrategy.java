/*
 * Plain constants with no fields; each ordinal follows declaration order.
 */
package unnamed;

/**
 * The value Transcoder.getEncodeStrategy returns for a given set of options.
 */
public enum EncodeStrategy {
    SOURCE,
    TRANSFORMED,
    NONE;
}
