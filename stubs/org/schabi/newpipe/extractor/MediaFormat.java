// Stand-in for the NewPipe extractor's API (org.schabi.newpipe.extractor), written for this project (the
// library is not served): only what BrowserNp* call. Pages are fetched through the Downloader handed to
// NewPipe.init (the app's BrowserNpDownloader) and the YouTube player response is read with nanojson.
package org.schabi.newpipe.extractor;

/** Container of a stream, taken from the MIME type YouTube gives each format. */
public enum MediaFormat {
    MPEG_4("video/mp4"), v3GPP("video/3gpp"), WEBM("video/webm"), M4A("audio/mp4"), WEBMA("audio/webm");

    private final String mime;
    MediaFormat(String mime) { this.mime = mime; }

    /** The format for a MIME type such as {@code video/mp4; codecs="avc1.4d401f"}, or null if unknown. */
    public static MediaFormat fromMimeType(String mimeType) {
        String base = mimeType == null ? "" : mimeType.split(";")[0].trim();
        for (MediaFormat f : values()) if (f.mime.equalsIgnoreCase(base)) return f;
        return null;
    }
}
