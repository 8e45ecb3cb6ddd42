/*
 * Touches are handled only when the bar is enabled or a drag is already in progress.
 */
package com.privonex.ucturbo;

final class MiniTouchPolicy {
    static boolean deliver(boolean enabled, boolean dragging) {
        return enabled || dragging;
    }
}
