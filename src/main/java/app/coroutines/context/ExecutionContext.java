package app.coroutines.context;

/**
 * A set of elements, each found by its key.
 */
public interface ExecutionContext {
    interface Key<E extends Element> {
    }

    interface Element extends ExecutionContext {
        Key<?> getKey();
    }

    <E extends Element> E get(Key<E> key);
}
