/*
 * Manages the saved-workspace records that `SessionStore` keeps as one JSON array, each record a
 * JSONObject keyed by "name". `menu` offers inspect, edit, duplicate, archive toggle, text export
 * and restore inspection, and `report` builds the same fields as shareable text. Every change goes
 * through `update` or `SessionStore.putAll`, which write the whole array back. Each entry point
 * and each dialog callback calls `normal` again, because the mode can change while a dialog is
 * open. The caller's `refresh` runnable redraws its list after a change.
 */
package com.privonex.ucturbo;

import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/** User-owned workspace labels and inspect/edit/export actions. */
final class WorkspaceDetails {
    /**
     * True only when private world, an incognito tab, the lock screen and paused motion are all
     * inactive; every action here returns early otherwise.
     */
    static boolean normal(MainActivity a) {
        return !a.privateWorldActive && !a.tab().incognito && !a.lockShowing && !a.motionPaused;
    }

    static void menu(MainActivity a, JSONObject w, Runnable refresh) {
        if (!normal(a)) return;
        String name = w.optString("name");
        a.ab().setTitle("Workspace details: " + name)
            .setItems(new String[]{"Inspect metadata / associations", "Edit notes / associations",
                "Duplicate", "Archive / unarchive", "Export text (share chooser)",
                "Selected normal URL restore"}, (d, which) -> {
            // Checked again at pick time because the mode may have changed after the menu was
            // shown.
            if (!normal(a)) return;
            if (which == 0) {
                PlainPopupCard c = new PlainPopupCard(a, "Workspace details", a.ab());
                // Timestamps of zero, including missing keys since optLong defaults to 0, render
                // as "Unavailable" through `time`.
                c.row("tabsq", "Workspace", name).row("info", "Archived (label only)",
                        String.valueOf(w.optBoolean("archived")))
                    .row("clock", "Created", time(w.optLong("t")))
                    .row("clock", "Updated", time(w.optLong("updated")))
                    .row("clock", "Last opened", time(w.optLong("lastOpened")))
                    .row("edit", "Notes (user)", w.optString("notes"))
                    .row("link", "Associations (user, not inferred)", w.optString("associations"))
                    .more("Saved pages", body -> {
                        // A missing "tabs" array leaves the section empty; entries rejected by
                        // `TimelineCenter.safe` are skipped, so the list may be shorter than the
                        // stored array.
                        JSONArray a2 = w.optJSONArray("tabs");
                        if (a2 != null) for (int i = 0; i < a2.length(); i++) {
                            JSONObject t = a2.optJSONObject(i);
                            if (TimelineCenter.safe(t)) body.row("file", t.optString("title"),
                                    t.optString("url") + " | pinned " + t.optBoolean("pin")
                                    + " | group " + t.optString("group"));
                        }
                    });
                c.builder.setPositiveButton("Close", null);
                c.show();
            } else if (which == 1) edit(a, w, refresh);
            else if (which == 2) {
                EditText n = a.searchBox("New unique name");
                a.ab().setTitle("Duplicate workspace").setView(n)
                    .setPositiveButton("Duplicate", (d2, v) -> {
                        if (!normal(a)) return;
                        try {
                            String nm = SessionStore.validName(n.getText().toString());
                            // A name that is invalid or already taken, or a store already holding
                            // 50 or more workspaces, makes the duplicate silently do nothing.
                            if (nm == null || SessionStore.find(a.sp, nm) != null
                                    || SessionStore.all(a.sp).length() >= 50) return;
                            // Copied through a toString round-trip so that edits to the copy do
                            // not touch `w`; tabs, notes and the archived flag carry over, the
                            // timestamps restart and lastOpened 0 shows as "Unavailable".
                            JSONObject c = new JSONObject(w.toString());
                            c.put("name", nm).put("t", System.currentTimeMillis())
                                .put("updated", System.currentTimeMillis()).put("lastOpened", 0);
                            JSONArray all = SessionStore.all(a.sp);
                            all.put(c);
                            // The list is refreshed only when the write reports success; any
                            // exception in this block is swallowed without feedback.
                            if (SessionStore.putAll(a.sp, all)) refresh.run();
                        } catch (Exception ignore) { }
                    }).setNegativeButton("Cancel", null).show();
            } else if (which == 3) {
                // The new value is the negation of the flag in the `w` passed in, not a fresh read
                // from the store.
                update(a, name, "archived", !w.optBoolean("archived"));
                refresh.run();
            } else if (which == 4) a.shareText(name, report(w));
            else TimelineCenter.inspect(a, w);
        }).show();
    }

    /**
     * Both fields are prefilled from the record; on Save each is cut to 4000 characters and stored
     * through a separate `update`, so the store is read and written twice.
     */
    static void edit(MainActivity a, JSONObject w, Runnable refresh) {
        LinearLayout b = a.mbody();
        EditText notes = a.searchBox("Workspace notes");
        EditText assoc = a.searchBox("Related download/source URLs or IDs (user associations)");
        notes.setText(w.optString("notes"));
        assoc.setText(w.optString("associations"));
        b.addView(notes);
        b.addView(assoc);
        a.ab().setTitle("Explicit workspace metadata")
            .setMessage("These labels do not move files, verify membership or share data automatically. "
                + "Normal links only, never paste private/Vault data here.")
            .setView(b)
            .setPositiveButton("Save", (d, v) -> {
                if (!normal(a)) return;
                update(a, w.optString("name"), "notes",
                    ResearchTools.limit(notes.getText().toString(), 4000));
                update(a, w.optString("name"), "associations",
                    ResearchTools.limit(assoc.getText().toString(), 4000));
                refresh.run();
            }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Scans the full stored array and sets the key on every record whose name matches, so
     * duplicate names would all change; with no match the array is written back as read, and the
     * putAll result is ignored.
     */
    static void update(MainActivity a, String name, String key, Object value) {
        JSONArray all = SessionStore.all(a.sp);
        for (int i = 0; i < all.length(); i++) {
            JSONObject w = all.optJSONObject(i);
            if (w != null && name.equals(w.optString("name"))) try { w.put(key, value); }
            catch (Exception ignore) { }
        }
        SessionStore.putAll(a.sp, all);
    }

    static void opened(MainActivity a, JSONObject w) {
        update(a, w.optString("name"), "lastOpened", System.currentTimeMillis());
    }

    /**
     * Zero means unset; other values use Date.toString, which formats in the device's default time
     * zone.
     */
    static String time(long t) {
        return t == 0 ? "Unavailable" : new Date(t).toString();
    }

    /**
     * Lists the same fields as the inspect card, one per line, then each accepted page as "title |
     * url | pinned true/false | group g".
     */
    static String report(JSONObject w) {
        StringBuilder b = new StringBuilder("Workspace: ").append(w.optString("name"))
            .append("\nCreated: ").append(time(w.optLong("t")))
            .append("\nUpdated: ").append(time(w.optLong("updated")))
            .append("\nLast opened: ").append(time(w.optLong("lastOpened")))
            .append("\nArchived (label only): ").append(w.optBoolean("archived"))
            .append("\nNotes (user): ").append(w.optString("notes"))
            .append("\nAssociations (user, not inferred): ").append(w.optString("associations"))
            .append("\nSaved pages:\n");
        JSONArray a = w.optJSONArray("tabs");
        if (a != null) for (int i = 0; i < a.length(); i++) {
            JSONObject t = a.optJSONObject(i);
            if (TimelineCenter.safe(t)) b.append(t.optString("title")).append(" | ").append(t.optString("url"))
                .append(" | pinned ").append(t.optBoolean("pin")).append(" | group ")
                .append(t.optString("group")).append('\n');
        }
        return b.toString();
    }
}
