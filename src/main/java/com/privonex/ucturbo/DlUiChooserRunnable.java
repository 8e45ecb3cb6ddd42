/*
 * Carries a chooser result as a Runnable so it can be posted and handled later.
 */
package com.privonex.ucturbo;

import java.util.List;

/**
 * Runs owner.queueChosen with the lists and arrays captured at construction.
 */
public final class DlUiChooserRunnable implements Runnable {
    public final DlUi owner;
    public final List entries;
    /**
     * Arrays and lists are held by reference, so changes made after construction are what run
     * passes on.
     */
    public final boolean[] flags;
    public final SessionRequest request;
    public final DlCore.Item[] items;
    public final long[] sizes;
    public final List remaining;

    public DlUiChooserRunnable(DlUi owner, List entries, boolean[] flags, SessionRequest request,
            DlCore.Item[] items, long[] sizes, List remaining) {
        this.owner = owner;
        this.entries = entries;
        this.flags = flags;
        this.request = request;
        this.items = items;
        this.sizes = sizes;
        this.remaining = remaining;
    }

    @Override
    public final void run() {
        owner.queueChosen(entries, flags, request, items, sizes, remaining);
    }
}
