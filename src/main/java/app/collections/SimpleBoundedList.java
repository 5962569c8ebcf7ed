package app.collections;

import java.util.List;

/**
 * The plain BoundedList: it holds the list it was given.
 */
public final class SimpleBoundedList extends BoundedList {
    public final List items;

    public SimpleBoundedList(List items) {
        this.items = items;
    }

    @Override
    public List getItems() {
        return items;
    }
}
