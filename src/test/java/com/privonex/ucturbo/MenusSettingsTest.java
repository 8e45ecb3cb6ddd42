/*
 * Robolectric tests that drive MainActivity the way a user would: they find views by their text or
 * content description, click them, and then check preferences, the open WebView and started
 * intents. Other tests call the settings-search history classes and ToolbarOrder directly. start
 * must run before any tap. Each tap and menu call ends with idle, so the pages and dialogs opened
 * by a click exist before the next lookup. Each history test uses its own named preferences file,
 * so their stored lists do not mix.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.privonex.ucturbo.history.HistoryPolicy;
import com.privonex.ucturbo.history.PrefsHistoryStore;
import com.privonex.ucturbo.history.PrivacyState;
import com.privonex.ucturbo.history.SearchResult;
import com.privonex.ucturbo.history.SettingsSearchHistory;
import com.privonex.ucturbo.history.Status;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Menus, settings, settings search, toolbar editor and command center. */
@RunWith(RobolectricTestRunner.class)
public class MenusSettingsTest {
    /**
     * The onboarded flag is saved with commit() before setup(), so the value is already stored
     * when the activity is built. A null url gives a plain ACTION_MAIN launch; any other value is
     * sent as the data of an ACTION_VIEW intent.
     */
    static MainActivity start(String url) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("uct", Context.MODE_PRIVATE).edit().putBoolean("onboarded", true).commit();
        Intent it = url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        it.setComponent(new ComponentName(app, MainActivity.class));
        MainActivity a = Robolectric.buildActivity(MainActivity.class, it).setup().get();
        idle();
        return a;
    }

    /**
     * Each of the five passes moves the main looper clock on by 100 ms and runs what is due. Work
     * that one pass posts, such as a dialog shown from a click handler, then runs in a later pass.
     */
    static void idle() { for (int i = 0; i < 5; i++) ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); }

    /** The view showing this text, else the one described so (icons describe themselves by their icon). */
    static View find(View v, String label) { View f = find(v, label, true); return f != null ? f : find(v, label, false); }

    /**
     * Searches depth first, parent before children, and returns the first match. With text true
     * only a TextView whose text equals the label matches; with text false any view whose content
     * description equals the label matches.
     */
    static View find(View v, String label, boolean text) {
        if (text ? v instanceof TextView && label.equals(String.valueOf(((TextView) v).getText())) : label.equals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), label, text); if (f != null) return f; }
        return null;
    }

    /** Taps the view labelled so, or the clickable row around it. */
    static void tap(View root, String label) {
        // A found label may sit inside a non-clickable child, so the loop below climbs to the
        // nearest ancestor that has a click listener.
        View v = find(root, label);
        assertNotNull(label, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /**
     * The last entry of pageStack is the page on top; this expects at least one page to be open.
     */
    static View top(MainActivity a) { return a.pageStack.get(a.pageStack.size() - 1).getWindow().getDecorView(); }

    /** Opens the main menu from the bottom bar and taps one of its tiles. */
    static void menu(MainActivity a, String tile) {
        tap(a.toolbar, "Menu");
        assertTrue(a.menuDlg.isShowing());
        tap(a.menuDlg.getWindow().getDecorView(), tile);
    }

    @Test public void menuOpensMyToolsAndItsScanTileStartsTheScanner() {
        MainActivity a = start(null);
        menu(a, "My Tools");
        View tools = top(a);
        assertNotNull(find(tools, "QR Code Generator"));
        tap(tools, "Scan QR code");
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ScanActivity.class.getName(), started.getComponent().getClassName());
    }

    /**
     * getBoolean defaults to true here, so a false result proves the toggle wrote false, not that
     * the key is missing.
     */
    @Test public void settingsToggleChangesThePrefAndTheOpenPage() {
        MainActivity a = start("https://example.com/");
        android.webkit.WebView w = a.tab().wv;
        assertTrue(w.getSettings().getJavaScriptEnabled());
        menu(a, "Settings");
        tap(top(a), "Tabs");
        assertNotNull(find(top(a), "Browser & Tabs"));
        tap(top(a), "JavaScript");
        assertFalse(a.sp.getBoolean("js", true));
        assertFalse(w.getSettings().getJavaScriptEnabled());
    }

    @Test public void settingsSearchFindsASettingAndOpensIt() {
        MainActivity a = start(null);
        menu(a, "Settings");
        tap(top(a), "Search settings");
        EditText q = a.settingsHome().input;
        q.setText("javascript");
        idle();
        // A search result row shows the setting's name and its page's title on two lines, so the
        // label joins them with a newline.
        tap(top(a), "JavaScript\nBrowser & Tabs");
        View page = top(a);
        assertNotNull(find(page, "Browser & Tabs"));
        assertNotNull(find(page, "Block pop-ups"));
        // The typed search and the used setting are both kept in their histories.
        assertEquals("javascript", a.getSharedPreferences("settings_search_r4", 0).getString(PrefsHistoryStore.KEY, null));
        // The typed query and the setting that was opened are saved under the same key, each in
        // its own preferences file.
        assertEquals("javascript", a.getSharedPreferences("settings_used_r4", 0).getString(PrefsHistoryStore.KEY, null));
    }

    static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, and meta state is 0. The event is recycled after
        // dispatch because obtain() takes it from a shared pool.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test public void toolbarOrderSavedInTheEditorIsTheToolbarShown() {
        MainActivity a = start(null);
        menu(a, "Themes");
        tap(top(a), "Toolbar");
        View editor = top(a);
        // Makes Forward visible, which is why forward appears in the saved order and on the
        // toolbar checked below.
        find(editor, "Forward toolbar visibility").performClick();
        // Drag Tabs by its handle onto the Forward row.
        LinearLayout body = (LinearLayout) find(editor, "Drag Tabs to reorder").getParent().getParent();
        // The editor is never attached to a window, so it is measured (1080 px wide, height
        // unlimited) and laid out by hand. Without this every row's top and bottom would be 0 and
        // the drag could not aim at a row.
        body.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        body.layout(0, 0, 1080, body.getMeasuredHeight());
        // Two pixels in from the right edge lands on the rows' drag handles.
        float x = body.getWidth() - 2;
        View from = body.getChildAt(1), to = body.getChildAt(3);
        touch(body, MotionEvent.ACTION_DOWN, x, (from.getTop() + from.getBottom()) / 2f);
        touch(body, MotionEvent.ACTION_MOVE, x, (to.getTop() + to.getBottom()) / 2f);
        touch(body, MotionEvent.ACTION_UP, x, (to.getTop() + to.getBottom()) / 2f);
        idle();
        assertEquals("home,forward,tabs,reload,share", a.sp.getString("tbOrder", null));
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < a.toolbar.getChildCount(); i++) shown.add(String.valueOf(a.toolbar.getChildAt(i).getContentDescription()));
        // Of the saved order only home, forward and tabs appear, between Back and the trailing My
        // Tools and Menu.
        assertEquals(Arrays.asList("Back", "Home", "Forward", "Tabs", "My Tools", "Menu"), shown);
    }

    @Test public void typedCommandInCommandCenterOpensTheUrl() {
        MainActivity a = start(null);
        menu(a, "Command Center");
        AlertDialog center = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog has only one EditText, so findEdit's first match is the command field.
        EditText e = (EditText) findEdit(center.getWindow().getDecorView());
        e.setText("example.org");
        center.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog recognized = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(find(recognized.getWindow().getDecorView(), "Recognized: OPEN_URL"));
        recognized.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(center.isShowing());
        assertEquals("https://example.org", shadowOf(a.tab().wv).getLastLoadedUrl());
    }

    static View findEdit(View v) {
        if (v instanceof EditText) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = findEdit(((ViewGroup) v).getChildAt(i)); if (f != null) return f; }
        return null;
    }

    static SharedPreferences prefs(String name) { return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE); }

    @Test public void historyAcceptsCanonicalNamesNewestFirstAndKeepsTwelve() {
        SharedPreferences p = prefs("h1");
        SettingsSearchHistory h = new SettingsSearchHistory(new PrefsHistoryStore(p), () -> PrivacyState.NORMAL);
        // Leading and trailing spaces are trimmed and the text is lowercased, so "  Theme " is
        // stored as "theme".
        SearchResult r = h.submit("  Theme ");
        assertEquals(Status.ACCEPTED_HANDED_TO_STORE, r.status);
        assertTrue(r.wipeInput); // the first switch out of private
        assertNull(r.canonicalText);
        assertEquals("theme", p.getString(PrefsHistoryStore.KEY, null));
        h.submit("history");
        assertFalse(h.submit("THEME").wipeInput);
        // Submitting "THEME" again moves the existing entry to the front instead of adding a
        // second one, which gives [theme, history].
        assertEquals("theme\nhistory", p.getString(PrefsHistoryStore.KEY, null));
        for (String s : new String[]{"general", "wallpaper", "night", "toolbar", "tabs", "cookies", "storage", "speed", "language", "images", "reader"}) h.submit(s);
        HistoryPolicy reread = new HistoryPolicy(new PrefsHistoryStore(p));
        // Eleven more entries make 13, and only 12 are kept. Trace: newest first, the list is
        // reader, images, …, general, theme, history; dropping the oldest removes history and
        // leaves theme at index 11.
        assertEquals(12, reread.visible().size());
        assertEquals("reader", reread.visible().get(0));
        assertFalse(reread.visible().contains("history"));
        assertEquals("theme", reread.visible().get(11));
        // A chip is named by its index and its text; both have to match the current list for the
        // tap to be accepted.
        r = h.tapChip(11, "theme");
        assertEquals(Status.ACCEPTED_NOT_STORED, r.status);
        assertEquals("theme", r.canonicalText);
        assertEquals(Status.REMOVED, h.removeChip(0, "reader").status);
        // Removing reader at index 0 moves images to the front.
        assertEquals("images", new HistoryPolicy(new PrefsHistoryStore(p)).visible().get(0));
    }

    @Test public void historyRefusesBadInputPrivateModeStaleChipsAndBrokenStore() {
        SharedPreferences p = prefs("h2");
        HistoryPolicy policy = new HistoryPolicy(new PrefsHistoryStore(p));
        assertEquals(Status.REJECTED_NULL, policy.submit(null));
        // 81 characters are over the length limit.
        assertEquals(Status.REJECTED_TOO_LONG, policy.submit(new String(new char[81]).replace('\0', 'a')));
        assertEquals(Status.REJECTED_CONTROL_CHAR, policy.submit("theme\t"));
        assertEquals(Status.REJECTED_EMPTY, policy.submit("   "));
        assertEquals(Status.REJECTED_NOT_ALLOWED, policy.submit("my secret site"));
        assertFalse(p.contains(PrefsHistoryStore.KEY));

        // Private, unknown or a failing source: nothing is stored and the field is always wiped.
        PrivacyState[] state = {PrivacyState.PRIVATE};
        // A null state makes the supplier throw, which stands for a privacy source that fails.
        SettingsSearchHistory h = new SettingsSearchHistory(new PrefsHistoryStore(p), () -> { if (state[0] == null) throw new IllegalStateException(); return state[0]; });
        SearchResult r = h.submit("theme");
        assertEquals(Status.ACCEPTED_NOT_STORED, r.status);
        assertTrue(r.wipeInput);
        assertEquals(Status.IGNORED_PRIVATE, h.clearAll().status);
        state[0] = null;
        // A failing privacy source is handled like private mode: the query is accepted but not
        // stored.
        assertEquals(Status.ACCEPTED_NOT_STORED, h.submit("theme").status);
        assertTrue(h.chips().isEmpty());
        assertFalse(p.contains(PrefsHistoryStore.KEY));

        // A chip from an older list is refused.
        state[0] = PrivacyState.NORMAL;
        h.submit("theme"); h.submit("night");
        // The list is now [night, theme], so index 1 holds theme and the pair (1, night) does not
        // match. Index 5 is past the end.
        assertEquals(Status.NOT_PRESENT, h.tapChip(1, "night").status);
        assertEquals(Status.NOT_PRESENT, h.removeChip(5, "theme").status);
        assertEquals("night\ntheme", p.getString(PrefsHistoryStore.KEY, null));

        // A wrong-typed stored value is a store error, not an empty history.
        SharedPreferences bad = prefs("h3");
        bad.edit().putInt(PrefsHistoryStore.KEY, 7).commit();
        HistoryPolicy broken = new HistoryPolicy(new PrefsHistoryStore(bad));
        assertEquals(Status.STORE_ERROR, broken.submit("theme"));
        assertTrue(broken.storeFailed());
        assertTrue(broken.visible().isEmpty());
        // The store leaves the wrong-typed value as it was instead of overwriting it.
        assertEquals(7, bad.getInt(PrefsHistoryStore.KEY, 0));
    }

    @Test public void toolbarOrderKeepsKnownIdsOnceAndAppendsTheMissing() {
        assertEquals(Arrays.asList(ToolbarEditor.MIDDLE), ToolbarOrder.normalize(null));
        // The unknown id, the second "share" and the empty entry are dropped. Known ids that are
        // missing, forward and reload, are added after the ones given.
        List<String> o = ToolbarOrder.normalize("share,bogus,home,share,,tabs");
        assertEquals(Arrays.asList("share", "home", "tabs", "forward", "reload"), o);
        // Moves tabs from index 2 to the front, [tabs, share, home, forward, reload], the same way
        // a drag in the editor changes the list.
        o.add(0, o.remove(2)); // the editor reorders the list in place
        assertEquals("tabs,share,home,forward,reload", ToolbarOrder.encode(o));
        // Encoding and then normalizing a list that is already normal gives the same list back.
        assertEquals(o, ToolbarOrder.normalize(ToolbarOrder.encode(o)));
    }
}
