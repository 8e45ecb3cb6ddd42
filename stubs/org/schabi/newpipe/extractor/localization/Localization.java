// Stand-in for the NewPipe extractor's API (org.schabi.newpipe.extractor), written for this project (the
// library is not served): only what BrowserNp* call. Pages are fetched through the Downloader handed to
// NewPipe.init (the app's BrowserNpDownloader) and the YouTube player response is read with nanojson.
package org.schabi.newpipe.extractor.localization;

/** Language the pages are requested in (YouTube's hl parameter). */
public final class Localization {
    public static final Localization DEFAULT = new Localization("en");
    private final String language;

    public Localization(String language) { this.language = language; }
    public String getLanguageCode() { return language; }
}
