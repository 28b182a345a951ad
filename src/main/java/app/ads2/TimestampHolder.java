/*
 * Mutable long wrapper; DEFAULT is one shared, writable instance whose value starts at 0.
 */
package app.ads2;

public class TimestampHolder {
    public static TimestampHolder DEFAULT = new TimestampHolder();
    public long value;

    public TimestampHolder(long value) {
        this.value = value;
    }

    public TimestampHolder() {
    }
}
