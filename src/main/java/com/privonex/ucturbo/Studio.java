/*
 * Adds a notes store and a screenshot tool to the browser activity it wraps. Notes live as a JSON
 * array read through activity.arr and written back with activity.save: notes() builds a searchable
 * page, fillNotes redraws its rows, and editNote creates, updates or deletes an entry and then
 * runs a refill callback. Screenshots start in screenshotMenu, which takes the visible area
 * (shotVisible), a scrolled and stitched long capture (longShot), or a region to crop. The result
 * opens in editor, where Canvas2 keeps a list of Op records over the bitmap and render() flattens
 * them for saving, PDF, sharing, copying or OCR. Private captures must pass exportGate before they
 * leave, and the capture callbacks recheck tab, epoch and lock state before acting.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only the activity reference and the in-memory export settings; every view, dialog and
 * stored array comes from the activity.
 */
public class Studio {
    final MainActivity activity;
    Studio(MainActivity activity) { this.activity = activity; }

    // ===== Notes — stored in arr("notes"), each {id,title,text,url,t}.
    void notes() {
        // Notes are refused while the private world is active, before any UI is built.
        if (activity.privateWorldActive) { activity.unavailableFeature("Normal saved activity", "Return to Normal Mode to use this normal-world tool."); return; }
        LinearLayout body = activity.mbody();
        Dialog d = activity.mpage("Notes", body);
        EditText search = new EditText(activity); search.setHint("Search notes"); search.setSingleLine(true); search.setTextColor(activity.cText()); body.addView(search);
        TextView add = activity.pbtn("New note");
        // After a new note is saved, the whole page is dismissed and reopened rather than refilled
        // in place.
        add.setOnClickListener(v -> editNote(null, "", "", () -> { d.dismiss(); notes(); }));
        body.addView(add);
        // The list and the refill Runnable sit in one-element arrays so lambdas can refer to them;
        // refill[0] passes itself on, so each edit dialog refreshes with whatever search text is
        // current.
        final LinearLayout[] list = {new LinearLayout(activity)}; list[0].setOrientation(LinearLayout.VERTICAL); body.addView(list[0]);
        final Runnable[] refill = new Runnable[1];
        // The query is trimmed and lowercased because fillNotes matches it against lowercased note
        // text.
        refill[0] = () -> fillNotes(list[0], search.getText().toString().trim().toLowerCase(), d, refill[0]);
        search.addTextChangedListener(new TextWatcher() { public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){} public void afterTextChanged(Editable s){ refill[0].run(); } });
        refill[0].run();
        d.show();
    }
    /**
     * Walks the array from the end, so the most recently appended notes show first. Entries that
     * are not objects are skipped. A non-empty query must be a substring of title, text and url
     * joined by spaces, so "wiki" matches a note whose url contains "Wiki".
     */
    void fillNotes(LinearLayout list, String q, Dialog d, Runnable refill) {
        list.removeAllViews();
        JSONArray notes = activity.arr("notes");
        int shown = 0;
        for (int i = notes.length() - 1; i >= 0; i--) {
            JSONObject n = notes.optJSONObject(i); if (n == null) continue;
            String title = n.optString("title"), text = n.optString("text"), url = n.optString("url");
            if (!q.isEmpty() && !(title + " " + text + " " + url).toLowerCase().contains(q)) continue;
            shown++;
            LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(0, activity.dp(8), 0, activity.dp(8));
            TextView t1 = activity.tv(title.isEmpty() ? "(untitled)" : title, 15, activity.cText()); t1.setSingleLine(true); row.addView(t1);
            // Newlines become spaces so the two-line preview shows running text instead of
            // stopping at a line break.
            TextView t2 = activity.tv(text.replace('\n', ' '), 12, activity.cSub()); t2.setMaxLines(2); t2.setEllipsize(TextUtils.TruncateAt.END); row.addView(t2);
            if (!url.isEmpty()) { TextView t3 = activity.tv(url, 11, activity.cSub()); t3.setSingleLine(true); t3.setEllipsize(TextUtils.TruncateAt.END); row.addView(t3); }
            final JSONObject note = n;
            note.optLong("id");
            // Existing notes are opened with null presets because editNote reads the fields from
            // the note object itself.
            row.setOnClickListener(v -> editNote(note, null, null, refill));
            list.addView(row);
        }
        // The empty message depends on whether a filter is active.
        if (shown == 0) list.addView(activity.empty(q.isEmpty() ? "No notes yet. Tap New note, or use Add note in the page menu." : "No matches"));
    }
    /**
     * A null note means create, using the presets; otherwise the given object is edited in place.
     */
    void editNote(JSONObject note, String presetTitle, String presetText, Runnable refill) {
        LinearLayout col = new LinearLayout(activity); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), 0);
        EditText title = new EditText(activity); title.setHint("Title"); title.setSingleLine(true); title.setText(note != null ? note.optString("title") : presetTitle); col.addView(title);
        EditText body = new EditText(activity); body.setHint("Note"); body.setMinLines(5); body.setGravity(Gravity.TOP); body.setText(note != null ? note.optString("text") : presetText); col.addView(body);
        // Every caller here passes a non-null presetTitle, so a new note records the current tab's
        // URL whenever at least one tab exists.
        String srcUrl = note != null ? note.optString("url") : (presetTitle != null && activity.tabs.size() > 0 ? srcUrl() : "");
        if (!srcUrl.isEmpty()) col.addView(activity.tv("Source: " + srcUrl, 11, activity.cSub()));
        AlertDialog.Builder bld = activity.ab().setTitle(note == null ? "New note" : "Edit note").setView(col)
            .setPositiveButton("Save", (dlg, w) -> {
                String t = title.getText().toString().trim(), s = body.getText().toString();
                // If both title and body are blank, the dialog closes and nothing is saved.
                if (t.isEmpty() && s.trim().isEmpty()) return;
                try {
                    JSONArray notes = activity.arr("notes");
                    // Editing mutates the existing JSONObject, which then replaces the array entry
                    // with the same id. A new note takes the current time in milliseconds as its
                    // id and is appended.
                    JSONObject n = note != null ? note : new JSONObject();
                    n.put("title", t).put("text", s).put("url", srcUrl).put("t", System.currentTimeMillis());
                    if (note == null) { n.put("id", System.currentTimeMillis()); notes.put(n); }
                    else for (int i = 0; i < notes.length(); i++) if (notes.optJSONObject(i).optLong("id") == note.optLong("id")) notes.put(i, n);
                    // Storage errors are swallowed, and refill still runs afterward.
                    activity.save("notes", notes);
                } catch (Exception ignored) {}
                if (refill != null) refill.run();
            })
            .setNegativeButton("Cancel", null);
        // The More menu exists only for saved notes. Items map by index to share, copy, open
        // source and delete. Delete rebuilds the array without every entry carrying this note's
        // id.
        if (note != null) bld.setNeutralButton("More", (dlg, w) -> activity.ab().setItems(new String[]{"Share", "Copy text", "Open source page", "Delete"}, (d, i) -> {
            // Shared text is the body, plus the url on a new line when one is set.
            if (i == 0) activity.shareText(note.optString("title"), note.optString("text") + (note.optString("url").isEmpty() ? "" : "\n" + note.optString("url")));
            else if (i == 1) { ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("note", note.optString("text"))); RabexToast.show(activity, "Copied", Toast.LENGTH_SHORT); }
            else if (i == 2) { if (!note.optString("url").isEmpty()) activity.openUrl(note.optString("url")); else RabexToast.show(activity, "This note has no source page", Toast.LENGTH_SHORT); }
            else { try { JSONArray notes = activity.arr("notes"), kept = new JSONArray(); for (int j = 0; j < notes.length(); j++) if (notes.optJSONObject(j).optLong("id") != note.optLong("id")) kept.put(notes.optJSONObject(j)); activity.save("notes", kept); } catch (Exception ignored) {} if (refill != null) refill.run(); }
        }).show());
        bld.show();
    }
    /**
     * Incognito tabs yield "" so private pages are never recorded. Otherwise the WebView's live
     * URL wins over tab.url, and any failure returns "".
     */
    String srcUrl() { try { MainActivity.Tab ts = activity.tab(); return ts.incognito ? "" : (ts.wv != null && ts.wv.getUrl() != null ? ts.wv.getUrl() : ts.url); } catch (Throwable t) { return ""; } }
    // Quick save from the page: grab the current tab's title, current selection text (if any), and URL.
    void noteFromPage() {
        final MainActivity.Tab tab = activity.tab();
        if (tab.wv == null) { editNote(null, "", "", null); return; }
        // evaluateJavascript delivers the result JSON-encoded, so it is wrapped in brackets and
        // parsed as a one-element array to strip the quotes and escapes. A missing selection comes
        // back as the literal null.
        tab.wv.evaluateJavascript("(function(){try{return window.getSelection().toString()}catch(e){return ''}})()", v -> {
            String sel = "";
            if (v != null && !v.equals("null")) try { sel = new JSONArray("[" + v + "]").getString(0); } catch (Exception ignored) {}
            // The editor opens from the callback, so it appears only after the script has
            // returned.
            editNote(null, tab.title != null ? tab.title : "", sel, null);
        });
    }

    // ===== Screenshots — capture, save to Pictures/Rabex Browser (MediaStore), share, and a small editor =====
    Bitmap shotVisible(WebView w) {
        // A view not yet laid out gives null, which callers report as a capture failure.
        if (w.getWidth() <= 0 || w.getHeight() <= 0) return null;
        Bitmap b = Bitmap.createBitmap(w.getWidth(), w.getHeight(), Bitmap.Config.ARGB_8888);
        w.draw(new Canvas(b));
        return b;
    }
    void screenshotMenu() {
        // The epoch is taken now so a later choice can tell whether the tab's session changed
        // while the card was open.
        final MainActivity.Tab tab = activity.tab(); final long epoch = tab.permissionEpoch;
        if (tab.wv == null) { RabexToast.show(activity, "Open a page first", Toast.LENGTH_SHORT); return; }
        PlainPopupCard card = new PlainPopupCard(activity, "Screenshot");
        // The choice arrives later, so the pause, lock, tab and epoch checks are repeated first.
        // Mode 0 is the visible area, 1 the long capture, and 2 the visible area opened in crop
        // mode. The capture counts as private if the tab is incognito or the private world is on.
        final AlertDialog[] out = {null}; IntConsumer afterOpen = m -> { if (out[0] != null) out[0].dismiss(); if (activity.motionPaused || activity.lockShowing || activity.tab() != tab || tab.permissionEpoch != epoch) return; if (m == 1) longShot(tab.wv); else { Bitmap b = shotVisible(tab.wv); if (b == null) RabexToast.show(activity, "Could not capture", Toast.LENGTH_SHORT); else editor(b, tab.incognito || activity.privateWorldActive, m == 2); } };
        card.action("image", "Visible area", null, () -> afterOpen.accept(0))
            .action("file", "Full page / long screenshot", "Scrolls and stitches", () -> afterOpen.accept(1))
            .action("edit", "Selected region", "Crop visible area", () -> afterOpen.accept(2));
        // out[0] is set after the actions are built; afterOpen reads it only at click time.
        card.builder.setNegativeButton("Cancel", null); out[0] = card.show();
    }
    // Capture the whole page by scrolling and stitching visible slices. Very long pages are capped.
    void longShot(WebView w) {
        // Privacy is judged from the tab that owns this WebView, not simply from the current tab.
        final boolean privateSource = activity.privateWorldActive || activity.tabs.stream().anyMatch(x -> x.wv == w && x.incognito);
        final MainActivity.Tab sourceTab = activity.tab(); final long epoch = sourceTab.permissionEpoch; final String captureUrl = sourceTab.url;
        int vw = w.getWidth(), vh = w.getHeight();
        float scale = w.getScale() <= 0 ? 1f : w.getScale();
        // Content height is in page units, so it is multiplied by the zoom scale to get view
        // pixels: content 3000 at scale 2.0 gives 6000.
        int contentH = (int) (w.getContentHeight() * scale);
        if (vw <= 0 || vh <= 0 || contentH <= 0) { RabexToast.show(activity, "Could not capture", Toast.LENGTH_SHORT); return; }
        final boolean capped = contentH > 9000;
        // Output is capped at 9000 pixels but is never shorter than one viewport: content 500 with
        // a viewport of 1200 gives 1200.
        int tot = Math.max(capped ? 9000 : contentH, vh);
        final int origY = w.getScrollY();
        final Bitmap out;
        // A large allocation can throw OutOfMemoryError, so Throwable is caught.
        try { out = Bitmap.createBitmap(vw, tot, Bitmap.Config.ARGB_8888); }
        catch (Throwable t) { RabexToast.show(activity, "Page too large to capture", Toast.LENGTH_SHORT); return; }
        final Canvas canvas = new Canvas(out);
        final Handler h = new Handler(Looper.getMainLooper());
        // yPos holds the requested scroll offset across re-posts of the same Runnable.
        final int[] yPos = {0};
        RabexToast.show(activity, "Capturing page, keep the screen on", Toast.LENGTH_SHORT);
        Runnable grab = new Runnable() {
            // Capture continues only while the same tab, page and session are still in front.
            boolean valid() {
                // Every condition must still match, including the privacy flag, so switching
                // worlds mid-capture also aborts.
                return !activity.motionPaused && !activity.lockShowing && activity.tabs.contains(sourceTab) && activity.tab() == sourceTab && sourceTab.wv == w && sourceTab.permissionEpoch == epoch && Objects.equals(captureUrl, sourceTab.url) && (sourceTab.incognito || activity.privateWorldActive) == privateSource;
            }
            public void run() {
            // On abort, the original scroll is restored only if the epoch is unchanged. The output
            // bitmap is recycled, so nothing may use it afterward.
            if (!valid()) { if (sourceTab.permissionEpoch == epoch) w.scrollTo(0, origY); out.recycle(); RabexToast.show(activity, "Capture stopped: page/session changed", Toast.LENGTH_SHORT); return; }
            try { w.scrollTo(0, yPos[0]); } catch (Throwable ignored) {}
            // Waits 450 ms after each scroll before reading the view.
            h.postDelayed(() -> {
                if (!valid()) { if (sourceTab.permissionEpoch == epoch) w.scrollTo(0, origY); out.recycle(); RabexToast.show(activity, "Capture stopped: page/session changed", Toast.LENGTH_SHORT); return; }
                try {   // a slice that fails to capture is skipped
                    int curY = w.getScrollY();
                    Bitmap slice = shotVisible(w);
                    // Each slice is placed at the actual scroll position, clamped so the last
                    // slice fits. With tot 9000, viewport 2000 and curY 8000, it is drawn at 7000.
                    if (slice != null) { canvas.drawBitmap(slice, 0, Math.min(curY, tot - vh), null); slice.recycle(); }
                } catch (Throwable ignored) {}
                int next = yPos[0] + vh;
                // Stops once the next slice would start past the end. With tot 5000 and viewport
                // 2000, slices are taken at 0, 2000 and 4000. The editor then takes over the
                // output bitmap.
                if (yPos[0] + vh >= tot) { w.scrollTo(0, origY); editor(out, privateSource); if (capped) RabexToast.show(activity, "Page is very long, captured the first part", Toast.LENGTH_LONG); }
                else { yPos[0] = next; h.post(this); }
            }, 450);
        }};
        h.post(grab);
    }
    // Save a bitmap to the public Pictures/Rabex Browser folder; returns the content URI or null.
    Uri saveImage(Bitmap b, String name) {
        try {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, name + (jpeg ? ".jpg" : ".png"));
            v.put(MediaStore.Images.ImageColumns.MIME_TYPE, jpeg ? "image/jpeg" : "image/png");
            if (Build.VERSION.SDK_INT >= 29) v.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "Pictures/Rabex Browser");
            Uri dest = MediaStorePublish.publish(activity.getContentResolver(), MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v, st -> {
                if (!b.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, jpeg ? quality : 100, st)) throw new IOException("Image write failed");
            });
            return dest;
        } catch (Throwable t) { return null; }
    }
    // Screenshot export preferences, kept in memory: PNG by default, JPEG with a chosen quality.
    // The flattened bitmap is fresh; source EXIF/GPS are never copied (Bitmap carries neither).
    int quality = 90; boolean jpeg = false;
    /**
     * Returns null below API 29, where MediaStore.Downloads is unavailable. The PDF is one page
     * sized to the bitmap's pixels, and it is closed in finally even if publishing fails.
     */
    Uri savePdfFile(Bitmap b, String name) {
        if (Build.VERSION.SDK_INT < 29) return null;
        try {
            PdfDocument pdf = new PdfDocument(); try {
            PdfDocument.Page p = pdf.startPage(new PdfDocument.PageInfo.Builder(b.getWidth(), b.getHeight(), 1).create());
            p.getCanvas().drawBitmap(b, 0f, 0f, null); pdf.finishPage(p);
            ContentValues v = new ContentValues();
            v.put(MediaStore.Downloads.DISPLAY_NAME, name + ".pdf"); v.put(MediaStore.Downloads.MIME_TYPE, "application/pdf"); v.put(MediaStore.Downloads.RELATIVE_PATH, "Download/Rabex Browser");
            Uri out = MediaStorePublish.publish(activity.getContentResolver(), MediaStore.Downloads.EXTERNAL_CONTENT_URI, v, pdf::writeTo);
            return out; } finally { pdf.close(); }
        } catch (Throwable t) { return null; }
    }

    // The screenshot editor: annotation tools, crop, and export to gallery / PDF / share.
    void editor(Bitmap src, final boolean privateShot) { editor(src, privateShot, false); }
    /**
     * Tool indexes follow the names array, and Canvas2 stores them as Op types: 1 draw, 2
     * highlight, 3 pixelate, 4 text, 5 crop, 6 arrow, 7 rectangle, 8 redact, 9 blur. Tool 0 lets
     * the view scroll.
     */
    void editor(Bitmap src, final boolean privateShot, boolean beginCrop) {
        final Canvas2 canvas = new Canvas2(activity, src);
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(0xFF111111);
        final Dialog d = activity.regAlert(new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen)); RabexMotion.page(d.getWindow());
        d.setContentView(root);
        HorizontalScrollView tb = new HorizontalScrollView(activity); tb.setHorizontalScrollBarEnabled(false);
        LinearLayout tools = new LinearLayout(activity); tools.setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6)); tb.addView(tools); root.addView(tb);
        final String[] names = {"Scroll", "Draw", "Highlight", "Pixelate", "Text", "Crop / Region", "Arrow", "Rectangle", "Redact", "Blur"};
        final TextView[] chips = new TextView[names.length];
        for (int i = 0; i < names.length; i++) {
            final int idx = i; TextView t = chip(names[i], i == 0); chips[i] = t;
            // Choosing any tool other than crop discards a pending crop rectangle.
            t.setOnClickListener(v -> { canvas.tool = idx; if (idx != 5) canvas.crop = null; for (int j = 0; j < chips.length; j++) paint(chips[j], j == idx); canvas.invalidate(); });
            tools.addView(t);
        }
        TextView applyCrop = chip("Apply crop", false); applyCrop.setOnClickListener(v -> canvas.applyCrop()); tools.addView(applyCrop);
        // Undo first pops annotations onto the redo list. Once none remain, it restores the
        // pre-crop bitmap and its annotations, a single level only. The bitmap size changes then,
        // so the layout is requested again.
        TextView undo = chip("Undo", false); undo.setOnClickListener(v -> { if (!canvas.ops.isEmpty()) canvas.redo.add(canvas.ops.remove(canvas.ops.size() - 1)); else if (canvas.preCrop != null) { canvas.bmp = canvas.preCrop; canvas.preCrop = null; canvas.ops.addAll(canvas.preCropOps); canvas.preCropOps.clear(); canvas.redo.clear(); canvas.requestLayout(); } canvas.invalidate(); }); tools.addView(undo);
        TextView redo = chip("Redo", false); redo.setOnClickListener(v -> { if (!canvas.redo.isEmpty()) canvas.ops.add(canvas.redo.remove(canvas.redo.size() - 1)); canvas.invalidate(); }); tools.addView(redo);
        // Index 0 selects PNG, 1 JPEG at 90 and 2 JPEG at 70. The settings live on Studio, so they
        // carry over to later editors opened through it.
        TextView qualityChip = chip("Quality / metadata", false); qualityChip.setOnClickListener(v -> activity.abItems("Screenshot export", "PNG lossless or JPEG quality. Fresh flattened raster, no source EXIF/GPS copied. JPEG is lossy; use PNG for solid redaction. Blur/pixelate are NOT secure redaction. One crop undo retained; crop redo not supported. Region selection uses Crop / Region then Apply crop. Source screenshot remains in editor memory until closed.").setItems(new String[]{"PNG lossless", "JPEG 90", "JPEG 70"}, (di,which)->{jpeg=which>0;quality=which==2?70:90;}).show()); tools.addView(qualityChip);
        final int[] colors = {0xFFE53935, 0xFFFFEB3B, 0xFF43A047, 0xFF1E88E5, 0xFF000000, 0xFFFFFFFF}; TextView col = chip("Colour", false);
        // Colours cycle in order; indexOf gives 0 for an unknown colour, so the next pick is then
        // the second entry.
        col.setOnClickListener(v -> { canvas.color = colors[(indexOf(colors, canvas.color) + 1) % colors.length]; col.setTextColor(canvas.color); });
        col.setTextColor(canvas.color); tools.addView(col);
        ScrollView sv = new ScrollView(activity); sv.addView(canvas, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(sv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout bottom = new LinearLayout(activity); bottom.setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(10)); root.addView(bottom);
        // Computed once, so every export from this editor uses the same timestamped name.
        final String base = "UCTurbo-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
        // Each export renders a fresh flattened copy, so annotations made after an earlier save
        // are included.
        bottom.addView(act(activity, "Save", () -> exportGate(privateShot, () -> { Uri u = saveImage(canvas.render(), base); RabexToast.show(activity, u != null ? "Saved to Pictures/Rabex Browser" : "Could not save (storage permission?)", Toast.LENGTH_LONG); })));
        // Sharing first saves to the public gallery, then sends that content URI with a read
        // grant.
        bottom.addView(act(activity, "Share", () -> exportGate(privateShot, () -> { Uri u = saveImage(canvas.render(), base); if (u == null) { RabexToast.show(activity, "Could not share", Toast.LENGTH_SHORT); return; } activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(jpeg ? "image/jpeg" : "image/png").putExtra(Intent.EXTRA_STREAM, u).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share screenshot")); })));
        bottom.addView(act(activity, "Export PDF", () -> exportGate(privateShot, () -> { Uri u = savePdfFile(canvas.render(), base); RabexToast.show(activity, u != null ? "PDF saved to Download/Rabex Browser" : "PDF export needs Android 10 or newer", Toast.LENGTH_LONG); })));
        TextView cp = chip("Copy image", false); cp.setOnClickListener(v -> exportGate(privateShot, () -> { try { Uri u = ReportProvider.save(activity, canvas.render()); ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newUri(activity.getContentResolver(), "Screenshot", u)); RabexToast.show(activity, "Image URI copied; receiving apps need compatible clipboard support", Toast.LENGTH_SHORT); } catch (Exception e) { RabexToast.show(activity, "Could not copy image", Toast.LENGTH_SHORT); } })); tools.addView(cp);
        TextView ocr = activity.pbtn("OCR"); ocr.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8));
        // Private shots are refused. Otherwise a rendered copy, with annotations, goes to OCR.
        ocr.setOnClickListener(v -> { if (privateShot) { RabexToast.show(activity, "Private screenshots cannot enter normal OCR", Toast.LENGTH_LONG); return; } if (activity.ocr().normal()) { Bitmap edited=null; try{edited=canvas.render();}catch(Throwable ignored){} if(edited==null) RabexToast.show(activity,"Could not read screenshot",Toast.LENGTH_SHORT); else activity.ocr().bitmap(edited); } });
        tools.addView(ocr);
        bottom.addView(act(activity, "Close", d::dismiss));
        // On dismiss, the working bitmaps are recycled, including the src passed in when no crop
        // was applied, and the history is cleared. preCrop is recycled only when it is a different
        // bitmap.
        if (privateShot && d.getWindow()!=null) MainActivity.secureWindow(d.getWindow()); d.setOnDismissListener(x -> { activity.pageStack.remove(d); if (canvas.bmp != null && !canvas.bmp.isRecycled()) canvas.bmp.recycle(); if (canvas.preCrop != null && canvas.preCrop != canvas.bmp && !canvas.preCrop.isRecycled()) canvas.preCrop.recycle(); canvas.ops.clear(); canvas.redo.clear(); });
        d.show();
        // Runs after show so the crop chip is highlighted in the visible toolbar.
        if (beginCrop) { canvas.tool = 5; for (int j=0;j<chips.length;j++) paint(chips[j],j==5); RabexToast.show(activity,"Drag a region, then Apply crop",Toast.LENGTH_SHORT); }
    }
    /**
     * Does nothing while paused or locked. Normal shots export at once; private shots export only
     * after confirmation.
     */
    void exportGate(boolean privateShot, Runnable action){ if(activity.motionPaused||activity.lockShowing)return; if(!privateShot){action.run();return;} PlainPopupCard.present(activity, RabexFooter.builder(activity, activity.dark() ? R.style.UcDlgD : R.style.UcDlgL), "Export private screenshot?", "Creates a normal/public copy or hands the flattened image to another app. This leaves Private Space protection. Continue only for this export.").setPositiveButton("Export", (d,w)->action.run()).setNegativeButton("Cancel",null).show(); }
    static int indexOf(int[] a, int v) { for (int i = 0; i < a.length; i++) if (a[i] == v) return i; return 0; }
    TextView chip(String t, boolean on) { TextView tv = new TextView(activity); tv.setText(t); tv.setTextSize(13); tv.setPadding(activity.dp(12), activity.dp(8), activity.dp(12), activity.dp(8)); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT); lp.rightMargin = activity.dp(6); tv.setLayoutParams(lp); paint(tv, on); return tv; }
    void paint(TextView tv, boolean on) { GradientDrawable g = new GradientDrawable(); g.setColor(on ? 0xFF3F5BFF : 0xFF2A2A2A); g.setCornerRadius(activity.dp(14)); tv.setBackground(g); tv.setTextColor(0xFFFFFFFF); }
    TextView act(MainActivity activity, String t, Runnable r) { TextView tv = chip(t, false); LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f); tv.setLayoutParams(lp); tv.setGravity(Gravity.CENTER); tv.setOnClickListener(v -> r.run()); return tv; }

    /**
     * type equals the tool index. Path is used by draw and highlight; x1, y1, x2, y2 are drag
     * endpoints or the text anchor, all in bitmap pixels.
     */
    static class Op { int type, color; float x1, y1, x2, y2, w; String text; Path path; }
    /**
     * Keeps annotations in bitmap coordinates and maps them to the screen with sc.
     */
    class Canvas2 extends View {
        Bitmap bmp; Bitmap preCrop; final ArrayList<Op> ops = new ArrayList<>(), redo = new ArrayList<>(), preCropOps = new ArrayList<>();
        int tool = 0, color = 0xFFE53935; float sc = 1f; Op cur; RectF crop; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Canvas2(Context c, Bitmap b) { super(c); bmp = b; }
        /**
         * sc is view width over bitmap width, and the height follows it: a 540-pixel bitmap in a
         * 1080-pixel view gives sc 2 and doubles the height.
         */
        protected void onMeasure(int ws, int hs) { int w = MeasureSpec.getSize(ws); sc = (float) w / bmp.getWidth(); setMeasuredDimension(w, (int) (bmp.getHeight() * sc)); }
        protected void onDraw(Canvas c) {
            // Annotations are drawn under the bitmap scale. The crop outline comes after restore,
            // in view space, so its edges are multiplied by sc.
            c.save(); c.scale(sc, sc); c.drawBitmap(bmp, 0, 0, null);
            for (Op o : ops) draw(c, o); if (cur != null) draw(c, cur); c.restore();
            if (crop != null) { paint.setStyle(Paint.Style.STROKE); paint.setColor(0xFFFFFFFF); paint.setStrokeWidth(4f); c.drawRect(crop.left*sc,crop.top*sc,crop.right*sc,crop.bottom*sc,paint); paint.setColor(0xFF3F5BFF); paint.setStrokeWidth(2f); c.drawRect(crop.left*sc,crop.top*sc,crop.right*sc,crop.bottom*sc,paint); }
        }
        void draw(Canvas c, Op o) {
            paint.setShader(null);
            // Highlight keeps the colour's RGB but forces alpha to 0x66 and uses a 28-pixel
            // stroke. Draw is opaque at 6 pixels.
            if (o.type == 1 || o.type == 2) { paint.setStyle(Paint.Style.STROKE); paint.setStrokeCap(Paint.Cap.ROUND); paint.setStrokeJoin(Paint.Join.ROUND); paint.setColor(o.type == 2 ? (o.color & 0x00FFFFFF) | 0x66000000 : o.color); paint.setStrokeWidth(o.type == 2 ? 28f : 6f); c.drawPath(o.path, paint); }
            else if (o.type == 3) pixelate(c, new RectF(Math.min(o.x1,o.x2),Math.min(o.y1,o.y2),Math.max(o.x1,o.x2),Math.max(o.y1,o.y2)));
            else if (o.type >= 6) { RectF rr = new RectF(Math.min(o.x1,o.x2),Math.min(o.y1,o.y2),Math.max(o.x1,o.x2),Math.max(o.y1,o.y2)); paint.setColor(o.type == 8 ? Color.BLACK : o.color); paint.setStyle(o.type == 8 ? Paint.Style.FILL : Paint.Style.STROKE); paint.setStrokeWidth(6f); if (o.type == 6) { c.drawLine(o.x1, o.y1, o.x2, o.y2, paint); double a = Math.atan2(o.y2 - o.y1, o.x2 - o.x1), arr = 32; for (double da : new double[] { -.5, .5 }) c.drawLine(o.x2, o.y2, o.x2 - (float) (Math.cos(a + da) * arr), o.y2 - (float) (Math.sin(a + da) * arr), paint); } else if (o.type == 9) blur(c, rr); else c.drawRect(rr, paint); }
            else if (o.type == 4) { paint.setStyle(Paint.Style.FILL); paint.setColor(o.color); paint.setTextSize(48f); paint.setStrokeWidth(0f); c.drawText(o.text, o.x1, o.y1, paint); }
        }
        /**
         * Clamps the region to the bitmap, shrinks it to 1/16 with filtering and scales it back
         * up: a 320×160 region passes through 20×10. It samples the base bitmap, so earlier
         * annotations under it are not included.
         */
        void blur(Canvas c, RectF r) { int x = Math.max(0, (int) r.left), y = Math.max(0, (int) r.top), w = Math.min(bmp.getWidth(), (int) r.right) - x, h = Math.min(bmp.getHeight(), (int) r.bottom) - y; if (w <= 0 || h <= 0) return; Bitmap small = null; try { small = Bitmap.createBitmap(Math.max(1, w / 16), Math.max(1, h / 16), Bitmap.Config.ARGB_8888); new Canvas(small).drawBitmap(bmp, new Rect(x, y, x + w, y + h), new Rect(0, 0, small.getWidth(), small.getHeight()), new Paint(Paint.FILTER_BITMAP_FLAG)); Paint p = new Paint(Paint.FILTER_BITMAP_FLAG); c.drawBitmap(small, null, new Rect(x, y, x + w, y + h), p); } finally { if (small != null) small.recycle(); } }
        /**
         * Fills 24-pixel blocks with the colour sampled at each block's centre, clamped inside the
         * bitmap; it also reads only the base bitmap.
         */
        void pixelate(Canvas c, RectF r) { int b = 24; Rect rr = new Rect(); paint.setStyle(Paint.Style.FILL); for (float y = r.top; y < r.bottom; y += b) for (float x = r.left; x < r.right; x += b) { int px = (int) Math.max(0, Math.min(bmp.getWidth()-1, x + b / 2f)), py = (int) Math.max(0, Math.min(bmp.getHeight()-1, y + b / 2f)); paint.setColor(bmp.getPixel(px, py)); c.drawRect(x, y, Math.min(x + b, r.right), Math.min(y + b, r.bottom), paint); } }
        public boolean onTouchEvent(MotionEvent e) {
            // Returning false for the scroll tool lets the enclosing ScrollView handle the
            // gesture.
            if (tool == 0) return false;
            getParent().requestDisallowInterceptTouchEvent(true);
            // Touch points are divided by sc to store them in bitmap pixels.
            float x = e.getX() / sc, y = e.getY() / sc;
            switch (e.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (tool == 1 || tool == 2) { cur = new Op(); cur.type = tool; cur.color = color; cur.path = new Path(); cur.path.moveTo(x, y); }
                    else if (tool == 3 || tool >= 6) { cur = new Op(); cur.type = tool; cur.color = color; cur.x1 = cur.x2 = x; cur.y1 = cur.y2 = y; }
                    else if (tool == 5) crop = new RectF(x, y, x, y);
                    else if (tool == 4) { EditText t = new EditText(activity); t.setSingleLine(true); activity.ab().setTitle("Text").setView(t).setPositiveButton("Add", (dl, wv) -> { String s = t.getText().toString(); if (!s.isEmpty()) { Op o = new Op(); o.type = 4; o.text = s; o.x1 = x; o.y1 = y; o.color = color; redo.clear(); ops.add(o); invalidate(); } }).setNegativeButton("Cancel", null).show(); }
                    break;
                // Crop only ever moves its right and bottom edges, so dragging up-left yields an
                // inverted rectangle that applyCrop normalizes.
                case MotionEvent.ACTION_MOVE: if (cur != null && cur.path != null) cur.path.lineTo(x, y); else if (cur != null) { cur.x2 = x; cur.y2 = y; } else if (crop != null) { crop.right = x; crop.bottom = y; } break;
                // Any new finished annotation empties the redo list.
                case MotionEvent.ACTION_UP: if (cur != null) { redo.clear(); ops.add(cur); cur = null; } break;
                case MotionEvent.ACTION_CANCEL: cur = null; break;
            }
            invalidate(); return true;
        }
        /**
         * Returns a new mutable copy with all annotations flattened; the caller owns it.
         */
        Bitmap render() { Bitmap out = bmp.copy(Bitmap.Config.ARGB_8888, true); Canvas c = new Canvas(out); for (Op o : ops) draw(c, o); return out; }
        /**
         * Normalizes and clamps the rectangle, then rejects sides under 20 pixels. The flattened
         * render is cut to the region, and the old bitmap and ops are kept for one undo. A drag
         * from (500,400) to (100,100) gives a 400×300 crop at (100,100).
         */
        void applyCrop() { if (crop == null) return; float l=Math.max(0,Math.min(crop.left,crop.right)), t=Math.max(0,Math.min(crop.top,crop.bottom)), ri=Math.min(bmp.getWidth(),Math.max(crop.left,crop.right)), b=Math.min(bmp.getHeight(),Math.max(crop.top,crop.bottom)); if (ri-l<20||b-t<20) { RabexToast.show(activity,"Drag a bigger area first",Toast.LENGTH_SHORT); return; } Bitmap rendered=render(); if (preCrop!=null&&preCrop!=bmp) preCrop.recycle(); preCrop=bmp; preCropOps.clear(); preCropOps.addAll(ops); redo.clear(); bmp=Bitmap.createBitmap(rendered,(int)l,(int)t,(int)(ri-l),(int)(b-t)); if (rendered!=bmp) rendered.recycle(); ops.clear(); crop=null; requestLayout(); invalidate(); }
    }
}
