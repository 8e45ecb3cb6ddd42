/*
 * Builds the Knowledge search page and one shared refresh runnable that the query box, the type
 * picker, row removal and index rebuilds all rerun. Each refresh bumps a sequence number, queries
 * KnowledgeDb on the WORK thread and posts the rows back; only the newest run draws. Opening the
 * page first checks whether the index must be refilled from the saved history and bookmarks lists.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Knowledge Search: full-text search of the on-device knowledge index (KnowledgeDb) of visited and
 * bookmarked pages. Database work runs on one background thread; results reach the UI through
 * activity.ui and are dropped when a newer search has started.
 */
final class KnowledgeSearchUi {
    /**
     * Parallel to KINDS: the type picker's index selects a label here and a kind filter there.
     */
    static final String[] TYPES = {"All", "Bookmarks", "History"};
    /**
     * A null kind means no filter, so "All" keeps every row.
     */
    static final String[] KINDS = {null, KnowledgeDb.KIND_BOOKMARK, KnowledgeDb.KIND_HISTORY};
    /**
     * One thread runs searches, removals and rebuilds in submission order, so a search queued
     * after a rebuild sees the cleared and refilled index.
     */
    static final ExecutorService WORK = Executors.newSingleThreadExecutor();

    /** Checked again in every callback: private mode, incognito, the lock or a pause can start while the page is open. */
    static boolean normal(MainActivity a) {
        return !a.privateWorldActive && !a.tab().incognito && !a.lockShowing && !a.motionPaused;
    }

    static void show(MainActivity a) {
        // Only the private world gets an explanation; the other non-normal states return silently.
        if (a.privateWorldActive) {
            a.unavailableFeature("Normal saved activity", "Return to Normal Mode to use this normal-world tool.");
            return;
        }
        if (!normal(a)) return;
        KnowledgeDb db = KnowledgeDb.get(a);
        LinearLayout body = a.mbody();
        Dialog d = a.mpage("Knowledge search", body);
        body.addView(a.tv("Searches the titles and addresses of pages you visited and bookmarked, indexed on this phone. "
                + "Incognito and private pages are never indexed. Nothing leaves the device.", 12f, a.cSub()));
        EditText query = a.searchBox("Search your history and bookmarks");
        body.addView(query);
        // One-element arrays let the lambdas change the selected type index and the search
        // sequence.
        int[] type = {0}, seq = {0};
        TextView meta = a.tv("", 12f, a.cSub());
        LinearLayout results = new LinearLayout(a);
        results.setOrientation(LinearLayout.VERTICAL);
        // Held in an array so the runnable can post itself again after a row is removed.
        Runnable[] refresh = new Runnable[1];
        refresh[0] = () -> {
            if (!normal(a)) return;
            String q = query.getText().toString();
            // Query, type and sequence are captured now, so a later edit cannot change what this
            // run searches or reports.
            int k = type[0], mine = ++seq[0];
            WORK.execute(() -> {
                // Kind is filtered after the LIMIT, so more rows are fetched than shown.
                List<KnowledgeDb.Result> found = new ArrayList<>();
                // Example: with Bookmarks chosen, only bookmark rows among the first 300 matches
                // count, and at most 100 of them are kept.
                for (KnowledgeDb.Result r : db.search(q, 300))
                    if (found.size() < 100 && (KINDS[k] == null || KINDS[k].equals(r.kind))) found.add(r);
                int total = db.count();
                a.ui.post(() -> {
                    // A newer keystroke has moved seq past mine, so this older answer is dropped.
                    if (mine != seq[0] || !normal(a)) return;
                    results.removeAllViews();
                    // When buildMatch gives no match expression for the text, the index size is
                    // shown instead of a result count.
                    meta.setText(TYPES[k] + " | " + (KnowledgeDb.buildMatch(q) == null
                            ? total + " pages indexed. Type a word to search."
                            : found.size() + (found.size() == 1 ? " result" : " results")));
                    for (KnowledgeDb.Result r : found) {
                        String title = r.title == null || r.title.isEmpty() ? r.url : r.title;
                        String sub = (KnowledgeDb.KIND_BOOKMARK.equals(r.kind) ? "Bookmark" : "History") + " · " + a.hostOf(r.url)
                                + (r.savedAt > 0 ? " · " + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(r.savedAt)) : "");
                        results.addView(a.mrow(title, sub, () -> a.ab().setTitle(title)
                                .setItems(new String[]{"Open in new tab", "Remove from index"}, (x, w) -> {
                                    if (!normal(a)) return;
                                    // The row is removed on the worker thread, then the list is
                                    // searched again so it shows the change.
                                    if (w == 0) { d.dismiss(); a.openInNewTab(r.url, false); }
                                    else WORK.execute(() -> { db.remove(r.kind, r.url); a.ui.post(refresh[0]); });
                                }).show()));
                    }
                });
            });
        };
        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Every edit starts a search; answers overtaken by a later edit are dropped by the
            // sequence check.
            @Override public void afterTextChanged(Editable s) { refresh[0].run(); }
        });
        body.addView(a.mrow("Type", "All, bookmarks or history", () -> a.ab().setTitle("Type")
                .setItems(TYPES, (x, w) -> { type[0] = w; refresh[0].run(); }).show()));
        body.addView(a.mrow("Rebuild index", "From your saved history and bookmarks", () -> {
            if (normal(a)) rebuild(a, db, refresh[0]);
        }));
        body.addView(a.mrow("Index settings", "Pause indexing or leave out types", () -> { d.dismiss(); a.t16().knowledgeLegacy(); }));
        body.addView(meta);
        body.addView(results);
        d.show();
        // A schema change empties the index and flags it; an empty index is filled from saved data.
        WORK.execute(() -> {
            // Read on the worker thread, since both calls touch the database.
            boolean fill = db.needsReindex() || db.count() == 0;
            a.ui.post(() -> { if (fill && normal(a)) rebuild(a, db, refresh[0]); else refresh[0].run(); });
        });
    }

    /**
     * Replaces the index with the saved "history" and "bookmarks" lists. The lists are read on the
     * UI thread; KnowledgeDb.index still applies the on/off switch and the type exclusions.
     */
    static void rebuild(MainActivity a, KnowledgeDb db, Runnable done) {
        JSONArray history = a.arr("history"), bookmarks = a.arr("bookmarks");
        WORK.execute(() -> {
            try {
                // The needs-reindex flag is cleared only after both lists are added, so a failure
                // part way leaves it set and the next opening rebuilds again.
                db.clearAll();
                add(db, KnowledgeDb.KIND_HISTORY, history);
                add(db, KnowledgeDb.KIND_BOOKMARK, bookmarks);
                db.clearNeedsReindex();
            } catch (Exception ignored) { }
            // Posted whether or not the rebuild threw, so the page always refreshes.
            a.ui.post(done);
        });
    }

    static void add(KnowledgeDb db, String kind, JSONArray items) {
        for (int i = 0; i < items.length(); i++) {
            JSONObject o = items.optJSONObject(i);
            // Entries that are not objects are skipped; a missing "t" passes 0.
            if (o != null) db.index(kind, o.optString("title"), o.optString("url"), "", o.optLong("t", 0));
        }
    }
}
