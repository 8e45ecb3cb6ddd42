package com.privonex.ucturbo;

final class DownloadActionTrace {
    private static final java.util.ArrayDeque<String> events = new java.util.ArrayDeque<>();
    // Recording is disabled: events are accepted but not stored.
    static synchronized void event(String name) {
    }
    /**
     * Returns the placeholder message whenever the event list is empty.
     */
    static synchronized String text() { return events.isEmpty() ? "No action received in this process yet." : String.join("\n", events); }
}
