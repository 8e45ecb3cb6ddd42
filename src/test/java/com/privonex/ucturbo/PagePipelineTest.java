/*
 * Tests the browser's page handling by calling the WebViewClient and WebChromeClient that
 * MainActivity set on a tab's WebView, as read back through Robolectric's WebView shadow.
 * Hand-built WebResourceRequest and PermissionRequest objects drive request interception,
 * navigation and permission prompts directly, and the tests then read what was granted, denied,
 * blocked or counted. Dialog helpers search the showing dialogs, newest first, for a text or
 * content description and click its nearest clickable ancestor. The cases cover ad and tracker
 * blocking with its counters and log, user rules, per-site settings, reader mode, history and
 * bookmarks, the saved session, filter-list updates, and camera, microphone and location answers.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The page pipeline, driven through the real tab's WebViewClient and WebChromeClient. */
@RunWith(RobolectricTestRunner.class)
public class PagePipelineTest {
    /**
     * PAGE is the first-party page most tests load; AD is a host that, with default settings, is
     * blocked as an ad by the bundled list, as the first test shows.
     */
    static final String PAGE = "https://news.example/a", AD = "https://stats.g.doubleclick.net/x.js";

    // ----- helpers -----
    static MainActivity start() {
        RuntimeEnvironment.getApplication().getSharedPreferences("uct", 0).edit().putBoolean("onboarded", true).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return a;
    }
    /**
     * Runs only the tasks already due, without moving the clock forward; tests that need delayed
     * work advance time themselves.
     */
    static void idle() { ShadowLooper.idleMainLooper(); }
    /** Types an address into the current tab and returns that tab's WebView. */
    static WebView open(MainActivity a, String url) { a.openUrl(url); idle(); return a.tab().wv; }
    /**
     * Both clients are the ones the activity installed on the tab's WebView, read back from the
     * shadow.
     */
    static WebViewClient client(WebView w) { return shadowOf(w).getWebViewClient(); }
    static WebChromeClient chrome(WebView w) { return shadowOf(w).getWebChromeClient(); }

    static final class Req implements WebResourceRequest {
        /**
         * Headers are an empty immutable map; every request reports GET and no redirect.
         */
        final Uri u; final boolean main, gesture; final Map<String, String> headers = Collections.emptyMap();
        Req(String url, boolean main, boolean gesture) { u = Uri.parse(url); this.main = main; this.gesture = gesture; }
        @Override public Uri getUrl() { return u; }
        @Override public boolean isForMainFrame() { return main; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return gesture; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return headers; }
    }
    /**
     * Asks the tab's client about a non-main-frame request with no gesture, the way a script or
     * image load on a page arrives.
     */
    static WebResourceResponse sub(WebView w, String url) { return client(w).shouldInterceptRequest(w, new Req(url, false, false)); }
    /**
     * A block is a non-null response whose body is empty, so the first read returns end of stream;
     * a null response lets WebView load the request as usual.
     */
    static boolean blockedEmpty(WebResourceResponse r) throws Exception { return r != null && r.getData().read() == -1; }

    static final class Perm extends PermissionRequest {
        /**
         * granted and denied record the app's answer; both stay unset while a prompt is waiting.
         */
        final Uri origin; final String[] res; String[] granted; boolean denied;
        Perm(String origin, String... res) { this.origin = Uri.parse(origin); this.res = res; }
        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return res; }
        @Override public void grant(String[] r) { granted = r; }
        @Override public void deny() { denied = true; }
    }

    /** Views of the shown dialogs, newest first. */
    static List<View> roots() {
        List<View> out = new ArrayList<>();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks from the end so the newest showing dialog comes first; closed dialogs are skipped.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) out.add(shown.get(i).getWindow().getDecorView());
        return out;
    }
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        // Content descriptions also match, so icon-only buttons can be tapped by label; a missing
        // description becomes the text "null" and so matches no normal label.
        if (text.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
        return null;
    }
    /**
     * Looks only in the latest dialog, whether or not it is still showing.
     */
    static View latest(String text) { return find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text); }
    static View shown(String text) { for (View r : roots()) { View f = find(r, text); if (f != null) return f; } return null; }
    /** Taps the row, tile or button that shows this text in the newest dialog holding it. */
    static void tap(String text) {
        View v = shown(text);
        assertNotNull("not shown: " + text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }
    static String raw(int id) throws Exception {
        // Reads the whole raw resource as UTF-8 text and closes the stream.
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id)) { return new String(in.readAllBytes(), StandardCharsets.UTF_8); }
    }

    // ----- one test per job -----

    /** An ad host loaded by a page gets the empty response, is counted and shows in "Why was this blocked?". */
    @Test public void adHostIsBlockedCountedAndListed() throws Exception {
        MainActivity a = start(); WebView w = open(a, PAGE);
        // The page's own main-frame request is never intercepted.
        assertNull(client(w).shouldInterceptRequest(w, new Req(PAGE, true, false)));
        assertTrue(blockedEmpty(sub(w, AD)));
        // Runs posted work before the counter is read.
        idle();
        assertEquals(1, a.adsBlocked);
        a.showPrivacy();
        tap("Why was this blocked?");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Each log item is the blocked host, a newline, then the kind of block and the page's
        // host.
        assertEquals("stats.g.doubleclick.net\nAd on news.example", String.valueOf(shadowOf(d).getItems()[0]));
        a.showAdSettings();
        assertNotNull(shown("Blocked today: 1 ads, 0 trackers, 0 by your rules, 0 ad pages"));
    }

    /** A camera request prompts; "Always allow" grants it and is kept for that origin only. */
    @Test public void cameraRequestPromptsAndAnswerIsKeptPerOrigin() {
        MainActivity a = start(); WebView w = open(a, "https://meet.example/room");
        // Android's camera permission is granted first, so only the app's own prompt decides here;
        // permissionNeedsAndroidsAnswer covers the case without it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Perm p = new Perm("https://meet.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome(w).onPermissionRequest(p); idle();
        // The prompt names the origin with the default port written out, 443 for https.
        assertNotNull(shown("https://meet.example:443 wants to use your camera"));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNull(p.granted);
        // The neutral button is the Always allow choice; the grant holds exactly the resource that
        // was requested.
        d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick(); idle();
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, p.granted);
        Perm again = new Perm("https://meet.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome(w).onPermissionRequest(again); idle();
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, again.granted);
        // The repeat request is answered from the saved choice, so no new dialog is created.
        assertSame(d, ShadowAlertDialog.getLatestAlertDialog());
        Perm other = new Perm("https://other.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome(w).onPermissionRequest(other); idle();
        assertNull(other.granted);
        // A different origin gets its own prompt and nothing granted.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != d && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    /** Turning JavaScript off in a site's settings (from the address bar's site icon) changes that site's WebView only. */
    @Test public void siteSettingChangesThatSitesWebView() {
        MainActivity a = start(); WebView other = open(a, "https://other.example/");
        // The second tab is the one on screen, so the site icon acts on news.example and leaves
        // the first tab's WebView alone.
        a.newTab(false); WebView w = open(a, PAGE);
        assertTrue(w.getSettings().getJavaScriptEnabled());
        a.siteIcon.performClick(); idle();
        tap("JavaScript");
        assertFalse(w.getSettings().getJavaScriptEnabled());
        assertTrue(other.getSettings().getJavaScriptEnabled());
        assertFalse(a.siteBool("news.example", "js", true));
    }

    /** The page menu's "Reader mode" runs the bundled reader script in the tab. */
    @Test public void readerModeInjectsReaderScript() throws Exception {
        MainActivity a = start(); WebView w = open(a, PAGE);
        a.showPageMenu(); idle();
        tap("Reader mode");
        // The last script evaluated in the WebView must equal the whole bundled reader file.
        assertEquals(raw(R.raw.reader), shadowOf(w).getLastEvaluatedJavascript());
    }

    /** A finished page lands in History (with the title that arrives after it); "Add Bookmark" from the menu lists it under Bookmarks. */
    @Test public void finishedPageInHistoryAndBookmarkListed() {
        MainActivity a = start(); WebView w = open(a, PAGE);
        client(w).onPageStarted(w, PAGE, null);
        client(w).onPageFinished(w, PAGE);
        // The title arrives after onPageFinished, and the history entry still shows it.
        chrome(w).onReceivedTitle(w, "Front page"); idle();
        a.showLibrary(0); idle();
        assertNotNull(latest("Front page"));
        a.showMenu(); idle();
        tap("Add Bookmark");
        a.showLibrary(1); idle();
        assertNotNull(latest("Front page"));
    }

    /** A page the tab reached by itself (a link) is in the crash-recovery session once the page finishes. */
    @Test public void finishedPageReachesSessionSnapshot() {
        MainActivity a = start(); WebView w = open(a, PAGE);
        // Advances two seconds so any delayed work from the first load finishes before the tab
        // navigates by itself.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        String next = "https://news.example/b";
        w.loadUrl(next);
        client(w).onPageStarted(w, next, null);
        client(w).onPageFinished(w, next);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // The saved tabs JSON escapes slashes as \/, which is why the expected text has a
        // backslash before /b.
        assertTrue(a.sp.getString("tabs", "").contains("news.example\\/b"));
    }

    /** FilterUpdater: "Update filter list" refuses a non-https source before connecting; an installed list replaces the ad set at the next start, bundled trackers stay. */
    @Test public void filterListUpdateAndInstalledList() throws Exception {
        // The snapshot is installed before the activity starts, so the first start loads these two
        // hosts as the ad set.
        java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getFilesDir(), "filters/hosts.txt"); f.getParentFile().mkdirs();
        FilterSnapshotStore.install(f, new java.util.HashSet<>(java.util.Arrays.asList("onlyinstalled.example", "ads2.example")));
        com.sun.net.httpserver.HttpServer srv = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // Counts every request the server receives; the test expects none.
        int[] hits = new int[1];
        srv.createContext("/", x -> { hits[0]++; byte[] b = "0.0.0.0 served.example\n".getBytes(StandardCharsets.UTF_8); x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close(); });
        srv.start();
        try {
            MainActivity a = start(); WebView w = open(a, PAGE);
            // The source is plain http on the local server's port, which the updater must refuse
            // before connecting.
            a.sp.edit().putString("filterSrc", "http://127.0.0.1:" + srv.getAddress().getPort() + "/hosts.txt").commit();
            a.showAdSettings(); idle();
            tap("Update filter list");
            String msg = "";
            // Polls for up to 10 s for the toast, found by its tag under the content view, while
            // the update check finishes.
            for (long end = System.currentTimeMillis() + 10000; !msg.contains("HTTPS") && System.currentTimeMillis() < end; Thread.sleep(20)) {
                idle(); TextView t = a.findViewById(android.R.id.content).findViewWithTag(RabexToast.TAG); msg = t == null ? "" : t.getText().toString();
            }
            assertEquals("Filter source must be HTTPS without credentials", msg);
            // No request reached the server, and filterAutoCheck stayed at 0.
            assertEquals(0, hits[0]); assertEquals(0, a.sp.getLong("filterAutoCheck", 0));
            // A subdomain of an installed host is blocked, AD is no longer in the ad set, and the
            // bundled tracker host is still blocked.
            assertTrue(blockedEmpty(sub(w, "https://cdn.onlyinstalled.example/a.js")));
            assertNull(sub(w, AD));
            assertTrue(blockedEmpty(sub(w, "https://www.google-analytics.com/ga.js")));
            idle();
            // One ad and one tracker were counted, matching the two blocked requests above.
            assertEquals(1, a.adsBlocked); assertEquals(1, a.trackersBlocked);
        } finally { srv.stop(0); }
    }

    // ----- the rules the jobs rest on -----

    /** Subresources: lists by kind, first party, per-site switch, private tabs; only list blocks reach the log. */
    @Test public void subresourceListRules() throws Exception {
        MainActivity a = start(); WebView w = open(a, PAGE);
        // A subdomain of the page's own site passes.
        assertNull(sub(w, "https://cdn.news.example/app.js"));
        assertTrue(blockedEmpty(sub(w, "https://www.google-analytics.com/ga.js")));
        idle();
        assertEquals(1, a.trackersBlocked); assertEquals(0, a.adsBlocked);
        // Turning adblock off for the site lets both the ad and the tracker host through.
        a.siteSet("news.example", "adblock", false);
        assertNull(sub(w, AD));
        assertNull(sub(w, "https://www.google-analytics.com/ga.js"));
        // The private tab still blocks AD and counts it, but the log below holds only the tracker,
        // so that block is not logged.
        a.newTab(true); WebView p = open(a, "https://private.example/");
        assertTrue(blockedEmpty(sub(p, AD)));
        idle();
        assertEquals(1, a.adsBlocked);
        // Shows the block log dialog that the next line reads.
        a.pv().blocked();
        CharSequence[] log = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals(1, log.length);
        assertEquals("www.google-analytics.com\nTracker on news.example", String.valueOf(log[0]));
    }

    /** Your own domain and resource rules: allow beats the list, block adds hosts and first-party paths, broken text is ignored. */
    @Test public void userShieldRules() throws Exception {
        MainActivity a = start(); WebView w = open(a, PAGE);
        // With these values an allow for a domain covers its subdomains, a host block applies to
        // another site's CDN, and the resource rule blocks news.example's /promo/ script but not
        // /app.js, as the asserts below show.
        a.sp.edit().putString("shieldAllow", "doubleclick.net").putString("shieldBlock", "cdn.thirdparty.example")
                .putString("shieldResourceRules", "block news.example /promo/ script any").commit();
        assertNull(sub(w, AD));
        assertTrue(blockedEmpty(sub(w, "https://cdn.thirdparty.example/x.js")));
        assertTrue(blockedEmpty(sub(w, "https://news.example/promo/a.js")));
        assertNull(sub(w, "https://news.example/app.js"));
        // With these values the URL-shaped allow entry no longer lets the ad host through, and
        // neither user block applies any more, as the next three asserts show.
        a.sp.edit().putString("shieldAllow", "https://doubleclick.net/").putString("shieldResourceRules", "block news.example").commit();
        assertTrue(blockedEmpty(sub(w, AD)));
        assertNull(sub(w, "https://cdn.thirdparty.example/x.js"));
        assertNull(sub(w, "https://news.example/promo/a.js"));
        idle();
        // Three blocks are counted as ads (the CDN, the promo script and AD), but only the list
        // block appears in the log.
        assertEquals(3, a.adsBlocked);
        a.pv().blocked();
        CharSequence[] log = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
        assertEquals(1, log.length);
        assertEquals("stats.g.doubleclick.net\nAd on news.example", String.valueOf(log[0]));
    }

    /** Main-frame navigation: an ad host is stopped at Strong but not at Standard; http is upgraded; other apps need a touch. */
    @Test public void navigationRules() {
        MainActivity a = start(); WebView w = open(a, PAGE); WebViewClient c = client(w);
        // At the default level a main-frame navigation to an ad host is cancelled and counted.
        assertTrue(c.shouldOverrideUrlLoading(w, new Req("https://ads.doubleclick.net/click", true, true)));
        idle();
        assertEquals(1, a.adsBlocked);
        // Level 0 for the site lets the same navigation through.
        a.siteSet("news.example", "shieldLevel", 0);
        assertFalse(c.shouldOverrideUrlLoading(w, new Req("https://ads.doubleclick.net/click", true, true)));
        // http is upgraded by cancelling the original and loading the https address in the same
        // WebView.
        assertTrue(c.shouldOverrideUrlLoading(w, new Req("http://plain.example/p", true, true)));
        assertEquals("https://plain.example/p", shadowOf(w).getLastLoadedUrl());
        // With no touch on the WebView yet, the tel: link is cancelled and no prompt is shown;
        // after a touch-down, the same link asks first.
        assertTrue(c.shouldOverrideUrlLoading(w, new Req("tel:123", true, true)));
        idle();
        assertNull(shown("Open in another app?"));
        w.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(c.shouldOverrideUrlLoading(w, new Req("tel:123", true, true)));
        idle();
        assertNotNull(shown("Open in another app?"));
    }

    /** Refusals: a global block, a resource other than camera or microphone, a request WebView canceled, a saved "Block". */
    @Test public void permissionRefusals() {
        MainActivity a = start(); WebView w = open(a, "https://meet.example/room"); WebChromeClient ch = chrome(w);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // A stored 2 for the microphone is a refusal, so a request for camera and microphone
        // together is denied as a whole.
        a.sp.edit().putInt("perm_mic", 2).commit();
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        Perm both = new Perm("https://meet.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        ch.onPermissionRequest(both); idle();
        assertTrue(both.denied);
        Perm drm = new Perm("https://meet.example/", PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID);
        ch.onPermissionRequest(drm); idle();
        assertTrue(drm.denied);
        // Neither refusal opened a dialog.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        Perm gone = new Perm("https://meet.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        ch.onPermissionRequest(gone); idle();
        // The request is cancelled while its prompt is open; pressing the positive button
        // afterwards grants nothing, and the request ends denied.
        ch.onPermissionRequestCanceled(gone);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
        assertTrue(gone.denied); assertNull(gone.granted);
        boolean[] geo = new boolean[3];
        GeolocationPermissions.Callback cb = (origin, allow, retain) -> { geo[0] = true; geo[1] = allow; geo[2] = retain; };
        ch.onGeolocationPermissionsShowPrompt("https://meet.example", cb); idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The negative answer denies location without asking WebView to keep it, yet the second
        // prompt is answered from the app's own memory with no new dialog.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); idle();
        assertTrue(geo[0]); assertFalse(geo[1]); assertFalse(geo[2]);
        geo[0] = false;
        ch.onGeolocationPermissionsShowPrompt("https://meet.example", cb); idle();
        assertTrue(geo[0]); assertFalse(geo[1]);
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Android's own permission: "Allow once" asks it, its answer reaches the page through onRequestPermissionsResult, nothing is kept. */
    @Test public void permissionNeedsAndroidsAnswer() {
        MainActivity a = start(); WebView w = open(a, "https://meet.example/room"); WebChromeClient ch = chrome(w);
        Perm cam = new Perm("https://meet.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        ch.onPermissionRequest(cam); idle();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button (Allow once) asks Android for CAMERA because it is not held yet, and
        // grants nothing to the page until Android answers.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, r.requestedPermissions);
        assertNull(cam.granted);
        // Android's grant, passed back through onRequestPermissionsResult, grants the page exactly
        // the video resource.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(new String[]{PermissionRequest.RESOURCE_VIDEO_CAPTURE}, cam.granted);
        Perm next = new Perm("https://meet.example/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        ch.onPermissionRequest(next); idle();
        // A new request prompts again, so Allow once kept nothing.
        assertTrue(ask != ShadowAlertDialog.getLatestAlertDialog());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle();
        r = shadowOf(a).getLastRequestedPermission();
        // A denied answer from Android denies the page's request.
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(next.denied);
    }
}
