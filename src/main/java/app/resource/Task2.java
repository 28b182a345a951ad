/*
 * Abstract base whose subclasses supply a no-argument run method with no result.
 */
package app.resource;

public abstract class Task2 {
    public abstract void run();
}
