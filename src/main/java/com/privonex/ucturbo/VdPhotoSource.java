/*
 * Maps a server-reported image MIME type to a file extension, then builds a download filename from
 * the URL's last name, with the extension the MIME type implies replacing the URL's own.
 */
package com.privonex.ucturbo;

/** Instagram image server metadata to suggested safe filename. */
final class VdPhotoSource {
    static String extension(String mime) {
        switch (DetectedMedia.mimeToken(mime)) {
            case "image/jpeg": return "jpg";
            case "image/png": return "png";
            case "image/webp": return "webp";
            case "image/heic": return "heic";
            case "image/heif": return "heif";
            case "image/avif": return "avif";
            default: return "";
        }
    }

    static String suggestedName(String url, String mime) {
        String extension = extension(mime);
        if (extension.isEmpty()) return "";
        String name = DownloadType.urlName(url);
        int dot = name.lastIndexOf('.');
        // Using dot > 0 keeps a name that starts with a dot whole. For example, "12345_n.jpg" with
        // image/webp becomes "12345_n.webp" before DownloadType.safe runs.
        if (dot > 0) name = name.substring(0, dot);
        if (name.isEmpty()) name = "Instagram-photo";
        if (name.length() > 100) name = name.substring(0, 100);
        return DownloadType.safe(name + "." + extension);
    }
}
