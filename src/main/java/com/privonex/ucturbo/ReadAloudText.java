/*
 * Picks where a spoken chunk ends: within 900 characters, after the last sentence mark past the
 * first 300, or else after the last space.
 */
package com.privonex.ucturbo;

final class ReadAloudText {
    private static final int MAXIMUM = 900, MINIMUM = 300;

    static int end(String text, int start) {
        int end = Math.min(text.length(), start + MAXIMUM);
        if (end == text.length()) return end;
        for (int i = end - 1; i > start + MINIMUM; i--) {
            if (".!?\n".indexOf(text.charAt(i)) >= 0) return i + 1;
        }
        int space = text.lastIndexOf(' ', end - 1);
        if (space > start) return space + 1;
        // A hard cut backs off one character rather than split a surrogate pair.
        return end > start && Character.isHighSurrogate(text.charAt(end - 1))
                && Character.isLowSurrogate(text.charAt(end)) ? end - 1 : end;
    }
}
