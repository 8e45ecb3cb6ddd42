package com.privonex.ucturbo;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The media button, the Video Downloader page and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class VideoDownloaderTest {

    // A finished page reporting a video shows the media button; the source picked in the preview
    // sheet reaches the New download dialog.
    @Test public void mediaOnFinishedPageShowsButtonAndChosenSourceReachesDownloadDialog() throws Exception {
        MainActivity a = start();
        String page = "https://videos.example/watch";
        a.openUrl(page);
        WebView wv = a.tab().wv;
        String media = "[{\"title\":\"Trailer\",\"poster\":\"\",\"options\":[" + option("https://cdn.example/hi.mp4", "720p")
                + "," + option("https://cdn.example/lo.mp4", "360p") + "]}]";
        finish(wv, page);
        answer(wv, MediaQualityUi.COLLECT, media);
        View fab = await(() -> a.mediaFabView != null && a.mediaFabView.getVisibility() == View.VISIBLE ? a.mediaFabView : null);
        fab.performClick();
        answer(wv, MediaQualityUi.COLLECT, media);
        TextView row = await(() -> find(ShadowDialog.getLatestDialog(), "Trailer (2 sources)"));
        row.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        described(sheet, "Page label: 360p").performClick();
        find(sheet, "Review download").performClick();
        AlertDialog dl = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New download", shadowOf(dl).getTitle().toString());
        assertEquals("lo.mp4", all(dl.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
        assertNotNull(find(dl, "cdn.example \u00b7 video/mp4"));
    }

    // The button follows the page: no media, or the "Media button" preference off, leaves it hidden.
    @Test public void mediaButtonHiddenWithoutMediaOrWhenTurnedOff() throws Exception {
        MainActivity a = start();
        a.openUrl("https://plain.example/");
        WebView wv = a.tab().wv;
        finish(wv, "https://plain.example/");
        answer(wv, MediaQualityUi.COLLECT, "[]");
        settle(300);
        assertTrue(a.mediaFabView == null || a.mediaFabView.getVisibility() != View.VISIBLE);
        a.sp.edit().putBoolean("mediaFab", false).apply();
        finish(wv, "https://plain.example/");
        answer(wv, MediaQualityUi.COLLECT, "[{\"title\":\"V\",\"options\":[" + option("https://cdn.example/v.mp4", "") + "]}]");
        settle(300);
        assertTrue(a.mediaFabView == null || a.mediaFabView.getVisibility() != View.VISIBLE);
    }

    // A link pasted on the Video Downloader page loads in the tab, VdPageResolver scans the finished
    // page and the inline card offers its video, which reaches the download dialog.
    @Test public void pastedPageLinkResolvesToInlineCard() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip", ex -> {
            byte[] b = ("<html><head><title>Clip page</title></head><body>"
                    + "<video src=\"/media/clip.mp4\" type=\"video/mp4\"></video></body></html>").getBytes(UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/html"); ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b); ex.close();
        });
        server.start();
        try {
            String page = "http://127.0.0.1:" + server.getAddress().getPort() + "/clip";
            MainActivity a = start();
            Dialog vd = openVideoDownloader(a);
            ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("link", page));
            find(vd, "Paste").performClick();
            find(vd, "Download").performClick();
            settle(0);
            WebView wv = a.tab().wv;
            assertEquals(page, shadowOf(wv).getLastLoadedUrl());
            // The WebView loads nothing here: the test fetches the page for it, runs the app's client
            // callbacks, and answers the resolver's scan with what its script reports for this page.
            String html = fetch(page);
            finish(wv, page);
            settle(500);
            // The resolver's poll after the finish is the last script evaluated (the same scan as COLLECT).
            String scan = shadowOf(wv).getLastEvaluatedJavascript();
            assertTrue(scan.contains("querySelectorAll('video,audio')"));
            answer(wv, scan, scanReport(page, html));
            assertNotNull(find(vd, "Page media ready for review. Nothing downloaded."));
            assertNotNull(find(vd, "Fetched video"));
            assertNotNull(find(vd, "Clip page - video 1"));
            find(vd, "Review download").performClick();
            AlertDialog dl = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("New download", shadowOf(dl).getTitle().toString());
            assertEquals("clip.mp4", all(dl.getWindow().getDecorView(), EditText.class).get(0).getText().toString());
            assertNotNull(find(dl, "127.0.0.1 \u00b7 video/mp4"));
        } finally { server.stop(0); }
    }

    // openInPlace refuses before loading anything: downloads blocked for the site, or a private tab.
    @Test public void videoDownloaderRefusesBlockedSiteAndPrivateTab() throws Exception {
        MainActivity a = start();
        a.siteSet("blocked.example", "dlPerm", 2);
        Dialog vd = openVideoDownloader(a);
        EditText field = all(vd.getWindow().getDecorView(), EditText.class).get(0);
        field.setText("https://blocked.example/v");
        find(vd, "Download").performClick();
        assertNotNull(find(vd, "Source unavailable (permission). Nothing downloaded."));
        assertTrue(a.tab().wv == null || shadowOf(a.tab().wv).getLastLoadedUrl() == null);
        vd.dismiss();
        a.newTab(true);
        vd = openVideoDownloader(a);
        all(vd.getWindow().getDecorView(), EditText.class).get(0).setText("https://open.example/v");
        find(vd, "Download").performClick();
        assertNotNull(find(vd, "Source unavailable (private). Nothing downloaded."));
        assertFalse("https://open.example/v".equals(a.tab().url));
    }

    @Test public void pageTargetRefusesUnsupportedLinks() {
        for (String bad : new String[]{"ftp://h.example/x", "https://u:p@h.example/x", "https:///x", "not a link",
                "https://h.example/a\u200bb", "https://h.example/a\u0007b", "https://h.example/" + "a".repeat(8200)}) {
            try { new VdPageTarget(bad); fail(bad); } catch (IllegalArgumentException expected) { }
        }
    }

    @Test public void pageTargetFollowsOnlyTheSamePage() {
        VdPageTarget t = new VdPageTarget("https://site.example/v?id=1");
        assertEquals("", t.instagramCode);
        assertTrue(t.matches("https://site.example/v?id=1#t=5"));
        for (String other : new String[]{"https://site.example/v?id=2", "http://site.example/v?id=1",
                "https://site.example:8443/v?id=1", "https://site.example/w?id=1", "https://other.example/v?id=1", "about:blank"})
            assertFalse(other, t.matches(other));
        VdPageTarget ig = new VdPageTarget("https://www.instagram.com/reel/AbC_1/");
        assertEquals("AbC_1", ig.instagramCode);
        assertTrue(ig.matches("https://instagram.com/reel/AbC_1?igsh=x"));
        assertFalse(ig.matches("http://www.instagram.com/reel/AbC_1/"));
        assertFalse(ig.matches("https://www.instagram.com/p/Other1/"));
        assertFalse(ig.matches("https://www.instagram.com/reel/AbC_1/extra"));
        assertEquals("", new VdPageTarget("https://notinstagram.com/p/AbC_1/").instagramCode);
    }

    // DetectedMedia.parse keeps only safe, unique http(s) sources and bounds what the page reports.
    @Test public void detectedMediaParseKeepsOnlySafeUniqueSources() throws Exception {
        List<DetectedMedia.Item> items = DetectedMedia.parse("["
                + "{\"title\":\"\",\"options\":[{\"url\":\"https://a.example/v.mp4\",\"kind\":\"video\",\"loaded\":true,\"height\":99999,\"width\":-5},"
                + "{\"url\":\"javascript:alert(1)\"},{\"url\":\"https://u:p@a.example/x.mp4\"},{\"url\":\"https://a.example/\\u0007.mp4\"}]},"
                + "{\"title\":\"No options\"},"
                + "{\"title\":\"Dup\\u0000name\",\"options\":[{\"url\":\"https://a.example/v.mp4\"},"
                + "{\"url\":\"https://a.example/w.webm\",\"mime\":\"VIDEO/WEBM\",\"height\":720}]},"
                + "{\"title\":\"\",\"options\":[{\"url\":\"ftp://a.example/f.mp4\"}]}]");
        assertEquals(2, items.size());
        DetectedMedia.Option first = items.get(0).options.get(0);
        assertEquals("Detected media 1", items.get(0).title);
        assertEquals(1, items.get(0).options.size());
        assertEquals(32768, first.height); assertEquals(0, first.width);
        assertEquals("Dup name", items.get(1).title);
        assertEquals(1, items.get(1).options.size());
        DetectedMedia.Option webm = items.get(1).options.get(0);
        assertEquals("https://a.example/w.webm", webm.url);
        assertEquals("video/webm", webm.mime); assertEquals(0, webm.height);
        // Entries past the 80th are never read, even when the earlier ones were skipped.
        JSONArray many = new JSONArray();
        for (int i = 0; i < 80; i++) many.put(new JSONObject().put("title", "empty"));
        many.put(new JSONObject().put("title", "late").put("options", new JSONArray().put(new JSONObject(option("https://a.example/late.mp4", "")))));
        assertTrue(DetectedMedia.parse(many.toString()).isEmpty());
        try { DetectedMedia.parse(" ".repeat(300_001)); fail(); } catch (JSONException expected) { }
    }

    // Source selection: the named H.264 video-only MP4 and AAC audio-only M4A form the pair; anything
    // ambiguous, substituted or unsupported is refused.
    @Test public void pairSelectionTakesNamedFormatsAndRefusesTheRest() throws Exception {
        String id = "dQw4w9WgXcQ";
        VdPublicPairPlan p = VdPairCandidateSelection.select(pair(id, 1080.0, "avc1.640028", "webm", false), id, "137", "140", 10, 20);
        assertEquals("https://www.youtube.com/watch?v=" + id, p.page);
        assertEquals("https://r1.googlevideo.com/v137", p.video);
        assertEquals("https://r1.googlevideo.com/a140", p.audio);
        assertEquals(1080, p.height); assertEquals(10, p.videoBytes); assertEquals(20, p.audioBytes);
        String[][] refused = {
                {pair("aaaaaaaaaaa", 1080.0, "avc1.640028", "webm", false), "137", "140"},   // another source answered
                {pair(id, 1080.0, "avc1.640028", "webm", true), "137", "140"},               // repeated format id
                {pair(id, 1080.0, "avc1.640028", "webm", false), "248", "140"},              // WebM video
                {pair(id, 1080.0, "vp09.00", "webm", false), "137", "140"},                  // not H.264
                {pair(id, 1080.5, "avc1.640028", "webm", false), "137", "140"},              // fractional height
                {pair(id, "1080", "avc1.640028", "webm", false), "137", "140"},              // height as text
                {pair(id, 1080.0, "avc1.640028", "webm", false), "137", "137"},              // same id twice
                {pair(id, 1080.0, "avc1.640028", "webm", false), "137", "999"}};             // missing format
        for (String[] r : refused) {
            try { VdPairCandidateSelection.select(r[0], id, r[1], r[2], 10, 20); fail(r[1] + "/" + r[2]); } catch (IOException expected) { }
        }
        try { VdPairCandidateSelection.select(pair(id, 1080.0, "avc1.640028", "webm", false), "short", "137", "140", 10, 20); fail(); }
        catch (IOException expected) { }
    }

    // ----- helpers -----

    static MainActivity start() {
        RuntimeEnvironment.getApplication().getSharedPreferences("uct", Context.MODE_PRIVATE).edit().putBoolean("onboarded", true).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle(0);
        return a;
    }

    /** My Tools -> Video Downloader; returns the page dialog. */
    static Dialog openVideoDownloader(MainActivity a) {
        a.showTools();
        described(ShadowDialog.getLatestDialog(), "Video Downloader").performClick();
        settle(0);
        return ShadowDialog.getLatestDialog();
    }

    static String option(String url, String label) throws JSONException {
        return new JSONObject().put("url", url).put("mime", "video/mp4").put("label", label).put("kind", "video")
                .put("width", 0).put("height", 0).put("loaded", false).toString();
    }

    static String pair(String id, Object height, String vcodec, String otherExt, boolean dup) throws JSONException {
        JSONArray f = new JSONArray()
                .put(new JSONObject().put("id", "137").put("kind", "video").put("ext", "mp4").put("vcodec", vcodec).put("acodec", "none")
                        .put("height", height).put("url", "https://r1.googlevideo.com/v137"))
                .put(new JSONObject().put("id", "248").put("kind", "video").put("ext", otherExt).put("vcodec", "vp9").put("acodec", "none")
                        .put("height", 1080).put("url", "https://r1.googlevideo.com/v248"))
                .put(new JSONObject().put("id", "140").put("kind", "audio").put("ext", "m4a").put("vcodec", "none").put("acodec", "mp4a.40.2")
                        .put("url", "https://r1.googlevideo.com/a140"));
        if (dup) f.put(new JSONObject().put("id", "140").put("kind", "audio").put("ext", "m4a").put("vcodec", "none")
                .put("acodec", "mp4a.40.2").put("url", "https://r1.googlevideo.com/a140b"));
        return new JSONObject().put("id", id).put("duration", 212).put("formats", f).toString();
    }

    /** The app's WebViewClient sees the page start and finish, as WebView would report them. */
    static void finish(WebView wv, String url) {
        WebViewClient c = shadowOf(wv).getWebViewClient();
        c.onPageStarted(wv, url, null);
        c.onPageFinished(wv, url);
        settle(0);
    }

    /** Answers the last evaluated script, which must be script, with its returned string (as JSON text). */
    static void answer(WebView wv, String script, String returned) {
        assertEquals(script, shadowOf(wv).getLastEvaluatedJavascript());
        shadowOf(wv).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(returned));
        settle(0);
    }

    /** What the scan script returns for a page with one unplayed <video src=...>. */
    static String scanReport(String page, String html) throws Exception {
        Matcher v = Pattern.compile("<video[^>]*\\ssrc=\"([^\"]+)\"[^>]*\\stype=\"([^\"]+)\"").matcher(html);
        Matcher t = Pattern.compile("<title>([^<]*)</title>").matcher(html);
        assertTrue(v.find() && t.find());
        JSONObject o = new JSONObject().put("url", new URL(new URL(page), v.group(1)).toString()).put("mime", v.group(2))
                .put("label", "Currently loaded source").put("kind", "video").put("width", 0).put("height", 0).put("loaded", false);
        return new JSONArray().put(new JSONObject().put("title", t.group(1) + " - video 1").put("poster", "")
                .put("options", new JSONArray().put(o))).toString();
    }

    static String fetch(String url) throws IOException {
        try (InputStream in = new URL(url).openStream()) { return new String(in.readAllBytes(), UTF_8); }
    }

    static void settle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    /** Bounded wait for background work that posts back to the main thread. */
    static <T> T await(Supplier<T> what) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            T v = what.get();
            if (v != null) return v;
            Thread.sleep(20);
        }
        fail("timed out"); return null;
    }

    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v)) out.add(type.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    static View match(Dialog d, Predicate<View> p) {
        if (d == null) return null;
        for (View v : all(d.getWindow().getDecorView(), View.class)) if (v.isShown() && p.test(v)) return v;
        return null;
    }

    /** The shown TextView whose text starts with text. */
    static TextView find(Dialog d, String text) {
        return (TextView) match(d, v -> v instanceof TextView && ((TextView) v).getText().toString().startsWith(text));
    }

    static View described(Dialog d, String part) {
        View v = match(d, x -> x.getContentDescription() != null && x.getContentDescription().toString().contains(part));
        assertNotNull(part, v);
        return v;
    }
}
