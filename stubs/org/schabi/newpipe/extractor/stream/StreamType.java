// Stand-in for the NewPipe extractor's API (org.schabi.newpipe.extractor), written for this project (the
// library is not served): only what BrowserNp* call. Pages are fetched through the Downloader handed to
// NewPipe.init (the app's BrowserNpDownloader) and the YouTube player response is read with nanojson.
package org.schabi.newpipe.extractor.stream;

/** Kind of item: an ordinary video, a running live stream, or the recording of an ended live stream. */
public enum StreamType { VIDEO_STREAM, LIVE_STREAM, POST_LIVE_STREAM }
