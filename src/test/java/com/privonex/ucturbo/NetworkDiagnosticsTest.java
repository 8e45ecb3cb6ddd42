/*
 * Drives MainActivity under Robolectric to check the speed test, data usage counting, the health
 * page, tap diagnostics and website notifications. A Network shadow sends the speed test's
 * connections to a local HttpServer, and a TrafficStats shadow returns static counters that tests
 * assign; the port and the counters are static, so tests set them before starting the activity or
 * reading usage. Helpers find views by exact text on the top page or in the newest showing dialog,
 * click the nearest clickable ancestor, and run the main looper so posted work finishes before
 * assertions. The notification tests pass JSON messages to the activity's bridge handler and read
 * the JSON reply that a small proxy keeps.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.TrafficStats;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowTrafficStats;

/** Speed test, data usage, health page and site notifications through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class NetworkDiagnosticsTest {
    /** Port of the local server that stands in for speed.cloudflare.com. */
    static int port;

    /** The speed test asks for its own https://speed.cloudflare.com address; the bytes come from the local server. */
    @Implements(Network.class)
    public static class LocalSpeedHost extends ShadowNetwork {
        @Implementation protected URLConnection openConnection(URL url) throws IOException {
            assertEquals("speed.cloudflare.com", url.getHost());
            return new URL("http://127.0.0.1:" + port + url.getFile()).openConnection();
        }
    }

    /** This app's traffic counters as Android reports them. */
    @Implements(TrafficStats.class)
    public static class Counters extends ShadowTrafficStats {
        /**
         * Static, so the shadow's static methods and the tests share one value; both methods
         * ignore the uid and return whatever the test last assigned, -1 included.
         */
        static long rx, tx;
        @Implementation protected static long getUidRxBytes(int uid) { return rx; }
        @Implementation protected static long getUidTxBytes(int uid) { return tx; }
    }

    HttpServer server;
    /**
     * Stops the speed-test server at once after each test; tests that never create one leave the
     * field null.
     */
    @After public void stop() { if (server != null) server.stop(0); }

    // ----- helpers -----

    static ActivityController<MainActivity> controller() {
        // Sets the onboarded flag in the app's preferences before the activity is built; commit()
        // writes it synchronously, so setup() already sees it.
        RuntimeEnvironment.getApplication().getSharedPreferences("uct", Context.MODE_PRIVATE).edit().putBoolean("onboarded", true).commit();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    static MainActivity start() { return controller().get(); }

    /**
     * Runs the main looper three times, each pass advancing the clock by 100 ms, so work posted
     * with short delays, and work that work posts in turn, runs before the caller asserts.
     */
    static void idle() { for (int i = 0; i < 3; i++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); }

    static View find(View v, String text) {
        // Depth-first search for the first TextView whose text equals the label exactly; it
        // returns null when nothing matches, and callers assert on that.
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).equals(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
        return null;
    }

    /** The newest showing dialog that shows this text. */
    static Dialog dialog(String text) {
        // Reverses a copy, so the newest dialog is checked first when several show the same text.
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(shown);
        // Dialogs that were shown but are now closed are skipped.
        for (Dialog d : shown) if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return d;
        return null;
    }

    /**
     * The decor view of the last page on the activity's page stack, which is the page on top.
     */
    static View top(MainActivity a) { return a.pageStack.get(a.pageStack.size() - 1).getWindow().getDecorView(); }

    static void tap(View root, String label) {
        // The matched label is usually a plain TextView, so the loop below climbs to the nearest
        // ancestor that has a click listener and clicks that.
        View v = find(root, label);
        assertNotNull(label, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** The text shown next after the label (a metric's value, a row's subtitle). */
    static String after(View root, String label) {
        List<TextView> all = new ArrayList<>();
        texts(root, all);
        // Stops one short of the end so a following TextView always exists; with a repeated label
        // the first one in depth-first order wins.
        for (int i = 0; i + 1 < all.size(); i++) if (all.get(i).getText().toString().equals(label)) return all.get(i + 1).getText().toString();
        return null;
    }

    static void texts(View v, List<TextView> out) {
        // Adds each TextView before visiting its children (pre-order), which is the order after()
        // relies on for "the next text".
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    static <T extends View> T view(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { T f = view(((ViewGroup) v).getChildAt(i), type); if (f != null) return f; }
        return null;
    }

    static void waitFor(String what, BooleanSupplier ok) throws InterruptedException {
        // Waits at most 30 s of wall time. Each round runs due main-looper tasks and then sleeps
        // 50 ms, so the probe and server threads can progress. After success, idle() flushes what
        // the last step posted.
        long end = System.currentTimeMillis() + 30000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        idle();
    }

    /** The page side of the notification bridge: keeps the last message the app sent. */
    static final class Page extends JavaScriptReplyProxy {
        /**
         * Keeps only the most recent reply; byte-array messages are dropped, so tests see only
         * string answers.
         */
        String last;
        @Override public void postMessage(String m) { last = m; }
        @Override public void postMessage(byte[] m) { }
    }

    /** A page message through the bridge listener that attach() registers; returns the app's answer. */
    static String send(MainActivity a, WebView w, String origin, boolean main, Page page, String json) throws Exception {
        // Calls the bridge handler directly with the origin, the main-frame flag and this proxy;
        // the returned value is whatever reply reached the proxy by the end of idle(), or null if
        // none did.
        a.siteNotify().message(w, new WebMessageCompat(json), Uri.parse(origin), main, page);
        idle();
        return page.last;
    }

    static String permission(MainActivity a, WebView w, String origin, boolean main) throws Exception {
        // Sends a state query and reads only the permission field of the reply; the id is fixed
        // because nothing else in the answer is checked.
        return new JSONObject(send(a, w, origin, main, new Page(), "{\"type\":\"state\",\"id\":1}")).getString("permission");
    }

    // ----- speed test -----

    @Test @Config(shadows = LocalSpeedHost.class)
    public void speedTestReportsTheRateOfTheBytesServed() throws Exception {
        AtomicLong served = new AtomicLong();
        byte[] chunk = new byte[65536];
        // Port 0 lets the system choose a free port, which is read back after start().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/__down", x -> {
            // The size comes from the bytes= query value; without one, n is 0 and the response is
            // sent with length -1, meaning no body.
            Matcher m = Pattern.compile("bytes=(\\d+)").matcher(x.getRequestURI().getQuery());
            long n = m.find() ? Long.parseLong(m.group(1)) : 0;
            x.sendResponseHeaders(200, n == 0 ? -1 : n);
            try (OutputStream o = x.getResponseBody()) {
                // Writes 64 KiB chunks and counts each one before writing, so served may exceed
                // what the client read but never falls short of it; bytes=100000 writes 65536 and
                // then 34464.
                for (long left = n; left > 0; left -= chunk.length) { int k = (int) Math.min(chunk.length, left); served.addAndGet(k); o.write(chunk, 0, k); }
            } catch (IOException stopped) { /* the probe stopped reading */ }
        });
        // An upload waits until the test has sent the app to the background.
        CountDownLatch uploading = new CountDownLatch(1), left = new CountDownLatch(1);
        // Signals that an upload has arrived, then holds the request until the test has paused the
        // activity; only then does it drain the body and answer 200 with no body.
        server.createContext("/__up", x -> {
            uploading.countDown();
            try { left.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            x.getRequestBody().readAllBytes();
            x.sendResponseHeaders(200, -1);
            x.close();
        });
        server.start();
        port = server.getAddress().getPort();
        ActivityController<MainActivity> c = controller();
        MainActivity a = c.get();
        // The active network made in this test, so it carries this test's shadow.
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).addNetwork(ShadowNetwork.newInstance(cm.getActiveNetworkInfo().getType()), cm.getActiveNetworkInfo());
        // Opens category 1 so that its Speed Test row is on the top page to tap.
        a.rabexCategory(1);
        tap(top(a), "Speed Test");
        View page = top(a);
        // Clicking the gauge starts a run; the probe field is already set when performClick
        // returns, as the next assertion checks.
        view(page, GaugeView.class).performClick();
        assertNotNull(a.currentSpeedProbe);
        String[] report = {null};
        waitFor("the result", () -> {
            List<TextView> all = new ArrayList<>();
            texts(page, all);
            // Either prefix followed by a middle dot counts as a finished result; the last
            // matching TextView is kept.
            for (TextView t : all) if (t.getText().toString().matches("(Measured average|Capped short sample) · .*")) report[0] = t.getText().toString();
            return report[0] != null;
        });
        NetworkEvidence e = a.networkCenter().evidence;
        // Every byte counted was served here (a run cut at 9 s may leave some unread in the socket).
        assertTrue(e.probeBytes > 0 && e.probeBytes <= served.get());
        // The Download metric shows the rate to one decimal in US format, so 12.345 Mbps is shown
        // as 12.3.
        assertEquals(String.format(Locale.US, "%.1f", e.probeMbps), after(page, "Download"));
        Matcher shown = Pattern.compile("([0-9.]+) MB received in ([0-9.]+) s").matcher(report[0]);
        assertTrue(report[0], shown.find());
        // The shown megabytes are decimal, bytes / 1e6, to one place: 2,500,000 bytes shows as 2.5
        // MB.
        assertEquals(String.format(Locale.US, "%.1f", e.probeBytes / 1e6), shown.group(1));
        // The shown rate is the bytes over the shown time (rounded to 10 ms).
        double megabits = e.probeBytes * 8 / 1e6, secs = Double.parseDouble(shown.group(2));
        // A shown time rounded to 0.01 s means the real time lies within 0.005 s of it. For 20
        // megabits in 2.00 s the rate must lie between 20 / 2.005 ≈ 9.975 and 20 / 1.995 ≈ 10.025.
        // max(0.001, …) keeps the divisor positive when the shown time is 0.00.
        assertTrue(e.probeMbps + " vs " + report[0], e.probeMbps >= megabits / (secs + 0.005) && e.probeMbps <= megabits / Math.max(0.001, secs - 0.005));

        // Leaving the app during the upload stops the upload, but the download result still shows.
        long kept = e.probeBytes;
        // Ticks the upload option, so the next gauge click runs a download and then an upload.
        find(page, "Include upload test (up to 5 seconds / 10 MB)").performClick();
        view(page, GaugeView.class).performClick();
        waitFor("the upload", () -> uploading.getCount() == 0);
        // The order matters: the activity is paused while the server still holds the upload, and
        // only then is the upload released, so the run ends after the app has been left.
        c.pause();
        left.countDown();
        // A run counts as over once the activity has cleared currentSpeedProbe.
        waitFor("the end of the run", () -> a.currentSpeedProbe == null);
        List<TextView> all = new ArrayList<>();
        texts(page, all);
        String shown2 = null;
        for (TextView t : all) if (t.getText().toString().contains(" MB received in ")) shown2 = t.getText().toString();
        assertNotNull("the download result", shown2);
        assertTrue(shown2, shown2.endsWith("\nUpload incomplete. Download result is separate."));
        // Evidence is kept only from the visible session.
        assertEquals(kept, e.probeBytes);
    }

    // ----- data usage -----

    @Test @Config(shadows = Counters.class)
    public void dataUsageShowsTodaysCountedBytesAndResetsThem() throws Exception {
        // These readings exist before launch, so they become the baseline and are never counted.
        Counters.rx = 1000; Counters.tx = 500;
        MainActivity a = start();
        // After launch, 3 MiB are received and 1 MiB sent: 3,145,728 + 1,048,576 = 4,194,304
        // bytes, and the page shows that as 4.0 MB, so it divides by 1,048,576.
        Counters.rx += 3 << 20; Counters.tx += 1 << 20;
        a.dataUsage().show();
        tap(top(a), "Legacy observed usage");
        View page = top(a);
        assertEquals("4.0 MB", after(page, "Today"));
        // The day key holds received plus sent bytes, while the rx key holds received bytes only.
        assertEquals(4L << 20, a.sp.getLong(a.dayKey(System.currentTimeMillis()), 0));
        assertEquals(3L << 20, a.sp.getLong("rx", 0));
        tap(page, "Reset usage counters");
        ((AlertDialog) dialog("Reset usage counters?")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("0.0 MB", after(top(a), "Today"));
        // Default -1 here, so a missing rx key would fail instead of passing as 0.
        assertEquals(0, a.sp.getLong("rx", -1));
        assertEquals(0, a.sp.getLong(a.dayKey(System.currentTimeMillis()), 0));
    }

    @Test @Config(shadows = Counters.class)
    public void trafficIsCountedOnlyForwardAndOnLeavingTheApp() throws Exception {
        // 5000 for each counter is the baseline the activity takes at launch.
        Counters.rx = 5000; Counters.tx = 5000;
        ActivityController<MainActivity> c = controller();
        MainActivity a = c.get();
        String today = a.dayKey(System.currentTimeMillis());
        Counters.rx = 100;                       // counters restarted: nothing is counted, the baseline moves
        a.updateData();
        assertEquals(0, a.sp.getLong("rx", 0));
        // rx is now 1000 ahead of the new baseline of 100, but with tx unreadable the whole update
        // stores nothing.
        Counters.rx = 1100;
        Counters.tx = -1;                        // unsupported reading: ignored
        a.updateData();
        assertEquals(0, a.sp.getLong("rx", 0));
        Counters.tx = 5200;
        // Pausing counts up to the latest readings: rx 1100 − 100 = 1000, tx 5200 − 5000 = 200
        // (the tx baseline never moved), and the day total is 1200.
        c.pause();
        assertEquals(1000, a.sp.getLong("rx", 0));
        assertEquals(200, a.sp.getLong("tx", 0));
        assertEquals(1200, a.sp.getLong(today, 0));
        // The day counter is a key that backups keep, as a long.
        assertTrue(today.matches("d_[0-9]{8}"));
        assertEquals("l", BackupGuard.declaredType(today));
    }

    // ----- health -----

    @Test public void healthPageListsItsChecks() throws Exception {
        MainActivity a = start();
        // Malformed JSON under the bookmarks key is what the saved-collections row reports as one
        // unreadable collection.
        a.sp.edit().putString("bookmarks", "{not a list").commit();
        a.showAdvancedSystem();
        tap(top(a), "Health Center");
        View page = top(a);
        assertNotNull(find(page, "RABEX HEALTH"));
        for (String check : new String[]{"Memory", "Storage", "WebView", "Renderer", "Database", "Downloads", "Player", "Network",
                "Notifications", "Permissions", "Backup", "Vault", "Tests"}) assertNotNull(check, find(page, check));
        assertTrue(after(page, "Performance samples"), after(page, "Performance samples").startsWith("Measured / limited | Java heap "));
        assertEquals("Problem | 1 unreadable of six sampled collections; structural parse only", after(page, "Saved JSON collections"));
        // The page has no maintenance entry, even with a problem reported.
        assertNull(find(page, "Maintenance / repair"));
    }

    @Test public void diagnosticsStopWhenTheTabChangesOrTheAppIsLeft() throws Exception {
        ActivityController<MainActivity> c = controller();
        MainActivity a = c.get();
        a.openUrl("https://news.example/");
        idle();
        a.tapDiag().start();
        assertTrue(a.tapDiag().running);
        // Opening a new tab stops the running diagnostics and records the reason in the report.
        a.newTab(false);
        idle();
        assertFalse(a.tapDiag().running);
        assertTrue(a.tapDiag().report.contains("Stopped: tab changed"));
        // Going back to the first tab before restarting ensures that the second stop comes from
        // pausing, not from a tab change.
        a.showTab(0);
        idle();
        a.tapDiag().start();
        assertTrue(a.tapDiag().running);
        c.pause();
        assertFalse(a.tapDiag().running);
        assertTrue(a.tapDiag().report.contains("Stopped: app left"));
    }

    // ----- site notifications -----

    @Test public void aSiteNotificationChoiceIsKeptAndListed() throws Exception {
        MainActivity a = start();
        a.openUrl("https://news.example/");
        idle();
        WebView w = a.tab().wv;
        Page page = new Page();
        send(a, w, "https://news.example", true, page, "{\"type\":\"request\",\"id\":1}");
        AlertDialog ask = (AlertDialog) dialog("news.example wants to show notifications");
        assertNotNull(ask);
        // Item 1 is the choice that is kept: a later message from the same origin and a fresh
        // activity both see it.
        shadowOf(ask).clickOnItem(1);
        idle();
        assertEquals("granted", new JSONObject(page.last).getString("permission"));
        // A later page of the site may show notifications without asking.
        Page later = new Page();
        assertTrue(new JSONObject(send(a, w, "https://news.example", true, later, "{\"type\":\"show\",\"id\":2,\"title\":\"Breaking\",\"body\":\"News\"}")).getBoolean("ok"));
        // Index 0 is the first notification posted in this test, from the show message above.
        Notification n = shadowOf((NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertEquals("Breaking", shadowOf(n).getContentTitle().toString());

        // A second activity reads the same stored choice and lists the site as Allowed.
        MainActivity next = start();
        next.showNotificationsSettings();
        tap(top(next), "Website notifications");
        assertEquals("Allowed", after(top(next), "news.example"));
    }

    @Test public void siteNotificationsAreRefusedOutsideAnAskingNormalHttpsPage() throws Exception {
        MainActivity a = start();
        a.openUrl("https://news.example/");
        idle();
        WebView w = a.tab().wv;
        String site = "https://news.example";
        assertEquals("default", permission(a, w, site, true));
        // A plain-http origin, a message from a subframe (main false) and the siteNotify switch
        // turned off each get denied without a question.
        assertEquals("denied", permission(a, w, "http://news.example", true));
        assertEquals("denied", permission(a, w, site, false));
        a.sp.edit().putBoolean("siteNotify", false).commit();
        assertEquals("denied", permission(a, w, site, true));
        a.sp.edit().putBoolean("siteNotify", true).commit();
        // "Allow once" holds for that page instance only.
        Page once = new Page();
        send(a, w, site, true, once, "{\"type\":\"request\",\"id\":1}");
        // Item 0 grants only for the proxy that asked: the same Page sees granted, while a new
        // Page asks again and gets default.
        shadowOf((AlertDialog) dialog("news.example wants to show notifications")).clickOnItem(0);
        idle();
        assertEquals("granted", new JSONObject(send(a, w, site, true, once, "{\"type\":\"state\",\"id\":2}")).getString("permission"));
        assertEquals("default", permission(a, w, site, true));
        // A stored value of 2 for the site makes the state denied; clear() puts it back to default
        // for the checks that follow.
        a.siteNotify().store.set(site, 2);
        assertEquals("denied", permission(a, w, site, true));
        a.siteNotify().store.clear(site);
        // After an answer the next request is asked again; a question closed unanswered answers "default".
        Page asked = new Page();
        send(a, w, site, true, asked, "{\"type\":\"request\",\"id\":4}");
        dialog("news.example wants to show notifications").cancel();
        idle();
        assertEquals("default", new JSONObject(asked.last).getString("permission"));
        // An incognito tab, and a tab that is not on screen, never get the question.
        a.newTab(true);
        a.openUrl("https://news.example/");
        idle();
        assertEquals("denied", permission(a, a.tab().wv, site, true));
        // A request from the original WebView, now off screen, answers default and opens no
        // dialog.
        assertEquals("default", new JSONObject(send(a, w, site, true, new Page(), "{\"type\":\"request\",\"id\":3}")).getString("permission"));
        assertNull(dialog("news.example wants to show notifications"));
    }
}
