/*
 * Backs three normal-mode tools of the browser activity. The first is a research notebook of
 * topics with sources, quotes and notes, stored under "research". The second is a set of watched
 * pages, whose fetched text lines and price are diffed against a saved snapshot, stored under
 * "watches". The third is a product info and tab comparison built from each page's own structured
 * metadata. Every edit goes through activity.arr and activity.save, and each page redraws by
 * dismissing its dialog and reopening itself. Network reads run on plain threads, and their
 * results are applied back on the UI thread.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** Research notebook, watched pages and product comparison. */
public class Tools13 {

    /**
     * Owning activity. Every store read or write, dialog builder, tab lookup and mode flag used
     * here goes through it.
     */
    final MainActivity activity;

    Tools13(MainActivity a) {
        activity = a;
    }

    /**
     * Formats epoch milliseconds as a medium date with a short time in the default locale. Zero or
     * negative gives an empty string, so records without a "t" field (optLong returns 0) show a
     * blank time instead of the 1970 epoch.
     */
    String when(long t) {
        return t <= 0 ? "" : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(new Date(t));
    }

    void toast(String s) {
        RabexToast.show(activity, s, Toast.LENGTH_LONG);
    }

    /**
     * Returns an address only for an ordinary normal-mode web page. It gives null while the tab is
     * incognito or Private World, motion pause or the lock screen is active.
     */
    String curUrl() {
        if (activity.tab().incognito) return null;
        if (activity.privateWorldActive || activity.motionPaused || activity.lockShowing) return null;
        // Prefers the WebView's live URL and falls back to the tab's stored url when there is no
        // WebView or it reports no URL yet.
        String u = activity.tab().wv != null && activity.tab().wv.getUrl() != null
                ? activity.tab().wv.getUrl() : activity.tab().url;
        return u != null && u.startsWith("http") ? u : null;
    }

    /* ============ Research notebook ============ */

    void research() {
        // The notebook is normal-world data, so it is refused in every mode where curUrl would
        // also return null.
        if (activity.privateWorldActive || activity.tab().incognito
                || activity.lockShowing || activity.motionPaused) {
            activity.unavailableFeature("Normal saved activity",
                    "Return to Normal Mode to use this normal-world tool.");
            return;
        }
        // Live array of topics. New topics are appended to it and the whole array is saved back
        // under "research".
        JSONArray a = activity.arr("research");
        LinearLayout body = activity.mbody();
        Dialog d = activity.mpage("Research", body);
        body.addView(activity.tv("Collect pages, quotes and your own notes for one topic. "
                + "Facts are always shown with their source. Rabex Browser adds no AI summary or guesses.", 13,
                activity.cSub()));
        // Blank topics are ignored. A new topic starts with its creation time and three empty
        // arrays. Because put appends, the new topic is at length - 1, and topic() is opened on it
        // right after the list dialog closes.
        body.addView(activity.mrow("New research topic", null, () -> {
            EditText et = new EditText(activity);
            et.setHint("Topic, e.g. Best 3kW solar system");
            activity.ab().setTitle("New research").setView(et)
                    .setPositiveButton("Create", (x, y) -> {
                        String t = et.getText().toString().trim();
                        if (t.isEmpty()) return;
                        try {
                            JSONObject ob = new JSONObject().put("topic", t).put("t", System.currentTimeMillis())
                                    .put("sources", new JSONArray()).put("quotes", new JSONArray())
                                    .put("notes", new JSONArray());
                            a.put(ob);
                            activity.save("research", a);
                            d.dismiss();
                            topic(a.length() - 1);
                        } catch (Exception ignored) {
                        }
                    }).setNegativeButton("Cancel", null).show();
        }));
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            // Per-iteration copy so each row's lambda opens its own topic index.
            int idx = i;
            body.addView(activity.mrow(o.optString("topic"),
                    o.optJSONArray("sources").length() + " sources", () -> {
                        d.dismiss();
                        topic(idx);
                    }));
        }
        d.show();
    }

    /**
     * Shows one topic by its position in the research array, so the index is only valid until a
     * topic before it is removed. Every edit below saves the whole array and calls topic(idx)
     * again after dismissing, so counts and row indexes are rebuilt from the saved state.
     */
    void topic(int idx) {
        // Bails out when ResearchTools.normal reports the activity is not in normal mode.
        if (!ResearchTools.normal(activity)) return;
        JSONArray a = activity.arr("research");
        JSONObject o = a.optJSONObject(idx);
        // An index that no longer exists shows nothing.
        if (o == null) return;
        // These are the arrays held inside o, which sits inside a. Putting into them changes a,
        // which is why saving a persists the edit.
        JSONArray sources = o.optJSONArray("sources");
        JSONArray quotes = o.optJSONArray("quotes");
        JSONArray notes = o.optJSONArray("notes");
        LinearLayout body = activity.mbody();
        Dialog d = activity.mpage(o.optString("topic"), body);
        // Stores the current page's URL, its tab title (empty when null) and the time. Non-web or
        // private pages are refused through curUrl.
        body.addView(activity.mrow("Add this page as a source", null, () -> {
            String u = curUrl();
            if (u == null) {
                toast("Open a normal web page first");
                return;
            }
            try {
                sources.put(new JSONObject().put("url", u)
                        .put("title", activity.tab().title == null ? "" : activity.tab().title)
                        .put("t", System.currentTimeMillis()));
                activity.save("research", a);
                d.dismiss();
                topic(idx);
            } catch (Exception ignored) {
            }
        }));
        // The tab, its permission epoch and its WebView are captured before the asynchronous
        // script runs. The callback then drops the result if the user switched tabs, the WebView
        // was replaced, the epoch changed or the tab navigated away from u.
        body.addView(activity.mrow("Add selected text as a quote", null, () -> {
            String u = curUrl();
            if (u == null) {
                toast("Open a normal web page first");
                return;
            }
            MainActivity.Tab tab = activity.tab();
            long epoch = tab.permissionEpoch;
            WebView wv = activity.tab().wv;
            if (wv == null) {
                toast("Open a normal web page first");
                return;
            }
            // evaluateJavascript hands back the result JSON-encoded. A selection of hi there
            // arrives as "\"hi there\"", and an empty selection arrives as "\"\"".
            wv.evaluateJavascript("(function(){return window.getSelection().toString()})()", v -> {
                // Mode is re-checked because the callback can arrive after the user left normal
                // mode.
                if (!ResearchTools.normal(activity)) return;
                if (activity.tab() != tab || tab.wv != wv || tab.permissionEpoch != epoch
                        || !u.equals(tab.url)) return;
                if (v == null) v = "";
                try {
                    // Decodes the JSON string literal, including escapes such as \n. If parsing
                    // fails, the raw value is kept.
                    if (v.length() > 1 && v.startsWith("\"")) v = new JSONTokener(v).nextValue().toString();
                } catch (Exception ignored) {
                }
                v = v.trim();
                // A decoded "" lands here, so no empty quote is ever stored.
                if (v.isEmpty()) {
                    toast("Select some text on the page first");
                    return;
                }
                try {
                    quotes.put(new JSONObject().put("text", v).put("url", u)
                            .put("title", activity.tab().title != null ? activity.tab().title : "")
                            .put("t", System.currentTimeMillis()));
                    activity.save("research", a);
                    d.dismiss();
                    topic(idx);
                } catch (Exception ignored) {
                }
            });
        }));
        // Free-text note with at least three visible lines. A blank entry is ignored, and only the
        // text and time are stored.
        body.addView(activity.mrow("Add my own note", null, () -> {
            EditText t = new EditText(activity);
            t.setMinLines(3);
            activity.ab().setTitle("My note").setView(t).setPositiveButton("Add", (x, y) -> {
                String s = t.getText().toString().trim();
                if (s.isEmpty()) return;
                try {
                    notes.put(new JSONObject().put("text", s).put("t", System.currentTimeMillis()));
                    activity.save("research", a);
                    d.dismiss();
                    topic(idx);
                } catch (Exception ignored) {
                }
            }).setNegativeButton("Cancel", null).show();
        }));

        body.addView(activity.msec("Sources (" + sources.length() + ")"));
        for (int i = 0; i < sources.length(); i++) {
            JSONObject s = sources.optJSONObject(i);
            int si = i;
            // The title falls back to the host when empty. The subtitle joins host, time, folder,
            // tags and status; folder and tags stay empty and status reads "Unverified" until set
            // through the metadata editor.
            body.addView(activity.mrow(
                    s.optString("title").isEmpty() ? activity.hostOf(s.optString("url")) : s.optString("title"),
                    activity.hostOf(s.optString("url")) + " | " + when(s.optLong("t")) + " | "
                            + s.optString("folder") + " | " + s.optString("tags") + " | "
                            + s.optString("status", "Unverified"),
                    () -> activity.ab().setItems(new String[]{"Open", "Remove", "Folder / tags / status"}, (x, w) -> {
                        // Item indexes are 0 Open, 1 Remove, 2 Folder/tags/status. Mode is checked
                        // again at tap time because the dialog can outlive a mode change.
                        if (!ResearchTools.normal(activity)) return;
                        if (w == 2) {
                            // The metadata editor changes s in place, so the callback only needs
                            // to save a and redraw.
                            ResearchTools.metadata(activity, s, () -> {
                                activity.save("research", a);
                                d.dismiss();
                                topic(idx);
                            });
                            return;
                        }
                        if (w == 0) {
                            d.dismiss();
                            activity.openInNewTab(s.optString("url"), false);
                        } else {
                            // si was captured when the rows were built. It stays correct because
                            // every removal redraws and rebuilds the rows with fresh indexes.
                            removeAt(sources, si);
                            activity.save("research", a);
                            d.dismiss();
                            topic(idx);
                        }
                    }).show()));
        }
        body.addView(activity.msec("Quotes (" + quotes.length() + ")"));
        for (int i = 0; i < quotes.length(); i++) {
            JSONObject q = quotes.optJSONObject(i);
            int qi = i;
            // Newlines are flattened so a long quote fits one row. The popup shows the full text
            // with its source URL.
            body.addView(activity.mrow(q.optString("text").replace('\n', ' '),
                    activity.hostOf(q.optString("url")), () -> PlainPopupCard
                            .present(activity, activity.ab(), "", q.optString("text") + "\n\nSource: "
                                    + q.optString("url"))
                            .setPositiveButton("Open source", (x, y) -> {
                                d.dismiss();
                                activity.openInNewTab(q.optString("url"), false);
                            }).setNeutralButton("Remove", (x, y) -> {
                                removeAt(quotes, qi);
                                activity.save("research", a);
                                d.dismiss();
                                topic(idx);
                            }).setNegativeButton("Close", null).show()));
        }
        body.addView(activity.msec("My notes (" + notes.length() + ")"));
        for (int i = 0; i < notes.length(); i++) {
            JSONObject n = notes.optJSONObject(i);
            int ni = i;
            body.addView(activity.mrow(n.optString("text").replace('\n', ' '),
                    when(n.optLong("t")), () -> PlainPopupCard
                            .present(activity, activity.ab(), "", n.optString("text"))
                            .setPositiveButton("Close", null)
                            .setNeutralButton("Remove", (x, y) -> {
                                removeAt(notes, ni);
                                activity.save("research", a);
                                d.dismiss();
                                topic(idx);
                            }).show()));
        }
        // Each of these helpers edits o in place and calls back, and the callback persists a and
        // redraws the topic.
        body.addView(activity.mrow("Add comparison field", "User-entered value tied to source/time",
                () -> ResearchTools.field(activity, o, () -> {
                    activity.save("research", a);
                    d.dismiss();
                    topic(idx);
                })));
        body.addView(activity.mrow("Compare source fields", "Side-by-side user entries, no inferred facts",
                () -> ResearchTools.compare(activity, o)));
        body.addView(activity.mrow("Save rendered text snapshot", "Explicit rights confirmation, bounded text only",
                () -> ResearchTools.snapshot(activity, o, () -> {
                    activity.save("research", a);
                    d.dismiss();
                    topic(idx);
                })));
        // Export receives the same plain-text report that Share uses.
        body.addView(activity.mrow("Export text / Markdown / PDF", "Source URLs and timestamps included",
                () -> ResearchTools.export(activity, o, report(o))));
        body.addView(activity.msec("Report"));
        body.addView(activity.mrow("Share report (text)", "Sources, quotes and notes, labelled",
                () -> activity.shareText(o.optString("topic"), report(o))));
        // Deleting removes the whole topic and returns to the topic list, because idx no longer
        // points at it.
        body.addView(activity.mrow("Delete this research", null, () -> PlainPopupCard
                .present(activity, activity.ab(), "", "Delete \"" + o.optString("topic") + "\" and everything saved in it?")
                .setPositiveButton("Delete", (x, y) -> {
                    removeAt(a, idx);
                    activity.save("research", a);
                    d.dismiss();
                    research();
                }).setNegativeButton("Cancel", null).show()));
        d.show();
    }

    void removeAt(JSONArray a, int i) {
        // Later entries shift down by one, which is why callers redraw instead of reusing old
        // indexes.
        a.remove(i);
    }

    /**
     * Builds a plain-text report: a header with topic and creation time, then numbered sources,
     * quotes labelled as unverified with their URLs, user notes, and finally whatever
     * ResearchTools.extras adds. For example, two sources become "1. Title\n   SOURCE: url" and
     * "2. ...".
     */
    String report(JSONObject o) {
        StringBuilder s = new StringBuilder("RESEARCH: " + o.optString("topic")
                + "\nCreated: " + when(o.optLong("t")) + "\n\nEvery quote below is captured page text with its "
                + "source, not independently verified. USER NOTE lines are the user's words. "
                + "No AI inference is included.\n\nSOURCES\n");
        JSONArray sources = o.optJSONArray("sources");
        JSONArray quotes = o.optJSONArray("quotes");
        JSONArray notes = o.optJSONArray("notes");
        for (int i = 0; i < sources.length(); i++) s.append(i + 1).append(". ")
                .append(sources.optJSONObject(i).optString("title")).append("\n   SOURCE: ")
                .append(sources.optJSONObject(i).optString("url")).append('\n');
        s.append("\nQUOTES\n");
        for (int i = 0; i < quotes.length(); i++) s.append("- SOURCE TEXT (quoted, unverified): \"")
                .append(quotes.optJSONObject(i).optString("text").trim())
                .append("\"\n  SOURCE: ").append(quotes.optJSONObject(i).optString("url")).append('\n');
        s.append("\nMY NOTES\n");
        for (int i = 0; i < notes.length(); i++) s.append("- USER NOTE: ")
                .append(notes.optJSONObject(i).optString("text")).append('\n');
        return s.append(ResearchTools.extras(o)).toString();
    }

    /* ============ Watched pages ============ */

    static String fetchHtml(String u) throws IOException {
        // Plain GET with a 10 s connect timeout and a 15 s read timeout. It follows redirects,
        // sends a mobile browser User-Agent and asks for English.
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(15_000);
        c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 Chrome/120 Mobile Safari/537.36");
        c.setRequestProperty("Accept-Language", "en");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // getInputStream throws an IOException for error statuses, so a 404 or 500 reaches callers
        // as a failed read.
        try (InputStream in = c.getInputStream()) {
            byte[] b = new byte[16384];
            int n;
            // Stops once more than 2,500,000 bytes are held. The last buffer is kept whole, so up
            // to 16,384 bytes more can be kept, for example 2,490,000 + 16,384 = 2,506,384.
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
                if (out.size() > 2_500_000) break;
            }
        }
        // The body is decoded as UTF-8 whatever charset the page declares.
        return out.toString("UTF-8");
    }

    /** Text lines only, boring stuff (times, view counts, nav) removed, so diffs stay meaningful. */
    static List<String> lines(String html) {
        // The order of steps matters. Whole script, style and chrome elements are dropped first,
        // with \1 requiring the same closing tag. Comments go next. Block tags then become
        // newlines before all remaining tags become spaces; without the newline step the page
        // would collapse into one line. Only a handful of entities are decoded.
        String s = html.replaceAll("(?is)<(script|style|noscript|svg|iframe|nav|footer|header|aside)[^>]*>.*?</\\1>", " ")
                .replaceAll("(?s)<!--.*?-->", " ")
                .replaceAll("(?i)</?(p|div|br|li|tr|h[1-6]|section|article|ul|ol|table)[^>]*>", "\n")
                .replaceAll("(?s)<[^>]+>", " ")
                .replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<")
                .replace("&gt;", ">").replace("&#39;", "'").replace("&quot;", "\"");
        List<String> out = new ArrayList<>();
        Pattern noise = Pattern.compile("(?i)(\\b\\d{1,2}:\\d{2}(:\\d{2})?\\b|\\b\\d+\\s*(seconds?|minutes?|hours?|days?|mins?|hrs?)\\s+ago\\b|\\b(views?|likes?|comments?|shares?|visitors?|online now)\\b|cookie|advertis|sponsored|copyright|©)");
        for (String raw : s.split("\n")) {
            String t = raw.replaceAll("\\s+", " ").trim();
            // Length is measured after whitespace is collapsed, so lines from 4 to 400 characters
            // survive.
            if (t.length() < 4 || t.length() > 400) continue;
            if (noise.matcher(t).find()) continue;
            // Keeps only the first occurrence of each line and at most 500 lines, so the diff
            // compares sets of distinct lines in page order.
            if (out.size() < 500 && !out.contains(t)) out.add(t);
        }
        return out;
    }

    /** Best-effort price from schema.org or OpenGraph data. */
    static String price(String html) {
        Matcher m = Pattern.compile("\"price\"\\s*:\\s*\"?([0-9][0-9.,]*)").matcher(html);
        if (m.find()) return m.group(1);
        m = Pattern.compile("product:price:amount\"\\s+content=\"([0-9.,]+)").matcher(html);
        if (m.find()) return m.group(1);
        return "";
    }

    /**
     * Refuses pages curUrl rejects, then deduplicates by exact URL string, so a URL differing only
     * by a trailing slash or query counts as a new watch.
     */
    void watchCurrent() {
        String u = curUrl();
        if (u == null) {
            toast("Open a normal web page first. Incognito and non-web pages can't be watched.");
            return;
        }
        JSONArray a = activity.arr("watches");
        for (int i = 0; i < a.length(); i++)
            if (a.optJSONObject(i).optString("url").equals(u)) {
                toast("Already watching this page");
                watches();
                return;
            }
        // The title is read on the UI thread before the fetch, falling back to the URL.
        String title = activity.tab().title == null ? u : activity.tab().title;
        toast("Saving a snapshot...");
        // Fetching and parsing run off the main thread. Only the append and save go back to the UI
        // thread, and they are skipped if Private World became active during the fetch.
        new Thread(() -> {
            try {
                String html = fetchHtml(u);
                List<String> l = lines(html);
                String p = price(html);
                activity.runOnUiThread(() -> {
                    if (activity.privateWorldActive) return;
                    try {
                        // The first snapshot has identical creation and last-check times and
                        // starts unchanged. The entry is appended to the array read before the
                        // fetch began.
                        a.put(new JSONObject().put("url", u).put("title", title).put("lines", new JSONArray(l))
                                .put("price", p).put("t", System.currentTimeMillis())
                                .put("last", System.currentTimeMillis()).put("changed", false));
                        activity.save("watches", a);
                        toast("Watching. " + l.size() + " lines saved. Pages that need a login can't be checked.");
                    } catch (Exception ignored) {
                    }
                });
            } catch (Exception e) {
                // Only the exception class is shown, for example SocketTimeoutException or
                // FileNotFoundException for a missing page.
                activity.runOnUiThread(() -> toast("Could not read the page: " + e.getClass().getSimpleName()));
            }
        }).start();
    }

    /** Diffs a fresh fetch against the saved snapshot: added lines, removed lines and price. */
    boolean check(JSONObject w) throws Exception {
        String html = fetchHtml(w.optString("url"));
        List<String> now = lines(html);
        String p = price(html);
        JSONArray old = w.optJSONArray("lines");
        List<String> was = new ArrayList<>();
        for (int i = 0; i < old.length(); i++) was.add(old.optString(i));
        JSONArray added = new JSONArray(), removed = new JSONArray();
        for (String s : now) if (!was.contains(s) && added.length() < 40) added.put(s);
        for (String s : was) if (!now.contains(s) && removed.length() < 40) removed.put(s);
        // A price change counts only when both prices are known and differ. For example, "49.99"
        // to "44.99" counts, while "49.99" to "" does not.
        boolean priceChanged = !p.isEmpty() && !w.optString("price").isEmpty()
                && !p.equals(w.optString("price"));
        // "last" is updated even when no change is reported, so a quiet check still records its
        // time once saved.
        w.put("last", System.currentTimeMillis());
        // At least two line changes are needed unless the price changed. A single added line alone
        // returns false, while one added and one removed line returns true.
        if (added.length() + removed.length() < 2 && !priceChanged) return false;
        w.put("diff", new JSONObject().put("added", added).put("removed", removed)
                .put("oldPrice", w.optString("price")).put("newPrice", p)
                .put("t", System.currentTimeMillis()));
        w.put("changed", true);
        // The new lines become the baseline for the next diff. An empty price keeps the old one,
        // so the next comparison still has a value.
        w.put("lines", new JSONArray(now));
        if (!p.isEmpty()) w.put("price", p);
        return true;
    }

    /** Puts what check() wrote into "watches" as stored now, so changes made meanwhile stay. */
    JSONObject saveCheck(JSONObject w, boolean changed) {
        JSONArray fresh = activity.arr("watches");
        for (int i = 0; i < fresh.length(); i++) {
            JSONObject f = fresh.optJSONObject(i);
            if (f == null || !f.optString("url").equals(w.optString("url"))) continue;
            try {
                f.put("last", w.optLong("last"));
                if (changed) f.put("diff", w.opt("diff")).put("changed", true).put("lines", w.opt("lines")).put("price", w.optString("price"));
            } catch (Exception ignored) { }
            activity.save("watches", fresh);
            return f;
        }
        return null;
    }

    /**
     * Does nothing in Private World. quiet hides the "no watches", "checking" and "no changes"
     * toasts, but a change count is always announced.
     */
    void checkAll(boolean quiet) {
        if (activity.privateWorldActive) return;
        JSONArray a = activity.arr("watches");
        if (a.length() == 0) {
            if (!quiet) toast("No watched pages");
            return;
        }
        if (!quiet) toast("Checking " + a.length() + " pages...");
        new Thread(() -> {
            int changed = 0, failed = 0;
            // read marks entries that were actually checked, and hit holds each result. Paused or
            // failed entries stay false, so saveCheck is never called for them.
            boolean[] read = new boolean[a.length()], hit = new boolean[a.length()];
            for (int i = 0; i < a.length(); i++)
                try {
                    // Paused watches are skipped without counting as failures.
                    if (!a.optJSONObject(i).optBoolean("paused")) { hit[i] = check(a.optJSONObject(i)); read[i] = true; if (hit[i]) changed++; }
                } catch (Exception e) {
                    failed++;
                }
            // The watch objects were changed in place on this thread, and what check() wrote goes
            // into the list as stored now. Nothing is saved if Private World became active during
            // the run.
            int ch = changed, fl = failed;
            // Results are applied on the UI thread, where the store is also written by the
            // dialogs.
            activity.runOnUiThread(() -> {
                if (activity.privateWorldActive) return;
                for (int i = 0; i < a.length(); i++) if (read[i]) saveCheck(a.optJSONObject(i), hit[i]);
                if (ch > 0) toast(ch + " watched page(s) changed. Open Settings > Watched pages.");
                else if (!quiet) toast("No changes" + (fl > 0 ? " (" + fl + " pages could not be read)" : ""));
            });
        }).start();
    }

    /* Foreground re-check on the main looper while the app is open. */
    boolean loop;
    Handler handler;

    /**
     * Starts only when the "watchPage" labs flag is on. The first run is after 5 minutes and later
     * runs follow every 30 minutes. While the flag is off or the list is empty, a run skips the
     * check but still reschedules. checkAll does its fetching on its own thread, so the main
     * looper is not blocked.
     */
    void startLoop() {
        if (loop || !activity.labs().on("watchPage")) return;
        loop = true;
        handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!loop) return;
                if (activity.arr("watches").length() > 0 && activity.labs().on("watchPage")) checkAll(true);
                handler.postDelayed(this, 30 * 60 * 1000L);
            }
        }, 5 * 60 * 1000L);
    }

    /**
     * Lists watches with "CHANGED:" in front of entries whose flag is set, plus entry points to
     * watch the current page and to check all.
     */
    void watches() {
        if (activity.privateWorldActive) {
            activity.unavailableFeature("Normal saved activity",
                    "Return to Normal Mode to use this normal-world tool.");
            return;
        }
        JSONArray a = activity.arr("watches");
        LinearLayout body = activity.mbody();
        Dialog d = activity.mpage("Watched pages", body);
        body.addView(activity.tv("Rabex Browser re-reads these pages while the app is open (about every 30 "
                + "minutes) or when you tap Check now. It reads the public page without your login, ignores "
                + "times and counters, and only reports real text changes. Nothing is sent anywhere else.",
                13, activity.cSub()));
        body.addView(activity.mrow("Watch the current page", null, () -> {
            d.dismiss();
            watchCurrent();
        }));
        body.addView(activity.mrow("Check all now", null, () -> {
            d.dismiss();
            checkAll(false);
        }));
        for (int i = 0; i < a.length(); i++) {
            JSONObject w = a.optJSONObject(i);
            int idx = i;
            body.addView(activity.mrow(
                    (w.optBoolean("changed") ? "CHANGED: " : "") + w.optString("title"),
                    activity.hostOf(w.optString("url")) + " - checked " + when(w.optLong("last")),
                    () -> activity.ab().setItems(new String[]{"What changed", "Open page", "Check this now", "Mark as seen", "Stop watching"}, (x, y) -> {
                        if (y == 0) {
                            // Shows the last stored diff, which persists after "Mark as seen"
                            // because that step only clears the flag.
                            JSONObject diff = w.optJSONObject("diff");
                            if (diff == null) {
                                toast("No change seen yet");
                                return;
                            }
                            StringBuilder s = new StringBuilder("Changed " + when(diff.optLong("t")) + "\n");
                            // A price line appears only when the new price is known and differs.
                            // An unknown old price prints "?", for example "? -> 19.99" when lines
                            // changed on a page that had no earlier price.
                            if (!diff.optString("newPrice").isEmpty()
                                    && !diff.optString("oldPrice").equals(diff.optString("newPrice")))
                                s.append("\nPrice: ")
                                        .append(diff.optString("oldPrice").isEmpty() ? "?" : diff.optString("oldPrice"))
                                        .append(" -> ").append(diff.optString("newPrice")).append('\n');
                            JSONArray ad = diff.optJSONArray("added"), rm = diff.optJSONArray("removed");
                            s.append("\nREMOVED (before):\n");
                            for (int j = 0; j < rm.length(); j++) s.append("- ").append(rm.optString(j)).append('\n');
                            s.append("\nADDED (now):\n");
                            for (int j = 0; j < ad.length(); j++) s.append("+ ").append(ad.optString(j)).append('\n');
                            PlainPopupCard.present(activity, activity.ab(), w.optString("title"), s.toString())
                                    .setPositiveButton("OK", null).show();
                        } else if (y == 1) {
                            d.dismiss();
                            activity.openInNewTab(w.optString("url"), false);
                        } else if (y == 2) {
                            toast("Checking...");
                            // Checks this one watch in the background. saveCheck then merges the
                            // result into the stored list on the UI thread.
                            new Thread(() -> {
                                boolean ch;
                                try {
                                    ch = check(w);
                                } catch (Exception e) {
                                    activity.runOnUiThread(() -> toast("Could not read the page"));
                                    return;
                                }
                                activity.runOnUiThread(() -> { saveCheck(w, ch); toast(ch ? "Changed. Tap the page to see what." : "No change"); });
                            }).start();
                        } else if (y == 3) {
                            try {
                                // Clears only the flag on this entry of a, then saves a and
                                // redraws.
                                w.put("changed", false);
                                activity.save("watches", a);
                                d.dismiss();
                                watches();
                            } catch (Exception ignored) {
                            }
                        } else {
                            // Removes by list position and redraws, so the other rows' indexes are
                            // rebuilt.
                            a.remove(idx);
                            activity.save("watches", a);
                            d.dismiss();
                            watches();
                        }
                    }).show()));
        }
        d.show();
    }

    /* ============ Product info and comparison ============ */

    /** Structured product facts only, straight from schema.org or OpenGraph. */
    JSONObject product(JSONObject meta) {
        JSONObject out = new JSONObject();
        try {
            JSONArray ld = meta.optJSONArray("ld");
            if (ld != null) for (int i = 0; i < ld.length() && !out.has("name"); i++) {
                // Each ld entry is raw JSON text. A malformed block jumps to the outer catch,
                // which returns the fields found so far without "site".
                Object o = new JSONTokener(ld.optString(i)).nextValue();
                findProduct(o, out);
            }
            if (!out.has("name") && "product".equalsIgnoreCase(meta.optString("ogType"))) out.put("name", meta.optString("title"));
            if (!out.has("price") && !meta.optString("price").isEmpty()) {
                out.put("price", meta.optString("price"));
                if (!meta.optString("currency").isEmpty()) out.put("currency", meta.optString("currency"));
            }
            if (!out.has("name") && out.length() > 0) out.put("name", meta.optString("title"));
            out.put("site", meta.optString("site"));
        } catch (Exception ignored) {
        }
        return out;
    }

    void findProduct(Object o, JSONObject out) throws Exception {
        if (o instanceof JSONArray) {
            JSONArray arr = (JSONArray) o;
            for (int i = 0; i < arr.length() && !out.has("name"); i++) findProduct(arr.get(i), out);
            return;
        }
        if (!(o instanceof JSONObject)) return;
        JSONObject ob = (JSONObject) o;
        if (ob.has("@graph")) {
            findProduct(ob.get("@graph"), out);
            if (out.has("name")) return;
        }
        String type = ob.optString("@type");
        if (ob.optJSONArray("@type") != null) type = ob.optJSONArray("@type").toString();
        if (!type.contains("Product")) return;
        // A Product node without a name still sets "name" to an empty string, which stops the
        // search in the callers' loops.
        out.put("name", ob.optString("name"));
        Object brand = ob.opt("brand");
        if (brand instanceof JSONObject) out.put("brand", ((JSONObject) brand).optString("name"));
        else if (brand instanceof String) out.put("brand", brand);
        if (ob.has("sku")) out.put("sku", ob.optString("sku"));
        Object offers = ob.opt("offers");
        // Only the first offer of an offers array is read.
        JSONObject offer = offers instanceof JSONArray ? ((JSONArray) offers).optJSONObject(0)
                : offers instanceof JSONObject ? (JSONObject) offers : null;
        if (offer != null) {
            if (offer.has("price")) out.put("price", offer.optString("price"));
            else if (offer.has("lowPrice")) out.put("price", offer.optString("lowPrice"));
            if (offer.has("priceCurrency")) out.put("currency", offer.optString("priceCurrency"));
            if (offer.has("availability")) out.put("availability", offer.optString("availability").replaceAll(".*/", ""));
            Object seller = offer.opt("seller");
            if (seller instanceof JSONObject) out.put("seller", ((JSONObject) seller).optString("name"));
        }
        JSONObject agg = ob.optJSONObject("aggregateRating");
        if (agg != null) {
            out.put("rating", agg.optString("ratingValue"));
            // reviewCount is used first, with ratingCount as the fallback.
            out.put("reviews", agg.optString("reviewCount", agg.optString("ratingCount")));
        }
    }

    /**
     * One "Label: value" line per ROWS entry, in ROWS order. Empty or absent values read "Not
     * available on this page".
     */
    String formatProduct(JSONObject p) {
        StringBuilder s = new StringBuilder();
        for (String[] row : ROWS)
            s.append(row[1]).append(": ").append(p.optString(row[0]).isEmpty() ? "Not available on this page"
                    : p.optString(row[0])).append('\n');
        return s.toString();
    }

    /**
     * Pairs of JSON key and display label. formatProduct and showCompare both use them, so the
     * card and the comparison list the same nine fields in the same order.
     */
    static final String[][] ROWS = {
            {"name", "Product"}, {"brand", "Brand"}, {"price", "Price"}, {"currency", "Currency"},
            {"availability", "Availability"}, {"rating", "Rating"}, {"reviews", "Reviews"},
            {"seller", "Seller"}, {"sku", "SKU"},
    };

    /**
     * Reads page metadata asynchronously from the current tab's WebView. A result with no name
     * shows an explanation card instead of guessing.
     */
    void productInfo() {
        String u = curUrl();
        if (u == null || activity.tab().wv == null) {
            toast("Open a normal web page first");
            return;
        }
        new BrowserEngine.WebViewEngine(activity.tab().wv).getPageMetadata(meta -> {
            JSONObject p = product(meta);
            if (!p.has("name")) {
                PlainPopupCard noData = new PlainPopupCard(activity, "No product found");
                noData.row("info", "No readable product data", "This page does not publish product data that Rabex Browser can read.").note("Nothing is guessed.");
                noData.builder.setPositiveButton("OK", null);
                noData.show();
                return;
            }
            PlainPopupCard.present(activity, activity.ab(), "Product on this page",
                    formatProduct(p) + "\nRead from the page's own product data. Shipping, variants and "
                            + "price history are not available.")
                    .setPositiveButton("Price watch", (x, y) -> watchCurrent())
                    .setNeutralButton("Save as note", (x, y) -> {
                        try {
                            JSONArray a = activity.arr("notes");
                            // The note is appended to the separate "notes" store. Its id and time
                            // both come from the current clock, and the text ends with the page
                            // URL.
                            a.put(new JSONObject().put("title", "Product: " + p.optString("name"))
                                    .put("text", formatProduct(p) + "\n" + u).put("url", u)
                                    .put("t", System.currentTimeMillis()).put("id", System.currentTimeMillis()));
                            activity.save("notes", a);
                            toast("Saved to Notes");
                        } catch (Exception ignored) {
                        }
                    }).setNegativeButton("Close", null).show();
        });
    }

    /**
     * Only non-incognito tabs with a live WebView on an http(s) page qualify. Tabs without a
     * WebView are left out, and labels fall back to the host.
     */
    void compareTabs() {
        ArrayList<MainActivity.Tab> eligible = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        for (MainActivity.Tab t : activity.tabs)
            if (!t.incognito && t.wv != null && t.wv.getUrl() != null && t.wv.getUrl().startsWith("http")) {
                eligible.add(t);
                labels.add(t.title == null || t.title.isEmpty() ? activity.hostOf(t.wv.getUrl()) : t.title);
            }
        if (eligible.size() < 2) {
            toast("Open at least two web pages in tabs first (tabs that are asleep are not read)");
            return;
        }
        boolean[] picked = new boolean[eligible.size()];
        // The multi-choice listener keeps picked in step with the checkboxes, which all start
        // unchecked.
        activity.ab().setTitle("Compare which tabs?")
                .setMultiChoiceItems(labels.toArray(new String[0]), picked, (x, w, c) -> picked[w] = c)
                .setPositiveButton("Compare", (x, y) -> {
                    ArrayList<MainActivity.Tab> chosen = new ArrayList<>();
                    for (int i = 0; i < picked.length; i++) if (picked[i]) chosen.add(eligible.get(i));
                    if (chosen.size() < 2) {
                        toast("Pick at least two tabs");
                        return;
                    }
                    // Metadata requests run in parallel. facts keeps the selection order whatever
                    // order the callbacks return in. The one-element counter lets the lambdas
                    // count down, and the comparison opens only when the last callback arrives.
                    JSONObject[] facts = new JSONObject[chosen.size()];
                    int[] left = {chosen.size()};
                    for (int i = 0; i < chosen.size(); i++) {
                        int idx = i;
                        new BrowserEngine.WebViewEngine(chosen.get(i).wv).getPageMetadata(meta -> {
                            facts[idx] = product(meta);
                            try {
                                // Underscore keys are not in ROWS, so they label the pages without
                                // being compared.
                                facts[idx].put("_url", chosen.get(idx).wv.getUrl());
                                facts[idx].put("_title", meta.optString("title"));
                            } catch (Exception ignored) {
                            }
                            if (--left[0] == 0) showCompare(facts);
                        });
                    }
                }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Lists each page with its title and host, then one block per ROWS field with every page's
     * value, then the differences.
     */
    void showCompare(JSONObject[] f) {
        StringBuilder s = new StringBuilder();
        int n = 0;
        for (JSONObject j : f) {
            n++;
            s.append("[").append(n).append("] ").append(j.optString("_title")).append("\n    ")
                    .append(activity.hostOf(j.optString("_url"))).append('\n');
            if (!j.has("name")) s.append("    No product data on this page\n");
        }
        s.append('\n');
        for (String[] row : ROWS) {
            s.append(row[1]).append('\n');
            for (int i = 0; i < f.length; i++)
                s.append("  [").append(i + 1).append("] ").append(f[i].optString(row[0]).isEmpty()
                        ? "Not available on this page" : f[i].optString(row[0])).append('\n');
        }
        s.append("\nDifferences\n");
        int different = 0;
        for (String[] row : ROWS) {
            Set<String> values = new HashSet<>();
            // Only non-empty values are collected, so a field counts as different only when two
            // pages publish different values. For example, prices "19.99" and "21.00" differ, but
            // "19.99" and a missing price do not.
            for (JSONObject j : f) if (!j.optString(row[0]).isEmpty()) values.add(j.optString(row[0]));
            if (values.size() > 1) {
                s.append("- ").append(row[1]).append(" differs\n");
                different = 1;
            }
        }
        if (different == 0) s.append("- None found in the data available\n");
        String text = s.toString();
        PlainPopupCard.present(activity, activity.ab(), "Comparison",
                text + "\nValues come only from each page's own product data. Missing means the page did not publish it.")
                .setPositiveButton("Share", (x, y) -> activity.shareText("Comparison", text))
                .setNegativeButton("Close", null).show();
    }

}
