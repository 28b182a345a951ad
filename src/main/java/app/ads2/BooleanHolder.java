/*
 * Mutable wrapper that lets callers share and change one boolean by reference.
 */
package app.ads2;

public class BooleanHolder {
    public boolean flag;

    public BooleanHolder(boolean flag) {
        this.flag = flag;
    }
}
