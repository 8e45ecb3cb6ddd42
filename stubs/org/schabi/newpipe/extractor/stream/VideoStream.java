// Stand-in for the NewPipe extractor's API (org.schabi.newpipe.extractor), written for this project (the
// library is not served): only what BrowserNp* call. Pages are fetched through the Downloader handed to
// NewPipe.init (the app's BrowserNpDownloader) and the YouTube player response is read with nanojson.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** A video format, either video-only (adaptive) or with sound (muxed). */
public final class VideoStream extends Stream {
    private final boolean videoOnly;
    private final int height;

    VideoStream(String id, String url, MediaFormat format, String codec, DeliveryMethod delivery, boolean videoOnly, int height) {
        super(id, url, format, codec, delivery);
        this.videoOnly = videoOnly; this.height = height;
    }

    public boolean isVideoOnly() { return videoOnly; }
    public int getHeight() { return height; }
}
