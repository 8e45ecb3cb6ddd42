// Stand-in for the NewPipe extractor's API (org.schabi.newpipe.extractor), written for this project (the
// library is not served): only what BrowserNp* call. Pages are fetched through the Downloader handed to
// NewPipe.init (the app's BrowserNpDownloader) and the YouTube player response is read with nanojson.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

/** An audio-only format. */
public final class AudioStream extends Stream {
    AudioStream(String id, String url, MediaFormat format, String codec, DeliveryMethod delivery) { super(id, url, format, codec, delivery); }
}
