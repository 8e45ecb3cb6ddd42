// Stand-in for the NewPipe extractor's API (org.schabi.newpipe.extractor), written for this project (the
// library is not served): only what BrowserNp* call. Pages are fetched through the Downloader handed to
// NewPipe.init (the app's BrowserNpDownloader) and the YouTube player response is read with nanojson.
package org.schabi.newpipe.extractor.stream;

/** How a stream's URL is fetched: one progressive file, or DASH segments (YouTube's OTF and live formats). */
public enum DeliveryMethod { PROGRESSIVE_HTTP, DASH }
