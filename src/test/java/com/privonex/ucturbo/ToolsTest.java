package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The tools, entered from the menus, My Tools, the Command Center, intents and the page clients. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
    // ----- helpers -----
    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("uct", Context.MODE_PRIVATE); }
    static ActivityController<MainActivity> launch(Intent in) throws Exception {
        // KnowledgeDb keeps one instance per process; each test has a fresh app directory.
        Field f = KnowledgeDb.class.getDeclaredField("instance"); f.setAccessible(true);
        if (f.get(null) != null) ((KnowledgeDb) f.get(null)).close();
        f.set(null, null);
        prefs().edit().putBoolean("onboarded", true).putBoolean("welcomed", true).commit();
        ActivityController<MainActivity> c = in == null ? Robolectric.buildActivity(MainActivity.class).setup() : Robolectric.buildActivity(MainActivity.class, in).setup();
        idle();
        return c;
    }
    static MainActivity start() throws Exception { return launch(null).get(); }
    static void idle() { ShadowLooper.idleMainLooper(); }
    static void waitFor(String what, BooleanSupplier ok) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !ok.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) fail("timed out: " + what);
            idle();
        }
    }
    static String loaded(MainActivity a) { return shadowOf(a.tab().wv).getLastLoadedUrl(); }
    /** Opens a page in the current tab and lets the tab's own clients finish it with this title. */
    static WebView visit(MainActivity a, String url, String title) {
        a.openUrl(url); idle();
        WebView w = a.tab().wv;
        shadowOf(w).getWebViewClient().onPageFinished(w, url);
        shadowOf(w).getWebChromeClient().onReceivedTitle(w, title);
        idle();
        return w;
    }
    /** The shown dialogs' views, newest first. */
    static List<View> roots() {
        List<View> out = new ArrayList<>(); List<Dialog> d = ShadowDialog.getShownDialogs();
        for (int i = d.size() - 1; i >= 0; i--) if (d.get(i).isShowing()) out.add(d.get(i).getWindow().getDecorView());
        return out;
    }
    /** The first visible view whose text or description is s (exact) or starts with s. */
    static View find(View v, String s) { View f = find(v, s, true); return f != null ? f : find(v, s, false); }
    static View find(View v, String s, boolean exact) {
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        for (CharSequence t : new CharSequence[]{v instanceof TextView ? ((TextView) v).getText() : null, v.getContentDescription()})
            if (t != null && (exact ? t.toString().equals(s) : t.toString().startsWith(s))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), s, exact); if (f != null) return f; }
        return null;
    }
    static View shown(String s) { for (View r : roots()) { View f = find(r, s); if (f != null) return f; } return null; }
    /** Taps the row, tile or button showing s in the newest dialog holding it (or in root when given). */
    static void tap(View root, String s) {
        View v = root == null ? shown(s) : find(root, s);
        assertNotNull("not shown: " + s, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick(); idle();
    }
    static void tap(String s) { tap(null, s); }
    /** Taps the item starting with s in the newest list dialog. */
    static void pick(String s) {
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] items = shadowOf(d).getItems();
        for (int i = 0; i < items.length; i++) if (items[i].toString().startsWith(s)) { shadowOf(d).clickOnItem(i); idle(); return; }
        throw new AssertionError("no item " + s + " in " + Arrays.toString(items));
    }
    /** Types into the newest dialog's text field. */
    static void type(String text) { EditText e = (EditText) edit(ShadowDialog.getLatestDialog().getWindow().getDecorView()); assertNotNull(e); e.setText(text); }
    static View edit(View v) {
        if (v instanceof EditText) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = edit(((ViewGroup) v).getChildAt(i)); if (f != null) return f; }
        return null;
    }
    /** Main menu, then one of its tiles. */
    static void menu(MainActivity a, String tile) { tap(a.toolbar, "Menu"); tap(a.menuDlg.getWindow().getDecorView(), tile); }
    /** Main menu > My Tools, then one of its tiles. */
    static void tool(MainActivity a, String tile) { menu(a, "My Tools"); tap(tile); }
    /** Main menu > Command Center: types a command, Go, then Continue on the recognised rule. */
    static void command(MainActivity a, String text) { menu(a, "Command Center"); type(text); tap("Go"); tap("Continue"); }

    // ----- research -----
    @Test public void researchTopicWithThePageAsSourceIsSavedAndListed() throws Exception {
        MainActivity a = start();
        visit(a, "https://solar.example/guide", "Solar guide");
        tool(a, "Research");
        tap("New research topic"); type("Home solar"); tap("Create");
        tap("Add this page as a source");
        assertNotNull(shown("Sources (1)"));
        JSONObject topic = a.arr("research").getJSONObject(0);
        assertEquals("Home solar", topic.getString("topic"));
        assertEquals("https://solar.example/guide", topic.getJSONArray("sources").getJSONObject(0).getString("url"));
        assertEquals("Solar guide", topic.getJSONArray("sources").getJSONObject(0).getString("title"));
        tool(a, "Research");
        assertNotNull(find(((View) find(roots().get(0), "Home solar").getParent()), "1 sources"));
    }

    // ----- time machine and knowledge search -----
    @Test public void timeMachineAndKnowledgeSearchListTodaysVisitedPage() throws Exception {
        MainActivity a = start();
        visit(a, "https://news.example/eclipse", "Eclipse tonight");
        tool(a, "Time Machine");
        assertNotNull(shown("History: Eclipse tonight"));
        assertNotNull(shown("Today | All | displayed"));
        command(a, "knowledge");
        EditText q = (EditText) edit(roots().get(0));
        q.setText("eclip");
        waitFor("knowledge result", () -> shown("All | 1 result") != null);
        assertNotNull(find(roots().get(0), "Eclipse tonight"));
        // Clearing browsing history takes the visited pages out of the index too.
        a.t12().clearCenter(); pick("Quick clean"); tap("Clear");
        q.setText("eclipse");
        waitFor("no knowledge result", () -> shown("All | 0 results") != null);
    }

    // ----- goals and missions -----
    HttpServer server;
    @After public void stop() { if (server != null) server.stop(0); }

    @Test public void plannedGoalGetsAStepAndAWatchedPageIsAMission() throws Exception {
        MainActivity a = start();
        command(a, "download HTTPS://files.example/a.zip");
        assertNotNull(shown("Download this file?\nHTTPS://files.example/a.zip"));
        tap("Cancel");
        command(a, "plan a solar roof");
        tap("Do it");
        assertEquals("https://www.google.com/search?q=a%20solar%20roof", loaded(a));
        tool(a, "Goals and journeys");
        tap("a solar roof"); tap("Add step"); type("Ask three installers"); tap("Add");
        JSONArray steps = a.arr("goals").getJSONObject(0).getJSONArray("steps");
        assertEquals(6, steps.length());
        assertEquals("Ask three installers", steps.getJSONObject(5).getString("t"));
        // A page served here, watched from the Mission Center, becomes a mission with a price target.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> { byte[] b = "<html><p>Solar kit 400W</p><script>{\"price\": \"1299\"}</script></html>".getBytes(StandardCharsets.UTF_8); x.sendResponseHeaders(200, b.length); x.getResponseBody().write(b); x.close(); });
        server.start();
        visit(a, "http://127.0.0.1:" + server.getAddress().getPort() + "/kit", "Solar kit");
        tool(a, "Mission Center");
        tap("Watch the current page");
        waitFor("watch saved", () -> a.arr("watches").length() == 1);
        tool(a, "Mission Center");
        tap("Solar kit"); pick("Price target"); type("1500"); tap("Save");
        assertNotNull(shown("Price at or below target · Target reached: 1299 · target 1500"));
    }

    // ----- web apps -----
    @Test public void installedWebAppIsListedAndItsShortcutOpensItsTab() throws Exception {
        ActivityController<MainActivity> c = launch(null);
        MainActivity a = c.get();
        WebView w = visit(a, "https://tasks.example/", "Tasks");
        tap(a.toolbar, "Menu"); tap(a.menuDlg.getWindow().getDecorView(), "Page options"); tap(a.menuDlg.getWindow().getDecorView(), "Add to home");
        shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("\"{\\\"m\\\":\\\"\\\",\\\"i\\\":\\\"\\\",\\\"t\\\":\\\"Tasks\\\",\\\"c\\\":\\\"\\\"}\"");
        ValueCallback<String>[] answered = new ValueCallback[1];
        waitFor("shortcut offer", () -> {
            // The service-worker probe asks the page; the page says none is registered.
            ValueCallback<String> cb = shadowOf(w).getLastEvaluatedJavascriptCallback();
            if ("window.__rsw||'pending'".equals(shadowOf(w).getLastEvaluatedJavascript()) && cb != answered[0]) { answered[0] = cb; cb.onReceiveValue("\"no\""); }
            return shown("Plain shortcut only") != null;
        });
        tap("Add shortcut only");
        assertEquals("https://tasks.example/", a.arr("pwas").getJSONObject(0).getString("url"));
        tool(a, "Web apps");
        assertNotNull(shown("tasks.example  ·  plain shortcut"));
        Intent shortcut = a.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getIntent();
        a.newTab(false); visit(a, "https://other.example/", "Other");
        c.newIntent(shortcut); idle();
        assertEquals(2, a.tabs.size());
        assertEquals(0, a.cur);
        assertEquals("https://tasks.example/", a.tab().url);
    }

    // ----- share target and clipboard history -----
    @Test public void sharedTextOpensASearchAndASecretCopiedIsNotKept() throws Exception {
        ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "best solar panels"));
        MainActivity a = c.get();
        pick("Search for this text");
        assertEquals("https://www.google.com/search?q=best%20solar%20panels", loaded(a));
        tool(a, "Clipboard history");
        tap("Save clipboard history");
        assertTrue(a.sp.getBoolean("clipHist", false));
        ClipboardManager cm = a.getSystemService(ClipboardManager.class);
        for (String copied : new String[]{"482913", "https://solar.example/deal"}) {
            cm.setPrimaryClip(ClipData.newPlainText("", copied));
            c.windowFocusChanged(false); c.windowFocusChanged(true); idle();
        }
        JSONArray kept = a.arr("clipH");
        assertEquals(1, kept.length());
        assertEquals("https://solar.example/deal", kept.getJSONObject(0).getString("s"));
    }

    // ----- voice -----
    @Test public void spokenSearchFromTheHomeMicLoadsTheSearch() throws Exception {
        MainActivity a = start();
        tap(a.homeView, "Voice search");
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.intent.getAction());
        assertEquals(7744, asked.requestCode);
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(List.of("search cricket score"))));
        idle();
        assertEquals("https://www.google.com/search?q=cricket%20score", loaded(a));
    }

    // ----- clear browsing data -----
    @Test public void quickCleanFromHistoryEmptiesIt() throws Exception {
        MainActivity a = start();
        WebView w = visit(a, "https://news.example/a", "Story A");
        menu(a, "History");
        assertNotNull(shown("Story A"));
        tap("Clear browsing data"); pick("Quick clean"); tap("Clear");
        assertEquals(0, a.arr("history").length());
        assertTrue(shadowOf(w).wasClearHistoryCalled());
        menu(a, "History");
        assertNotNull(shown("No history yet"));
    }

    // ----- storage center -----
    /** The device's media store: one PDF in the Downloads collection (Robolectric has no media provider). */
    public static class Media extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] proj, String sel, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(proj);
            if (u.equals(MediaStore.Downloads.EXTERNAL_CONTENT_URI)) c.addRow(new Object[]{"invoice.pdf", 2048L, 1_699_963_200L});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test public void storageCenterListsTheDownloadedFile() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        MainActivity a = start();
        tool(a, "Storage");
        waitFor("storage scan", () -> shown("invoice.pdf") != null);
        assertEquals("invoice.pdf\nDownloads | 2 KB | modified 2023-11-14", ((TextView) shown("invoice.pdf")).getText().toString());
        assertNotNull(shown("Coverage:"));
        assertTrue(((TextView) shown("Coverage:")).getText().toString().contains("Downloads: 1 visible, 2 KB"));
    }

    // ----- home cards -----
    @Test public void recentTabsCardOnHomeShowsTheLastPageTab() throws Exception {
        MainActivity a = start();
        menu(a, "Settings"); tap("Tabs"); tap("Home, tabs and toolbar"); tap("Home sections"); tap("Recent tabs"); pick("Show");
        visit(a, "https://news.example/today", "Morning news");
        MainActivity.Tab page = a.tab();
        a.newTab(false); idle();
        assertNotNull(find(a.homeView, "Recent tabs"));
        assertNotNull(find(a.homeView, "news.example"));
        tap(a.homeView, "Morning news");
        assertSame(page, a.tab());
    }

    // ----- rules -----
    @Test public void clipboardPolicyRefusesSecretShapesAndExpiresAfterSevenDays() {
        for (String secret : new String[]{"482913", "123 456", "Your verification code is 7731", "4111 1111 1111 1111", "Tr0ub4dor&3", "-----BEGIN PRIVATE KEY-----"})
            assertTrue(secret, ClipboardPolicy.sensitive(secret));
        for (String plain : new String[]{"4111 1111 1111 1112", "https://Example.com/A1b2", "see you at 10:30", "Order total 1299.50", "hello world", "user@example.com", "Use code 123456789"})
            assertFalse(plain, ClipboardPolicy.sensitive(plain));
        long now = 10 * ClipboardPolicy.RETENTION_MS;
        assertFalse(ClipboardPolicy.expired(now - ClipboardPolicy.RETENTION_MS + 1, now));
        assertTrue(ClipboardPolicy.expired(now - ClipboardPolicy.RETENTION_MS, now));
        assertTrue(ClipboardPolicy.expired(0, now));
        assertTrue(ClipboardPolicy.expired(now + 1, now));
    }

    @Test public void indexSearchFiltersByDayTypeAndTheUsersSwitches() throws Exception {
        Calendar c = Calendar.getInstance(); c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        long midnight = c.getTimeInMillis(), now = System.currentTimeMillis();
        prefs().edit().putString("history", new JSONArray()
                .put(new JSONObject().put("url", "https://tax.example/form.pdf").put("title", "Tax form").put("t", midnight - 3_600_000L))
                .put(new JSONObject().put("url", "https://tax.example/news").put("title", "Tax news").put("t", now)).toString())
                .putString("bookmarks", new JSONArray().put(new JSONObject().put("url", "https://old.example/tax").put("title", "Old tax guide").put("t", midnight - 5 * 86_400_000L)).toString()).commit();
        MainActivity a = start();
        Index x = new Index(a);
        assertEquals(List.of("Tax news"), titles(x.search("tax today", 10)));
        assertEquals(List.of("Tax form"), titles(x.search("yesterday tax", 10)));
        assertEquals(List.of("Tax form"), titles(x.search("show my pdf", 10)));
        assertEquals(List.of("Tax news", "Tax form", "Old tax guide"), titles(x.search("tax", 10)));
        a.sp.edit().putBoolean("kEx_History", true).commit();
        assertEquals(List.of("Old tax guide"), titles(x.search("tax", 10)));
        a.sp.edit().putBoolean("kIndexOn", false).commit();
        assertTrue(x.search("tax", 10).isEmpty());
        a.sp.edit().putBoolean("kIndexOn", true).commit();
        a.newTab(true); idle();
        assertTrue(x.search("tax", 10).isEmpty());
    }
    static List<String> titles(List<Index.Entry> l) { List<String> t = new ArrayList<>(); for (Index.Entry e : l) t.add(e.title); return t; }

    @Test public void goalsThatNeedTheUserAreRefusedAndSaveNothing() throws Exception {
        MainActivity a = start();
        Tools20 t = a.t20();
        for (String g : new String[]{"buy a phone", "pay", "log in to my bank", "Checkout the cart", "delete old emails", "book a flight"}) assertTrue(g, t.needsYou(g));
        for (String g : new String[]{"compare phones", "learn spanish", "paypal reviews"}) assertFalse(g, t.needsYou(g));
        t.plan("pay my electricity bill"); idle();
        assertNotNull(shown("This needs you"));
        assertNull(shown("Do it"));
        t.plan("   "); idle();
        assertEquals(0, a.arr("goals").length());
    }

    @Test public void missionStatusNeverCountsAnUnreadablePriceAsReachedOrDropped() throws Exception {
        MainActivity a = start();
        Tools18 t = a.t18();
        JSONObject target = new JSONObject().put("mission", "target").put("target", 999);
        assertEquals("Now 1,299.00 · target 999", t.status(target.put("price", "1,299.00")));
        assertEquals("Target reached: 899 · target 999", t.status(target.put("price", "899")));
        assertEquals("Price not found · target 999", t.status(target.put("price", "")));
        assertEquals("No price target set", t.status(new JSONObject().put("mission", "target").put("price", "5")));
        JSONObject drop = new JSONObject().put("mission", "drop").put("changed", true).put("price", "12");
        assertEquals("Watching price 12", t.status(drop.put("diff", new JSONObject().put("oldPrice", "10").put("newPrice", "12"))));
        assertEquals("Watching price 12", t.status(drop.put("diff", new JSONObject().put("oldPrice", "").put("newPrice", "12"))));
        assertEquals("Price dropped: 12 -> 9", t.status(drop.put("diff", new JSONObject().put("oldPrice", "12").put("newPrice", "9"))));
        assertEquals("Paused", t.status(drop.put("paused", true)));
        assertEquals("Not checked yet", t.status(new JSONObject()));
    }
}
