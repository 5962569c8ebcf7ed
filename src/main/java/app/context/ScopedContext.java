package app.context;

/**
 * A context that is current on a thread between attach and detach; ContextStorage keeps it.
 */
public class ScopedContext {
    public static final ScopedContext DEFAULT = new ScopedContext();

    public abstract static class ContextStorage {
        public abstract ScopedContext current();

        public abstract void detach(ScopedContext context, ScopedContext previous);

        public abstract ScopedContext attach(ScopedContext context);
    }
}
