/*
 * Robolectric tests that drive MainActivity through its own views, dialogs and key events, and
 * check the tabs, saved preferences and WebView shadows that result. The helpers launch the
 * activity with onboarding already marked done, flush the main looper after each action, and find
 * views by the start of their text, hint or content description. The tests share the "uct"
 * preferences file, which they seed or read directly. Before each test, the two SessionRecovery
 * static flags are reset so that every test begins as a freshly started process would.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** Start, address bar, navigation, intents, tabs, sessions, workspaces, incognito. */
@RunWith(RobolectricTestRunner.class)
public class BrowserCoreTest {
    // ----- helpers -----
    static SharedPreferences prefs() { return RuntimeEnvironment.getApplication().getSharedPreferences("uct", Context.MODE_PRIVATE); }
    /**
     * Setting "onboarded" before the build keeps the first-run tour from covering the views that
     * the tests look up; only the first-run test skips this helper.
     */
    static ActivityController<MainActivity> launch(Intent in) {
        prefs().edit().putBoolean("onboarded", true).commit();
        // A null intent builds with the default launch intent; setup() runs create, start and
        // resume in order.
        ActivityController<MainActivity> c = (in == null ? Robolectric.buildActivity(MainActivity.class) : Robolectric.buildActivity(MainActivity.class, in)).setup();
        // Runs the work that creation posted, so tabs and views are in place before the caller
        // asserts.
        idle();
        return c;
    }
    static MainActivity start() { return launch(null).get(); }
    /**
     * Runs only the main-looper tasks due now; tests that need delayed work idle for a set
     * duration instead.
     */
    static void idle() { ShadowLooper.idleMainLooper(); }
    /**
     * Reads the shadow of the current tab's WebView, so it is meaningful only while that tab shows
     * a page rather than Home.
     */
    static String loaded(MainActivity a) { return shadowOf(a.tab().wv).getLastLoadedUrl(); }
    /** Types into the address bar and presses Go. */
    static void type(MainActivity a, String text) { a.urlEdit.requestFocus(); a.urlEdit.setText(text); a.urlEdit.onEditorAction(EditorInfo.IME_ACTION_GO); idle(); }
    /**
     * The window's decor view is the root from which find searches a dialog.
     */
    static View root(Dialog d) { return d.getWindow().getDecorView(); }
    /**
     * Uses whichever dialog was shown last, app-wide, so callers must read it right after the
     * action that opened it.
     */
    static View latest() { return root(ShadowDialog.getLatestDialog()); }
    /** The first view whose text, hint or description starts with s. */
    static View find(View v, String s) {
        // A view that is not VISIBLE ends the search down its branch, so labels inside hidden or
        // gone containers never match.
        if (v == null || v.getVisibility() != View.VISIBLE) return null;
        CharSequence d = v.getContentDescription();
        // The content description is checked before any text, so icon-only buttons can be found by
        // their description.
        if (d != null && d.toString().startsWith(s)) return v;
        // An empty EditText still matches through its hint; for example, the home search box is
        // found by "Search or type web address".
        if (v instanceof TextView && (((TextView) v).getText().toString().startsWith(s) || (((TextView) v).getHint() != null && ((TextView) v).getHint().toString().startsWith(s)))) return v;
        // Depth-first in child order, so the first match in layout order wins when several views
        // share a prefix.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), s); if (f != null) return f; }
        return null;
    }
    /** Clicks the view labelled s (or its nearest clickable parent). */
    static void click(View in, String s) {
        View v = find(in, s);
        // Fails the test with the missing label rather than a later null dereference.
        assertNotNull("no view " + s, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        // performClick runs the listener at once; the idle that follows lets anything the listener
        // posted finish before the caller asserts.
        v.performClick();
        idle();
    }
    /** Taps the row labelled s in the latest list dialog. */
    static void pick(String s) {
        // The latest dialog must be a list AlertDialog; any other kind fails the cast.
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        CharSequence[] items = shadowOf(d).getItems();
        // Prefix matching, with the first matching row winning, so "two.example" picks the row
        // whose text starts that way.
        for (int i = 0; i < items.length; i++) if (items[i].toString().startsWith(s)) { shadowOf(d).clickOnItem(i); idle(); return; }
        throw new AssertionError("no row " + s);
    }
    /**
     * The in-app message is a TextView tagged RabexToast.TAG under the content view; "" means no
     * message is on screen, which some tests assert.
     */
    static String toast(MainActivity a) { TextView t = a.findViewById(android.R.id.content).findViewWithTag(RabexToast.TAG); return t == null ? "" : t.getText().toString(); }
    /**
     * True when the window's FLAG_SECURE bit is set, which is how the tests see screenshot
     * blocking for private and locked states.
     */
    static boolean secure(MainActivity a) { return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0; }

    /**
     * These statics outlive any one activity, so without this reset a second launch in the same
     * test run would not be judged as a new process start.
     */
    @Before public void freshProcess() { SessionRecovery.processStarted = false; SessionRecovery.assessed = false; }

    // ----- start -----
    @Test public void startShowsHomeWithRestoredTabs() {
        // Seeds a page tab and a blank tab, with the blank one current at index 1, so the app
        // opens on Home while keeping both tabs.
        prefs().edit().putString("tabs", "[{\"url\":\"https://a.example/\",\"title\":\"A\"},{\"url\":\"\"}]").putInt("curTab", 1).commit();
        MainActivity a = start();
        assertEquals(2, a.tabs.size());
        assertEquals("https://a.example/", a.tabs.get(0).url);
        assertSame(a.tabs.get(1), a.tab());
        // The home view being a child of the content container is how the tests tell that Home is
        // showing.
        assertSame(a.content, a.homeView.getParent());
        assertNotNull(find(a.homeView, "Search or type web address"));
        assertEquals(7, a.dial.getChildCount()); // six starter shortcuts and "Add"
        assertNull(a.tabs.get(0).wv); // a background tab loads only when shown
        assertNotNull(find(a.toolbar, "Tabs"));
        // First run: the onboarding tour covers the app.
        prefs().edit().clear().commit();
        // Built without launch, so the cleared preferences lack "onboarded" and the tour appears.
        MainActivity b = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS); // the session checkpoint saves the tabs meanwhile
        assertTrue(prefs().contains("tabs"));
        // Skipping the tour is what writes "onboarded" to true.
        click(b.root, "Skip");
        assertTrue(prefs().getBoolean("onboarded", false));
        // A fresh install is welcomed when the tour ends, though the tabs were saved meanwhile.
        assertNotNull(find(latest(), "Welcome to Rabex Browser"));
    }

    // ----- address bar -----
    @Test public void typedAddressesAndWordsLoadInTheCurrentTab() {
        MainActivity a = start();
        type(a, "example.com");
        WebView w = a.tab().wv;
        assertEquals("https://example.com", loaded(a));
        type(a, "cheap flights");
        // Searching reuses the same WebView instead of creating another.
        assertSame(w, a.tab().wv);
        assertEquals("https://www.google.com/search?q=cheap%20flights", loaded(a));
        type(a, "ddg privacy"); // an engine shortcut
        assertEquals("https://duckduckgo.com/?q=privacy", loaded(a));
        assertEquals(1, a.tabs.size());
        // @ commands never reach the search engine.
        type(a, "@nothing");
        // An unchanged loaded URL proves the command loaded nothing; the dialog reports it
        // instead.
        assertEquals("https://duckduckgo.com/?q=privacy", loaded(a));
        assertNotNull(find(latest(), "Unknown command"));
    }

    @Test public void addressOrSearchRule() {
        MainActivity a = start();
        String[][] cases = {{"localhost", "http://localhost"}, {"10.0.0.1:8080/admin", "http://10.0.0.1:8080/admin"},
                {"news.example/a?b=1", "https://news.example/a?b=1"}, {"1password.example", "https://1password.example"}, {"HTTP://Up.example", "HTTP://Up.example"},
                {"intranet", "https://www.google.com/search?q=intranet"}, {"localhost:8080", "https://www.google.com/search?q=localhost%3A8080"},
                {"what is example.com", "https://www.google.com/search?q=what%20is%20example.com"}};
        // The input is the assertion message, so a failure names the case.
        for (String[] c : cases) { a.openUrl(c[0]); assertEquals(c[0], c[1], loaded(a)); }
        // Other schemes are refused and the page stays.
        a.openUrl("file:///etc/hosts");
        assertEquals("https://www.google.com/search?q=what%20is%20example.com", loaded(a));
        // The refusal message is posted, so the looper must run before it can be read.
        idle();
        assertTrue(toast(a).startsWith("Only web"));
        // Whitespace-only input loads nothing and leaves the page as it was.
        a.openUrl("   ");
        assertEquals("https://www.google.com/search?q=what%20is%20example.com", loaded(a));
    }

    // ----- navigation -----
    @Test public void backGoesThroughHistoryThenHomeThenLeaves() {
        MainActivity a = start();
        a.openUrl("https://a.example/");
        WebView w = a.tab().wv;
        // Shadow history entries make canGoBack true, so the first back press goes back inside the
        // WebView.
        shadowOf(w).pushEntryToHistory("https://a.example/");
        a.openUrl("https://b.example/");
        shadowOf(w).pushEntryToHistory("https://b.example/");
        a.onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertFalse(a.tab().url.isEmpty());
        a.onBackPressed(); // no earlier page: Home
        assertEquals("", a.tab().url);
        // Going Home destroys the tab's WebView and drops its reference; a later openUrl builds a
        // new one.
        assertNull(a.tab().wv);
        assertTrue(shadowOf(w).wasDestroyCalled());
        assertSame(a.content, a.homeView.getParent());
        a.openUrl("https://c.example/");
        assertNull(a.homeView.getParent());
        // Keyboard shortcuts: Ctrl+T opens a tab, Ctrl+W closes it.
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_T, 0, KeyEvent.META_CTRL_ON));
        assertEquals(2, a.tabs.size());
        a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_W, 0, KeyEvent.META_CTRL_ON));
        assertEquals(1, a.tabs.size());
        // Closing the new tab returns to the earlier tab that holds c.example.
        assertEquals("https://c.example/", a.tab().url);
        click(a.toolbar, "Home");
        assertSame(a.content, a.homeView.getParent());
        assertFalse(a.isFinishing());
        a.onBackPressed(); // Home leaves the app
        assertTrue(a.isFinishing());
    }

    // ----- incoming intents -----
    @Test public void incomingLinksAndSharesOpenTabs() {
        ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/story")));
        MainActivity a = c.get();
        assertEquals(1, a.tabs.size()); // the fresh start's blank tab takes the link
        assertEquals("https://news.example/story", loaded(a));
        // The current tab now holds a page, so a second incoming link opens a new tab rather than
        // replacing it.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://two.example/")));
        idle();
        assertEquals(2, a.tabs.size());
        assertEquals("https://two.example/", loaded(a));
        // Shared plain text is not loaded directly; a choice list appears first, and picking the
        // search row opens a third tab.
        c.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "rabex browser"));
        idle();
        pick("Search for this text");
        assertEquals(3, a.tabs.size());
        assertEquals("https://www.google.com/search?q=rabex%20browser", loaded(a));
        // Non-web schemes from outside are refused.
        c.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/x.html")));
        idle();
        assertEquals(3, a.tabs.size());
        assertEquals("This link type is blocked", toast(a));
    }

    @Test public void contentHtmlOpensAsLocalDocumentTab() throws Exception {
        // One document belongs to another provider; the other sits under the app's own files
        // authority.
        Uri doc = Uri.parse("content://com.files.app/docs/page.html"), own = Uri.parse("content://com.privonex.ucturbo.files/x.html");
        // Gives the shadow resolver the bytes to return when the document is opened.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(doc, new ByteArrayInputStream("<h1>Hi</h1>".getBytes(StandardCharsets.UTF_8)));
        ActivityController<MainActivity> c = launch(null);
        MainActivity a = c.get();
        c.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(own, "text/html"));
        idle();
        assertEquals("This file cannot be opened", toast(a)); // the app's own provider is refused
        // The same readable document is refused when its type is not HTML.
        c.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(doc, "text/plain"));
        idle();
        assertTrue(toast(a).startsWith("Only web pages"));
        c.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(doc, "text/html"));
        // Polls up to 200 times at 50 ms, at most about 10 seconds, because the new tab appears
        // only after the background read returns.
        for (int i = 0; i < 200 && a.tabs.size() < 2; i++) { Thread.sleep(50); idle(); } // read off the main thread
        assertEquals(2, a.tabs.size());
        MainActivity.Tab t = a.tab();
        assertTrue(t.localDocument);
        assertEquals("page.html", t.title);
        // The HTML is loaded as data with a base URL, not by URL, and its text is unchanged.
        assertEquals("<h1>Hi</h1>", shadowOf(t.wv).getLastLoadDataWithBaseURL().data);
        a.persistTabs(); // local documents are never saved
        assertFalse(prefs().getString("tabs", "").contains("page.html"));
    }

    @Test public void playerDownloadTokenOpensTheQualitySheetOnReturn() {
        ActivityController<MainActivity> c = launch(null);
        MainActivity a = c.get();
        a.openUrl("https://clips.example/watch");
        String src = "https://cdn.clips.example/v.mp4";
        // bind registers an entry in PlayerDownloadBridge.entries and returns its token, which the
        // returning intent must carry.
        String token = PlayerDownloadBridge.bind(a, a.tab(), "https://clips.example/watch", "UA", new String[]{src});
        // The player covers the browser, then hands the token back.
        c.pause().stop();
        c.newIntent(new Intent(a, MainActivity.class).putExtra("playerDownloadToken", token).putExtra("playerDownloadSource", src).putExtra("playerDownloadTitle", "Clip"));
        // Coming back to the foreground is what processes the token delivered while stopped.
        c.restart().start().resume();
        idle();
        // The entry is removed once used, so the same token cannot open the sheet again.
        assertFalse(PlayerDownloadBridge.entries.containsKey(token));
        // No message means the token was accepted; the quality sheet appears titled with the
        // passed title.
        assertEquals("", toast(a));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(find(latest(), "Clip"));
    }

    // ----- tabs -----
    @Test public void threeTabsSwitchAndCloseThroughTheSwitcher() {
        MainActivity a = start();
        a.openUrl("https://one.example/");
        for (String u : new String[]{"https://two.example/", "https://three.example/"}) {
            click(a.toolbar, "Tabs");
            // Each pass opens a blank tab from the switcher, then loads the next address into it.
            click(root(a.tabsDlg), "New tab");
            a.openUrl(u);
        }
        assertEquals(3, a.tabs.size());
        // Zero-based, so 2 is the third tab.
        assertEquals(2, a.cur);
        click(a.toolbar, "Tabs");
        assertEquals("3 tabs", a.tabsHead.getText().toString());
        // Switcher rows carry the host after "Tab: "; tapping one switches to that tab.
        click(root(a.tabsDlg), "Tab: one.example");
        assertEquals(0, a.cur);
        // Only the shown tab's WebView is placed in the content container, as its first child.
        assertSame(a.tabs.get(0).wv, a.content.getChildAt(0));
        click(a.toolbar, "Tabs");
        Dialog d = a.tabsDlg;
        // Searching inside the matched row ensures the Close button of that row, not another
        // row's, is pressed.
        click(find(root(d), "Tab: two.example"), "Close tab");
        // Closing finishes in delayed work, so the looper runs for two seconds before the counts
        // are checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(2, a.tabs.size());
        assertEquals("2 tabs", a.tabsHead.getText().toString());
        assertEquals("https://one.example/", a.tab().url);
        // The closed tab's URL is kept in "closedTabs", which feeds the Closed list.
        assertTrue(prefs().getString("closedTabs", "").contains("two.example"));
        // Recently closed brings it back.
        click(root(d), "Closed");
        pick("two.example");
        assertEquals(3, a.tabs.size());
        assertEquals("https://two.example/", loaded(a));
    }

    // ----- tabs survive restart and crash -----
    @Test public void tabsSurviveRecreationAndACrash() {
        ActivityController<MainActivity> c = launch(null);
        MainActivity a = c.get();
        a.openUrl("https://one.example/");
        a.newTab(false);
        a.openUrl("https://two.example/");
        a.newTab(true); // incognito: never restored
        a.openUrl("https://secret.example/");
        // Makes two.example current so the restored current index can be checked after recreation.
        a.showTab(1);
        c.recreate();
        idle();
        MainActivity b = c.get();
        // Recreation yields a new activity instance that must rebuild its tabs from saved state.
        assertNotEquals(a, b);
        // Three tabs existed, but the incognito one is dropped, leaving two.
        assertEquals(2, b.tabs.size());
        assertEquals("https://one.example/", b.tabs.get(0).url);
        assertEquals(1, b.cur);
        assertEquals("https://two.example/", loaded(b));
        // The process dies without a clean exit; the next start offers the saved session.
        b.persistTabs();
        // Clearing both flags makes the next build act as a new process after an unclean exit.
        SessionRecovery.processStarted = false;
        SessionRecovery.assessed = false;
        MainActivity n = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The crashed session is not restored automatically; the app starts with one blank tab.
        assertEquals(1, n.tabs.size());
        assertEquals("", n.tab().url);
        // The recovery offer appears after a delay, hence the three-second idle.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(find(root(offer), "Saved normal session"));
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, n.tabs.size());
        assertEquals("https://two.example/", loaded(n));
        // The default of true means a false result proves the flag was written as cleared after
        // accepting.
        assertFalse(prefs().getBoolean("p08Pending", true));
    }

    // ----- workspaces -----
    @Test public void saveAndSwitchAWorkspace() throws Exception {
        MainActivity a = start();
        a.openUrl("https://work.example/");
        a.newTab(false);
        a.openUrl("https://mail.example/");
        WorkspaceSheet.show(a);
        Dialog sheet = ShadowDialog.getLatestDialog();
        click(root(sheet), "Save current tabs as workspace");
        View name = latest();
        ((EditText) find(name, "Name, e.g.")).setText("  Work   tabs ");
        click(name, "Save");
        JSONObject w = SessionStore.find(a.sp, "Work tabs");
        assertEquals(2, w.getJSONArray("tabs").length());
        // The current tab index is stored with the workspace: 1 is the mail tab.
        assertEquals(1, w.getInt("cur"));
        // Other tabs now; switching brings the workspace back.
        a.closeTab(0);
        a.openUrl("https://news.example/");
        click(root(sheet), "Work tabs");
        // Switching needs two confirmations before the tabs are replaced.
        click(latest(), "Switch to this workspace");
        click(latest(), "Switch now");
        assertEquals(2, a.tabs.size());
        assertEquals("https://work.example/", a.tabs.get(0).url);
        assertEquals("https://mail.example/", loaded(a));
        assertEquals("Work tabs", SessionStore.active(a.sp));
        // The switch also rewrites the saved open-tabs list.
        assertTrue(new JSONArray(prefs().getString("tabs", "[]")).toString().contains("work.example"));
        assertFalse(sheet.isShowing());
    }

    // ----- incognito -----
    @Test public void incognitoTabIsIsolatedAndWipedOnClose() {
        MainActivity a = start();
        a.openUrl("https://normal.example/");
        click(a.toolbar, "Tabs");
        // The switcher's Incognito button opens a private tab and makes it current.
        click(root(a.tabsDlg), "Incognito");
        MainActivity.Tab t = a.tab();
        assertTrue(t.incognito);
        assertTrue(secure(a));
        type(a, "secret.example");
        WebView w = t.wv;
        assertEquals("https://secret.example", loaded(a));
        assertEquals("Private browsing (incognito)", a.urlEdit.getHint().toString());
        // This WebView has no multi-profile support, so the private tab gets no network and no storage instead of the shared profile.
        assertFalse(a.privateSession.supported());
        assertTrue(a.privateSession.blocked(w));
        assertTrue(w.getSettings().getBlockNetworkLoads());
        assertFalse(w.getSettings().getJavaScriptEnabled());
        assertFalse(w.getSettings().getDomStorageEnabled());
        a.persistTabs();
        assertFalse(prefs().getString("tabs", "").contains("secret"));
        // Captured so the test can check that closing the private tab advances the counter by
        // exactly one.
        long epoch = a.privateSearchEpoch;
        click(a.toolbar, "Tabs");
        // The current tab's row is labelled "Active tab: " rather than "Tab: ".
        click(find(root(a.tabsDlg), "Active tab: secret.example"), "Close tab");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, a.tabs.size());
        assertTrue(shadowOf(w).wasDestroyCalled());
        // Closing the tab releases its block entry as well as destroying the WebView.
        assertFalse(a.privateSession.blocked(w));
        assertEquals(epoch + 1, a.privateSearchEpoch);
        // Private tabs are kept out of the recently closed list.
        assertFalse(prefs().getString("closedTabs", "").contains("secret"));
        // The window drops FLAG_SECURE once the private tab is gone.
        assertFalse(secure(a));
    }

    @Test public void privateSpaceNeedsAScreenLock() {
        MainActivity a = start();
        // The Robolectric keyguard reports no secure lock by default, so entering the private
        // space is refused.
        a.enterPrivate();
        idle();
        assertFalse(a.privateWorldActive);
        assertEquals("Set a phone PIN, pattern or password first", toast(a));
    }

    @Test public void appLockCoversTheAppUntilThePhoneLockIsPassed() {
        // A secure device lock is needed before the app lock takes effect, so the test turns it on
        // first.
        shadowOf((android.app.KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setIsDeviceSecure(true);
        prefs().edit().putBoolean("appLock", true).commit();
        ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://news.example/story")));
        MainActivity a = c.get();
        // The lock covers the app from the first launch and sets FLAG_SECURE.
        assertTrue(a.lockShowing);
        assertTrue(secure(a));
        assertTrue(a.tab().url.isEmpty()); // the link waits behind the lock
        click(a.root, "Unlock");
        // Simulates a successful phone-lock prompt; the held link then loads.
        org.robolectric.shadows.ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertFalse(a.lockShowing);
        assertNull(find(a.root, "Unlock"));
        assertEquals("https://news.example/story", loaded(a));
        assertFalse(secure(a));
        c.pause().stop(); // leaving the app locks it again
        assertTrue(a.lockShowing);
    }

    // ----- rules -----
    @Test public void jsonBoundaryRefusesAnythingButOneArray() throws Exception {
        // Surrounding whitespace is allowed; one array with two elements passes.
        assertEquals(2, JsonBoundary.array(" [1,{\"a\":2}] \n").length());
        // An array holding a string of MAX_CHARS characters, so the whole text is four characters
        // over MAX_CHARS.
        String big = "[\"" + new String(new char[JsonBoundary.MAX_CHARS]).replace('\0', 'x') + "\"]";
        // Each input must throw JSONException: null, empty, an object, a JSON string, two arrays,
        // trailing text, a truncated array and the oversized text.
        for (String bad : new String[]{null, "", "{}", "\"[]\"", "[1] [2]", "[1] x", "[1,", big}) {
            // The oversized input is reported only as "oversized" so the failure message stays
            // short.
            try { JsonBoundary.array(bad); throw new AssertionError("accepted " + (bad == null ? null : bad.length() > 20 ? "oversized" : bad)); }
            catch (JSONException expected) {}
        }
    }

    @Test public void sessionStoreLimits() throws Exception {
        SharedPreferences p = prefs();
        JSONArray tabs = new JSONArray().put(new JSONObject().put("url", "https://a.example/"));
        // A blank name is invalid, and so is a 41-character one.
        assertNull(SessionStore.validName("   "));
        assertNull(SessionStore.validName(new String(new char[41]).replace('\0', 'n')));
        // A workspace with no tabs is refused.
        assertEquals(SessionStore.SAVE_INVALID, SessionStore.save(p, "Empty", new JSONArray(), 0));
        // Fills the store to MAX_SESSIONS; the index 5 is out of range for a single tab.
        for (int i = 0; i < SessionStore.MAX_SESSIONS; i++) assertEquals(SessionStore.SAVE_CREATED, SessionStore.save(p, "S" + i, tabs, 5));
        assertEquals(0, SessionStore.find(p, "S0").getInt("cur")); // clamped to the saved tabs
        // At the cap a new name is refused, but saving under an existing name still updates it.
        assertEquals(SessionStore.SAVE_INVALID, SessionStore.save(p, "One more", tabs, 0));
        assertEquals(SessionStore.SAVE_UPDATED, SessionStore.save(p, "S3", tabs, 0));
        assertEquals(SessionStore.MAX_SESSIONS, SessionStore.all(p).length());
        // Renaming onto a name that already exists fails.
        assertFalse(SessionStore.rename(p, "S1", "S2"));
        SessionStore.setActive(p, "S1");
        // Deleting the active workspace also clears the active name.
        assertTrue(SessionStore.delete(p, "S1"));
        assertEquals("", SessionStore.active(p));
        // An unreadable store is never overwritten.
        p.edit().putString(SessionStore.KEY, "[{broken").commit();
        // Saving and deleting both fail, and the stored text stays exactly as it was.
        assertEquals(SessionStore.SAVE_INVALID, SessionStore.save(p, "New", tabs, 0));
        assertFalse(SessionStore.delete(p, "S2"));
        assertEquals("[{broken", p.getString(SessionStore.KEY, ""));
    }
}
