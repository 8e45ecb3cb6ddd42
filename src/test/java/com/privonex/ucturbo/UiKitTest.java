package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The UI kit: pages built with mpage/mrow open from the menu, run their rows and leave the page stack. */
@RunWith(RobolectricTestRunner.class)
public class UiKitTest {
    static MainActivity start() {
        RuntimeEnvironment.getApplication().getSharedPreferences("uct", Context.MODE_PRIVATE).edit().putBoolean("onboarded", true).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return a;
    }

    static void idle() { for (int i = 0; i < 10; i++) ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS); }

    static View find(View v, String label) {
        if (label.equals(String.valueOf(v.getContentDescription())) || v instanceof TextView && label.equals(String.valueOf(((TextView) v).getText()))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) { View f = find(((ViewGroup) v).getChildAt(i), label); if (f != null) return f; }
        return null;
    }

    /** The clickable row around the text label (mrow: row > text column > title). */
    static View row(Dialog d, String label) {
        View v = find(d.getWindow().getDecorView(), label);
        assertNotNull(label, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        return v;
    }

    /** The toolbar's Menu button opens the menu sheet. */
    static void menu(MainActivity a) {
        find(a.getWindow().getDecorView(), "Menu").performClick();
        idle();
        assertTrue(a.menuDlg.isShowing());
    }

    static Dialog top(MainActivity a) { return a.pageStack.get(a.pageStack.size() - 1); }

    @Test public void settingsPageFromMenuRunsARowAndLeavesThePageStack() {
        MainActivity a = start();
        menu(a);
        find(a.menuDlg.getWindow().getDecorView(), "Themes").performClick();
        idle();
        Dialog page = top(a);
        assertTrue(page.isShowing());
        assertNotNull(find(page.getWindow().getDecorView(), "Personalize RABEX"));
        for (String r : new String[]{"Theme & appearance", "Wallpaper", "Toolbar", "Bottom bar size", "Motion strength", "Reduce animations"})
            assertNotNull(r, find(page.getWindow().getDecorView(), r));
        assertNotNull(find(page.getWindow().getDecorView(), "Normal"));

        // The row opens the choice; picking Compact saves it, closes this page and opens it again with the new value.
        row(page, "Bottom bar size").performClick();
        idle();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = pick.getListView();
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        idle();
        assertEquals(0, a.sp.getInt("barSize", 1));
        assertEquals(a.dp(46), a.toolbar.getLayoutParams().height);
        assertFalse(page.isShowing());
        assertFalse(a.pageStack.contains(page));
        Dialog again = top(a);
        assertNotSame(page, again);
        assertTrue(again.isShowing());
        assertNotNull(find(again.getWindow().getDecorView(), "Compact"));

        // The header's back arrow closes the page and takes it off the stack.
        int n = a.pageStack.size();
        find(again.getWindow().getDecorView(), "Back").performClick();
        idle();
        assertFalse(again.isShowing());
        assertFalse(a.pageStack.contains(again));
        assertEquals(n - 1, a.pageStack.size());
    }

    /** Pages are windows of their own: with "Block screenshots" on, the next page opened gets FLAG_SECURE too. */
    @Test public void blockScreenshotsSecuresPagesOpenedAfterwards() {
        MainActivity a = start();
        menu(a);
        find(a.menuDlg.getWindow().getDecorView(), "Settings").performClick(); idle();
        row(top(a), "Privacy & Security").performClick(); idle();
        Dialog privacy = top(a);
        assertFalse(secure(privacy.getWindow()));
        row(privacy, "Block screenshots").performClick(); idle();
        assertTrue(a.sp.getBoolean("secureWin", false));
        assertTrue(secure(a.getWindow()));
        row(privacy, "Privacy preferences").performClick(); idle();
        Dialog next = top(a);
        assertNotSame(privacy, next);
        assertTrue(next.isShowing());
        assertTrue(secure(next.getWindow()));
    }

    static boolean secure(android.view.Window w) { return (w.getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0; }

    /** An alert shows a message or a list, not both: these choices carry their explanation under the title. */
    @Test public void explainedChoiceListsShowTheirChoices() {
        MainActivity a = start();
        a.openUrl("https://site.example/");
        idle();
        Runnable[] opens = {
            () -> ResearchTools.export(a, new JSONObject(), "notes"),
            () -> new ImageWorkspace(a, "https://site.example/a.png").wallpaper(),
            () -> a.siteCompat().profileDialog("site.example"),
            () -> { a.st().editor(Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888), false); idle(); row(ShadowDialog.getLatestDialog(), "Quality / metadata").performClick(); }};
        for (Runnable open : opens) {
            open.run();
            idle();
            AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(d.getListView().isShown());
            d.dismiss();
        }
    }
}
