// Stand-in for the NewPipe extractor's API (org.schabi.newpipe.extractor), written for this project (the
// library is not served): only what BrowserNp* call. Pages are fetched through the Downloader handed to
// NewPipe.init (the app's BrowserNpDownloader) and the YouTube player response is read with nanojson.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** One format of a video: YouTube's itag as id, its direct URL as content, container, codec and delivery. */
public abstract class Stream {
    private final String id, content, codec;
    private final MediaFormat format;
    private final DeliveryMethod delivery;

    Stream(String id, String content, MediaFormat format, String codec, DeliveryMethod delivery) {
        this.id = id; this.content = content; this.format = format; this.codec = codec; this.delivery = delivery;
    }

    public String getId() { return id; }
    /** The stream's URL (isUrl() is always true here: formats without a direct URL are not listed). */
    public String getContent() { return content; }
    public boolean isUrl() { return true; }
    public MediaFormat getFormat() { return format; }
    public String getCodec() { return codec; }
    public DeliveryMethod getDeliveryMethod() { return delivery; }
}
