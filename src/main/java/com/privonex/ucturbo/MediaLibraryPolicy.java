/*
 * Path and queue-window helpers: parent trims trailing slashes and can drop the last segment, leaf
 * takes the last segment or Other, and queueStart and queueEnd bound a window around an index.
 */
package com.privonex.ucturbo;

final class MediaLibraryPolicy {
    static String parent(String path, boolean parent) {
        if (path == null || path.isEmpty()) return "";
        String trimmed = path.replaceAll("/+$", "");
        if (!parent) return trimmed;
        int slash = trimmed.lastIndexOf('/');
        return slash >= 0 ? trimmed.substring(0, slash) : "";
    }

    static String leaf(String key) {
        int slash = key.lastIndexOf('/');
        String out = slash >= 0 ? key.substring(slash + 1) : key;
        return out.isEmpty() ? "Other" : out;
    }

    static int queueStart(int current, int size) {
        // For current 30 and size 500 the window is 0 to 130; for current 480 it is 400 to 500.
        return Math.max(0, Math.min(current - 50, Math.max(0, size - 100)));
    }

    static int queueEnd(int current, int size) {
        return Math.min(size, current + 100);
    }
}
