// Stand-in for the NewPipe extractor's API (org.schabi.newpipe.extractor), written for this project (the
// library is not served): only what BrowserNp* call. Pages are fetched through the Downloader handed to
// NewPipe.init (the app's BrowserNpDownloader) and the YouTube player response is read with nanojson.
package org.schabi.newpipe.extractor.downloader;

import java.io.IOException;

/** Performs the extractor's HTTP requests; the app supplies the implementation. */
public abstract class Downloader {
    public abstract Response execute(Request request) throws IOException;
}
