// Stand-in for the NewPipe extractor's API (org.schabi.newpipe.extractor), written for this project (the
// library is not served): only what BrowserNp* call. Pages are fetched through the Downloader handed to
// NewPipe.init (the app's BrowserNpDownloader) and the YouTube player response is read with nanojson.
package org.schabi.newpipe.extractor.downloader;

import java.util.List;
import java.util.Map;

/** One HTTP request the extractor asks the Downloader to perform. */
public final class Request {
    private final String method, url;
    private final Map<String, List<String>> headers;
    private final byte[] data;

    public Request(String method, String url, Map<String, List<String>> headers, byte[] data) {
        this.method = method; this.url = url; this.headers = headers; this.data = data;
    }

    public String httpMethod() { return method; }
    public String url() { return url; }
    public Map<String, List<String>> headers() { return headers; }
    public byte[] dataToSend() { return data; }
}
