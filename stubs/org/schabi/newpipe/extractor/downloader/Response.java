// Stand-in for the NewPipe extractor's API (org.schabi.newpipe.extractor), written for this project (the
// library is not served): only what BrowserNp* call. Pages are fetched through the Downloader handed to
// NewPipe.init (the app's BrowserNpDownloader) and the YouTube player response is read with nanojson.
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

/** A Downloader's answer. The extractor reads only the body; the other values are taken as given. */
public final class Response {
    private final String body;

    public Response(int code, String message, Map<String, List<String>> headers, String body, String latestUrl) {
        this.body = body;
    }

    public String responseBody() { return body; }
}
