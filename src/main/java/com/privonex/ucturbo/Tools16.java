/*
 * Runs normal-world tools against the shared MainActivity: a dated browser over saved history, a
 * tab switcher driven by a typed command, saving the open tabs as a named workspace, and a
 * settings page for the knowledge index. Each method reads and writes through host: its tab list,
 * JSON arrays loaded by name with arr and stored with save, and the sp preferences. The legacy
 * dialogs and saveWorkspace refuse to act while privateWorldActive is set, and the two short entry
 * points hand off to other screen classes. Nothing is cached here, so each screen reloads stored
 * data whenever it is built.
 */
package com.privonex.ucturbo;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Normal-world search and workspace actions implemented on the shared activity. */
public class Tools16 {
    /**
     * Every method goes through host for views, dialogs, tabs and storage; it is set once by the
     * constructor.
     */
    final MainActivity host;

    Tools16(MainActivity host) { this.host = host; }

    // ===== TIME-MACHINE — browse past visits by period or exact date ============

    /** Local midnight for the day containing {@code when}. */
    long dayStart(long when) {
        // Uses the default time zone, so 15:42 on a given date becomes 00:00 local time on that
        // same date.
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(when);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Opens the timeline history view. */
    void timeMachine(int preset, long initial) {
        // Passes both arguments through unchanged; timeMachineLegacy is the dialog built in this
        // class.
        TimelineCenter.show(host, preset, initial);
    }

    void timeMachineLegacy(int preset, long initial) {
        // History belongs to the normal world, so in private mode a notice is shown instead of the
        // dialog.
        if (host.privateWorldActive) {
            host.unavailableFeature(
                "Normal saved activity",
                "Return to Normal Mode to use this normal-world tool."
            );
            return;
        }
        // Single-element arrays let the lambdas below change the selection and picked date,
        // because captured locals must be effectively final; sel indexes labels, and 5 means
        // pick[0] holds a chosen midnight.
        final int[] sel = {preset};
        final long[] pick = {initial};
        LinearLayout body = host.mbody();
        Dialog d = host.mpage("Time Machine", body);
        body.addView(host.tv("Pages you visited, from your history. Incognito pages are never saved here.", 13, host.cSub()));
        final String[] labels = {"Today", "Yesterday", "This week", "This month", "All", "Pick a date"};
        final LinearLayout list = new LinearLayout(host);
        list.setOrientation(LinearLayout.VERTICAL);
        final TextView status = host.tv("", 14.5f, 0xFF2F7BFF);
        status.setPadding(0, host.dp(12), 0, host.dp(8));
        // The holder lets the Runnable reach itself, so the empty-state "Show all" button inside
        // it can call reload again.
        final Runnable[] reload = new Runnable[1];
        reload[0] = () -> {
            list.removeAllViews();
            long now = System.currentTimeMillis();
            long day = dayStart(now);
            long from, to;
            // Ranges are half-open [from, to) around today's local midnight. Yesterday is the
            // 86400000 ms before it, while week and month reach back 7 and 30 whole days with no
            // upper bound, so they include today.
            switch (sel[0]) {
                case 0: from = day; to = Long.MAX_VALUE; break;   // Today
                case 1: from = day - 86400000L; to = day; break;
                case 2: from = day - 604800000L; to = Long.MAX_VALUE; break;
                case 3: from = day - 2592000000L; to = Long.MAX_VALUE; break;
                // Adding one calendar day instead of 86400000 ms keeps the end at the next local
                // midnight even across a DST change.
                case 5: {
                    Calendar nc = Calendar.getInstance(); nc.setTimeInMillis(pick[0]);
                    nc.add(Calendar.DAY_OF_MONTH, 1);
                    from = pick[0]; to = nc.getTimeInMillis(); break;
                }
                // Index 4 ("All") lands here; from = 0 also admits entries whose missing "t"
                // defaulted to 0.
                default: from = 0; to = Long.MAX_VALUE;   // All
            }
            // The status line is also the period selector, which its click listener below opens.
            status.setText("Showing: " + (sel[0] == 5
                ? DateFormat.getDateInstance().format(new Date(pick[0]))
                : labels[sel[0]]) + "  (tap to change)");
            JSONArray hist = host.arr("history");
            DateFormat ddf = DateFormat.getDateInstance(DateFormat.MEDIUM);
            DateFormat tdf = DateFormat.getTimeInstance(DateFormat.SHORT);
            String lastDay = "";
            int shown = 0;
            // Walks from the last array entry backwards and stops after 300 rows, so a long
            // history shows only its last 300 matching entries.
            for (int i = hist.length() - 1; i >= 0 && shown < 300; i--) {
                JSONObject h = hist.optJSONObject(i);
                if (h == null) continue;
                long ts = h.optLong("t", 0);
                if (ts < from || ts >= to) continue;
                String url = h.optString("url");
                if (url.isEmpty()) continue;
                String dLabel = ddf.format(new Date(ts));
                // A date header is added only when the date differs from the previous shown row's
                // date.
                if (!dLabel.equals(lastDay)) {
                    TextView head = host.tv(dLabel, 12.5f, host.cSub());
                    head.setPadding(0, host.dp(14), 0, host.dp(4));
                    list.addView(head);
                    lastDay = dLabel;
                }
                String ttl = h.optString("title");
                LinearLayout item = new LinearLayout(host);
                item.setOrientation(LinearLayout.VERTICAL);
                item.setPadding(0, host.dp(8), 0, host.dp(8));
                // An empty title falls back to the URL's host name.
                TextView t1 = host.tv(ttl.isEmpty() ? host.hostOf(url) : ttl, 14.5f, host.cText());
                t1.setSingleLine(true); t1.setEllipsize(TextUtils.TruncateAt.END);
                item.addView(t1);
                TextView t2 = host.tv(host.hostOf(url) + "  " + tdf.format(new Date(ts)), 12, host.cSub());
                t2.setSingleLine(true);
                item.addView(t2);
                host.rip(item);
                // The dialog is dismissed before opening the page so the new tab is not hidden
                // under it.
                item.setOnClickListener(v -> { d.dismiss(); host.openInNewTab(url, false); });
                list.addView(item);
                shown++;
            }
            // "Show all" switches to index 4 and rebuilds the list in place.
            if (shown == 0) list.addView(host.t15().emptyAct("Nothing in your history for this period.",
                "Show all", () -> { sel[0] = 4; reload[0].run(); }));
        };
        // Items 0–4 reload at once; item 5 first asks for a date, with the picker starting at
        // today.
        status.setOnClickListener(v -> host.ab().setItems(labels, (di, which) -> {
            if (which == 5) {
                Calendar c = Calendar.getInstance();
                DatePickerDialog dp = host.regAlert(new DatePickerDialog(host, (dv, y, m, dd) -> {
                    // The picked day is set to local midnight, which case 5 of reload relies on as
                    // its start; the month is zero-based, as both the picker and Calendar use.
                    Calendar sc = Calendar.getInstance(); sc.set(y, m, dd, 0, 0, 0); sc.set(Calendar.MILLISECOND, 0);
                    pick[0] = sc.getTimeInMillis(); sel[0] = 5; reload[0].run();
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
                PopupGlass.attach(dp);
                dp.show();
            } else { sel[0] = which; reload[0].run(); }
        }).show());
        body.addView(status);
        body.addView(list);
        // Fills the list before the dialog is shown.
        reload[0].run();
        d.show();
    }

    // ===== TAB PILOT — switch open normal tabs by intent ========================

    /** Switch to the first open normal tab whose title or URL contains
     *  the user's target. Incognito tabs are skipped. */
    boolean switchTab(String command) {
        // Example: "Switch to the YouTube tab" lowercases, loses "switch to the ", giving "youtube
        // tab"; the word "tab" is dropped and trim leaves "youtube".
        String t = command.toLowerCase(Locale.ROOT)
            .replaceAll("^(switch to|go to|jump to)( the)?( tab)?\\s*", "")
            .replaceAll("\\btab\\b", "").trim();
        // Without this check an empty target would match the first normal tab, because every
        // string contains "".
        if (t.isEmpty()) return false;
        // Tabs are checked in list order, so the first match wins.
        for (int i = 0; i < host.tabs.size(); i++) {
            MainActivity.Tab tab = host.tabs.get(i);
            if (tab.incognito) continue;
            String hay = ((tab.title == null ? "" : tab.title) + " " +
                (tab.url == null ? "" : tab.url)).toLowerCase(Locale.ROOT);
            if (hay.contains(t)) { host.showTab(i); return true; }
        }
        return false;
    }

    // ===== PROJECT WORKSPACES — save the open tab group by name ==================

    boolean saveWorkspace(String name) {
        // Private mode returns false, which the goal screen reports as "No web tabs to save".
        if (host.privateWorldActive) return false;
        try {
            // A null name throws inside the try and also ends as false.
            if (name.isEmpty()) return false;
            JSONArray pages = new JSONArray();
            for (MainActivity.Tab t : host.tabs) {
                if (t.incognito) continue;
                // The WebView's current URL is preferred over the stored tab.url when a WebView
                // exists.
                String u = t.wv != null && t.wv.getUrl() != null ? t.wv.getUrl() : t.url;
                // Only URLs starting with "http" are kept, so internal and file pages are left
                // out.
                if (u == null || !u.startsWith("http")) continue;
                pages.put(new JSONObject().put("url", u).put("title", t.title == null ? "" : t.title));
            }
            // With no web tabs nothing is stored and the caller gets false.
            if (pages.length() == 0) return false;
            // Appends without checking names, so saving the same name twice keeps two entries.
            JSONArray ws = host.arr("workspaces");
            ws.put(new JSONObject().put("name", name).put("tabs", pages));
            host.save("workspaces", ws);
            return true;
        } catch (Exception e) { return false; }
    }

    // ===== KNOWLEDGE — the on-device index: what gets searched, control it here ==

    /** Opens the Knowledge Search screen. */
    void knowledge() {
        // Hands off to the newer screen; knowledgeLegacy is the dialog built in this class.
        KnowledgeSearchUi.show(host);
    }

    void knowledgeLegacy() {
        if (host.privateWorldActive) {
            host.unavailableFeature(
                "Normal saved activity",
                "Return to Normal Mode to use this normal-world tool."
            );
            return;
        }
        LinearLayout body = host.mbody();
        Dialog d = host.mpage("Knowledge index", body);
        body.addView(host.tv("Your searchable knowledge is built on this phone from your tabs, "
            + "history, bookmarks, notes, workspaces, research, watched pages and finished "
            + "downloads. Nothing leaves the device. Incognito and private downloads are never included.",
            13, host.cSub()));
        // The master switch defaults to on when the key has never been written.
        body.addView(host.mtog("Knowledge indexing", "Off: DO and search return no saved items",
            host.sp.getBoolean("kIndexOn", true),
            (b, on) -> host.sp.edit().putBoolean("kIndexOn", on).apply()));
        body.addView(host.msec("Include in index"));
        // Exclusion is stored inverted: kEx_<type> true means left out, so each toggle shows the
        // negation and writes !on, and types with no key count as included.
        for (String src : Index.TYPES) {
            final String s = src;
            body.addView(host.mtog(s, null, !host.sp.getBoolean("kEx_" + s, false),
                (b, on) -> host.sp.edit().putBoolean("kEx_" + s, !on).apply()));
        }
        body.addView(host.mrow("Clear browsing history", "Removes the history list (also empties Time Machine)", () ->
            host.ab().setTitle("Clear history?")
                .setMessage("This deletes your saved history. Bookmarks, notes and downloads stay.")
                .setPositiveButton("Clear", (di, w) -> {
                    // The stored list is cleared first; a RuntimeException from KnowledgeDb is
                    // ignored, so the list stays cleared and the toast still shows.
                    host.save("history", new JSONArray());
                    try { KnowledgeDb.get(host).clearKind(KnowledgeDb.KIND_HISTORY); } catch (RuntimeException ignored) {}
                    RabexToast.show(host, "History cleared", Toast.LENGTH_SHORT);
                })
                .setNegativeButton("Cancel", null).show()));
        d.show();
    }
}
