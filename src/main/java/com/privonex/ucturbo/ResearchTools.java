/*
 * Provides dialogs that let the user label sources, record comparison fields and save page-text
 * snapshots into a research JSON object, then export it as shared text, Markdown or a PDF in
 * Downloads. Each action edits the given JSONObject in place and calls the saver Runnable only
 * after a successful change. extras() turns the stored data into the plain text that export() and
 * pdf() consume.
 */
package com.privonex.ucturbo;

import android.content.ContentValues;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class ResearchTools {
    /**
     * Each entry point returns early unless this holds, and the save callbacks check it again
     * because private mode, an incognito tab, the lock screen or a pause can begin while a dialog
     * is open.
     */
    static boolean normal(MainActivity a) { return !a.privateWorldActive && !a.tab().incognito && !a.lockShowing && !a.motionPaused; }

    static void metadata(MainActivity a, JSONObject s, Runnable saver) {
        if (!normal(a)) return;
        LinearLayout box = a.mbody();
        EditText folder = a.searchBox("Folder"), tags = a.searchBox("Tags"), status = a.searchBox("Source status (user label)");
        folder.setText(s.optString("folder")); tags.setText(s.optString("tags")); status.setText(s.optString("status", "Unverified"));
        box.addView(folder); box.addView(tags); box.addView(status);
        a.ab().setTitle("Source labels").setView(box).setPositiveButton("Save", (dialog, which) -> {
            if (!normal(a)) return;
            // Values are cut to 160, 500 and 160 chars; saver runs only after every put succeeds,
            // and a JSON error drops the edit.
            try { s.put("folder", limit(folder.getText().toString(), 160)).put("tags", limit(tags.getText().toString(), 500)).put("status", limit(status.getText().toString(), 160)); saver.run(); } catch (Exception ignored) {}
        }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Cuts by UTF-16 char count, e.g. a 200-char folder name keeps its first 160 chars.
     */
    static String limit(String value, int max) { return value.length() <= max ? value : value.substring(0, max); }

    static void field(MainActivity a, JSONObject s, Runnable saver) {
        if (!normal(a)) return;
        JSONArray sources = s.optJSONArray("sources"); if (sources == null || sources.length() == 0) return;
        // Sources are listed by URL; the chosen index later selects the URL stored with the new
        // field.
        String[] labels = new String[sources.length()]; for (int i = 0; i < labels.length; i++) labels[i] = sources.optJSONObject(i).optString("url");
        a.ab().setTitle("Choose source for comparison field").setItems(labels, (d, which) -> {
            LinearLayout box = a.mbody(); EditText field = a.searchBox("Field name (user selected)"), value = a.searchBox("Value copied/entered by you");
            box.addView(field); box.addView(value);
            a.ab().setTitle("User-entered source field").setView(box).setPositiveButton("Save", (dialog, another) -> {
                if (!normal(a)) return;
                // The 500-field cap is checked before adding, so a full list refuses the entry
                // with a toast rather than dropping older fields.
                try { JSONArray fields = s.optJSONArray("fields"); if (fields == null) fields = new JSONArray(); if (fields.length() >= 500) { RabexToast.show(a, "500field limit reached", Toast.LENGTH_SHORT); return; }
                    JSONObject item = new JSONObject().put("field", limit(field.getText().toString(), 160)).put("value", limit(value.getText().toString(), 2000)).put("url", labels[which]).put("t", System.currentTimeMillis());
                    fields.put(item); s.put("fields", fields); saver.run(); } catch (Exception ignored) {}
            }).setNegativeButton("Cancel", null).show();
        }).show();
    }

    /**
     * Shows one 260dp column per source in a horizontal scroller, each holding the fields whose
     * stored url equals that source's URL exactly.
     */
    static void compare(MainActivity a, JSONObject s) {
        if (!normal(a)) return;
        JSONArray fields = s.optJSONArray("fields"); if (fields == null || fields.length() == 0) { RabexToast.show(a, "No user-entered comparison fields", Toast.LENGTH_SHORT); return; }
        HorizontalScrollView scroll = new HorizontalScrollView(a); LinearLayout row = new LinearLayout(a); scroll.addView(row);
        JSONArray sources = s.optJSONArray("sources");
        for (int i = 0; i < sources.length(); i++) {
            String url = sources.optJSONObject(i).optString("url");
            LinearLayout col = a.mbody(); col.addView(a.tv(url, 12, a.cSub()));
            for (int j = 0; j < fields.length(); j++) { JSONObject f = fields.optJSONObject(j); if (url.equals(f.optString("url"))) col.addView(a.tv(f.optString("field") + ": " + f.optString("value") + "\nEntered " + new java.util.Date(f.optLong("t")), 13, a.cText())); }
            row.addView(col, new LinearLayout.LayoutParams(a.dp(260), LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        PlainPopupCard.viewer(a, a.ab(), "User-entered comparison, not verified facts", scroll).setPositiveButton("Close", null).show();
    }

    static void snapshot(MainActivity a, JSONObject s, Runnable saver) {
        if (!normal(a)) return;
        // Tab, URL, permission epoch and WebView are captured now because the page text arrives
        // asynchronously after the user confirms.
        final MainActivity.Tab visitTab = a.tab(); final String visitUrl = visitTab.url; final long visitEpoch = visitTab.permissionEpoch;
        final WebView visitWebView = visitTab.wv;
        if (visitWebView == null || ExternalUrl.valid(visitUrl).isEmpty()) return;
        PlainPopupCard.present(a, a.ab(), "Save current page text snapshot?", "Save only text you are allowed to retain. Current rendered body text, max20000characters, not a full offline page or an independently verified source. No network fetch, scripts/images/cookies not saved.")
            .setPositiveButton("Save text", (dialog, which) -> visitWebView.evaluateJavascript("(function(){return document.body?document.body.innerText.slice(0,20000):''})()", result -> {
                // The text is kept only if the same tab is still in front with the same WebView,
                // epoch and URL, so text read after the tab moved on is discarded.
                if (!normal(a) || a.tab() != visitTab || visitTab.wv != visitWebView || visitTab.permissionEpoch != visitEpoch || !visitUrl.equals(visitTab.url)) return;
                try {
                    // evaluateJavascript returns its result JSON-encoded; decoding yields a String
                    // for page text, and anything else, such as null, is ignored.
                    Object parsed = new org.json.JSONTokener(result).nextValue();
                    if (!(parsed instanceof String)) return;
                    JSONArray snapshots = s.optJSONArray("snapshots"); if (snapshots == null) snapshots = new JSONArray();
                    // At most 10 snapshots are kept, and the decoded text is capped again at 20000
                    // chars.
                    if (snapshots.length() >= 10) { RabexToast.show(a, "10snapshot limit reached", Toast.LENGTH_SHORT); return; }
                    snapshots.put(new JSONObject().put("url", visitUrl).put("text", limit((String) parsed, 20000)).put("t", System.currentTimeMillis()));
                    s.put("snapshots", snapshots); saver.run();
                } catch (Exception ignored) {} })).setNegativeButton("Cancel", null).show();
    }

    /**
     * Builds the plain-text appendix: each source with capture time and labels, then the quotes,
     * notes, fields and snapshots lists in that order, skipping absent keys.
     */
    static String extras(JSONObject s) {
        StringBuilder builder = new StringBuilder("\nSOURCE METADATA (user labels, not validation)\n");
        JSONArray sources = s.optJSONArray("sources");
        if (sources != null) for (int i = 0; i < sources.length(); i++) {
            JSONObject item = sources.optJSONObject(i);
            // A missing or zero capture time prints as Unavailable rather than as the epoch date.
            builder.append(item.optString("url")).append("\nCaptured: ")
                .append(item.optLong("t") == 0 ? "Unavailable" : new java.util.Date(item.optLong("t")))
                .append(" | Folder: ").append(item.optString("folder"))
                .append(" | Tags: ").append(item.optString("tags"))
                .append(" | Status: ").append(item.optString("status", "Unverified")).append('\n');
        }
        for (String key : new String[]{"quotes", "notes", "fields", "snapshots"}) {
            JSONArray items = s.optJSONArray(key); if (items == null) continue;
            builder.append("\n").append(key.toUpperCase(Locale.ROOT)).append(" (user supplied / page-reported)\n");
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.optJSONObject(i);
                // Entries without a value key fall back to text, which is where snapshots keep
                // their content.
                builder.append(item.optString("field")).append(" ").append(item.optString("value", item.optString("text")))
                    .append("\nSource: ").append(item.optString("url"))
                    .append("\nRecorded: ").append(new java.util.Date(item.optLong("t"))).append('\n');
            }
        }
        return builder.toString();
    }

    static void export(MainActivity a, JSONObject s, String text) {
        if (!normal(a)) return;
        a.abItems("Export local research", "Contains your source URLs, quotes, notes, fields and snapshots. Share only with your chosen audience. No AI synthesis or truth verification.")
            .setItems(new String[]{"Text (share chooser)", "Markdown (share chooser)", "Save PDF report"}, (dlg, which) -> {
                if (!normal(a)) return;
                // Choice 0 shares the text unchanged, 1 wraps it in a Markdown heading and fenced
                // text block with each ``` turned into ~~~ so the content cannot close the fence
                // early, and 2 builds a PDF.
                if (which < 2) a.shareText(s.optString("topic"), which == 0 ? text : "# " + s.optString("topic") + "\n\n```text\n" + text.replace("```", "~~~") + "\n```\n");
                else pdf(a, text);
            }).show();
    }

    static void pdf(MainActivity a, String text) {
        // MediaStore.Downloads and RELATIVE_PATH need API 29, so older devices only get a toast.
        if (Build.VERSION.SDK_INT < 29) { RabexToast.show(a, "PDF export needs Android10+", Toast.LENGTH_SHORT); return; }
        // Layout and writing run on a worker thread; results reach the UI only through a.ui.post.
        new Thread(() -> {
            PdfDocument document = new PdfDocument(); Uri uri = null;
            try {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setColor(Color.BLACK); paint.setTextSize(11);
                ArrayList<String> lines = new ArrayList<>();
                for (String input : text.split("\n", -1)) {
                    if (input.isEmpty()) { lines.add(""); continue; }
                    int start = 0;
                    // Lines wrap at 515 points, the width between 40-point margins on a 595-point
                    // page; forcing count to at least 1 keeps the loop moving past a glyph wider
                    // than that, and more than 10000 wrapped lines abort the export.
                    while (start < input.length()) { int count = paint.breakText(input, start, input.length(), true, 515, null); if (count < 1) count = 1; start += count; lines.add(input.substring(start - count, start)); if (lines.size() > 10000) throw new IOException("Report too long"); }
                }
                // Pages are A4 in points with 48 lines at 15-point spacing from baseline 45, so
                // the last row sits at 750; 100 lines give three pages.
                for (int offset = 0, number = 1; offset < lines.size(); offset += 48, number++) {
                    PdfDocument.Page current = document.startPage(new PdfDocument.PageInfo.Builder(595, 842, number).create());
                    current.getCanvas().drawColor(Color.WHITE);
                    for (int row = 0; row < 48 && offset + row < lines.size(); row++) current.getCanvas().drawText(lines.get(offset + row), 40, 45 + row * 15, paint);
                    document.finishPage(current);
                }
                // Normal mode is checked again after layout, so nothing is published if the state
                // changed during the build.
                if (!normal(a)) throw new IOException("Stopped outside normal mode");
                ContentValues values = new ContentValues(); values.put(MediaStore.MediaColumns.DISPLAY_NAME, "Research-" + System.currentTimeMillis() + ".pdf"); values.put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf"); values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Download/Rabex Browser");
                uri = MediaStorePublish.publish(a.getContentResolver(), MediaStore.Downloads.EXTERNAL_CONTENT_URI, values, document::writeTo);
                // The Uri is copied to a local that is effectively final for the posted lambda.
                Uri saved = uri; a.ui.post(() -> a.t7().done(saved, "Research PDF"));
            } catch (Exception e) { a.ui.post(() -> RabexToast.show(a, "PDF export failed; incomplete provider entry removed. Original content kept.", Toast.LENGTH_LONG)); }
            finally { document.close(); }
        }, "research-report").start();
    }
}
