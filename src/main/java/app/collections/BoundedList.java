package app.collections;

import app.checks.Checks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Wrapper for {@link List} that instances have maximum size of 32 items (2^5th).
 *
 */
public abstract class BoundedList {

    public abstract List getItems();

    public static BoundedList of(List items) {
        return wrapList(items);
    }

    /**
     * Creates a new {@link BoundedList} builder whose parent is the empty list.
     */
    public static Builder builder() {
        return new Builder(Builder.getEmpty());
    }

    public static BoundedList wrapList(List items) {
        // Lists of up to 32 items are accepted and anything longer throws. The wrapper is a
        // read-only view, so changes made through the caller's list still show through.
        Checks.checkArgument(items.size() <= 32, "Invalid size");
        return new SimpleBoundedList(Collections.unmodifiableList(items));
    }

    /**
     * {@link BoundedList} builder class.
     */
    public static final class Builder {
        /**
         * One shared empty instance, used as the parent of every builder made by builder().
         */
        public static final BoundedList EMPTY = BoundedList.of(Collections.emptyList());
        public final BoundedList parent; // Returned by build() when no items are set.
        public ArrayList items;

        public Builder(BoundedList parent) {
            Checks.checkNotNull(parent, "parent");
            this.parent = parent;
            this.items = null;
        }

        public static BoundedList getEmpty() {
            return EMPTY;
        }

        /**
         * Builds {@link BoundedList} based on the contents of this {@link Builder}.
         */
        public BoundedList build() {
            // Until items is assigned, the parent comes back unchanged. Once it is set, the items
            // are wrapped and checked against the 32-item limit.
            return items == null ? parent : BoundedList.of(items);
        }
    }
}
