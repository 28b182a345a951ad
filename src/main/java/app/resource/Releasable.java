/*
 * Declares a single no-argument close operation for implementers to supply.
 */
package app.resource;

public interface Releasable {
    void close();
}
