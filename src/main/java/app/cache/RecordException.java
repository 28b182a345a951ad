package app.cache;

/**
 * A cache record that cannot be read. DiskCache treats it as damage unless its message says the
 * record is empty ("Record has count of 0").
 */
public class RecordException extends Exception {
    public RecordException(String message) {
        super(message);
    }
}
