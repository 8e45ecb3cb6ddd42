/*
 * Picks one restore Action, with checks in this order. An unsafe item blocks, "original" passes
 * through and unknown kinds block. An MP3 with status 3, bytes, an output path and state
 * "mp3-committed" completes. Any other non-empty MP3 state reconciles, and otherwise the presence
 * of sources chooses pause or block.
 */
package com.privonex.ucturbo;

/**
 * Restore-time output decision for MP3 downloads.
 */
final class VdOutputRestore {
    enum Action { ORIGINAL, COMPLETE, PAUSE, RECONCILE, BLOCK }

    static Action action(String kind, boolean unsafe, int status, boolean quiescent,
                         long bytes, String output, String mp3State, boolean hasSources) {
        if (unsafe) return Action.BLOCK;
        if ("original".equals(kind)) return Action.ORIGINAL;
        if (!"mp3".equals(kind)) return Action.BLOCK;
        if (status == 3 && bytes > 0 && output != null &&
                !output.isEmpty() && "mp3-committed".equals(mp3State))
            return Action.COMPLETE;
        if (mp3State != null && !mp3State.isEmpty()) return Action.RECONCILE;
        return hasSources ? Action.PAUSE : Action.BLOCK;
    }
}
