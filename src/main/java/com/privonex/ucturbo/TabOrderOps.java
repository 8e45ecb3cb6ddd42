package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class TabOrderOps {
    /** Moves the selected elements before anchor, or to the end when anchor is null. */
    static <T> boolean move(List<T> order, Collection<T> selected, T anchor) {
        // Returns false, leaving the list unchanged, if the anchor is itself selected, if no
        // selected item is in the list, or if the anchor is absent.
        if (anchor != null && selected.contains(anchor)) return false;
        ArrayList<T> moved = new ArrayList<>();
        // Moved items keep their list order. [a,b,c,d] with {d,b} before a gives [b,d,a,c].
        for (T item : order) if (selected.contains(item)) moved.add(item);
        if (moved.isEmpty() || (anchor != null && !order.contains(anchor))) return false;
        order.removeAll(moved);
        // The target index is taken after removal, so it already accounts for the removed items.
        int target = anchor == null ? order.size() : order.indexOf(anchor);
        order.addAll(target, moved);
        return true;
    }
}
