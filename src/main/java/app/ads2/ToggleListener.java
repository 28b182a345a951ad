/*
 * Change callback; the two-argument default ignores its flag and forwards the value.
 */
package app.ads2;

public interface ToggleListener {
    void onChanged(boolean newValue);

    default void onChangedWithFlag(boolean newValue, boolean applyOnlyIfChanged) {
        onChanged(newValue);
    }
}
