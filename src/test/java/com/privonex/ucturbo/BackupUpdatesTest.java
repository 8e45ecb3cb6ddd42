/*
 * Most tests build MainActivity under Robolectric through launch() or start(), drive its pages by
 * finding views by their text, then check preferences, toasts and the dialogs that were shown.
 * Network traffic goes to one local HttpServer: the two shadows send the update sheet's downloads
 * and the background feed to it, and the page monitor test points PageMonitorFetch's client at it
 * as a proxy. The static port is written when a Server starts, so each test creates its Server
 * before the app opens any connection. stop() closes it after every test, and the page monitor
 * test puts back the static client and WorkManager state it changed.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.work.Data;
import androidx.work.DefaultWorkerFactory;
import androidx.work.ListenableWorker;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import kotlin.coroutines.EmptyCoroutineContext;
import okhttp3.OkHttpClient;
import org.json.JSONArray;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Backup, app updates, the page monitor worker, what's new and crash safe mode. */
@RunWith(RobolectricTestRunner.class)
public class BackupUpdatesTest {
    /** Port of the local server that stands in for the fixed host updates.example. */
    static int port;

    /** The update sheet asks for its own https://updates.example address; the bytes come from the local server. */
    @Implements(className = "com.privonex.ucturbo.BetaTransfer", isInAndroidSdk = false)
    public static class LocalUpdateHost {
        /**
         * BetaTransfer.open is replaced by this: the requested https address still goes through
         * BetaRelease.allowed before anything is opened, and then the same path is fetched from
         * the local server, keeping the Range header and any non-empty If-Range.
         */
        @Implementation protected HttpURLConnection open(String url, String range, String ifRange) throws Exception {
            BetaRelease.allowed(url);
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + new URL(url).getFile()).openConnection();
            if (range != null) c.setRequestProperty("Range", range);
            if (ifRange != null && !ifRange.isEmpty()) c.setRequestProperty("If-Range", ifRange);
            return c;
        }
    }

    /** The background update check's feed address, served locally. */
    @Implements(className = "com.privonex.ucturbo.PageMonitorUpdates", isInAndroidSdk = false)
    public static class LocalUpdateFeed {
        /**
         * p is ignored; the port is read at call time, so the feed points at whichever Server was
         * started last.
         */
        @Implementation protected static String endpoint(SharedPreferences p) { return "http://127.0.0.1:" + port + "/release.json"; }
    }

    /** Serves byte arrays by path (Range and a strong ETag honoured) and also answers as an HTTP proxy. */
    static final class Server {
        final HttpServer s;
        final Map<String, byte[]> files = new ConcurrentHashMap<>();
        void text(String path, Object body) { files.put(path, utf8(String.valueOf(body))); }
        Server() throws IOException {
            // Port 0 asks the system for any free port on the loopback address; a backlog of 0
            // uses the default.
            s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            s.createContext("/", x -> {
                // Only the path is looked up, so a query string makes no difference; an unknown
                // path answers 404 with no body (length -1).
                byte[] b = files.get(x.getRequestURI().getPath());
                if (b == null) { x.sendResponseHeaders(404, -1); x.close(); return; }
                // The ETag is the same for every file, and the handler never reads If-Range, so
                // any matching Range is served as partial content.
                x.getResponseHeaders().add("ETag", "\"r1\"");
                // A missing Range header becomes the text "null", which does not match. Only the
                // closed form bytes=a-b matches; an open form such as bytes=100- falls through to
                // a full 200 reply.
                Matcher m = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(String.valueOf(x.getRequestHeaders().getFirst("Range")));
                int from = 0, to = b.length - 1;
                if (m.matches()) {
                    // The end is clamped to the last byte. For the 40000-byte file,
                    // bytes=30000-49999 gives to=39999, Content-Range bytes 30000-39999/40000 and
                    // a body of 10000 bytes.
                    from = Integer.parseInt(m.group(1)); to = Math.min(to, Integer.parseInt(m.group(2)));
                    x.getResponseHeaders().add("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
                    x.sendResponseHeaders(206, to - from + 1);
                } else x.sendResponseHeaders(200, b.length);
                // Writes exactly the announced slice; without a range that is from 0 to length-1,
                // the whole array.
                try (OutputStream o = x.getResponseBody()) { o.write(b, from, to - from + 1); }
            });
            s.start();
            // Shared with both shadows, which have no other way to reach this instance.
            port = s.getAddress().getPort();
        }
    }

    Server server;
    /**
     * Not every test starts a server. stop(0) closes it without waiting for open exchanges.
     */
    @After public void stop() { if (server != null) server.s.stop(0); }

    // ----- helpers -----

    static ActivityController<MainActivity> launch(boolean debuggable) {
        // The flag below is set on the test application's own ApplicationInfo, so it stays for the
        // rest of that test.
        Context app = RuntimeEnvironment.getApplication();
        // Backup restore is gated on a debuggable build (kit's developerBuild/ownerBuild).
        if (debuggable) app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        // commit() writes synchronously, so the value is stored before the activity below is
        // created.
        app.getSharedPreferences("uct", Context.MODE_PRIVATE).edit().putBoolean("onboarded", true).commit();
        // setup() runs the activity through create, start, resume and making it visible.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return c;
    }

    /**
     * For tests that need only the activity and not its controller.
     */
    static MainActivity start(boolean debuggable) { return launch(debuggable).get(); }

    /**
     * Robolectric's main looper is paused, so each pass advances its clock 100 ms and runs what is
     * due: 300 ms in all.
     */
    static void idle() { for (int i = 0; i < 3; i++) ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); }

    /**
     * Downloads and HTTP calls run on real threads. The loop alternates idling the main looper, so
     * their posted results arrive, with a 30 ms real sleep, and fails after 15 s of wall-clock
     * time.
     */
    static void waitFor(String what, BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!ok.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what);
            idle();
            Thread.sleep(30);
        }
    }

    /**
     * Depth-first; returns the first TextView whose text contains the substring, so a short label
     * can match a longer text.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(text)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), text); if (f != null) return f; }
        return null;
    }

    /** The newest showing dialog that shows this text. */
    static Dialog dialog(String text) {
        // The shadow list is in show order; reversing it makes the newest dialog win, and
        // isShowing skips dismissed ones.
        List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(shown);
        for (Dialog d : shown) if (d.isShowing() && find(d.getWindow().getDecorView(), text) != null) return d;
        return null;
    }

    /**
     * The matched text may sit inside a clickable row, so the loop below climbs parents to the
     * first view with a click listener.
     */
    static void tap(Dialog d, String label) {
        View v = find(d.getWindow().getDecorView(), label);
        assertNotNull(label, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /**
     * The last entry of pageStack is the page opened most recently.
     */
    static Dialog top(MainActivity a) { return a.pageStack.get(a.pageStack.size() - 1); }

    /**
     * which is one of the DialogInterface.BUTTON_* constants.
     */
    static void button(Dialog d, int which) { ((AlertDialog) d).getButton(which).performClick(); idle(); }

    /**
     * RabexToast is looked up as a view tagged RabexToast.TAG in the window's content; without one
     * this gives "", which the assertions compare like any other text.
     */
    static String toast(MainActivity a) { TextView t = a.findViewById(android.R.id.content).findViewWithTag(RabexToast.TAG); return t == null ? "" : t.getText().toString(); }

    /** A picked document: a content address whose bytes live in a file. */
    static Uri document(MainActivity a, File f) {
        // primary%3A is the encoded "primary:" prefix of an external storage document id. The two
        // suppliers make the resolver write to and read from the same file, so an export can be
        // restored from that address.
        Uri u = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A" + f.getName());
        ShadowContentResolver r = shadowOf(a.getContentResolver());
        r.registerOutputStreamSupplier(u, () -> { try { return new FileOutputStream(f); } catch (IOException e) { throw new IllegalStateException(e); } });
        r.registerInputStreamSupplier(u, () -> { try { return new FileInputStream(f); } catch (IOException e) { throw new IllegalStateException(e); } });
        return u;
    }

    /** Answers the file picker the last row started with this document. */
    static void pick(MainActivity a, Uri u) {
        // Taking the recorded start consumes it, so each pick answers exactly one picker; the
        // result carries the Uri as its data.
        Intent asked = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(u));
        idle();
    }

    /**
     * Used for server bodies and the bytes whose hashes the tests compare.
     */
    static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    /**
     * Lowercase hex digest, 64 characters, as release() puts in its "sha256" field.
     */
    static String sha256(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // x & 255 turns the signed byte into 0..255, so -1 prints as ff and not as a negative
        // number.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x & 255));
        return s.toString();
    }

    /**
     * The name follows the code: code 2 gives "1.0.1" and code 3 gives "1.0.2", the versions the
     * update tests expect on screen.
     */
    static JSONObject release(int code, byte[] apk, String sha) throws Exception {
        return new JSONObject().put("code", code).put("name", "1.0." + (code - 1)).put("size", apk.length)
                .put("url", "https://updates.example/rabex.apk").put("sha256", sha);
    }

    /** Single quotes stand for double quotes. */
    static String q(String s) { return s.replace('\'', '"'); }

    /** A backup entry. */
    static JSONObject entry(String t, Object v) throws Exception { return new JSONObject().put("t", t).put("v", v instanceof String ? q((String) v) : v); }

    /** WorkManager keeps its instance in statics, which would outlive this test's application. */
    static void resetWorkManager() throws Exception {
        // With both fields null, the next WorkManager.getInstance initialises again for the next
        // test's application.
        for (String f : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            Field x = WorkManagerImpl.class.getDeclaredField(f);
            x.setAccessible(true);
            x.set(null, null);
        }
    }

    /** The page monitor worker as WorkManager builds it: by class name, with its parameters. */
    static ListenableWorker.Result runWorker(Context c) throws Exception {
        // The background executor is Runnable::run and doWork is called directly below, so the
        // work runs on the test thread and is finished when this returns.
        WorkerParameters p = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(), new WorkerParameters.RuntimeExtras(),
                0, 0, Runnable::run, EmptyCoroutineContext.INSTANCE, null, DefaultWorkerFactory.INSTANCE, null, null);
        // The cast fails if the factory builds anything other than PageMonitorWorker.
        PageMonitorWorker w = (PageMonitorWorker) DefaultWorkerFactory.INSTANCE.createWorkerWithDefaultFallback(c, PageMonitorWorker.class.getName(), p);
        return w.doWork();
    }

    // ----- backup -----

    @Test public void exportThenImportRestoresAChangedSettingAndRefusesAMalformedFile() throws Exception {
        // Debuggable, because restore is gated on that flag.
        MainActivity a = start(true);
        // vPinH is set so the export can be checked for leaving it out.
        a.sp.edit().putInt("textZoom", 120).putString("vPinH", "secret").commit();
        Uri backup = document(a, new File(a.getCacheDir(), "rabex-backup.json"));
        a.showBackupCategory();
        tap(top(a), "Back up settings");
        pick(a, backup);
        // Each key under "data" is an object {"t": type, "v": value}, the same shape entry()
        // builds.
        JSONObject data = new JSONObject(Files.readString(new File(a.getCacheDir(), "rabex-backup.json").toPath())).getJSONObject("data");
        assertEquals(120, data.getJSONObject("textZoom").getInt("v"));
        assertFalse(data.has("vPinH"));

        // Changed after the export, so that getting 120 back shows the restore did something.
        a.sp.edit().putInt("textZoom", 150).commit();
        tap(top(a), "Restore settings");
        pick(a, backup);
        AlertDialog keys = (AlertDialog) dialog("Select backup keys to restore");
        assertTrue(keys.getListView().isShown());
        // Rows are labelled "key | ..."; the loop finds the textZoom row and checks only that one.
        int row = 0;
        while (!String.valueOf(keys.getListView().getAdapter().getItem(row)).startsWith("textZoom |")) row++;
        shadowOf(keys).clickOnItem(row);
        button(keys, DialogInterface.BUTTON_POSITIVE);
        // The confirm title counts the chosen keys; the neutral button is the one that goes ahead.
        button(dialog("Restore only these 1 keys?"), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(120, a.sp.getInt("textZoom", 0));

        // Cut-off JSON, which cannot be parsed.
        File bad = new File(a.getCacheDir(), "broken.json");
        Files.write(bad.toPath(), utf8("{\"app\":\"Rabex Browser\","));
        // The count must not grow: a refused file shows a toast and no dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        tap(top(a), "Restore settings");
        pick(a, document(a, bad));
        assertEquals("This is not a Rabex Browser backup; nothing restored", toast(a));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test public void backupGuardRefusesEntriesThatBreakTheirKeysRules() throws Exception {
        // Each row is key, entry and the exact message validate must throw; the third argument of
        // validate is the value stored now, null here.
        Object[][] refused = {
            {"js", entry("i", 1), "Declared key type mismatch"},
            {"textZoom", entry("i", 300), "Setting out of range"},
            {"dlMaxConn", entry("i", 3), "Unsupported setting value"},
            {"rx", entry("l", 1.5), "Invalid integer"},
            {"bookmarks", entry("s", "[{'url':'javascript:alert(1)'}]"), "Invalid page address"},
            {"sites", entry("s", "{'a.example':{'zoom':500}}"), "Invalid site integer"},
            {"sites", entry("s", "{'a.example':{'camera':1}}"), "Unknown site setting"},
            {"engines", entry("s", "[{'name':'X','url':'https://x.example/?q='}]"), "Invalid engine address"}};
        for (Object[] r : refused) {
            // fail throws AssertionError, which is not an Exception, so an accepted entry is not
            // caught below and the test fails.
            try { BackupGuard.validate((String) r[0], (JSONObject) r[1], null); fail(r[0] + " " + r[1] + " was accepted"); }
            catch (Exception e) { assertEquals(r[0] + " " + r[1], r[2], e.getMessage()); }
        }
        // The stored value is text and the entry's type is "i", so the current type is what gets
        // refused.
        try { BackupGuard.validate("theme", entry("i", 1), "dark"); fail("a text value replaced by a number"); }
        catch (Exception e) { assertEquals("Current type mismatch", e.getMessage()); }
        // Security changes are listed row by row; unchanged and non-security site keys are not.
        List<String[]> rows = BackupGuard.securityChangeRows("sites", entry("s", "{'a.example':{'js':false,'zoom':120,'adblock':true}}"), q("{'a.example':{'adblock':true}}"));
        // Of js, zoom and adblock for a.example, only js differs and counts as security; column 4
        // labels it as "host - setting".
        assertEquals(1, rows.size());
        assertEquals("a.example - JavaScript", rows.get(0)[4]);
        // The site merge only adds hosts and keys: local values win.
        JSONObject merged = BackupGuard.additiveSitesMerge(new JSONObject(q("{'a.example':{'js':true}}")), new JSONObject(q("{'a.example':{'js':false,'zoom':120},'b.example':{'images':false}}")));
        // Compared as text, so the expected string also fixes the key order.
        assertEquals(q("{'a.example':{'js':true,'zoom':120},'b.example':{'images':false}}"), merged.toString());
    }

    @Test public void aRestoreWithOneBadEntryRestoresNothingAndSecurityChangesAreReviewedFirst() throws Exception {
        MainActivity a = start(true);
        a.sp.edit().putInt("textZoom", 150).putBoolean("js", true).commit();
        // theme with the value 9 is invalid, so textZoom's valid 120 is not written either.
        a.applyBackup(new JSONObject(q("{'textZoom':{'t':'i','v':120},'theme':{'t':'i','v':9}}")), true, false, false);
        idle();
        assertEquals(150, a.sp.getInt("textZoom", 0));
        assertTrue(toast(a), toast(a).startsWith("Nothing restored"));

        // Both entries are valid, but js is a security setting, so a review dialog opens before
        // anything is written.
        a.applyBackup(new JSONObject(q("{'textZoom':{'t':'i','v':120},'js':{'t':'b','v':false}}")), true, false, false);
        idle();
        AlertDialog review = (AlertDialog) dialog("Review security changes (1)");
        assertNotNull(review);
        // Nothing has been applied while the review is open.
        assertEquals(150, a.sp.getInt("textZoom", 0));
        // Left unchecked, JavaScript keeps its value; the other setting is restored.
        button(review, DialogInterface.BUTTON_POSITIVE);
        // The plain setting is applied once the review is confirmed, while unchecked js keeps
        // true.
        assertEquals(120, a.sp.getInt("textZoom", 0));
        assertTrue(a.sp.getBoolean("js", false));
    }

    // ----- app update -----

    @Test @Config(shadows = LocalUpdateHost.class)
    public void aNewerReleaseIsOfferedAndADownloadWithTheWrongHashIsRefused() throws Exception {
        // Started first so the port is set before the app makes any request.
        server = new Server();
        // 40000 zero bytes; the hash in the feed below is of different bytes, so it can never
        // match.
        byte[] apk = new byte[40000];
        server.files.put("/rabex.apk", apk);
        server.text("/release.json", release(2, apk, sha256(utf8("other bytes"))));
        MainActivity a = start(false);
        a.showAbout();
        tap(top(a), "Check for updates");
        // Accepts the Beta updates dialog, which must happen before the sheet's button is used.
        button(dialog("Beta updates"), DialogInterface.BUTTON_POSITIVE);
        BetaUpdater u = a.updater;
        // The first click checks the feed on a background thread, so the label is polled.
        u.action.performClick();
        waitFor("the offer", () -> "Download".contentEquals(u.action.getText()));
        assertTrue(u.state.getText().toString(), u.state.getText().toString().startsWith("Beta 1.0.1 available."));
        // The offered code is stored as soon as it is found.
        assertEquals(2, a.sp.getInt("updateAvailableCode", 0));

        // The second click downloads; the wait ends when the updater is idle and the button reads
        // Resume.
        u.action.performClick();
        waitFor("the download", () -> !u.busy && "Resume".contentEquals(u.action.getText()));
        assertTrue(u.state.getText().toString(), u.state.getText().toString().startsWith("Update SHA-256 mismatch. Installation blocked."));
        // The part file keeps its full 40000 bytes after the hash check fails; it is not ready and
        // no installer activity is started.
        assertEquals(apk.length, new File(BetaUpdater.directory(a), "update.part").length());
        assertFalse(BetaUpdater.ready(a));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    /**
     * Only the feed address is redirected here; the release JSON comes from the local server.
     */
    @Test @Config(shadows = LocalUpdateFeed.class)
    public void theBackgroundUpdateNoticeOffersTheReleaseOnceAndLaterIsKept() throws Exception {
        server = new Server();
        // Code 3, so the notice names 1.0.2; the 10 bytes match their hash.
        server.text("/release.json", release(3, new byte[10], sha256(new byte[10])));
        ActivityController<MainActivity> c = launch(false);
        MainActivity a = c.get();
        // Granted before the worker runs, so it can post the update notice.
        shadowOf(a.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        assertEquals(ListenableWorker.Result.success(), runWorker(a));
        NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(PageMonitorNotify.UPDATE_ID);
        assertNotNull(n);
        // The notice's PendingIntent is unwrapped to the intent it would deliver; the copy lets
        // the same tap be sent twice.
        Intent tapped = new Intent(shadowOf(n.contentIntent).getSavedIntent());
        c.newIntent(new Intent(tapped));
        // 1.3 s of looper time, so posts delayed up to that span after the new intent have run.
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        AlertDialog offer = (AlertDialog) dialog("RABEX update available");
        assertNotNull(offer);
        assertNotNull(find(offer.getWindow().getDecorView(), "Beta 1.0.2 is available"));
        button(offer, DialogInterface.BUTTON_NEGATIVE);
        // Declining records code 3 as dismissed.
        assertEquals(3, a.sp.getInt("betaAutoDismissedCode", 0));
        // Neither the same notice tapped again nor the next check repeats it.
        int shown = ShadowDialog.getShownDialogs().size();
        // The same tap again, then a fresh worker run without the stored PageMonitorUpdates.LAST
        // record; neither may show the offer or a new notice.
        c.newIntent(new Intent(tapped));
        ShadowLooper.idleMainLooper(1300, TimeUnit.MILLISECONDS);
        a.sp.edit().remove(PageMonitorUpdates.LAST).commit();
        nm.cancelAll();
        runWorker(a);
        idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(nm).getNotification(PageMonitorNotify.UPDATE_ID));
    }

    @Test public void releaseInformationAndInstallerHandoffRefuseWhatDoesNotMatch() throws Exception {
        byte[] apk = utf8("apk bytes");
        String sha = sha256(apk);
        // Each release must be refused with IOException: code 0, a hash that is not 64 hex, size
        // 0, plain http, another host, an explicit port 8443, and user info before the host.
        for (JSONObject bad : new JSONObject[]{release(0, apk, sha), release(2, apk, "abc"), release(2, apk, sha).put("size", 0),
                release(2, apk, sha).put("url", "http://updates.example/a"), release(2, apk, sha).put("url", "https://evil.example/a"),
                release(2, apk, sha).put("url", "https://updates.example:8443/a"), release(2, apk, sha).put("url", "https://u@updates.example/a")})
            try { new BetaRelease(bad); fail(bad + " was accepted"); } catch (IOException expected) { /* refused */ }
        // A release whose size and hash match the nine bytes of apk.
        BetaRelease r = new BetaRelease(release(2, apk, sha));
        File f = File.createTempFile("update", ".part");
        // "apk bytez" has the right length but the wrong bytes, so the hash fails; "apk bytes!" is
        // one byte longer, so the size check fails first.
        for (String body : new String[]{"apk bytez", "apk bytes!"}) {
            Files.write(f.toPath(), utf8(body));
            try { r.verify(f); fail(body + " passed"); }
            catch (IOException e) { assertTrue(e.getMessage(), e.getMessage().startsWith(body.length() == apk.length ? "Update SHA-256 mismatch" : "Update size mismatch")); }
        }
        Files.write(f.toPath(), apk);
        // The right bytes pass without an exception.
        r.verify(f);
        // The installer's address carries exactly one 64-hex token; nothing is served before a verified prepare.
        String t = "ab".repeat(32), base = "content://" + BetaHandoff.AUTHORITY + "/";
        assertEquals(t, BetaHandoff.token(Uri.parse(base + t)));
        // Refused: an extra path segment, a query, another authority, and uppercase hex in the
        // first pair.
        for (String u : new String[]{base + "x/" + t, base + t + "?a=1", "content://other.example/" + t, base + "AB" + t.substring(2)}) assertNull(u, BetaHandoff.token(Uri.parse(u)));
        Context c = RuntimeEnvironment.getApplication();
        // prepare is expected to throw IOException for this temporary file.
        try { BetaHandoff.prepare(c, r, f); fail("an unverified file was handed over"); } catch (IOException expected) { /* refused */ }
        // A token that was never prepared is not served.
        try { BetaHandoff.validated(c, Uri.parse(base + t)); fail("an unknown token was served"); } catch (IOException expected) { /* refused */ }
    }

    // ----- page monitor -----

    @Test public void aPageAddedOnThePageMonitorIsCheckedAndItsNoticeOpensIt() throws Exception {
        // The proxy set up below sends the page request to this server.
        server = new Server();
        // A non-ASCII title checks that the notice shows it unchanged.
        server.text("/page", "<html><head><title>İzmir prices</title></head><body>Tea 10</body></html>");
        // This host is never resolved; every request goes to the local proxy.
        String url = "http://shop.example/page";
        // Creates the manifest's providers, so androidx.startup has set up WorkManager before
        // scheduling.
        AppLauncher.createProviders();
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences p = c.getSharedPreferences("uct", 0);
        p.edit().putBoolean("onboarded", true).putBoolean("autoUpd", false).commit();
        // Opened with a VIEW intent, so the current tab holds url and the Add page field starts
        // with it.
        ActivityController<MainActivity> ac = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).setup();
        idle();
        MainActivity a = ac.get();
        a.showTools();
        tap(top(a), "Page monitor");
        tap(top(a), "Add page");
        AlertDialog add = (AlertDialog) dialog("Add page or edit address");
        ((TextView) find(add.getWindow().getDecorView(), "http")).setText("file:///sdcard/page.html");
        // A file: address is refused with a toast, and the stored list stays "[]".
        button(add, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Only http and https pages can be monitored", toast(a));
        assertEquals("[]", p.getString(PageMonitorStore.PAGES, "[]"));
        tap(top(a), "Add page");
        add = (AlertDialog) dialog("Add page or edit address");
        assertEquals(url, ((TextView) find(add.getWindow().getDecorView(), "http")).getText().toString());
        button(add, DialogInterface.BUTTON_POSITIVE);
        // A new page shows as never checked, and scheduling leaves no error and one periodic
        // unique work.
        assertNotNull(find(top(a).getWindow().getDecorView(), "shop.example - checked never"));
        assertNull(p.getString("pmon_schedule_error", null));
        assertEquals(1, WorkManager.getInstance(c).getWorkInfosForUniqueWork(PageMonitorScheduler.PERIODIC).get(10, TimeUnit.SECONDS).size());
        // The page's address stays shop.example; the app's own client reaches it through a local proxy.
        Method http = PageMonitorFetch.class.getDeclaredMethod("http");
        // The private static http() returns the app's own client; a copy of it with an HTTP proxy
        // on the local port replaces the static client. The proxied request's path is /page, which
        // the server looks up.
        http.setAccessible(true);
        Field client = PageMonitorFetch.class.getDeclaredField("client");
        client.setAccessible(true);
        OkHttpClient own = (OkHttpClient) http.invoke(null);
        client.set(null, own.newBuilder().proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port))).build());
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            // The first run only records a baseline, so no notification is posted.
            assertEquals(ListenableWorker.Result.success(), runWorker(c));
            assertEquals("Completed", p.getString("pmon_run_state", ""));
            assertEquals(0, shadowOf(nm).size());
            // A changed body makes the second run post one notice, titled with the page title.
            server.text("/page", "<html><head><title>İzmir prices</title></head><body>Tea 12</body></html>");
            runWorker(c);
            assertEquals(1, shadowOf(nm).size());
            Notification n = shadowOf(nm).getAllNotifications().get(0);
            assertEquals("İzmir prices", shadowOf(n).getContentTitle().toString());
            assertEquals("Page changed", shadowOf(n).getContentText().toString());
            // Tapping the notice opens the page in a new tab beside the first one.
            ac.newIntent(shadowOf(n.contentIntent).getSavedIntent());
            idle();
            assertEquals(2, a.tabs.size());
            assertEquals(url, a.tab().url);
        } finally { client.set(null, own); resetWorkManager(); }
    }

    @Test public void pageResultsKeepTheirBaselineAndTheDeviceStretchesUpdateChecks() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        SharedPreferences p = c.getSharedPreferences("uct", 0);
        // The second entry has no id and is dropped when loaded.
        p.edit().putString(PageMonitorStore.PAGES, q("[{'id':'p1','url':'https://a.example/'},{'url':'https://no-id.example/'}]")).commit();
        assertEquals(1, PageMonitorStore.load(p).size());
        PageMonitorFetch.Result one = new PageMonitorFetch.Result(true, "h1", "Title", ""), two = new PageMonitorFetch.Result(true, "h2", "", "");
        // The last argument is a time. The first success sets the baseline and reports no change.
        assertFalse(PageMonitorStore.apply(p, "p1", "https://a.example/", one, 1));        // baseline
        // A failed fetch reports no change and keeps the baseline.
        assertFalse(PageMonitorStore.apply(p, "p1", "https://a.example/", new PageMonitorFetch.Result(false, "", "", "HTTP 503"), 2));
        // The url differs from the stored one, so this result is ignored.
        assertFalse(PageMonitorStore.apply(p, "p1", "https://b.example/", two, 3));        // the entry moved meanwhile
        // h2 differs from h1, so this reports a change and stores time 4.
        assertTrue(PageMonitorStore.apply(p, "p1", "https://a.example/", two, 4));
        JSONObject e = new JSONArray(p.getString(PageMonitorStore.PAGES, "")).getJSONObject(0);
        assertEquals("h2", e.getString("hash"));
        // two has an empty title, so the earlier title stays.
        assertEquals("Title", e.getString("title"));
        assertEquals(4, e.getLong("changed"));

        // No power save: no minimum interval. With power save the minimum is 12 × 3,600,000 =
        // 43,200,000 ms.
        assertEquals(0, CacheMonitor.policy(c).minUpdateCheckIntervalMs());
        shadowOf((PowerManager) c.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        assertEquals(12 * 3600_000L, CacheMonitor.policy(c).minUpdateCheckIntervalMs());
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default network reports metered, yet checks stay allowed until background data is
        // restricted.
        assertTrue(cm.isActiveNetworkMetered());
        assertTrue(CacheMonitor.policy(c).allowUpdateCheck());
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        assertFalse(CacheMonitor.policy(c).allowUpdateCheck());
    }

    // ----- what's new -----

    @Test public void whatsNewListsTheReleaseItems() throws Exception {
        // Updated from an earlier build: the Home card for the new release opens What's New.
        RuntimeEnvironment.getApplication().getSharedPreferences("uct", 0).edit().putBoolean("ux_initialized", true).putInt("ux_last_experienced", 0).commit();
        // The preferences say the app was used before with last seen release 0, so the Home card
        // for the new release shows.
        MainActivity a = start(false);
        assertEquals(View.VISIBLE, a.experience().entry.getVisibility());
        find(a.homeView, "Explore").performClick();
        idle();
        Dialog page = dialog("Version 1.0.0");
        assertNotNull(page);
        // Read from the source tree relative to the working directory; every change title of the
        // first release must appear on the page.
        JSONObject asset = new JSONObject(Files.readString(new File("src/main/assets/release-experience.json").toPath()));
        JSONArray changes = asset.getJSONArray("releases").getJSONObject(0).getJSONArray("changes");
        for (int i = 0; i < changes.length(); i++) assertNotNull(changes.getJSONObject(i).getString("title"), find(page.getWindow().getDecorView(), changes.getJSONObject(i).getString("title")));
        // Opening the page marks the release as seen.
        assertFalse(new WhatsNewPage(a).unseen());
    }

    // ----- crash capture and safe mode -----

    @Test public void threeQuickCrashesTurnOnSafeModeAndTheNextStartShowsIt() throws Exception {
        // The old handler is kept and restored at the end; clearing it and Crash.installed lets
        // the next start install the app's handler again.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(null);
        Crash.installed = false;
        try {
            MainActivity a = start(false);
            a.openUrl("https://news.example/");
            idle();
            // Tabs are stored before the crashes, so safe mode can keep them in safeTabsOriginal.
            a.persistTabs();
            for (int i = 0; i < 3; i++) {
                // The handler is called directly instead of throwing, so the test goes on; each
                // crash is followed by a fresh start.
                Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
                a = start(false);
            }
            assertTrue(a.sp.getBoolean("safeMode", false));
            assertTrue(a.sp.getString("safeTabsOriginal", "").contains("news.example"));
            assertTrue(a.sp.getString("crashFacts", "").contains("IllegalStateException"));
            Dialog d = dialog("Rabex Browser closed unexpectedly last time");
            assertNotNull(d);
            // The neutral button turns safe mode off.
            button(d, DialogInterface.BUTTON_NEUTRAL);
            assertFalse(a.sp.getBoolean("safeMode", true));
        } finally { Thread.setDefaultUncaughtExceptionHandler(before); }
    }
}
