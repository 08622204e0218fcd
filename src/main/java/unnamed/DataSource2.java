package unnamed;

/**
 * The value Transcoder.transcode returns for a given set of options.
 */
public enum DataSource2 {
    SOURCE,
    TRANSFORMED,
    NONE;
}
