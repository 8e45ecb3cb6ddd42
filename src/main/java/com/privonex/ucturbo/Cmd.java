/*
 * Turns a typed command into one action by fixed, ordered text rules, with no guessing. center()
 * shows the input dialog, and both its Go button and the keyboard action call run(). run() refuses
 * while private, incognito, paused or locked states hold, then shows a recognition card. On
 * Continue it either opens an exact module name after a permission check or passes the text to
 * execute(). execute() detects the intent again, checks and logs the automation permission, and
 * dispatches to MainActivity helpers. Search-style text falls through to showResults(), which
 * queries the lazily built Index.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.List;
import java.util.Locale;

/** Command Center that maps typed commands to actions with explicit rules. */
public class Cmd {
    /**
     * Enum order does not matter; the order of checks in detect() decides which intent wins. The
     * names also serve as permission keys for t14().allowed() and as log labels.
     */
    enum Intent { OPEN_URL, SEARCH_WEB, CREATE_TAB, CLOSE_TAB, DOWNLOAD, PLAY_MEDIA,
        SAVE_BOOKMARK, CREATE_NOTE, SEARCH_FILES, SUMMARIZE_PAGE, TRANSLATE_PAGE,
        COMPARE_TABS, OPEN_WORKSPACE, DARK_SITE, PLAN, TESTLAB, REPAIR, CLIPBOARD,
        SITE_DATA, SHOW_ACTIVITY, SHOW_GUARDIAN, SHOW_GOALS, SHOW_MEMORY,
        REMEMBER, TIME_MACHINE, WATCH_PAGE, SHOW_MISSIONS, SWITCH_TAB,
        CREATE_WORKSPACE, OPEN_LAST_SESSION, UNKNOWN }
    /**
     * Activity that every action, dialog and stored value goes through.
     */
    final MainActivity a;
    Cmd(MainActivity x) { a = x; }
    /**
     * Built on first use; only showResults() needs it, so the index is created on the first local
     * search.
     */
    Index idx; Index idx() { if (idx == null) idx = new Index(a); return idx; }
    /**
     * words is inserted unescaped as a regex alternation, and each alternative must stand as a
     * whole word: has("open new tab", "new|naya") is true, has("newest", "new") is false. (?s)
     * lets the match span line breaks.
     */
    static boolean has(String s, String words) {
        return s.matches("(?s).*\\b(" + words + ")\\b.*");
    }
    /**
     * The first matching rule wins, so a phrase that fits several rules gets the earliest one.
     * Exact module names are checked first: "open downloads" returns SEARCH_FILES before any other
     * rule runs.
     */
    Intent detect(String query) {
        if (!module(query).isEmpty()) return Intent.SEARCH_FILES;
        String q = query.toLowerCase(Locale.ROOT).trim();
        // Any space-free token with a scheme, a www prefix or at least one dot counts as a URL,
        // e.g. "example.com/a".
        if (q.matches("^(https?://|www\\.)\\S+$")
                || q.matches("^[\\w-]+(\\.[\\w-]+)+(/\\S*)?$")) return Intent.OPEN_URL;
        if (q.matches("^remember (that )?.+")) return Intent.REMEMBER;
        // Only short queries of at most four words count, so "my goals" matches while longer
        // sentences that mention goals fall to later rules.
        if (has(q, "my goals?|goals?|journeys?") && q.split("\\s+").length <= 4) return Intent.SHOW_GOALS;
        if (has(q, "personal memory|my memory")) return Intent.SHOW_MEMORY;
        if (has(q, "time machine|timeline") || q.matches(".*what (was|did) i (researching|browsing|reading|looking).*")) return Intent.TIME_MACHINE;
        if (has(q, "watch|track") && has(q, "this page|this site|this url")) return Intent.WATCH_PAGE;
        if (q.matches("^(research|plan) .+")) return Intent.PLAN;
        if (has(q, "test lab|run tests|browser test")) return Intent.TESTLAB;
        if (has(q, "repair|maintenance|safe start")) return Intent.REPAIR;
        if (has(q, "clipboard")) return Intent.CLIPBOARD;
        if (has(q, "site data|website data|cookies for this")) return Intent.SITE_DATA;
        if (has(q, "security guardian|is this (page|site) safe|security check")) return Intent.SHOW_GUARDIAN;
        if (has(q, "activity center|what is running|running tasks")) return Intent.SHOW_ACTIVITY;
        if (has(q, "missions?|watched pages?|my watches")) return Intent.SHOW_MISSIONS;
        if (q.matches("^(switch to|go to|jump to) .+")) return Intent.SWITCH_TAB;
        // Needs a verb, the word workspace and a non-space word after it, e.g. "save workspace
        // Study". "open my workspace" lacks a listed verb and reaches OPEN_WORKSPACE below.
        if (has(q, "create|save|make|new") && has(q, "workspace") && q.matches(".*workspace\\s+\\S.*")) return Intent.CREATE_WORKSPACE;
        if (has(q, "last session|recently closed|closed tabs?|restore tabs?")) return Intent.OPEN_LAST_SESSION;
        if (has(q, "compare|tulna") && has(q, "tabs?|pages?")) return Intent.COMPARE_TABS;
        if (has(q, "summari[sz]e|summary|saransh")) return Intent.SUMMARIZE_PAGE;
        if (has(q, "translate|anuvad")) return Intent.TRANSLATE_PAGE;
        if (has(q, "dark") && has(q, "website|site|this")) return Intent.DARK_SITE;
        if (has(q, "play|chalao") && has(q, "video|movie")) return Intent.PLAY_MEDIA;
        // The plural is excluded because "tab" never matches inside "tabs" as a whole word. So
        // "open tabs" skips this rule and reaches the search catch-all through "open".
        if (has(q, "new|naya|open") && has(q, "tab") && !has(q, "tabs")) return Intent.CREATE_TAB;
        if (has(q, "close|band") && has(q, "tab")) return Intent.CLOSE_TAB;
        if (has(q, "bookmark|bookmarks") && has(q, "save|add|this|karo")) return Intent.SAVE_BOOKMARK;
        if (q.startsWith("note ") || q.startsWith("note:") || has(q, "save a note|create note|add note|note kar")) return Intent.CREATE_NOTE;
        // execute() cuts the URL from the first "http", so the address may follow other words.
        if (q.startsWith("download ") && q.contains("http")) return Intent.DOWNLOAD;
        if (has(q, "workspace") && has(q, "open|switch|my|kholo")) return Intent.OPEN_WORKSPACE;
        if (q.startsWith("search web ") || q.startsWith("google ") || q.startsWith("web ")) return Intent.SEARCH_WEB;
        // Last resort: any listed search verb or noun makes the text a local search; anything else
        // is UNKNOWN.
        if (has(q, "show|find|search|dikhao|dhundo|open|downloaded|downloads?|recent|history|bookmarks?|tabs?|notes?|files?|pdfs?|videos?|screenshots?")) return Intent.SEARCH_FILES;
        return Intent.UNKNOWN;
    }
    /**
     * Strips a single leading "open " and then requires exact equality. "open pdf" gives "pdf",
     * but "open pdf files" gives "", which then goes through detect() instead.
     */
    static String module(String query) {
        String q = query.toLowerCase(Locale.ROOT).trim().replaceFirst("^open +", "");
        String[] modules = {"downloads", "videos", "pdf", "bookmarks", "history", "notes",
            "vault", "clipboard", "site data", "permissions", "security", "diagnostics",
            "test lab", "repair", "network", "storage", "privacy", "missions",
            "watched pages", "backup", "settings", "knowledge", "research",
            "restore workspace"};
        for (String m : modules) if (q.equals(m)) return m;
        return "";
    }
    /**
     * Has no default branch, so a string that is not a module name does nothing; run() passes only
     * values from module().
     */
    void openModule(String module) {
        switch (module) {
            case "downloads": a.showHub(0); break;
            case "videos": a.showVideos(); break;
            case "pdf": a.t7().studio(); break;
            case "bookmarks": a.showLibrary(1); break;
            case "history": a.showLibrary(0); break;
            case "notes": a.st().notes(); break;
            case "vault": a.t19().openVault(); break;
            case "clipboard": a.t21().clipboard(); break;
            case "site data": SiteStorageSheet.show(a, null, null); break;
            case "permissions": a.t12().sitePerms(); break;
            case "security": a.t19().guardian(); break;
            case "diagnostics": case "test lab": a.t22().lab(); break;
            case "repair": a.t22().maintenance(); break;
            case "network": a.networkCenter().show(); break;
            case "storage": a.tl().storage(); break;
            case "privacy": case "settings": a.showSettings(); break;
            case "missions": a.t18().missions(); break;
            case "watched pages": a.t13().watches(); break;
            case "backup":
                // Outside owner builds the backup route only shows a message.
                if (a.ownerBuild()) a.exportBackup();
                else toast("Full preference backup is disabled in this beta");
                break;
            case "knowledge": KnowledgeSearchUi.show(a); break;
            case "research": a.t13().research(); break;
            case "restore workspace": a.t10().workspaces(); break;
        }
    }
    /**
     * The privacy, incognito, paused and lock gate is checked here and again on Continue, because
     * that state can change while the card is open.
     */
    void run(String query, Runnable close) {
        if (a.privateWorldActive || a.tab().incognito || a.motionPaused || a.lockShowing) {
            toast("Command Center operates on normal saved data only"); return;
        }
        // Blank input returns without a message.
        String cleaned = query.trim(); if (cleaned.isEmpty()) return;
        String module = module(cleaned);
        // For module names detect() already yields SEARCH_FILES, so the module label takes
        // precedence on the card.
        Intent detected = detect(cleaned);
        if (detected == Intent.UNKNOWN) {
            toast("Unknown rule. No action taken. Use search web <words> for web search."); return;
        }
        PlainPopupCard d = new PlainPopupCard(a, "Recognized: "
            + (module.isEmpty() ? detected.name() : module));
        // The privacy and diagnostics modules get a hint, since they land on broader screens
        // (Settings and the test lab).
        d.row("info", "Rule-based action", (module.isEmpty() ? detected.name() : "Open " + module)
            + (module.equals("privacy") ? " (Settings, choose Privacy)" : module.equals("diagnostics")
            ? " (Test lab diagnostics)" : "")).row("file", "Input", cleaned)
            .note("Destructive actions require their own confirmation. No AI interpretation.");
        d.builder.setPositiveButton("Continue", (x, y) -> {
                if (a.privateWorldActive || a.tab().incognito || a.motionPaused || a.lockShowing) return;
                if (!module.isEmpty()) {
                    // Module routes are permission-checked through routePermission(); intent
                    // routes are checked by name inside execute().
                    if (!a.t14().allowed(routePermission(module))) { toast("Disabled by automation permissions"); return; }
                    close.run(); openModule(module);
                } else execute(cleaned, close);
        }).setNegativeButton("Cancel", null); d.show();
    }
    /**
     * Every module without its own key, such as "vault" or "backup", is checked under
     * SEARCH_FILES.
     */
    static String routePermission(String module) {
        if (module.equals("clipboard")) return "CLIPBOARD";
        if (module.equals("site data")) return "SITE_DATA";
        if (module.equals("repair")) return "REPAIR";
        if (module.equals("test lab") || module.equals("diagnostics")) return "TESTLAB";
        if (module.equals("missions")) return "SHOW_MISSIONS";
        if (module.equals("watched pages")) return "WATCH_PAGE";
        return "SEARCH_FILES";
    }
    /**
     * Detects again from the trimmed text. q is lowercased for tests, and raw keeps the original
     * casing for URLs, note text and names.
     */
    void execute(String query, Runnable close) {
        String raw = query.trim(); if (raw.isEmpty()) return;
        Intent in = detect(raw); String q = raw.toLowerCase(Locale.ROOT);
        if (!a.t14().allowed(in.name())) {
            toast("Turned off in Settings > Assistant and automation > Automation permissions"); return;
        }
        // Logged only after the permission check passes, so refused commands leave no log entry.
        a.t14().log(raw, in.name());
        switch (in) {
            case OPEN_URL: close.run(); a.openInNewTab(q.startsWith("http") ? raw : "https://" + raw, false); break;
            // The prefix is removed case-insensitively: "Google solar panels" searches for "solar
            // panels".
            case SEARCH_WEB: close.run(); a.openInNewTab(a.searchUrl(raw.replaceFirst("(?i)^(search web|google|web)\\s+", "")), false); break;
            case CREATE_TAB: close.run(); a.newTab(false); break;
            // The command dialog closes only after the user answers Yes.
            case CLOSE_TAB: confirm("Close the current tab?", () -> { close.run(); a.closeTab(a.cur); }); break;
            case SAVE_BOOKMARK: close.run(); a.addBookmark(); break;
            case TRANSLATE_PAGE: close.run(); a.translateMenu(); break;
            case DARK_SITE:
                String url = a.tab().url; String m;
                // Only http(s) pages qualify. The host gets the autoDark site setting, settings
                // are reapplied to all tabs, and the current page reloads; a failing reload is
                // ignored.
                if (url != null && url.startsWith("http")) {
                    String h = a.hostOf(url); close.run(); a.siteSet(h, "autoDark", true); a.applySettingsAll();
                    try { a.tab().wv.reload(); } catch (Exception ignored) {}
                    m = "Dark mode is now always on for " + h;
                } else m = "Open a website first";
                toast(m); break;
            case CREATE_NOTE:
                // "note: buy milk" leaves "buy milk". An empty remainder saves a note from the
                // current page instead.
                String text = raw.replaceFirst("(?i)^(note[: ]|save a note[: ]*|create note[: ]*|add note[: ]*)", "").trim();
                if (text.isEmpty()) { close.run(); a.st().noteFromPage(); }
                else try {
                    // Appends to the stored notes array with a title cut to 40 characters; t and
                    // id both take the current millisecond time. On failure the dialog stays open.
                    org.json.JSONArray n = a.arr("notes");
                    n.put(new org.json.JSONObject().put("title", text.length() > 40 ? text.substring(0, 40) : text)
                        .put("text", text).put("url", a.tab().url != null ? a.tab().url : "")
                        .put("t", System.currentTimeMillis()).put("id", System.currentTimeMillis()));
                    a.save("notes", n); toast("Note saved"); close.run();
                } catch (Exception e) { toast("Could not save the note"); }
                break;
            case DOWNLOAD:
                String download = raw.substring(q.indexOf("http")).trim();
                confirm("Download this file?\n" + download, () -> { close.run(); a.download(download, null, null, null); });
                break;
            case PLAY_MEDIA:
                DlCore.Item target = null;
                // Picks the newest non-private item with status 3 and category "Video", comparing
                // created values.
                for (DlCore.Item item : DlEngine.get(a).all()) if (!item.priv && item.status == 3
                        && "Video".equals(item.category) && (target == null || item.created > target.created)) target = item;
                if (target == null) toast("No downloaded video found");
                else { close.run(); a.dl().open(target); }
                break;
            case OPEN_WORKSPACE:
                org.json.JSONArray spaces = a.arr("workspaces");
                boolean opened = false;
                // The first workspace whose lowercase name appears anywhere in the query wins. Its
                // tabs are appended as new Tab objects, the last one is shown and the tab list is
                // persisted; with no match the workspace list opens.
                for (int i = 0; i < spaces.length(); i++) {
                    String name = spaces.optJSONObject(i).optString("name").toLowerCase(Locale.ROOT);
                    if (!name.isEmpty() && q.contains(name)) {
                        org.json.JSONArray tabs = spaces.optJSONObject(i).optJSONArray("tabs");
                        close.run();
                        for (int k = 0; k < tabs.length(); k++) {
                            MainActivity.Tab t = new MainActivity.Tab();
                            t.url = tabs.optJSONObject(k).optString("url");
                            t.title = tabs.optJSONObject(k).optString("title");
                            a.tabs.add(t);
                        }
                        a.showTab(a.tabs.size() - 1); a.persistTabs(); opened = true;
                        break;
                    }
                }
                if (!opened) { close.run(); a.t10().workspaces(); }
                break;
            case SHOW_GOALS: close.run(); a.t17().goals(); break;
            case SHOW_MEMORY: close.run(); a.t17().memory(); break;
            case REMEMBER: close.run(); a.t17().rememberFromText(raw.replaceFirst("(?i)^remember (that )?", "")); break;
            case TIME_MACHINE: close.run();
                // Substring tests in this order give 1 for "yesterday" or "kal", 2 for "week", 3
                // for "month", else 0. "yesterday or last week" gives 1.
                int day = q.contains("yesterday") || q.contains("kal") ? 1 : q.contains("week") ? 2 : q.contains("month") ? 3 : 0;
                a.t16().timeMachine(day, 0); break;
            case WATCH_PAGE: close.run(); a.t13().watchCurrent(); break;
            case SHOW_MISSIONS: close.run(); a.t18().missions(); break;
            case PLAN: close.run(); a.t20().plan(raw.replaceFirst("(?i)^(research|plan)\\s+", "")); break;
            case TESTLAB: close.run(); a.t22().lab(); break;
            case REPAIR: close.run(); a.t22().maintenance(); break;
            case CLIPBOARD: close.run(); a.t21().clipboard(); break;
            case SITE_DATA: close.run(); a.t21().inspector(); break;
            case SHOW_GUARDIAN: close.run(); a.t19().guardian(); break;
            case SHOW_ACTIVITY: close.run(); a.t18().activity(); break;
            case SWITCH_TAB:
                // The dialog closes only when a tab matched.
                if (a.t16().switchTab(raw)) close.run(); else toast("No open tab matches that name"); break;
            case CREATE_WORKSPACE:
                // Drops everything up to "workspace" plus an optional "called" or "named": "save
                // workspace named Study" gives "Study".
                String nm = raw.replaceFirst("(?i)^.*?workspace\\s+(called\\s+|named\\s+)?", "").trim();
                confirmCovered("Save your open tabs as workspace \"" + nm + "\"?",
                    () -> { close.run(); toast(a.t16().saveWorkspace(nm) ? "Workspace saved: " + nm : "No web tabs to save"); });
                break;
            case OPEN_LAST_SESSION: close.run(); a.closedDlg(); break;
            // These two intents only show a message and leave the command dialog open.
            case SUMMARIZE_PAGE: toast("Summaries need an AI service. None is connected in this build. Reader mode and Read aloud work without one."); break;
            case COMPARE_TABS: toast("Tab comparison is not in this build yet."); break;
            // SEARCH_FILES and any other unhandled intent become a local search.
            default: showResults(raw, close); break;
        }
    }
    void showResults(String query, Runnable close) {
        // Fetches at most 40 entries and closes the command dialog before either outcome is shown.
        List<Index.Entry> results = idx().search(query, 40); close.run();
        if (results.isEmpty()) {
            PlainPopupCard d = new PlainPopupCard(a, "Nothing found", a.ab());
            d.row("search", "No local match", query).note("No match in tabs, history, bookmarks, downloads, notes or workspaces.");
            // With no local match, the same query can be sent to the web search instead.
            d.builder.setPositiveButton("Search the web", (x, y) -> a.openInNewTab(a.searchUrl(query), false))
                            .setNegativeButton("Close", null); d.show(); return;
        }
        String[] labels = new String[results.size()];
        // Style 2 is DateFormat.MEDIUM.
        java.text.DateFormat f = java.text.DateFormat.getDateInstance(2);
        for (int i = 0; i < labels.length; i++) { Index.Entry e = results.get(i);
            // Each label is "type: title", using the URL when the title is empty, plus a date line
            // only when date is positive.
            labels[i] = e.type + ": " + (e.title.isEmpty() ? e.url : e.title) + (e.date > 0 ? "\n" + f.format(new java.util.Date(e.date)) : ""); }
        // Tapping an entry whose open action is null does nothing.
        a.ab().setTitle(results.size() + " results").setItems(labels, (x, i) -> { if (results.get(i).open != null) results.get(i).open.run(); })
            .setNegativeButton("Close", null).show();
    }
    /**
     * Plain confirmations and the workspace confirmation share one dialog.
     */
    void confirm(String m, Runnable ok) { confirmCovered(m, ok); }
    void confirmCovered(String m, Runnable ok) {
        PlainPopupCard.present(a, a.ab(), "", m).setPositiveButton("Yes", (x, y) -> ok.run())
            .setNegativeButton("Cancel", null).show();
    }
    void toast(String s) { RabexToast.show(a, s, Toast.LENGTH_LONG); }
    /**
     * Unlike run(), this gate does not check motionPaused, so the dialog can open and the refusal
     * comes from run().
     */
    void center() { if (a.privateWorldActive || a.tab().incognito || a.lockShowing) return;
        AlertDialog[] host = new AlertDialog[1]; LinearLayout L = new LinearLayout(a); L.setOrientation(LinearLayout.VERTICAL); L.setPadding(a.dp(20), a.dp(8), a.dp(20), 0);
        EditText e = new EditText(a); e.setHint("Type a command"); e.setSingleLine(true); e.setImeOptions(EditorInfo.IME_ACTION_GO); L.addView(e);
        L.addView(a.tv("Examples: show downloaded PDFs, open yesterday's research, play my last video, new tab, bookmark this, translate this, always dark mode on this website, note buy milk, open my Study workspace, search web solar panels.\nIt matches words with rules. It is not an AI and does not guess.", 12, a.cSub()));
        // Go gets a null listener and a real one after show(); set that way, a click does not
        // dismiss the dialog, so it stays up while the recognition card is handled.
        host[0] = a.ab().setTitle("Command Center").setView(L).setPositiveButton("Go", null).setNegativeButton("Close", null).create();
        // Focus and SOFT_INPUT_STATE_VISIBLE bring up the keyboard right away.
        host[0].show(); e.requestFocus(); host[0].getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // The one-element array lets the close action reach a dialog created after the lambda's
        // surroundings; dismissal errors are ignored.
        Runnable go = () -> { String q = e.getText().toString(); if (q.trim().isEmpty()) return; run(q, () -> { try { host[0].dismiss(); } catch (Exception ignored) {} }); };
        host[0].getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> go.run());
        // Any editor action, not only GO, submits the command.
        e.setOnEditorActionListener((v, id, ev) -> { go.run(); return true; }); }
}
