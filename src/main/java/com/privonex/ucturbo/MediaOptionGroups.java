/*
 * Sorts media sources into one of three display groups by content type or MIME type,
 * case-insensitively, and gives the order in which those groups are shown.
 */
package com.privonex.ucturbo;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class MediaOptionGroups {
    static String group(String contentType, String mimeType) {
        String kind = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
        String mime = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT);
        // Audio is tested first, so a source marked audio by either field goes to Audio sources
        // even when the other field says video.
        if (kind.equals("audio") || mime.startsWith("audio/")) return "Audio sources";
        if (kind.equals("video") || mime.startsWith("video/")) return "Video sources";
        return "Sources with unknown media type";
    }

    static List<String> order() {
        return Arrays.asList("Audio sources", "Video sources", "Sources with unknown media type");
    }

    /** MP3 conversion is not offered. */
    static boolean offersMp3Conversion() { return false; }
}
