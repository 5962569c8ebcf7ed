package app.coroutines.context;

/**
 * An element that is a context of its own: it answers its key with itself.
 */
public abstract class ContextElementBase implements ExecutionContext.Element {
    public final ExecutionContext.Key<?> key;

    public ContextElementBase(ExecutionContext.Key<?> key) {
        this.key = key;
    }

    @Override
    public ExecutionContext.Key<?> getKey() {
        return key;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <E extends ExecutionContext.Element> E get(ExecutionContext.Key<E> key) {
        return this.key == key ? (E) this : null;
    }
}
