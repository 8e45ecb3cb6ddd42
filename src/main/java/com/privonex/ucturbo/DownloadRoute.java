/*
 * Two predicates that decide whether something looks like a file download: one from a URL's path
 * extension, one from response Content-Type and Content-Disposition headers.
 */
package com.privonex.ucturbo;

import java.net.URI;
import java.util.Locale;

final class DownloadRoute {
    /**
     * Only http and https qualify, and only the path is tested, so a query string after ".zip"
     * does not hide the extension. Any parse failure returns false.
     */
    static boolean extension(String raw) {
        try {
            URI uri = new URI(raw);
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
            String path = uri.getPath();
            // The optional x in "docx?" and the others lets the old and new Office extensions both
            // match.
            return path != null && path.toLowerCase(Locale.ROOT).matches(
                ".*\\.(zip|rar|7z|tar|gz|bz2|xz|apk|xapk|exe|bin|iso|dmg|deb|rpm|mp4|mkv|webm|mov|avi|mp3|m4a|flac|wav|pdf|docx?|xlsx?|pptx?)$");
        } catch (Exception bad) { return false; }
    }

    /**
     * Parameters after ";" are dropped, so "video/mp4; codecs=x" is tested as "video/mp4".
     */
    static boolean headers(String contentType, String disposition) {
        String type = contentType == null ? "" :
            contentType.toLowerCase(Locale.ROOT).split(";")[0].trim();
        // Any Content-Disposition containing "attachment" counts, whatever the content type.
        if (disposition != null && disposition.toLowerCase(Locale.ROOT)
            .contains("attachment")) return true;
        return type.equals("application/octet-stream") || type.equals("application/zip") ||
            type.equals("application/x-7z-compressed") || type.equals("application/x-rar-compressed") ||
            type.equals("application/vnd.android.package-archive") || type.equals("application/pdf") ||
            type.startsWith("video/") || type.startsWith("audio/");
    }
}
