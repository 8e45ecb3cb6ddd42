/*
 * Shows the workspace hub page: `show` checks for normal mode and a readable store, then `fill`
 * rebuilds the page content from `SessionStore` each time something changes. Each workspace card
 * opens an options sheet whose actions save, rename, delete or overwrite records, or replace the
 * open tabs through `doSwitch`. The dialog and its body layout are passed through every callback
 * so an action can redraw the same page. Save results are read as 0 for failure, 1 for a new
 * record and any other value for an update.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Workspaces hub with store read-through, explicit saves,
 * switches, add/overwrite, rename and delete confirmation.
 */
final class WorkspaceSheet {
    static void show(MainActivity a) {
        if (!WorkspaceDetails.normal(a)) {
            a.unavailableFeature("Workspaces", "Normal workspaces are unavailable in "
                + "Private Mode. Private tabs save in protected mode instead.");
            return;
        }
        // With an unreadable store the hub never opens, and nothing is reset or rewritten.
        if (!SessionStore.readable(a.sp)) {
            toast(a, "Workspace store unreadable: retained unchanged. Inspect Maintenance; no reset performed.");
            return;
        }
        LinearLayout b = a.mbody();
        // The page is filled before it is shown, and `d` and `b` are passed into every callback so
        // later actions can redraw this same page.
        Dialog d = a.mpage("Workspaces", b, 12);
        fill(a, d, b);
        d.show();
    }

    /**
     * Clears and rebuilds all rows; runs again after save, rename, delete, overwrite and details
     * changes instead of patching single views.
     */
    private static void fill(MainActivity a, Dialog d, LinearLayout b) {
        if (!WorkspaceDetails.normal(a)) return;
        b.removeAllViews();
        TextView intro = a.tv("A workspace is a named session. Save your open tabs, "
            + "switch between sets and pick up where you left off.", 13f, a.cSub());
        intro.setPadding(0, a.dp(2), 0, a.dp(8));
        b.addView(intro);
        b.addView(a.mrow("Save current tabs as workspace", null,
            () -> nameDialog(a, null, name -> saveCurrent(a, d, b, name))));
        String active = SessionStore.active(a.sp);
        // The active label shows only while a record with that name still exists, so a deleted or
        // renamed active workspace is not announced.
        if (!active.isEmpty() && SessionStore.find(a.sp, active) != null) {
            TextView line = a.tv("Active workspace: " + active, 12f, FeatureTheme.accent(a, 12));
            line.setPadding(a.dp(2), a.dp(6), a.dp(2), a.dp(2));
            b.addView(line);
        }
        ArrayList<JSONObject> list = SessionStore.list(a.sp);
        // With no records the page ends with an empty-state hint and no cards.
        if (list.isEmpty()) {
            TextView empty = a.tv("No workspaces yet. Save your current tabs to start one.", 13f, a.cSub());
            empty.setPadding(a.dp(2), a.dp(18), a.dp(2), 0);
            b.addView(empty);
            return;
        }
        for (JSONObject w : list) b.addView(card(a, d, b, w, active));
    }

    private static View card(MainActivity a, Dialog d, LinearLayout b, JSONObject w, String active) {
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setBackground(a.round(a.cCard(), 12));
        c.setPadding(a.dp(14), a.dp(11), a.dp(14), a.dp(11));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, a.dp(4), 0, a.dp(4));
        c.setLayoutParams(lp);
        String name = w.optString("name");
        JSONArray tabs = w.optJSONArray("tabs");
        // The count comes from the raw array, including entries that `TimelineCenter.safe` would
        // drop on restore.
        int count = tabs == null ? 0 : tabs.length();
        boolean isActive = name.equals(active);
        c.addView(a.tv(name + (isActive ? "  \u2713" : ""), 15f, a.cText()));
        long updated = w.optLong("updated", 0);
        // For example, an archived record with 3 tabs reads "ARCHIVED | 3 tabs · Updated …", one
        // tab reads "1 tab", and updated 0 drops the suffix.
        String sub = (w.optBoolean("archived") ? "ARCHIVED | " : "")
            + count + (count == 1 ? " tab" : " tabs")
            + (updated > 0 ? " \u00b7 Updated " + a.ago(updated) : "");
        TextView s = a.tv(sub, 12f, a.cSub());
        s.setPadding(0, a.dp(3), 0, 0);
        c.addView(s);
        RabexMotion.press(c);
        // `w` and `isActive` are captured at build time and stay as they were until `fill` runs
        // again.
        c.setOnClickListener(x -> options(a, d, b, w, isActive));
        return c;
    }

    private static void options(MainActivity a, Dialog d, LinearLayout b, JSONObject w, boolean isActive) {
        String name = w.optString("name");
        sheet(a, name, new String[]{"Switch to this workspace", "Add tabs to current session",
            "Overwrite with current tabs", "Rename", "Delete", "Details / duplicate / archive / export"}, i -> {
            if (!WorkspaceDetails.normal(a)) return;
            if (i == 0) confirmSwitch(a, d, b, w);
            else if (i == 1) addToCurrent(a, w);
            else if (i == 2) overwrite(a, d, b, name);
            else if (i == 3) nameDialog(a, name, newName -> {
                if (!WorkspaceDetails.normal(a)) return;
                // A false result is reported with one message that covers the empty, too-long and
                // already-used cases.
                if (SessionStore.rename(a.sp, name, newName)) {
                    toast(a, "Renamed"); fill(a, d, b);
                } else toast(a, "Could not rename - name empty, too long or already used");
            });
            else if (i == 4) confirmDelete(a, d, b, name);
            else if (i == 5) WorkspaceDetails.menu(a, w, () -> fill(a, d, b));
        });
    }

    private static void saveCurrent(MainActivity a, Dialog d, LinearLayout b, String name) {
        if (!WorkspaceDetails.normal(a)) return;
        // Snapshots the open tabs; with no web tabs nothing is written.
        JSONObject snap = SessionStore.snapshot(a.tabs, a.cur);
        JSONArray tabs = snap.optJSONArray("tabs");
        if (tabs == null || tabs.length() == 0) {
            toast(a, "No web tabs to save");
            return;
        }
        // A result of 0 is a failure; 1 is reported as created and any other non-zero value as
        // updated.
        int result = SessionStore.save(a.sp, name, tabs, snap.optInt("cur", 0));
        if (result == 0) {
            toast(a, "Could not save - name invalid or workspace limit reached");
            return;
        }
        toast(a, result == 1 ? "Workspace saved" : "Workspace updated");
        fill(a, d, b);
    }

    // ------------------------------------------------------------------
    // Switch / add / overwrite / delete
    // ------------------------------------------------------------------

    private static void confirmSwitch(MainActivity a, Dialog d, LinearLayout b, JSONObject w) {
        if (!WorkspaceDetails.normal(a)) return;
        JSONObject snap = SessionStore.snapshot(a.tabs, a.cur);
        JSONArray current = snap.optJSONArray("tabs");
        // With no current tabs there is nothing to lose, so the switch runs without a prompt.
        boolean hasTabs = current != null && current.length() > 0;
        if (!hasTabs) {
            doSwitch(a, d, w);
            return;
        }
        confirmCard(a, "Switching replaces your current tabs. Save them first if you want to keep them.",
            new String[]{"Save current first, then switch", "Switch now", "Cancel"}, which -> {
                // The switch runs only if the quiet save succeeds; "Cancel" (index 2) does
                // nothing.
                if (which == 0) nameDialog(a, null,
                    name -> { if (saveCurrentQuiet(a, name)) doSwitch(a, d, w); });
                else if (which == 1) doSwitch(a, d, w);
            });
    }

    /**
     * Like `saveCurrent`, but it does not redraw the page, and it returns whether the save
     * succeeded; with no tabs it fails without a toast.
     */
    private static boolean saveCurrentQuiet(MainActivity a, String name) {
        if (!WorkspaceDetails.normal(a)) return false;
        JSONObject snap = SessionStore.snapshot(a.tabs, a.cur);
        JSONArray tabs = snap.optJSONArray("tabs");
        if (tabs == null || tabs.length() == 0) return false;
        int result = SessionStore.save(a.sp, name, tabs, snap.optInt("cur", 0));
        toast(a, result == 0 ? "Current tabs could not be saved" : "Current tabs saved as " + name);
        return result != 0;
    }

    private static void doSwitch(MainActivity a, Dialog d, JSONObject w) {
        if (!WorkspaceDetails.normal(a)) return;
        JSONArray tabs = w.optJSONArray("tabs");
        if (tabs == null || tabs.length() == 0) {
            toast(a, "This workspace has no tabs");
            return;
        }
        JSONArray sanitized = new JSONArray();
        // Keeps at most 200 accepted entries in stored order; rejected entries are skipped and do
        // not count toward the limit.
        for (int i = 0; i < tabs.length() && sanitized.length() < 200; i++) {
            if (TimelineCenter.safe(tabs.optJSONObject(i))) sanitized.put(tabs.optJSONObject(i));
        }
        if (sanitized.length() == 0) {
            toast(a, "No safe normal URLs to restore");
            return;
        }
        // Tear down the current tabs properly before swapping the list.
        for (MainActivity.Tab t : a.tabs) {
            // The WebView goes first to `privateSession.destroy` and then to its own destroy, each
            // in its own try so that one failure does not skip the other, and is then dropped.
            if (t.wv != null) {
                try { a.privateSession.destroy(t.wv); } catch (Throwable ignore) { }
                try { t.wv.destroy(); } catch (Throwable ignore) { }
                t.wv = null;
            }
            // Snapshots and saved state are cleared along with the view, so no trace of the old
            // tab survives the list clear.
            RabexSnapshots.remove(t);
            t.state = null;
        }
        a.tabs.clear();
        for (int i = 0; i < sanitized.length(); i++) {
            JSONObject t = sanitized.optJSONObject(i);
            if (!TimelineCenter.safe(t)) continue;
            MainActivity.Tab tab = new MainActivity.Tab();
            tab.url = t.optString("url");
            tab.title = t.optString("title", "New tab");
            tab.pinned = t.optBoolean("pin");
            tab.group = t.optString("group", "");
            a.tabs.add(tab);
        }
        // Guarantees the list is never empty before `showTab` is called.
        if (a.tabs.isEmpty()) a.tabs.add(new MainActivity.Tab());
        int idx = w.optInt("cur", 0);
        // An out-of-range index falls back to 0; for example, cur 5 with 3 restored tabs opens tab
        // 0. The index counts stored entries, so skipped entries can shift it.
        idx = idx >= 0 && idx < a.tabs.size() ? idx : 0;
        // Cleared because it could refer to a tab from the list that was just torn down.
        a.shownTab = null;
        a.showTab(idx);
        // The active name and lastOpened are recorded, the new tab list is persisted, and only
        // then is the hub dismissed.
        SessionStore.setActive(a.sp, w.optString("name"));
        WorkspaceDetails.opened(a, w);
        a.persistTabs();
        d.dismiss();
        toast(a, "Switched to " + w.optString("name"));
    }

    /**
     * Appends every accepted entry with no 200 cap and without changing the shown tab or the
     * active workspace; even when 0 are added, the tabs are still persisted and lastOpened is
     * stamped.
     */
    private static void addToCurrent(MainActivity a, JSONObject w) {
        if (!WorkspaceDetails.normal(a)) return;
        JSONArray tabs = w.optJSONArray("tabs");
        if (tabs == null || tabs.length() == 0) {
            toast(a, "This workspace has no tabs");
            return;
        }
        int added = 0;
        for (int i = 0; i < tabs.length(); i++) {
            JSONObject t = tabs.optJSONObject(i);
            if (!TimelineCenter.safe(t)) continue;
            MainActivity.Tab tab = new MainActivity.Tab();
            tab.url = t.optString("url");
            tab.title = t.optString("title", "New tab");
            tab.pinned = t.optBoolean("pin");
            tab.group = t.optString("group", "");
            a.tabs.add(tab);
            added++;
        }
        a.persistTabs();
        WorkspaceDetails.opened(a, w);
        toast(a, added + (added == 1 ? " tab" : " tabs") + " added to the current session");
    }

    private static void overwrite(MainActivity a, Dialog d, LinearLayout b, String name) {
        if (!WorkspaceDetails.normal(a)) return;
        JSONObject snap = SessionStore.snapshot(a.tabs, a.cur);
        JSONArray tabs = snap.optJSONArray("tabs");
        if (tabs == null || tabs.length() == 0) {
            toast(a, "No web tabs to save");
            return;
        }
        // Saves under the existing name; only a result of 2 is reported as success, and the page
        // is redrawn either way.
        int result = SessionStore.save(a.sp, name, tabs, snap.optInt("cur", 0));
        toast(a, result == 2 ? "Workspace updated" : "Could not update this workspace");
        fill(a, d, b);
    }

    private static void confirmDelete(MainActivity a, Dialog d, LinearLayout b, String name) {
        // Only the record is removed; the active name is not cleared here, but `fill` hides it
        // once `find` stops finding it.
        confirmCard(a, "Delete workspace \"" + name + "\"? Your open tabs are not touched.",
            new String[]{"Delete", "Cancel"}, which -> {
                if (which != 0 || !WorkspaceDetails.normal(a)) return;
                SessionStore.delete(a.sp, name);
                toast(a, "Workspace deleted");
                fill(a, d, b);
            });
    }

    private interface Pick { void pick(int which); }

    /**
     * Turns each label into an action that dismisses the card and passes its position to `then`;
     * closing the card any other way calls nothing.
     */
    private static void confirmCard(MainActivity a, String message, String[] labels, Pick then) {
        PlainPopupCard card = new PlainPopupCard(a, message, a.ab());
        for (int i = 0; i < labels.length; i++) {
            // Copied into a per-iteration variable so each lambda captures its own position.
            int index = i;
            card.action("info", labels[i], null, () -> {
                if (card.dialog != null) card.dialog.dismiss();
                then.pick(index);
            });
        }
        card.show();
    }

    // ------------------------------------------------------------------
    // Small themed sheets and dialogs
    // ------------------------------------------------------------------

    interface NameCallback { void name(String value); }

    /**
     * Title plus tappable rows in a full-theme dialog; a tap dismisses the sheet before passing
     * the row index to `then`.
     */
    private static void sheet(MainActivity a, String title, String[] labels, Pick then) {
        Dialog d = new Dialog(a, android.R.style.Theme_Material_NoActionBar);
        RabexMotion.sheet(d.getWindow());
        LinearLayout sh = new LinearLayout(a);
        sh.setOrientation(LinearLayout.VERTICAL);
        sh.setBackground(new RabexSurface(a.dark()));
        sh.setPadding(a.dp(18), a.dp(16), a.dp(18), a.dp(10));
        TextView h = a.tv(title, 16f, a.cText());
        h.setPadding(0, 0, 0, a.dp(10));
        sh.addView(h);
        for (int i = 0; i < labels.length; i++) {
            TextView row = a.tv(labels[i], 14.5f, a.cText());
            row.setPadding(a.dp(6), a.dp(12), a.dp(6), a.dp(12));
            RabexMotion.press(row);
            int pick = i;
            row.setOnClickListener(x -> { d.dismiss(); then.pick(pick); });
            sh.addView(row);
        }
        d.setContentView(sh);
        a.getWindowColors(d);
        d.show();
    }

    /**
     * With a null seed this is a blank "New workspace" prompt; with a seed the field is prefilled
     * and the cursor placed at its end. Save passes the text through `validName`; a null result
     * keeps the dialog open with a hint, otherwise the dialog closes and `then` receives the value
     * `validName` returned.
     */
    private static void nameDialog(MainActivity a, String seed, NameCallback then) {
        Dialog d = new Dialog(a, android.R.style.Theme_Material_NoActionBar);
        RabexMotion.dialog(d.getWindow());
        LinearLayout dlg = new LinearLayout(a);
        dlg.setOrientation(LinearLayout.VERTICAL);
        dlg.setBackground(new RabexSurface(a.dark()));
        dlg.setPadding(a.dp(18), a.dp(16), a.dp(18), a.dp(14));
        TextView h = a.tv(seed == null ? "New workspace" : "Rename workspace", 16f, a.cText());
        h.setPadding(0, 0, 0, a.dp(10));
        dlg.addView(h);
        final EditText input = new EditText(a);
        input.setHint("Name, e.g. Study");
        input.setHintTextColor(a.cSub());
        input.setTextColor(a.cText());
        input.setTextSize(14f);
        input.setSingleLine(true);
        input.setBackground(a.round(a.cChip(), 14));
        input.setPadding(a.dp(14), a.dp(10), a.dp(14), a.dp(10));
        if (seed != null) {
            input.setText(seed);
            input.setSelection(seed.length());
        }
        dlg.addView(input, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout buttons = new LinearLayout(a);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(0, a.dp(14), 0, 0);
        TextView cancel = a.tv("Cancel", 14f, a.cSub());
        cancel.setPadding(a.dp(14), a.dp(8), a.dp(14), a.dp(8));
        cancel.setOnClickListener(x -> d.dismiss());
        TextView ok = a.tv("Save", 14f, 0xffffffff);
        ok.setBackground(a.round(FeatureTheme.accent(a, 12), 18));
        ok.setPadding(a.dp(18), a.dp(8), a.dp(18), a.dp(8));
        RabexMotion.press(ok);
        ok.setOnClickListener(x -> {
            String value = SessionStore.validName(input.getText().toString());
            if (value == null) {
                toast(a, "Enter a name (1-40 characters)");
                return;
            }
            d.dismiss();
            then.name(value);
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(a.dp(12), 0, 0, 0);
        buttons.addView(cancel);
        buttons.addView(ok, lp);
        dlg.addView(buttons);
        d.setContentView(dlg);
        a.getWindowColors(d);
        if (d.getWindow() != null) {
            // Asks for the keyboard at open; the focus request and `showSoftInput` after `show`
            // repeat the request, with any failure ignored.
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        d.show();
        input.requestFocus();
        try {
            InputMethodManager im = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im != null) im.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        } catch (Throwable ignore) { }
    }

    /**
     * Every message in this class uses the short duration.
     */
    private static void toast(MainActivity a, String m) {
        RabexToast.show(a, m, Toast.LENGTH_SHORT);
    }
}
