/*
 * Builds the Home screen's contextual cards, the welcome tour, the usage-insight counters, the
 * settings-search helpers and the tab-group colour dots for the main activity, all reading and
 * writing its shared preferences. refresh() fills the container made by box(): it walks order(),
 * skips sections that on() rejects, and asks fill() for up to three rows and matching tap actions
 * per section. Foreground time uses fgStart and timePrivate: resumed() opens a segment, paused()
 * closes it and adds it, with the insPages/insTrk/insAds tallies, to the stored totals, and
 * activeTabChanged() splits a segment when tab privacy changes. The settings() and insights()
 * pages reopen themselves after each change so they show fresh values.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tools15 {

    /**
     * Section identifiers; NAMES is read through idx() at the same index, so both arrays must keep
     * the same length and order.
     */
    static final String[] IDS = new String[]{"continue", "downloads",
            "workspaces", "recent", "missions", "goals"};
    static final String[] NAMES = new String[]{"Continue browsing",
            "Downloads in progress", "Workspaces", "Recent tabs",
            "Active missions", "Active goals"};
    static final String[] DEF_ON = new String[]{"downloads"};

    /**
     * GDOT and GNAME share the colour index that is stored in "gcolors"; index 0 means no colour,
     * so its dot is empty and gdot() never returns it.
     */
    static final String[] GDOT = {"", "🔴 ", "🟠 ", "🟡 ", "🟢 ", "🔵 ", "🟣 "};
    static final String[] GNAME = {"None", "Red", "Orange", "Yellow",
            "Green", "Blue", "Purple"};

    final MainActivity activity;
    /**
     * Holds the container last created by box(); refresh() does nothing while this is still null.
     */
    LinearLayout box;

    Tools15(MainActivity activity) { this.activity = activity; }

    /**
     * Each call creates a new container and makes it the target of later refresh() calls, so only
     * the most recently returned box is kept up to date.
     */
    LinearLayout box() {
        box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        return box;
    }

    /**
     * Saved tokens from "homeOrder" come first, with empty, unknown or repeated ones dropped, and
     * any ids still missing are appended in IDS order. Example: "recent,foo,recent,goals" gives
     * recent, goals, continue, downloads, workspaces, missions.
     */
    ArrayList<String> order() {
        ArrayList<String> list = new ArrayList<>();
        for (String token : activity.sp.getString("homeOrder", "").split(",")) {
            if (!token.isEmpty() && idx(token) >= 0 && !list.contains(token)) {
                list.add(token);
            }
        }
        for (String fixedId : IDS) {
            if (!list.contains(fixedId)) {
                list.add(fixedId);
            }
        }
        return list;
    }

    /**
     * Linear search that returns -1 for unknown ids, which order() uses to reject stale saved
     * tokens.
     */
    int idx(String id) {
        for (int i = 0; i < IDS.length; i++) {
            if (IDS[i].equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The downloads section always reports hidden, so its card never appears and settings() offers
     * no row for it. Continue browsing uses its own opt-in key, which defaults to off. Every other
     * section reads homeSec_<id>.
     */
    boolean on(String id) {
        if (id.equals("downloads")) {
            return false;
        }
        if (id.equals("continue")) {
            return activity.sp.getBoolean("homeContinueOptInV2", false);
        }
        boolean defaultValue = Arrays.asList(DEF_ON).contains(id);
        return activity.sp.getBoolean("homeSec_" + id, defaultValue);
    }

    void refresh() {
        if (box == null) {
            return;
        }
        try {
            // Views are cleared before the early return so that turning on private mode or
            // switching off the master toggle also empties a box that was already showing cards.
            box.removeAllViews();
            if (activity.privateWorldActive || !activity.sp.getBoolean("homeCtx", true)) {
                return;
            }
            for (String id : order()) {
                if (!on(id)) {
                    continue;
                }
                ArrayList<String[]> rows = new ArrayList<>();
                ArrayList<Runnable> actions = new ArrayList<>();
                String title = NAMES[idx(id)];
                // fill() appends to rows and actions in lockstep, so index i in both lists
                // describes the same item; a section that yields no rows gets neither a header nor
                // a card.
                fill(id, rows, actions);
                if (rows.isEmpty()) {
                    continue;
                }
                TextView header = activity.tv(title, 12.5f, activity.cText());
                header.setTypeface(Typeface.DEFAULT_BOLD);
                header.setBackground(activity.round(activity.pageCardC(), 8));
                header.setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8));
                box.addView(header);
                LinearLayout card = new LinearLayout(activity);
                card.setOrientation(LinearLayout.VERTICAL);
                card.setBackground(activity.round(activity.pageCardC(), 16));
                card.setPadding(activity.dp(14), activity.dp(6), activity.dp(14), activity.dp(6));
                card.setElevation(activity.dp(1));
                for (int i = 0; i < rows.size(); i++) {
                    Runnable action = actions.get(i);
                    LinearLayout row = new LinearLayout(activity);
                    row.setOrientation(LinearLayout.VERTICAL);
                    row.setPadding(0, activity.dp(8), 0, activity.dp(8));
                    TextView primary = activity.tv(rows.get(i)[0], 14, activity.cText());
                    primary.setSingleLine(true);
                    primary.setEllipsize(TextUtils.TruncateAt.END);
                    row.addView(primary);
                    // The second line is added only when the subtitle is non-empty, so single-line
                    // rows stay compact.
                    if (!rows.get(i)[1].isEmpty()) {
                        TextView secondary = activity.tv(rows.get(i)[1], 11.5f, activity.cSub());
                        secondary.setSingleLine(true);
                        secondary.setEllipsize(TextUtils.TruncateAt.END);
                        row.addView(secondary);
                    }
                    // Failures from the captured action are swallowed, so a tap on a stale row
                    // does nothing instead of crashing.
                    row.setOnClickListener(v -> {
                        try {
                            action.run();
                        } catch (Throwable ignored) {
                        }
                    });
                    card.addView(row);
                }
                // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                box.addView(card, new LinearLayout.LayoutParams(-1, -2));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * For the given section, appends at most three {title, subtitle} rows, each with one tap
     * action. Any exception stops filling silently and keeps whatever rows were already added.
     * Unknown ids add nothing.
     */
    void fill(String id, ArrayList<String[]> rows, ArrayList<Runnable> actions) {
        try {
            if (id.equals("continue")) {
                JSONArray items = activity.arr("history");
                // Walks the history array from its last entry backwards and takes the last three
                // entries that have a URL; the title falls back to the host, and the host is
                // always the subtitle.
                for (int i = items.length() - 1; i >= 0 && rows.size() < 3; i--) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    String url = item.optString("url");
                    String title = item.optString("title");
                    if (url.isEmpty()) {
                        continue;
                    }
                    if (title.isEmpty()) {
                        title = activity.hostOf(url);
                    }
                    rows.add(new String[]{title, activity.hostOf(url)});
                    actions.add(() -> activity.openUrl(url));
                }
            } else if (id.equals("downloads")) {
                for (DlCore.Item item : DlEngine.get(activity).items) {
                    // Private downloads are skipped, and only status 1, 0 or 5 qualifies; status 1
                    // reads "Downloading" and the others read "Waiting". Once three rows exist,
                    // later items are skipped rather than ending the loop.
                    if (item.priv || (item.status != 1 && item.status != 0
                            && item.status != 5) || rows.size() >= 3) {
                        continue;
                    }
                    // Integer percentage done*100/total. For example, 512 of 2048 bytes gives 25%.
                    // When the total is unknown (0 or less), the byte count formatted by
                    // DlEngine.size is shown instead.
                    String progress = item.total > 0
                            ? (int) (item.done.get() * 100 / item.total) + "%"
                            : DlEngine.size(item.done.get());
                    rows.add(new String[]{item.name,
                            (item.status == 1 ? "Downloading " : "Waiting ") + progress});
                    actions.add(() -> activity.showDownloads());
                }
            } else if (id.equals("workspaces")) {
                JSONArray items = activity.arr("workspaces");
                for (int i = 0; i < items.length() && rows.size() < 3; i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    JSONArray worldTabs = item.optJSONArray("tabs");
                    // The subtitle counts the workspace's "tabs" array and shows 0 when that array
                    // is missing.
                    rows.add(new String[]{item.optString("name"),
                            (worldTabs == null ? 0 : worldTabs.length()) + " tabs"});
                    actions.add(() -> activity.t10().workspaces());
                }
            } else if (id.equals("missions")) {
                JSONArray items = activity.arr("watches");
                for (int i = 0; i < items.length() && rows.size() < 3; i++) {
                    JSONObject item = items.optJSONObject(i);
                    // Paused missions are left out; the subtitle comes from t18().status for the
                    // entry.
                    if (item == null || item.optBoolean("paused")) {
                        continue;
                    }
                    rows.add(new String[]{item.optString("title"), activity.t18().status(item)});
                    actions.add(() -> activity.t18().missions());
                }
            } else if (id.equals("goals")) {
                JSONArray items = activity.arr("goals");
                for (int i = 0; i < items.length() && rows.size() < 3; i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item == null) {
                        continue;
                    }
                    // A step counts as done when its "d" flag is true. Goals whose steps are all
                    // done are skipped, while goals with no steps still show as "0/0 steps".
                    // Example: three steps with two flagged gives "2/3 steps".
                    JSONArray steps = item.optJSONArray("steps");
                    int total = steps == null ? 0 : steps.length();
                    int done = 0;
                    for (int s = 0; s < total; s++) {
                        if (steps.optJSONObject(s).optBoolean("d")) {
                            done++;
                        }
                    }
                    if (total > 0 && done == total) {
                        continue;
                    }
                    rows.add(new String[]{item.optString("name"), done + "/" + total + " steps"});
                    actions.add(() -> activity.t17().goals());
                }
            } else if (id.equals("recent")) {
                // Scans tabs from the end of the list and skips incognito tabs, tabs without a URL
                // and the current tab. Each action captures the index at build time, so it opens
                // whatever tab sits at that index when tapped.
                for (int i = activity.tabs.size() - 1; i >= 0 && rows.size() < 3; i--) {
                    MainActivity.Tab worldTab = activity.tabs.get(i);
                    if (worldTab.incognito || worldTab.url == null || worldTab.url.isEmpty()
                            || worldTab == activity.tab()) {
                        continue;
                    }
                    String title = worldTab.title == null || worldTab.title.isEmpty()
                            ? activity.hostOf(worldTab.url) : worldTab.title;
                    rows.add(new String[]{title, activity.hostOf(worldTab.url)});
                    final int tabIndex = i;
                    actions.add(() -> activity.showTab(tabIndex));
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Builds the Home sections page; each section row remembers its position in this call's order
     * list, which the move actions swap and save.
     */
    void settings() {
        LinearLayout root = activity.mbody();
        Dialog dialog = activity.mpage("Home sections", root);
        root.addView(activity.tv("Choose what shows under Speed Dial. Continue browsing is hidden "
                + "until you explicitly show it here: it exposes visited page titles/sites to anyone "
                + "viewing Home. Hiding it does not delete history. Incognito activity is never shown.", 13,
                activity.cSub()));
        root.addView(activity.mtog("Contextual suggestions", "Turn all cards on or off",
                activity.sp.getBoolean("homeCtx", true), (button, checked) -> {
                    activity.sp.edit().putBoolean("homeCtx", checked).apply();
                    refresh();
                }));
        ArrayList<String> order = order();
        for (int i = 0; i < order.size(); i++) {
            String id = order.get(i);
            // Downloads gets no row because on() always hides it, and toggling it would have no
            // visible effect.
            if (id.equals("downloads")) {
                continue;
            }
            int position = i;
            root.addView(activity.mrow(NAMES[idx(id)], on(id) ? "Shown" : "Hidden", () ->
                    activity.ab().setTitle(NAMES[idx(id)]).setItems(new String[]{
                                    on(id) ? "Hide" : "Show", "Move up", "Move down"},
                            (menuDialog, choice) -> {
                                // Show/Hide writes the negation of the current on() value to the
                                // same key that on() reads, so the first tap on Continue browsing
                                // sets the opt-in to true.
                                if (choice == 0) {
                                    activity.sp.edit().putBoolean(id.equals("continue")
                                                    ? "homeContinueOptInV2" : "homeSec_" + id,
                                            !on(id)).apply();
                                } else {
                                    // Move up or down swaps the section with its neighbour and
                                    // saves the whole list. A move past either end, such as Move
                                    // up at position 0, leaves the order unchanged.
                                    int target = choice == 1 ? position - 1 : position + 1;
                                    if (target >= 0 && target < order.size()) {
                                        Collections.swap(order, position, target);
                                        activity.sp.edit().putString("homeOrder",
                                                TextUtils.join(",", order)).apply();
                                    }
                                }
                                // After any choice, Home is redrawn and this page is closed and
                                // rebuilt so the labels and positions match the new state.
                                refresh();
                                dialog.dismiss();
                                settings();
                            }).show()));
        }
        dialog.show();
    }

    void tick() {
        RabexHaptics.tick(activity.getWindow().getDecorView());
    }

    // Start of the current foreground segment; consumed on pause.
    // timePrivate is latched at resume and on tab switch.
    long fgStart;
    boolean timePrivate;

    /**
     * Starts a foreground segment. It is marked private when the current tab is incognito, a
     * private world or the lock is showing, or any page is open; if that check throws, the segment
     * is treated as private so it is never counted.
     */
    void resumed() {
        fgStart = System.currentTimeMillis();
        try {
            timePrivate = activity.tab().incognito || activity.privateWorldActive
                    || activity.lockShowing || !activity.pageStack.isEmpty();
        } catch (Throwable t) {
            timePrivate = true;
        }
    }

    /**
     * If a segment is running, paused() closes it under the old flag and a new one starts under
     * the new flag, so time before and after the switch is judged separately. When nothing is
     * running, only the flag changes.
     */
    void activeTabChanged(boolean incognito) {
        boolean counting = fgStart > 0;
        if (counting) paused();
        timePrivate = incognito;
        if (counting) fgStart = System.currentTimeMillis();
    }

    void paused() {
        try {
            // With counting off, pending tallies and the open segment are discarded, so switching
            // counting back on never adds time or counts from while it was off.
            if (!activity.sp.getBoolean("insights", true)) {
                insPages = 0; insTrk = 0; insAds = 0; fgStart = 0;
                return;
            }
            long fg = 0;
            if (fgStart > 0) {
                fg = System.currentTimeMillis() - fgStart;
                fgStart = 0;
            }
            // Time is dropped when the segment was private at its start or privacy holds now.
            if (timePrivate || activity.privateWorldActive || activity.lockShowing
                    || !activity.pageStack.isEmpty()) fg = 0;
            // Segments longer than six hours (21,600,000 ms) are discarded whole rather than
            // capped.
            if (fg > 6 * 3600 * 1000L) fg = 0;
            SharedPreferences.Editor e = activity.sp.edit();
            // insSince is written only on the first save after a reset, marking when counting
            // began.
            if (!activity.sp.contains("insSince")) e.putLong("insSince", System.currentTimeMillis());
            // Each pending tally is added to its stored total, then zeroed below, so each event is
            // saved once.
            e.putLong("ins_ads", activity.sp.getLong("ins_ads", 0) + insAds)
             .putLong("ins_trk", activity.sp.getLong("ins_trk", 0) + insTrk)
             .putLong("ins_pages", activity.sp.getLong("ins_pages", 0) + insPages)
             .putLong("ins_ms", activity.sp.getLong("ins_ms", 0) + fg)
             .apply();
            insPages = 0; insTrk = 0; insAds = 0;
        } catch (Throwable ignored) {
        }
    }

    /**
     * Calling paused() then resumed() saves the counts and time so far and starts a fresh segment,
     * so the figures shown include time up to now.
     */
    void insights() {
        if (!UsageWindow.normal(activity)) {
            return;
        }
        paused();
        resumed();
        LinearLayout root = activity.mbody();
        Dialog dialog = activity.mpage("Usage insights", root);
        root.addView(activity.tv("Counted on this phone only, never uploaded. Incognito tabs are "
                + "never counted.", 13, activity.cSub()));
        root.addView(activity.mtog("Insights", "Turn counting on or off",
                activity.sp.getBoolean("insights", true), (button, checked) ->
                        activity.sp.edit().putBoolean("insights", checked).apply()));
        // since stays 0 only when nothing has been saved, for example with counting off, because
        // the paused() call above otherwise writes insSince.
        long since = activity.sp.getLong("insSince", 0);
        long foregroundMs = activity.sp.getLong("ins_ms", 0);
        int completed = 0;
        try {
            for (DlCore.Item item : DlEngine.get(activity).items) {
                if (!item.priv && item.status == 3) {
                    completed++;
                }
            }
        } catch (Throwable ignored) {
        }
        root.addView(activity.mrow("Day / week / month records",
                "Only existing normal history/download timestamps, no invented time series",
                () -> UsageWindow.show(activity, 0)));
        root.addView(activity.mrow("Pages visited", String.valueOf(activity.sp.getLong("ins_pages", 0)), null));
        root.addView(activity.mrow("Ads blocked", String.valueOf(activity.sp.getLong("ins_ads", 0)), null));
        root.addView(activity.mrow("Trackers blocked", String.valueOf(activity.sp.getLong("ins_trk", 0)), null));
        // Hours and leftover minutes from milliseconds. For example, 5,400,000 ms shows "1 h 30
        // min".
        root.addView(activity.mrow("Time in app", foregroundMs / 3_600_000
                + " h " + (foregroundMs / 60_000) % 60 + " min", null));
        root.addView(activity.mrow("Downloads completed (in list)", String.valueOf(completed), null));
        root.addView(activity.tv(since == 0 ? "Counting starts when you leave the app next."
                : "Counting since " + DateFormat.getDateInstance().format(new Date(since)), 12,
                activity.cSub()));
        root.addView(activity.mrow("Reset insights", "Clears these counters", () -> PlainPopupCard.present(activity, activity.ab(),
                "Reset insights?", "")
                .setPositiveButton("Reset", (buttonDialog, button) -> {
                    // The window state is checked again at confirm time before the stored counters
                    // are wiped.
                    if (!UsageWindow.normal(activity)) {
                        return;
                    }
                    // Removing insSince makes the next save record a new start date.
                    activity.sp.edit().remove("ins_ads").remove("ins_trk").remove("ins_pages")
                            .remove("ins_ms").remove("insSince").apply();
                    dialog.dismiss();
                    insights();
                }).setNegativeButton("Cancel", null).show()));
        dialog.show();
    }

    /**
     * Shows the tour only on a true first run. If tabs, history or theme preferences already
     * exist, the install is marked welcomed without showing anything.
     */
    void welcomeIfFresh() {
        try {
            if (activity.sp.getBoolean("welcomed", false)) {
                return;
            }
            if (activity.sp.contains("tabs") || activity.sp.contains("history")
                    || activity.sp.contains("theme")) {
                activity.sp.edit().putBoolean("welcomed", true).apply();
                return;
            }
            welcome();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs the tour and, if building it throws, records the error and shows a toast instead of
     * crashing.
     */
    void welcome() {
        try {
            welcome0();
        } catch (Throwable error) {
            try {
                Crash.record(activity, "welcome", error);
                RabexToast.show(activity, "Could not open the welcome tour. RABEX_WELCOME_ERROR",
                        Toast.LENGTH_LONG);
            } catch (Throwable ignored) {
            }
        }
    }

    void welcome0() {
        // Marked welcomed before the dialog is built, so a failure or a Skip never shows the tour
        // again.
        activity.sp.edit().putBoolean("welcomed", true).apply();
        // One-element arrays let the click lambdas change the chosen values; nothing is saved
        // until Done.
        int[] theme = new int[]{activity.sp.getInt("theme", 2)};
        String[] engine = new String[]{activity.sp.getString("engine", "google")};
        boolean[] group = new boolean[]{activity.sp.getBoolean("homeCtx", true)};

        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(activity.dp(22), activity.dp(6), activity.dp(22), activity.dp(6));
        String[] tips = {
                "Search: type or speak in the bar on Home. It also opens your "
                        + "tabs, history, bookmarks and commands.",
                "Tabs: long-press a tab to pin it. Idle tabs sleep to save memory.",
                "Downloads: tap a video or file link to get a fast, resumable download.",
                "Privacy: ads, trackers and insecure sites are handled for you. "
                        + "Check Menu > Settings > Privacy tools > Privacy Center.",
                "Player: downloaded videos open in the built-in player with "
                        + "speed, subtitles and picture-in-picture."
        };
        for (String tip : tips) {
            TextView label = activity.tv(tip, 13.5f, activity.cText());
            label.setPadding(0, activity.dp(4), 0, activity.dp(4));
            root.addView(label);
        }
        String[] themeNames = {"Light", "Dark", "System"};
        String[] engineNames = {"Google", "Bing", "DuckDuckGo"};
        String[] engineValues = {"google", "bing", "ddg"};
        TextView themeChoice = activity.tv("Theme: " + themeNames[theme[0]]
                + "  (tap to change)", 14, 0xFF2F7BFF);
        themeChoice.setPadding(0, activity.dp(12), 0, activity.dp(6));
        themeChoice.setOnClickListener(view -> activity.ab()
                .setItems(themeNames, (d, which) -> {
                    theme[0] = which;
                    themeChoice.setText("Theme: " + themeNames[which]
                            + "  (tap to change)");
                }).show());
        root.addView(themeChoice);
        // A stored engine not in engineValues is labelled as the first entry, but engine[0] keeps
        // the stored value until the user picks one.
        int selectedEngine = Math.max(0, Arrays.asList(engineValues).indexOf(engine[0]));
        TextView engineChoice = activity.tv("Search engine: "
                + engineNames[selectedEngine] + "  (tap to change)", 14, 0xFF2F7BFF);
        engineChoice.setPadding(0, activity.dp(6), 0, activity.dp(6));
        engineChoice.setOnClickListener(view -> activity.ab()
                .setItems(engineNames, (d, which) -> {
                    engine[0] = engineValues[which];
                    engineChoice.setText("Search engine: " + engineNames[which]
                            + "  (tap to change)");
                }).show());
        root.addView(engineChoice);
        CheckBox contextual = new CheckBox(activity);
        contextual.setText("Show selected Home sections (visited-site history stays hidden "
                + "unless opted in)");
        contextual.setChecked(group[0]);
        contextual.setOnCheckedChangeListener((button, checked) -> group[0] = checked);
        root.addView(contextual);

        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(root);
        activity.ab().setTitle("Welcome to Rabex Browser").setView(scrollView)
                .setPositiveButton("Done", (dialog, which) -> {
                    // The activity is recreated only when the theme actually changed, and tabs are
                    // persisted first so they survive the recreation.
                    int previousTheme = activity.sp.getInt("theme", 2);
                    activity.sp.edit().putInt("theme", theme[0])
                            .putString("engine", engine[0])
                            .putBoolean("homeCtx", group[0]).apply();
                    if (previousTheme != theme[0]) {
                        activity.persistTabs();
                        activity.recreate();
                    }
                })
                .setNegativeButton("Skip", null).show();
    }

    /**
     * Accepts a query only outside incognito and private world, when it is at most 80 characters,
     * contains only letters, spaces, underscores or hyphens after ROOT-locale lowercasing, and
     * equals an allowed term exactly. Example: "Privacy" is accepted; "dark mode" passes the
     * pattern but is not listed.
     */
    boolean rememberSettingQuery(String query) {
        if (activity.tab().incognito || activity.privateWorldActive || query == null
                || query.length() > 80) return false;
        String terms = query.toLowerCase(Locale.ROOT);
        if (!terms.matches("[a-z _-]+")) return false;
        String[] allowed = {"settings", "general", "theme", "appearance", "history",
                "bookmarks", "wallpaper", "download", "downloads", "toolbar", "night",
                "text size", "font size", "privacy", "cookies", "storage", "ad block",
                "speed", "language", "tabs", "homepage", "feedback", "reader",
                "javascript", "images", "web apps", "site settings", "search engine",
                "clear browsing data", "permissions", "data saver", "passwords",
                "private space", "default browser"};
        for (String term : allowed) {
            if (terms.equals(term)) return true;
        }
        return false;
    }

    void saveSettingQuery(String query) {
        activity.settingsHome().searches.submit(query);
    }

    /**
     * Puts a tappable search field at the top of the given rows; a tap opens the settings search
     * from RoundTwoUi.
     */
    void settingsSearch(LinearLayout rows) {
        TextView search = activity.tv("Search settings", 14, activity.cSub());
        search.setMinHeight(activity.dp(48));
        search.setGravity(Gravity.CENTER_VERTICAL);
        search.setPadding(activity.dp(16), 0, activity.dp(16), 0);
        search.setBackground(new SettingsFinish(activity.dark(),
                activity.dp(24), 0));
        search.setOnClickListener(view -> new RoundTwoUi(activity).search());
        rows.addView(search, 0);
    }

    /**
     * Collects the text of every TextView in the tree, depth-first in child order, each followed
     * by a space; views that are neither TextViews nor groups contribute nothing.
     */
    String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                text.append(texts(group.getChildAt(i)));
            }
        }
        return text.toString();
    }

    // ---- GROUP COLORS ----
    String gdot(String group) {
        if (group == null || group.isEmpty()) return "";
        try {
            int ci = new JSONObject(activity.sp.getString("gcolors", "{}")).optInt(group, 0);
            return (ci > 0 && ci < GDOT.length) ? GDOT[ci] : "";
        } catch (Throwable ignored) { return ""; }
    }

    /**
     * Each choice label is the dot plus the colour name. Choosing None removes the group's entry,
     * and the tab list is redrawn even if saving failed.
     */
    void groupColour(String group) {
        String[] items = new String[GNAME.length];
        for (int i = 0; i < items.length; i++) items[i] = (GDOT[i].isEmpty() ? "" : GDOT[i]) + GNAME[i];
        activity.ab().setTitle("Colour for " + group).setItems(items, (dialog, which) -> {
            try {
                JSONObject o = new JSONObject(activity.sp.getString("gcolors", "{}"));
                if (which == 0) o.remove(group);
                else o.put(group, which);
                activity.sp.edit().putString("gcolors", o.toString()).apply();
            } catch (Throwable ignored) { }
            activity.showTabsNow();
        }).show();
    }

    /**
     * Carries a group's colour over to its new name and overwrites any colour already stored under
     * the target name; nothing is written when the old name has no colour.
     */
    void moveColour(String from, String to) {
        try {
            JSONObject o = new JSONObject(activity.sp.getString("gcolors", "{}"));
            if (o.has(from)) {
                o.put(to, o.get(from));
                o.remove(from);
                activity.sp.edit().putString("gcolors", o.toString()).apply();
            }
        } catch (Throwable ignored) { }
    }

    // ---- EMPTY STATE WITH ACTION ----
    View emptyAct(String msg, final String label, final Runnable act) {
        LinearLayout wrap = new LinearLayout(activity);
        wrap.setOrientation(LinearLayout.VERTICAL);
        wrap.setGravity(Gravity.CENTER_HORIZONTAL);
        wrap.addView(activity.empty(msg), new LinearLayout.LayoutParams(-1, -2));
        TextView btn = activity.tv(label, 14.5f, Color.WHITE);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(activity.dp(22), activity.dp(11), activity.dp(22), activity.dp(11));
        btn.setBackground(activity.round(0xFFF5A300, 22));
        btn.setOnClickListener(v -> { try { act.run(); } catch (Throwable ignored) { } });
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
        p.bottomMargin = activity.dp(20);
        wrap.addView(btn, p);
        return wrap;
    }

    /**
     * Iterates over a copy so the loop is unaffected if dismissing a page changes pageStack.
     */
    void closePages() {
        try {
            for (Dialog page : new ArrayList<>(activity.pageStack)) {
                page.dismiss();
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Adds up to two matching open tabs (excluding incognito, the current tab and tabs without a
     * URL) and up to two matching non-private downloads. Titles and URLs are lowercased before the
     * contains() test, so q only matches if it is lowercase too.
     */
    void extraSugg(LinearLayout box, String q) {
        try {
            int n = 0;
            for (int i = 0; i < activity.tabs.size() && n < 2; i++) {
                MainActivity.Tab t = activity.tabs.get(i);
                if (t.incognito || t == activity.tab() || t.url == null || t.url.isEmpty()) continue;
                String ttl = t.title == null ? "" : t.title;
                if (ttl.toLowerCase().contains(q) || t.url.toLowerCase().contains(q)) {
                    n++;
                    final int ti = i;
                    activity.sRowAct(box, "Open tab:  "
                            + (ttl.isEmpty() ? activity.hostOf(t.url) : ttl), () -> activity.showTab(ti));
                }
            }
            int m = 0;
            for (DlCore.Item it : DlEngine.get(activity).items) {
                if (m >= 2) break;
                if (it.priv || it.name == null) continue;
                if (it.name.toLowerCase().contains(q)) {
                    m++;
                    activity.sRowAct(box, "Download:  " + it.name, () -> activity.showDownloads());
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Pending counts not yet saved; paused() adds them to the stored ins_ totals and zeroes them.
     */
    int insPages, insTrk, insAds;

}
