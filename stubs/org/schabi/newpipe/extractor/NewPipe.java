// Stand-in for the NewPipe extractor's API (org.schabi.newpipe.extractor), written for this project (the
// library is not served): only what BrowserNp* call. Pages are fetched through the Downloader handed to
// NewPipe.init (the app's BrowserNpDownloader) and the YouTube player response is read with nanojson.
package org.schabi.newpipe.extractor;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.localization.ContentCountry;
import org.schabi.newpipe.extractor.localization.Localization;

/** Process-wide extractor settings: the downloader every fetch goes through, language and country. */
public final class NewPipe {
    private static Downloader downloader;
    private static Localization localization;
    private static ContentCountry country;
    private NewPipe() {}

    public static synchronized void init(Downloader d, Localization l, ContentCountry c) { downloader = d; localization = l; country = c; }
    public static synchronized Downloader getDownloader() { return downloader; }
    public static synchronized Localization getPreferredLocalization() { return localization; }
    public static synchronized ContentCountry getPreferredContentCountry() { return country; }
}
