/*
 * Keeps the current ScopedContext per thread in a ThreadLocal. attach stores a context and returns
 * the one it replaced. The caller later passes both to detach, which puts that previous context
 * back. An empty slot reads as ScopedContext.DEFAULT.
 */
package app.context;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class ThreadLocalContextStorage extends ScopedContext.ContextStorage {

    public static final Logger logger = Logger.getLogger(ThreadLocalContextStorage.class.getName());

    public static final ThreadLocal<ScopedContext> contextHolder = new ThreadLocal<ScopedContext>();

    @Override
    public ScopedContext current() {
        ScopedContext context = contextHolder.get();
        return (context == null ? ScopedContext.DEFAULT : context);
    }

    @Override
    public void detach(ScopedContext context, ScopedContext previous) {
        if (current() != context) {
            logger.log(Level.SEVERE, "Context was not attached when detaching", new Throwable().fillInStackTrace());
        }
        // DEFAULT is stored as null rather than as itself, so an unset slot and a restored default
        // look the same to current().
        if (previous != ScopedContext.DEFAULT) {
            contextHolder.set(previous);
        } else {
            contextHolder.set(null);
        }
    }

    @Override
    public ScopedContext attach(ScopedContext context) {
        ScopedContext prvContext = current();
        contextHolder.set(context);
        return prvContext;
    }
}
