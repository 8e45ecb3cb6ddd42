// Stand-in for the NewPipe extractor's API (org.schabi.newpipe.extractor), written for this project (the
// library is not served): only what BrowserNp* call. Pages are fetched through the Downloader handed to
// NewPipe.init (the app's BrowserNpDownloader) and the YouTube player response is read with nanojson.
package org.schabi.newpipe.extractor.services.youtube;

import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonParser;
import com.grack.nanojson.JsonParserException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.schabi.newpipe.extractor.NewPipe;
import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;

/** Fetches YouTube pages and finds the JSON they embed. */
public final class YoutubeParsingHelper {
    private static volatile boolean consentAccepted;
    private YoutubeParsingHelper() {}

    /** Whether YouTube's cookie consent is sent as accepted (SOCS=CAI) or declined (SOCS=CAE=). */
    public static void setConsentAccepted(boolean accepted) { consentAccepted = accepted; }

    /** Fetches a watch page through NewPipe's downloader and returns its ytInitialPlayerResponse object. */
    public static JsonObject getPlayerResponse(String watchUrl) throws IOException {
        Downloader d = NewPipe.getDownloader();
        if (d == null) throw new IOException("NewPipe.init was not called");
        String url = watchUrl + (watchUrl.contains("?") ? "&" : "?")
                + "hl=" + NewPipe.getPreferredLocalization().getLanguageCode()
                + "&gl=" + NewPipe.getPreferredContentCountry().getCountryCode();
        Map<String, List<String>> headers = Collections.singletonMap("Cookie",
                Collections.singletonList(consentAccepted ? "SOCS=CAI" : "SOCS=CAE="));
        String page = d.execute(new Request("GET", url, headers, null)).responseBody();
        String json = embeddedObject(page == null ? "" : page, "ytInitialPlayerResponse");
        if (json == null) throw new IOException("No player response in the watch page");
        try { return JsonParser.object().from(json); }
        catch (JsonParserException e) { throw new IOException("Unreadable player response", e); }
    }

    /** The JSON object text assigned to name in a page's script ({@code name = {...};}), or null. */
    static String embeddedObject(String page, String name) {
        for (int at = page.indexOf(name); at >= 0; at = page.indexOf(name, at + 1)) {
            int i = at + name.length();
            while (i < page.length() && (page.charAt(i) == ' ' || page.charAt(i) == '"' || page.charAt(i) == ']')) i++;
            if (i >= page.length() || page.charAt(i) != '=') continue;
            i++;
            while (i < page.length() && Character.isWhitespace(page.charAt(i))) i++;
            if (i >= page.length() || page.charAt(i) != '{') continue;
            int end = objectEnd(page, i);
            if (end > 0) return page.substring(i, end);
        }
        return null;
    }

    /** Index after the brace that closes the object opening at start (string contents skipped), or -1. */
    private static int objectEnd(String s, int start) {
        int depth = 0;
        boolean str = false;
        for (int i = start; i < s.length(); i++) {
            char c = s.charAt(i);
            if (str) {
                if (c == '\\') i++;
                else if (c == '"') str = false;
            } else if (c == '"') str = true;
            else if (c == '{') depth++;
            else if (c == '}' && --depth == 0) return i + 1;
        }
        return -1;
    }
}
