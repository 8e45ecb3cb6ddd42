// Stand-in for the NewPipe extractor's API (org.schabi.newpipe.extractor), written for this project (the
// library is not served): only what BrowserNp* call. Pages are fetched through the Downloader handed to
// NewPipe.init (the app's BrowserNpDownloader) and the YouTube player response is read with nanojson.
package org.schabi.newpipe.extractor.localization;

/** Country the pages are requested for (YouTube's gl parameter). */
public final class ContentCountry {
    public static final ContentCountry DEFAULT = new ContentCountry("US");
    private final String code;

    public ContentCountry(String code) { this.code = code; }
    public String getCountryCode() { return code; }
}
