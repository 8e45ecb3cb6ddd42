/*
 * Static helpers that drive the running app through its dialogs. idle advances the main looper 50
 * ms and records any new toast text from act, and until repeats idle for up to 60 s, failing with
 * every shown dialog's text. click searches the showing dialogs newest first, trying an alert's
 * list items before its views. fields returns the newest dialog's text inputs in layout order.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.robolectric.shadows.ShadowDialog;

/** Drives the running app's dialogs as a user does: shared by the document and vault tests. */
abstract class ScreenDriver {
    /**
     * Set by the test that starts the app; while it is null, idle records no toasts.
     */
    static MainActivity act;

    /**
     * Toast texts in the order seen; a text equal to the last entry is not added again, so one
     * toast seen over many idles counts once.
     */
    static final List<String> toasts = new ArrayList<>();

    static void idle() {
        // Moves the looper clock 50 ms and runs whatever falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Finds the toast by its tag inside the activity's content view and reads it as a
        // TextView.
        View t = act == null ? null : act.findViewById(android.R.id.content).findViewWithTag(RabexToast.TAG);
        String s = t == null ? null : String.valueOf(((TextView) t).getText());
        if (s != null && (toasts.isEmpty() || !toasts.get(toasts.size() - 1).equals(s))) toasts.add(s);
    }

    static void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean()) {
            // The message carries the current screen so a timeout shows what was visible.
            if (System.currentTimeMillis() > end) fail("timed out: " + what + "\n" + screen());
            idle();
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Showing dialogs, newest first. */
    static List<Dialog> dialogs() {
        List<Dialog> out = new ArrayList<>();
        // Inserting at 0 reverses the shown order into newest first; dismissed dialogs are
        // skipped.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) out.add(0, d);
        return out;
    }

    static String screen() {
        StringBuilder s = new StringBuilder();
        for (Dialog d : dialogs()) texts(d.getWindow().getDecorView(), s);
        // The dialog texts followed by the toast list.
        return s + "toasts: " + toasts;
    }

    static void texts(View v, StringBuilder s) {
        if (v instanceof TextView) s.append(((TextView) v).getText()).append('\n');
        // List views are read through their adapter, so items are taken from the adapter rather
        // than from laid-out rows.
        if (v instanceof ListView && ((ListView) v).getAdapter() != null)
            for (int i = 0; i < ((ListView) v).getAdapter().getCount(); i++) s.append(((ListView) v).getAdapter().getItem(i)).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), s);
    }

    static View find(View v, String label) {
        // A view that is not visible hides itself and everything beneath it from the search.
        if (v.getVisibility() != View.VISIBLE) return null;
        // contentEquals compares against the text as a CharSequence, whatever its span markup.
        if ((v instanceof TextView && label.contentEquals(((TextView) v).getText())) || label.contentEquals(String.valueOf(v.getContentDescription()))) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), label);
            if (f != null) return f;
        }
        return null;
    }

    /** Taps the row, tile, button or list item labelled so in the newest dialog that has it. */
    static void click(String label) {
        until("\"" + label + "\" on screen", () -> {
            for (Dialog d : dialogs()) {
                // Alert list items are matched by their string form and clicked by position,
                // before any view search in that dialog.
                if (d instanceof AlertDialog && ((AlertDialog) d).getListView() != null) {
                    ListView l = ((AlertDialog) d).getListView();
                    for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
                        if (label.contentEquals(String.valueOf(l.getAdapter().getItem(i)))) { l.performItemClick(null, i, i); return true; }
                }
                View v = find(d.getWindow().getDecorView(), label);
                while (v != null && !v.hasOnClickListeners()) v = v.getParent() instanceof View ? (View) v.getParent() : null;
                // Returning true ends the wait in until.
                if (v != null) { v.performClick(); return true; }
            }
            return false;
        });
        idle();
    }

    /** The text fields of the newest dialog, in order. */
    static EditText[] fields() {
        List<EditText> out = new ArrayList<>();
        // Reads only the newest showing dialog; with none showing, get(0) throws.
        collect(dialogs().get(0).getWindow().getDecorView(), out);
        return out.toArray(new EditText[0]);
    }

    static void collect(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
