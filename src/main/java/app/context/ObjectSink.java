package app.context;

public abstract class ObjectSink {
    /**
     * Accepts any arguments and has no effect.
     */
    public static void ignore(Object... objs) {
    }
}
