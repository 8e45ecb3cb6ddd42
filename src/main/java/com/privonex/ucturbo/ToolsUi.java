/*
 * Builds the storage, cleanup, automation and search dialog pages from the host activity's view
 * helpers and the shared download engine. The legacy storage page measures space with StatFs,
 * MediaStore size sums and recursive folder walks. Cleanup turns download records and the cache
 * into selectable candidates, runs only the checked ones after a confirmation popup, then rebuilds
 * itself. Search filters tabs, notes, bookmarks, history, downloads and MediaStore rows by a
 * lowercased substring. The shared cat field, set by search(pin, q), limits which sections run()
 * fills.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// 저장공간 화면(용량 바/분류/비운 곳) + 자동화 규칙 + 스마트 검색.
public class ToolsUi {
    /**
     * Host activity that supplies every view, dialog, colour, JSON array and tab used here.
     */
    final MainActivity a;
    /**
     * Shared engine instance from DlEngine.get, read for the download list and used for removals.
     */
    final DlEngine dl;
    ToolsUi(MainActivity a) { this.a = a; dl = DlEngine.get(a); }

    // recursive byte count of a file or folder
    static long dirSize(File f) {
        // Returns 0 for a null or missing path and a plain file's length for a file. A folder sums
        // its children recursively, and one that cannot be listed (listFiles null) adds 0.
        // Example: a folder holding files of 10 and 30 bytes plus an empty subfolder gives 40.
        long sum = 0;
        if (f == null || !f.exists()) return sum;
        if (f.isFile()) return f.length();
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) sum += dirSize(k);
        return sum;
    }

    // empties a cache folder but leaves the WebView's own folders in place
    static void wipeCache(File dir) {
        if (dir == null) return;
        // Only top-level entries are checked, so the two WebView folders survive while same-named
        // folders deeper down are deleted. The cache folder itself is kept because wipe runs on
        // its children only.
        File[] kids = dir.listFiles();
        if (kids != null) for (File k : kids)
            if (!k.getName().equals("WebView") && !k.getName().equals("org.chromium.android_webview"))
                wipe(k, true);
    }

    /**
     * Deletes depth-first because File.delete cannot remove a non-empty folder. With self false
     * the folder is emptied but kept. Delete results are ignored, so a file that cannot be removed
     * stays silently.
     */
    static void wipe(File f, boolean self) {
        if (f == null || !f.exists()) return;
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) wipe(k, true);
        if (self) f.delete();
    }

    long cacheSize() {
        // A null external cache dir adds 0 through dirSize's null check.
        return dirSize(a.getCacheDir()) + dirSize(a.getExternalCacheDir());
    }

    // sum of _size over the matching rows, -1 when the query fails
    long queryOwn(Uri uri, String sel, String[] args) {
        // A null cursor sums to 0, while any thrown error yields -1, so callers can tell "could
        // not measure" apart from "nothing there". try-with-resources closes the cursor on both
        // paths.
        try (Cursor c = a.getContentResolver().query(uri, new String[]{"_size"}, sel, args, null)) {
            long sum = 0;
            while (c != null && c.moveToNext()) sum += c.getLong(0);
            return sum;
        } catch (Throwable t) {
            return -1;
        }
    }

    // ── live storage center
    void storage() {
        // Opens StorageCenter; storageLegacy below is the older page and is reached separately.
        new StorageCenter(a).show();
    }

    void offline() {
        OfflineCenter.show(a);
    }

    // the previous storage page
    void storageLegacy() {
        // Each call builds a new page from current measurements; nothing is cached between
        // openings.
        LinearLayout root = a.mbody();
        Dialog dg = a.mpage("Storage", root);

        StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
        long total = fs.getTotalBytes(), free = fs.getAvailableBytes(), used = total - free;
        root.addView(a.tv(DlEngine.size(used) + " used of " + DlEngine.size(total), 17, a.cText()));
        ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        // Progress is in tenths of a percent, and Math.max keeps a zero total from dividing by
        // zero. Example: 30 GB used of 64 GB gives 30*1000/64 = 468.
        bar.setProgress((int) (used * 1000L / Math.max(1, total)));
        // The first tint applies when free space is under a tenth of total: with 64 GB total, 6 GB
        // free qualifies and 7 GB does not.
        bar.getProgressDrawable().setColorFilter(free < total / 10 ? 0xFFE62117 : 0xFF3F5BFF,
                PorterDuff.Mode.SRC_IN);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, a.dp(6));
        bp.topMargin = a.dp(8);
        root.addView(bar, bp);
        root.addView(a.tv(DlEngine.size(free) + " free", 13, a.cSub()));

        // 분류 — 실측이 안 되면 기록된 완료 항목 크기를 '(tracked)'로 표기 (비공개 항목 제외)
        long recAll = 0;
        // Fallback total for the downloads row: recorded sizes of status 3, non-private items.
        // Math.max stops a negative total from lowering the sum.
        for (DlCore.Item it : dl.all()) if (it.status == 3 && !it.priv)
            recAll += Math.max(0, it.total);
        // 내 폴더 실측(앱이 만든 것만)
        long publicBytes = -1, vidBytes = -1;
        // MediaStore.Downloads and relative_path need API 29. Below that, publicBytes stays -1 and
        // the row shows the tracked sum.
        if (Build.VERSION.SDK_INT >= 29)
            publicBytes = queryOwn(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                    "relative_path LIKE ?", new String[]{"Download/Rabex Browser%"});
        // Without media permission vidBytes stays -1, and the row asks for access instead of
        // showing a size.
        if (a.hasMediaPerm())
            vidBytes = queryOwn(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null);

        root.addView(a.msec("Breakdown"));
        root.addView(row("Rabex Browser downloads folder",
                publicBytes >= 0 ? DlEngine.size(publicBytes) : DlEngine.size(recAll) + " (tracked)"));
        root.addView(row("Videos on phone",
                vidBytes >= 0 ? DlEngine.size(vidBytes) : "Allow video access in RABEX Player"));
        // These three folders under the app's files dir are measured directly by walking the disk.
        root.addView(row("Private files", DlEngine.size(dirSize(new File(a.getFilesDir(), "private")))));
        root.addView(row("Active download working bytes", DlEngine.size(dirSize(new File(a.getFilesDir(), "dl")))));
        root.addView(row("Retained stream recovery (no automatic cleanup)",
                DlEngine.size(dirSize(new File(a.getFilesDir(), "stream-recovery")))));
        long cache = cacheSize();
        root.addView(row("Cache", DlEngine.size(cache)));

        // The confirm popup only wipes on "Clear". Downloads and stored data are untouched because
        // only the cache dirs and WebView caches are cleared.
        root.addView(a.mrow("Clear cache", DlEngine.size(cache), () ->
                PlainPopupCard.present(a, a.ab(), "Clear cache?",
                        "Removes temporary files and the page cache. Your downloads, bookmarks and logins stay.")
                        .setPositiveButton("Clear", (di, w) -> {
                            wipeCache(a.getCacheDir());
                            wipeCache(a.getExternalCacheDir());
                            for (MainActivity.Tab t : a.tabs)
                                if (t.wv != null)
                                    try { t.wv.clearCache(true); } catch (Throwable ignored) {}
                            // The current tab's WebView is also cleared. Each clearCache call is
                            // guarded so one failing WebView does not stop the rest.
                            try { if (a.tab().wv != null) a.tab().wv.clearCache(true); }
                            catch (Throwable ignored) {}
                            // After clearing, this page closes and storage() opens StorageCenter
                            // rather than reopening the legacy page.
                            dg.dismiss();
                            storage();
                        }).setNegativeButton("Cancel", null).show()));
        root.addView(a.mrow("Storage cleanup", null, () -> {
            // theme family 7 keeps this page open underneath
            if (FeatureTheme.family(a) != 7) dg.dismiss();
            cleanup();
        }));
        dg.show();
    }

    /**
     * The key takes all width left over (weight 1), so the value sits at the right edge. Both
     * texts carry the same tag that item() uses.
     */
    View row(String k, String v) {
        LinearLayout r = new LinearLayout(a);
        r.setPadding(0, a.dp(10), 0, a.dp(10));
        TextView key = a.tv(k, 15, a.cText());
        if (PopupGlass.settingsRowRoute(a)) key.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        key.setTag("rabexSettingsInk");
        r.addView(key, new LinearLayout.LayoutParams(0, -2, 1));
        TextView value = a.tv(v, 14, a.cSub());
        value.setTag("rabexSettingsInk");
        r.addView(value);
        return r;
    }

    // ── cleanup candidate: size + exact reason, requires selection and final confirmation
    static class Cand {
        /**
         * size is -1 when unknown and is never counted as zero. on follows the checkbox, and del
         * performs the removal when run.
         */
        String label, sub, sizeText;
        long size; boolean on; Runnable del;
    }

    // Storage cleanup: lists candidates with what deleting each one does; nothing is
    // removed until the user selects it and confirms.
    void cleanup() {
        // Candidates come in dl.all() order. That order decides which copy of a name/size pair
        // counts as the original.
        List<Cand> cands = new ArrayList<>();
        long now = System.currentTimeMillis(); // wall clock
        Set<String> seenNames = new HashSet<>(); // base name (without " (n)" suffix) + size keys already seen
        for (DlCore.Item it : dl.all()) {
            if (it.priv) continue; // private items are never candidates
            // stream items keep their working and final bytes: never a cleanup candidate
            if (!it.streamPlan.isEmpty()) continue;
            // Status 4 items are offered as failed downloads with their partial-data size, removed
            // with remove(id, false).
            if (it.status == 4) {
                DownloadDiscard.Size ps = DownloadDiscard.partial(it);
                cands.add(cand("Failed: " + it.name,
                        "Failed download, partial data " + ps.text(),
                        ps.known ? ps.bytes : -1, ps.text(),
                        () -> dl.remove(it.id, false)));
            } else if (it.status == 3) {
                // Strips a trailing " (n)" while keeping the extension: "clip (2).mp4" becomes
                // "clip.mp4", and "notes (3)" becomes "notes" because Java appends nothing for an
                // unmatched group.
                String base = it.name.replaceAll(" \\(\\d+\\)(\\.[^.]*)?$", "$1");
                // Name and recorded total together form the key, so "clip.mp4" and "clip (1).mp4"
                // of equal total collide while different sizes do not.
                String key = base + "|" + it.total;
                DownloadDiscard.Size fs = DownloadDiscard.finalFile(a, it); // resolved before any removal
                // The first item with a key is never a duplicate candidate. The branches are
                // exclusive, so each item appears at most once, tested as duplicate, then old,
                // then large.
                if (!seenNames.add(key)) {
                    cands.add(cand("Possible duplicate: " + it.name,
                            "Name/size match ONLY, content not verified",
                            fs.known ? fs.bytes : -1, fs.text(),
                            () -> dl.remove(it.id, true)));
                } else if (now - it.completedAt > 90L * 24 * 3600 * 1000) {
                    cands.add(cand("Old: " + it.name, "Downloaded over 90 days ago",
                            fs.known ? fs.bytes : -1, fs.text(), () -> dl.remove(it.id, true)));
                } else if (it.total > 200L * 1024 * 1024) {
                    cands.add(cand("Large: " + it.name, "Over 200 MB",
                            fs.known ? fs.bytes : -1, fs.text(), () -> dl.remove(it.id, true)));
                }
            }
        }
        // Cache as one single candidate
        long cb = cacheSize();
        // The cache appears only when its measured size is above 0, with a known size. Its action
        // clears files and tab WebView caches without reopening any page.
        if (cb > 0) cands.add(cand("Cache", "Temporary files and page cache", cb,
                DlEngine.size(cb), () -> {
                    wipeCache(a.getCacheDir());
                    wipeCache(a.getExternalCacheDir());
                    for (MainActivity.Tab t : a.tabs) if (t.wv != null)
                        try { t.wv.clearCache(true); } catch (Throwable ignored) {}
                }));

        LinearLayout root = a.mbody();
        Dialog dg = a.mpage("Storage cleanup", root);
        root.addView(a.tv("Stream items and recovery are excluded: their working/final bytes are kept and no storage savings are promised. Normal files below are deleted only after exact selection and confirmation. Name/size matches are only candidates; inspect content first. No duplicate safety guarantee.", 12.5f, a.cSub()));
        TextView sumT = a.tv("", 14, a.cText());
        // Final alias so the checkbox and delete lambdas can read the list.
        final List<Cand> fCands = cands;
        final List<CheckBox> boxes = new ArrayList<>();
        if (cands.isEmpty()) root.addView(a.tv("Nothing to clean up right now.", 15, a.cText()));
        for (Cand cnd : cands) {
            CheckBox cb2 = new CheckBox(a);
            cb2.setText(cnd.label + "\n" + cnd.sizeText + "  -  " + cnd.sub);
            cb2.setTextColor(a.cText()); cb2.setTextSize(14);
            // Each toggle recounts every selected candidate. Unknown sizes are counted separately,
            // so a 5 MB item plus an unknown one reads as 2 selected, 5 MB + 1 unknown-size item.
            cb2.setOnCheckedChangeListener((c, v) -> {
                cnd.on = v;
                int n = 0, unknown = 0; long sum = 0;
                for (Cand x : fCands) if (x.on) {
                    n++;
                    if (x.size >= 0) sum += x.size; else unknown++;
                }
                sumT.setText(n + " selected, " + DlEngine.size(sum)
                        + (unknown > 0 ? " + " + unknown + " unknown-size item" + (unknown == 1 ? "" : "s") : ""));
            });
            boxes.add(cb2); root.addView(cb2);
        }
        root.addView(sumT);
        TextView del = a.pbtn("Delete selected");
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-1, a.dp(48));
        dp.topMargin = a.dp(16); root.addView(del, dp);
        // Totals are recomputed from the on flags rather than read from sumT, so the popup matches
        // the current selection.
        del.setOnClickListener(v -> {
            int n = 0, unknown = 0; long sum = 0;
            for (Cand x : fCands) if (x.on) {
                n++;
                if (x.size >= 0) sum += x.size; else unknown++;
            }
            // With nothing selected only a toast shows and no popup opens.
            if (n == 0) { RabexToast.show(a, "Select something first", Toast.LENGTH_SHORT); return; }
            // final confirmation lists exactly the selected items and unknown sizes
            StringBuilder list = new StringBuilder();
            for (Cand x : fCands) if (x.on) list.append("\n").append(x.label).append(" - ").append(x.sizeText);
            PlainPopupCard.present(a, a.ab(), "Delete " + n + " items?",
                    "Permanently attempts removal of exactly these selected items (no recovery copy):" + list
                            + "\nKnown selected size: " + DlEngine.size(sum)
                            + (unknown > 0
                            ? " plus " + unknown + " unknown-size item" + (unknown == 1 ? "" : "s")
                            : "") + ". Unknown size is stated, never shown as zero.")
                    .setPositiveButton("Delete", (di, w) -> {
                        // done counts every attempt. failed counts only thrown exceptions, so a
                        // removal that fails quietly still counts among the attempts.
                        int done = 0, failed = 0;
                        for (Cand x : fCands) if (x.on) {
                            done++;
                            try { x.del.run(); } catch (Throwable t) { failed++; }
                        }
                        RabexToast.show(a, done + " removal attempts, " + failed
                                + " reported errors. Check manager/storage; deletion and freed space are not confirmed.",
                                Toast.LENGTH_LONG);
                        // The page is dismissed and cleanup() runs again, so candidates, sizes and
                        // the cache total are measured afresh.
                        dg.dismiss(); cleanup();
                    }).setNegativeButton("Cancel", null).show();
        });
        dg.show();
    }

    /**
     * on is left false, so every candidate starts unselected.
     */
    Cand cand(String label, String sub, long size, String sizeText, Runnable del) {
        Cand c = new Cand(); c.label = label; c.sub = sub; c.size = size;
        c.sizeText = sizeText; c.del = del; return c;
    }

    void automation() {
        // This page only builds toggles bound to keys such as autoWifi. Nothing in this class acts
        // on them.
        LinearLayout root = a.mbody();
        Dialog dg = a.mpage("Automation", root);
        root.addView(a.tv("Simple rules for your downloads. Each one can be turned on or off. They work while Rabex Browser is running or downloads are active.", 12.5f, a.cSub()));
        root.addView(a.ptog("Wi-Fi connects: resume paused downloads",
                "Resumes downloads that were paused on mobile data by the rule below",
                "autoWifi", false));
        root.addView(a.ptog("Mobile data starts: pause large downloads",
                "Pauses downloads bigger than 100 MB", "autoMobilePause", false));
        root.addView(a.ptog("Charging: start scheduled downloads",
                "Scheduled downloads begin as soon as the charger is connected", "autoCharge", false));
        root.addView(a.ptog("Low storage: stop new downloads",
                "Does not start new downloads when under 500 MB is free", "autoLowStorage", true));
        root.addView(a.ptog("Battery below 20%: reduce downloads",
                "Runs one download at a time with fewer connections (Battery Saver Downloads)",
                "autoBattery", true));
        root.addView(a.msec("Always on"));
        root.addView(a.tv("Finished videos appear in RABEX Player automatically because they are saved in your phone's Downloads folder.", 13, a.cSub()));
        dg.show();
    }

    // ── Network Center ─────────────────
    void network() { a.networkCenter().show(); }

    // ── smart search ──────────────────────
    void search() { search(null, null); }
    /**
     * Pinned search category: null means all sections plus the Go rows. Otherwise it must equal
     * one of "tabs", "notes", "bookmarks", "history", "downloads", "videos" or "files".
     * search(pin, q) overwrites it, and run() reads it on every keystroke.
     */
    String cat;
    void group(LinearLayout root, String name) { root.addView(a.msec(name)); }
    /**
     * Title and subtitle are single-line with end ellipsis. A tap simply runs the callback, and
     * each callback decides whether to dismiss the dialog.
     */
    void item(LinearLayout root, String title, String sub, Runnable on) {
        LinearLayout r = new LinearLayout(a); r.setOrientation(LinearLayout.VERTICAL);
        r.setPadding(0, a.dp(8), 0, a.dp(8));
        TextView titleView = a.tv(title, 14.5f, a.cText());
        if (PopupGlass.settingsRowRoute(a)) titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleView.setTag("rabexSettingsInk");
        titleView.setSingleLine(true); titleView.setEllipsize(TextUtils.TruncateAt.END);
        r.addView(titleView);
        TextView subView = a.tv(sub, 11.5f, a.cSub());
        subView.setTag("rabexSettingsInk");
        subView.setSingleLine(true); subView.setEllipsize(TextUtils.TruncateAt.END);
        r.addView(subView);
        r.setOnClickListener(v -> on.run());
        root.addView(r);
    }
    void search(String pin, String q) {
        // In Private Mode global search must not show normal local data.
        if (a.privateWorldActive) {
            a.unavailableFeature("Normal global search",
                    "Normal history/bookmarks/files are not searched in Private Mode.");
            return;
        }
        // Set before the text watcher can fire, because the prefilled query below already calls
        // run().
        cat = pin;
        LinearLayout root = a.mbody();
        Dialog dg = a.mpage("Search everything", root);
        EditText in = new EditText(a);
        in.setHint("Bookmarks, history, downloads, videos, files");
        in.setSingleLine(true); in.setTextColor(a.cText());
        root.addView(in);
        LinearLayout out = new LinearLayout(a); out.setOrientation(LinearLayout.VERTICAL);
        root.addView(out);
        // Every edit clears and rebuilds the results completely; there is no debounce.
        in.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int af) {}
            public void onTextChanged(CharSequence s, int i, int b, int c) {}
            // The query is trimmed here and lowercased in run(), and every local match lowercases
            // the field before contains().
            public void afterTextChanged(Editable e) { run(e.toString().trim(), out, dg); }
        });
        // setText fires afterTextChanged, so a prefilled query shows results before the dialog
        // appears.
        if (q != null && !q.isEmpty()) in.setText(q);
        // Focus and the keyboard wait for onShow, when the dialog window exists.
        dg.setOnShowListener(d -> { in.requestFocus();
            ((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .showSoftInput(in, 0); });
        dg.show();
    }

    void run(String q, LinearLayout out, Dialog dg) {
        out.removeAllViews();
        // raw keeps the original case for display and for openUrl, while q is lowercased for
        // matching.
        final String raw = q;
        q = q.toLowerCase();
        // Queries shorter than 2 characters show nothing, not even the web row.
        if (q.length() < 2) return;
        // starts at 1: the web search row (or the pinned category) counts as one
        int found = 1;

        if (cat == null) {
            group(out, "Go");
            item(out, "Search the web for \"" + raw + "\"", "Uses your search engine", () -> {
                dg.dismiss(); a.openUrl(raw); });
            // A dotted query without spaces, such as "example.com", also gets an address row. Both
            // rows pass raw to openUrl.
            if (q.contains(".") && !q.contains(" ")) {
                item(out, "Open " + raw, "Open as address", () -> {
                    dg.dismiss(); a.openUrl(raw); });
                found++;
            }
        }
        // Rows counted before the local sections. The final empty-state check ignores them, and
        // with a pinned category this stays 1.
        int goRows = found;
        if (cat == null || cat.equals("tabs")) {
            int n = 0;
            for (int i = 0; i < a.tabs.size(); i++) {
                MainActivity.Tab t = a.tabs.get(i);
                // Incognito tabs are never listed in normal search.
                if (t.incognito) continue;
                String ti = t.title == null ? "" : t.title;
                String u = t.url == null ? "" : t.url;
                if (!ti.toLowerCase().contains(q) && !u.toLowerCase().contains(q)) continue;
                if (n++ == 0) group(out, "Open tabs");
                found++;
                // The loop index is copied so each row's callback keeps its own tab position.
                final int idx = i;
                item(out, ti.isEmpty() ? u : ti, u, () -> {
                    dg.dismiss(); a.showTab(idx); });
            }
        }
        if (cat == null || cat.equals("notes")) {
            JSONArray nts = a.arr("notes");
            int n = 0;
            // Walks from the end of the array backwards and stops after 8 matches. Title and text
            // are joined so a match in either counts.
            for (int i = nts.length() - 1; i >= 0 && n < 8; i--) {
                JSONObject note = nts.optJSONObject(i);
                if (note == null) continue;
                String whole = (note.optString("title") + " " + note.optString("text")).toLowerCase();
                if (!whole.contains(q)) continue;
                if (n++ == 0) group(out, "Notes");
                found++;
                item(out, note.optString("title").isEmpty() ? "(untitled)" : note.optString("title"),
                        note.optString("text").replace('\n', ' '), () -> {
                            dg.dismiss(); a.st().editNote(note, null, null, null); });
            }
        }

        // bookmarks and history
        String[] keys = {"bookmarks", "history"};
        String[] heads = {"Bookmarks", "History"};
        for (int k = 0; k < 2; k++) {
            if (cat != null && !cat.equals(keys[k])) continue;
            JSONArray arr = a.arr(keys[k]);
            int n = 0;
            // Same backward walk and 8-match cap as notes. Each row opens the stored URL.
            for (int i = arr.length() - 1; i >= 0 && n < 8; i--) {
                JSONObject o2 = arr.optJSONObject(i);
                if (o2 == null) continue;
                String t = o2.optString("title"), u = o2.optString("url");
                if (!t.toLowerCase().contains(q) && !u.toLowerCase().contains(q)) continue;
                if (n++ == 0) group(out, heads[k]);
                found++;
                item(out, t.isEmpty() ? u : t, u, () -> { dg.dismiss(); a.openUrl(u); });
            }
        }

        if (cat == null || cat.equals("downloads")) {
            int n = 0;
            for (DlCore.Item it : dl.all()) {
                // Only status 3, non-private downloads are searched.
                if (it.status != 3 || it.priv) continue;
                if (!it.name.toLowerCase().contains(q)) continue;
                if (n++ == 0) group(out, "Downloads");
                // n is raised before this check, so the ninth match adds nothing and ends the
                // loop, leaving at most 8 rows. Opening a download leaves the dialog open.
                if (n > 8) break;
                found++;
                item(out, it.name, DlEngine.size(it.total) + "  " + it.category,
                        () -> a.dl().open(it));
            }
        }

        if ((cat == null || cat.equals("videos")) && a.hasMediaPerm()) {
            try {
                // SQLite LIKE ignores ASCII case here. Newest rows come first, and the loop stops
                // at 8.
                Cursor c = a.getContentResolver().query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                                MediaStore.Video.Media.SIZE},
                        MediaStore.Video.Media.DISPLAY_NAME + " LIKE ?",
                        new String[]{"%" + q + "%"}, MediaStore.Video.Media.DATE_ADDED + " DESC");
                try {
                    int n = 0;
                    while (c != null && c.moveToNext() && n < 8) {
                        long id = c.getLong(0);
                        String nm = c.getString(1);
                        if (n++ == 0) group(out, "Videos");
                        found++;
                        item(out, nm, DlEngine.size(c.getLong(2)), () -> a.playVideo(
                                ContentUris.withAppendedId(
                                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id), nm));
                    }
                } finally { if (c != null) c.close(); }
            } catch (Throwable ignored) {}
        }

        // Needs API 29 for MediaStore.Downloads and RELATIVE_PATH. Only rows whose relative path
        // starts with "Download" match.
        if ((cat == null || cat.equals("files")) && Build.VERSION.SDK_INT >= 29) {
            try {
                Cursor c = a.getContentResolver().query(
                        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Downloads._ID, MediaStore.Downloads.DISPLAY_NAME,
                                MediaStore.Downloads.SIZE, MediaStore.Downloads.MIME_TYPE},
                        MediaStore.Downloads.DISPLAY_NAME + " LIKE ? AND "
                                + MediaStore.Downloads.RELATIVE_PATH + " LIKE ?",
                        new String[]{"%" + q + "%", "Download%"},
                        MediaStore.Downloads.DATE_ADDED + " DESC");
                try {
                    int n = 0;
                    while (c != null && c.moveToNext() && n < 8) {
                        long id = c.getLong(0);
                        String nm = c.getString(1), mt = c.getString(3);
                        if (n++ == 0) group(out, "Files");
                        found++;
                        item(out, nm, DlEngine.size(c.getLong(2)), () -> {
                            try {
                                a.startActivity(new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(
                                                ContentUris.withAppendedId(
                                                        MediaStore.Downloads.EXTERNAL_CONTENT_URI, id),
                                                mt == null ? "*/*" : mt)
                                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                            } catch (Throwable t) { RabexToast.show(a,
                                    "No app can open this", Toast.LENGTH_SHORT); }
                        });
                    }
                } finally { if (c != null) c.close(); }
            } catch (Throwable ignored) {}
        }

        // Shows the empty note when only Go rows exist. Example: "zz" unpinned with no matches
        // leaves found at 1 and goRows at 1, so the note appears under the web row.
        if (found <= goRows) out.addView(a.empty("No other matches"));
    }
}
