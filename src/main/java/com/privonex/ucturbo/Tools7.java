/*
 * Gives the browser activity its PDF tools, an image search, a split-view entry point and spoken
 * commands. Pickers and the speech recognizer are started here, and their results come back
 * through onResult, which sends each URI to the viewer, the images-to-PDF builder or the
 * page-copying merger. Every source PDF is first copied into a temp file in the app cache with the
 * shared "rabex_pdf_" prefix, and the constructor removes such files once they are over a day old.
 * File, network and render work runs on plain threads and returns to the UI thread through
 * runOnUiThread, presentExternal or done. Open viewer dialogs are tracked in pdfDialogs so that
 * closePdfs can tear them all down.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class Tools7 {
    final MainActivity a;
    /**
     * Each legacy viewer dialog is added just before it is shown and removed in its dismiss
     * listener, so closePdfs can reach every viewer that is still open.
     */
    final Set<Dialog> pdfDialogs = new HashSet<>();

    Tools7(MainActivity a) {
        this.a = a;
        // Removes temp PDFs that an earlier run left behind. listFiles returns null when the cache
        // directory can't be listed, which is why the loop is guarded.
        File[] old = this.a.getCacheDir().listFiles((d, name) ->
                name.startsWith("rabex_pdf_") && name.endsWith(".pdf"));
        if (old != null) for (File f : old) {
            long age = System.currentTimeMillis() - f.lastModified();
            // The limit is 86,400,000 ms. A file last modified 25 hours ago (90,000,000 ms) is
            // deleted, and one from an hour ago is kept because a viewer may still hold it. The
            // result of delete is ignored.
            if (age > 24L * 60 * 60 * 1000) f.delete();
        }
    }

    // ---------------- PDF studio hub ----------------

    void studio() {
        // The positions in this array drive the listener below. Index 1 picks several images with
        // RC_IMGS, 3 saves the current page without any picker, and 0 and 2 both open a single PDF
        // with RC_VIEW. Reordering the items means changing the w checks.
        String[] items = {"Open PDF workspace", "Images to PDF", "Merge / extract: open PDF, then Pages",
                "Save current page as PDF"};
        a.ab().setTitle("PDF workspace").setItems(items, (d, w) -> {
            if (w == 3) { a.savePdf(); return; }
            // CATEGORY_OPENABLE limits the picker to documents that openInputStream can read,
            // which toCache and imagesToPdf need.
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .setType(w == 1 ? "image/*" : "application/pdf");
            if (w == 1) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            // startActivityForResult throws ActivityNotFoundException when nothing handles the
            // intent, so that case becomes a toast instead of a crash.
            try {
                a.startActivityForResult(i,
                        w == 1 ? RC_IMGS : RC_VIEW);
            } catch (Exception e) {
                RabexToast.show(a, "No file picker found", Toast.LENGTH_SHORT);
            }
        }).show();
    }

    /**
     * onResult recognises the four picker codes as one contiguous range, 7740 to 7743. A new
     * picker code must stay inside that range or the range test must change. RC_VOICE lies outside
     * it and gets its own branch.
     */
    static final int RC_VIEW = 7740, RC_IMGS = 7741, RC_MERGE = 7742, RC_EXTRACT = 7743;
    static final int RC_VOICE = 7744;

    /**
     * Returns true when this class has consumed the request code and false so the activity can
     * route it elsewhere. PdfWorkspace is asked first. A cancelled or empty result for one of the
     * codes here still returns true, so it is not handled twice.
     */
    boolean onResult(int code, int res, Intent d) {
        if (PdfWorkspace.result(code, res, d)) return true;
        if (code == RC_VOICE) {
            if (res == Activity.RESULT_OK && d != null) {
                // The recognizer lists candidate transcriptions best first, and only the top one
                // is executed.
                ArrayList<String> r = d.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (r != null && !r.isEmpty()) runVoice(r.get(0));
            }
            return true;
        }
        // For example, 7745 returns false and reaches other handlers, while 7742 falls through to
        // the URI handling.
        if (code < RC_VIEW || code > RC_EXTRACT) return false;
        if (res != Activity.RESULT_OK || d == null) return true;
        ArrayList<Uri> uris = new ArrayList<>();
        // When multiple selection is allowed, the picker reports even a single choice through
        // ClipData, so ClipData is read first and getData is the fallback for single-pick results.
        if (d.getClipData() != null)
            for (int i = 0; i < d.getClipData().getItemCount(); i++)
                uris.add(d.getClipData().getItemAt(i).getUri());
        else if (d.getData() != null) uris.add(d.getData());
        if (uris.isEmpty()) return true;
        // Viewing and extracting use only the first URI. Merging needs at least two, and
        // images-to-PDF takes them all.
        if (code == RC_VIEW) viewPdf(uris.get(0));
        else if (code == RC_IMGS) imagesToPdf(uris);
        else if (code == RC_MERGE) {
            if (uris.size() < 2) RabexToast.show(a, "Pick two or more PDFs", Toast.LENGTH_SHORT);
            else mergePdfs(uris, null);
        } else extract(uris.get(0));
        return true;
    }

    void closePdfs() {
        // The set is copied before iterating because each dismiss runs a listener that removes
        // that dialog from pdfDialogs. Changing the live set during iteration would throw
        // ConcurrentModificationException.
        for (Dialog d : new ArrayList<>(pdfDialogs)) d.dismiss();
        pdfDialogs.clear();
    }

    /**
     * Copies the document into a fresh prefixed temp file so the constructor's sweep can find any
     * leftovers. On success the caller owns the file and must delete it. If the copy throws, the
     * ok flag is still false, so finally deletes the partial file before the exception propagates.
     */
    File toCache(Uri u) throws Exception {
        File tmp = File.createTempFile("rabex_pdf_", ".pdf", a.getCacheDir());
        boolean ok = false;
        try {
            PdfInput.copy(a.getContentResolver().openInputStream(u), tmp);
            ok = true;
            return tmp;
        } finally {
            if (!ok) tmp.delete();
        }
    }

    // ---------------- viewer ----------------

    void viewPdf(Uri u) {
        // The source is checked before any I/O, so a rejected URI never creates a cache file.
        if (!a.safeDocumentUri(u)) {
            RabexToast.show(a, "This document source is not allowed", Toast.LENGTH_SHORT);
            return;
        }
        // The copy runs off the UI thread because it can take as long as the whole stream.
        new Thread(() -> {
                File file = null;
                try {
                    file = toCache(u);
                    // A lambda can capture only effectively final locals, and file is reassigned
                    // above, so the copy in fileRef is what the two lambdas capture.
                    File fileRef = file;
                    // Both the viewer launch and the deletion of the file are handed to
                    // presentExternal, so that method decides when the temp file is removed.
                    a.presentExternal(() -> viewFile(fileRef, "PDF"), fileRef::delete);
                } catch (Throwable e) {
                    if (file != null) file.delete();
                    a.runOnUiThread(() -> {
                        if (!a.isDestroyed())
                            RabexToast.show(a,
                                "Could not open PDF. Check access and the 32 MB limit.",
                                Toast.LENGTH_LONG);
                    });
                }
        }).start();
    }

    void viewUrl(String url) {
        // The session helper is built on the calling thread before the worker starts. The worker
        // uses it only to look up a cookie for the validated URL.
        SessionRequest sessionRequest = new SessionRequest(a);
        RabexToast.show(a, "Opening PDF...", Toast.LENGTH_SHORT);
        new Thread(() -> {
            File tmp = null;
            HttpURLConnection c = null;
            try {
                String safeUrl = ExternalUrl.valid(url);
                // An empty result from ExternalUrl.valid counts as rejection, so no connection is
                // ever opened for that input.
                if (safeUrl.isEmpty()) throw new IOException("Invalid URL");
                c = (HttpURLConnection) new URL(safeUrl).openConnection();
                // Redirects are not followed, so a 301 or 302 fails the status check below, and
                // the toast tells the user so.
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(15000);
                c.setReadTimeout(30000);
                String cookie = sessionRequest.cookie(safeUrl);
                if (cookie != null) c.setRequestProperty("Cookie", cookie);
                if (c.getResponseCode() != 200) throw new IOException("HTTP status");
                // A server that sends no length reports -1 and passes this check. It only rejects
                // a declared size over 33,554,432 bytes (32 MiB), so a declared 40,000,000 fails
                // before anything is written.
                if (c.getContentLengthLong() > 33554432L) throw new IOException("Too large");
                tmp = File.createTempFile("rabex_pdf_", ".pdf", a.getCacheDir());
                PdfInput.copy(c.getInputStream(), tmp);
                File done = tmp;
                a.presentExternal(() -> viewFile(done, "PDF"),
                        done::delete);
            } catch (Throwable e) {
                if (tmp != null) tmp.delete();
                a.runOnUiThread(() -> {
                    if (!a.isDestroyed())
                        RabexToast.show(a,
                            "Could not load PDF. Try the Download Manager (32 MB viewer limit; redirects not followed).",
                            Toast.LENGTH_LONG);
                });
            } finally {
                // Runs on every path, success or failure, so the connection is always released.
                if (c != null) c.disconnect();
            }
        }).start();
    }

    void viewFile(File f, String title) {
        PdfWorkspace.open(this, f, title);
    }

    /**
     * Shows a PDF in a fullscreen dialog as a list of page bitmaps, each rendered when first
     * needed and then cached. The dialog takes ownership of f, and every failure path as well as
     * dismissal deletes it. Private mode is checked once here, and the OCR button uses that
     * snapshot.
     */
    void viewLegacyFile(File f, String title) {
        boolean priv = a.privateWorldActive
                || (!a.tabs.isEmpty() && a.tab().incognito);
        ParcelFileDescriptor pfd = null;
        PdfRenderer pr;
        try {
            // PdfRenderer throws for password-protected or malformed files. The descriptor is
            // closed by hand here because no renderer exists yet to take ownership of it.
            pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
            pr = new PdfRenderer(pfd);
        } catch (Throwable bad) {
            if (pfd != null) try { pfd.close(); } catch (Throwable ignored) {}
            f.delete();
            RabexToast.show(a, "This PDF can't be opened (protected or damaged)", Toast.LENGTH_LONG);
            return;
        }
        // Files with no pages, or with more than 2000, are refused before any UI is built.
        if (pr.getPageCount() < 1 || pr.getPageCount() > 2000) {
            pr.close(); f.delete();
            RabexToast.show(a, "PDF page limit is 2000", Toast.LENGTH_LONG);
            return;
        }
        Dialog d = a.regAlert(new Dialog(a,
                android.R.style.Theme_Material_NoActionBar_Fullscreen));
        RabexMotion.page(d.getWindow());
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF202124);
        LinearLayout bar = new LinearLayout(a);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(a.dp(12), a.dp(8), a.dp(12), a.dp(8));
        TextView name = a.tv((title == null ? "PDF" : title) + "   " + pr.getPageCount() + " pages", 14, 0xFFFFFFFF);
        name.setSingleLine(true);
        bar.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        // A one-element array, so the adapter's lambdas can read it. With 1f each page view is
        // exactly viewW pixels wide.
        final float[] scale = {1f};
        ListView list = new ListView(a);
        list.setDivider(new ColorDrawable(0xFF202124));
        list.setDividerHeight(a.dp(8));
        int viewW = a.getResources().getDisplayMetrics().widthPixels;
        // The cache budget is 25,165,824 bytes, counted with getAllocationByteCount. If raster
        // returned 1080×1527 for a page, that ARGB_8888 bitmap takes 6,596,640 bytes, so about
        // three such pages stay cached before the least recently used one is evicted.
        LruCache<Integer, Bitmap> cache = new LruCache<Integer, Bitmap>(24 * 1024 * 1024) {
            @Override protected int sizeOf(Integer key, Bitmap value) { return value.getAllocationByteCount(); }
        };
        list.setAdapter(new BaseAdapter() {
            // Reads the live renderer. The dismiss listener detaches the adapter before closing
            // pr, so this is never called on a closed renderer.
            public int getCount() { return pr.getPageCount(); }
            public Object getItem(int p) { return p; }
            public long getItemId(int p) { return p; }
            public View getView(int p, View conv, ViewGroup par) {
                // Reuses the recycled row view when the ListView supplies one, instead of
                // inflating a new ImageView.
                ImageView iv = conv instanceof ImageView ? (ImageView) conv
                        : new ImageView(a);
                iv.setAdjustViewBounds(true);
                iv.setBackgroundColor(0xFFFFFFFF);
                Bitmap bm = cache.get(p);
                if (bm == null) try {
                    // PdfRenderer allows only one open page at a time and is not thread-safe, so
                    // page access is serialised on the renderer. try-with-resources closes each
                    // page before the next can open.
                    synchronized (pr) {
                        // try-with-resources closes the page even if render throws
                        try (PdfRenderer.Page pg = pr.openPage(p)) {
                            int[] size = PdfInput.raster(pg.getWidth(), pg.getHeight(), viewW);
                            bm = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
                            // Pages are painted white first because render draws only the page
                            // content onto the bitmap's existing pixels.
                            bm.eraseColor(0xFFFFFFFF);
                            pg.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        }
                    }
                    // If render throws, nothing is cached, so the page is retried the next time it
                    // scrolls into view. The row then shows whatever bm holds.
                    if (bm != null) cache.put(p, bm);
                } catch (Throwable ignored) {}
                iv.setImageBitmap(bm);
                iv.setLayoutParams(new AbsListView.LayoutParams((int) (viewW * scale[0]),
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                return iv;
            }
        });
        TextView close = a.pbtn("Close");
        close.setPadding(a.dp(14), a.dp(6), a.dp(14), a.dp(6));
        TextView share = a.pbtn("Share");
        share.setPadding(a.dp(14), a.dp(6), a.dp(14), a.dp(6));
        // Sharing publishes a copy to Downloads and sends its content URI with a read grant.
        // savePdfCopy returns null below Android 10, which leads to the toast.
        share.setOnClickListener(v -> {
            Uri u = savePdfCopy(f, "UCTurbo-" + System.currentTimeMillis());
            if (u != null) a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, u)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share PDF"));
            else RabexToast.show(a, "Could not share (needs Android 10+)", Toast.LENGTH_SHORT);
        });

        TextView edit = a.pbtn("Visual replace");
        edit.setPadding(a.dp(10), a.dp(6), a.dp(10), a.dp(6));
        edit.setOnClickListener(v -> PdfVisualEditor.open(this, f));
        bar.addView(edit);
        TextView ocr = a.pbtn("OCR");
        ocr.setPadding(a.dp(10), a.dp(6), a.dp(10), a.dp(6));
        // Uses the private-mode snapshot taken when the viewer opened, not the current tab state.
        ocr.setOnClickListener(v -> {
            if (priv) RabexToast.show(a, "Return to Normal Mode and reopen the PDF for OCR", Toast.LENGTH_LONG);
            else a.ocr().pdfFile(f, false);
        });
        bar.addView(ocr);

        close.setOnClickListener(v -> d.dismiss());
        bar.addView(share); bar.addView(close);
        root.addView(bar);
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        d.setContentView(root);
        // The order matters. Detaching the adapter stops getView from opening pages on a renderer
        // about to close. Closing the renderer also closes its descriptor, and only then is the
        // file deleted.
        d.setOnDismissListener(x -> {
            pdfDialogs.remove(d);
            list.setAdapter(null);
            cache.evictAll();
            try { pr.close(); } catch (Throwable ignored) {}
            f.delete();
        });
        pdfDialogs.add(d);
        // If show throws, the cleanup is repeated by hand because the dismiss listener may not run
        // for a dialog that never appeared. A second close is caught, and a second delete is
        // harmless.
        try {
            d.show();
        } catch (Throwable bad) {
            d.dismiss();
            pdfDialogs.remove(d);
            try { pr.close(); } catch (Throwable ignored) {}
            f.delete();
        }
    }

    // ---------------- helpers: save PDF to Download ----------------

    Uri savePdfCopy(File src, String name) {
        // MediaStore.Downloads exists only from API 29, so older devices get null, which callers
        // report to the user.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, name + ".pdf");
            cv.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            // RELATIVE_PATH puts the file in a fixed subfolder of the public Download directory.
            cv.put(MediaStore.Downloads.RELATIVE_PATH, "Download/Rabex Browser");
            return MediaStorePublish.publish(a.getContentResolver(),
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv, out -> {
                        try (InputStream in = new FileInputStream(src)) {
                            // Copies in 16 KB chunks. read returns -1 at end of stream, which ends
                            // the loop.
                            byte[] b = new byte[16384]; int n;
                            while ((n = in.read(b)) > 0) out.write(b, 0, n);
                        }
                    });
        } catch (Throwable e) { return null; }
    }

    /**
     * Like savePdfCopy, but it writes the PdfDocument straight into the MediaStore stream through
     * writeTo. The document must still be open, which is why callers close it only after this
     * returns.
     */
    Uri savePd(PdfDocument doc, String name) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null;
        try {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, name + ".pdf");
            cv.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
            cv.put(MediaStore.Downloads.RELATIVE_PATH, "Download/Rabex Browser");
            return MediaStorePublish.publish(a.getContentResolver(),
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv, doc::writeTo);
        } catch (Throwable e) { return null; }
    }

    /**
     * Worker threads call this, so all UI work is posted to the UI thread. A null URI means the
     * save failed.
     */
    void done(Uri saved, String title) {
        a.runOnUiThread(() -> {
            if (saved == null)
                RabexToast.show(a, "Could not save the PDF (needs Android 10 or newer)", Toast.LENGTH_LONG);
            else PlainPopupCard.present(a, a.ab(), title,
                        "Saved in Download/Rabex Browser")
                        .setPositiveButton("Open", (di, w) -> {
                            try {
                                a.startActivity(new Intent(Intent.ACTION_VIEW)
                                        .setDataAndType(saved, "application/pdf").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
                            } catch (Exception e) {
                                RabexToast.show(a, "No PDF app installed", Toast.LENGTH_SHORT);
                            }
                        }).setNegativeButton("OK", null).show();
        });
    }

    // ---------------- logic ----------------

    void imagesToPdf(ArrayList<Uri> list) {
        RabexToast.show(a, "Creating PDF...", Toast.LENGTH_SHORT);
        new Thread(() -> {
            Uri out = null;
            try {
                PdfDocument doc = new PdfDocument();
                int pn = 0;
                for (Uri u : list) {
                    // an image that can't be read or drawn is skipped
                    try (InputStream in = a.getContentResolver().openInputStream(u)) {
                        BitmapFactory.Options o = new BitmapFactory.Options();
                        o.inSampleSize = 1;
                        Bitmap bm = BitmapFactory.decodeStream(in);
                        if (bm == null) continue;
                        int w = Math.min(bm.getWidth(), 1600);
                        int h = (int) ((float) w * bm.getHeight() / bm.getWidth());
                        PdfDocument.Page pg = doc.startPage(new PdfDocument.PageInfo.Builder(w, h, ++pn).create());
                        pg.getCanvas().drawBitmap(Bitmap.createScaledBitmap(bm, w, h, true), 0, 0, null);
                        doc.finishPage(pg);
                        bm.recycle();
                    } catch (Throwable ignored) {}
                }
                // When no image could be decoded, nothing is published, out stays null, and done
                // reports a failure.
                if (pn > 0) out = savePd(doc, "Images-" + System.currentTimeMillis());
                doc.close();
            } catch (Throwable e) {}
            done(out, "Images to PDF");
        }).start();
    }

    /** pages string like "1-3,5" (1-based) or null = all */
    void mergePdfs(ArrayList<Uri> list, String pages) {
        RabexToast.show(a, "Working...", Toast.LENGTH_SHORT);
        new Thread(() -> {
            Uri out = null;
            PdfDocument doc = new PdfDocument();
            try {
                int pn = 0;
                for (Uri u : list) {
                    File tmp = toCache(u);
                    ParcelFileDescriptor fd = null;
                    PdfRenderer pr = null;
                    PdfRenderer.Page src = null;
                    try {
                    fd = ParcelFileDescriptor.open(tmp, ParcelFileDescriptor.MODE_READ_ONLY);
                    pr = new PdfRenderer(fd);
                    // The same page spec is applied to each source file separately.
                    boolean[] keep = pages(pages, pr.getPageCount());
                    for (int p = 0; p < pr.getPageCount(); p++) {
                        if (!keep[p]) continue;
                        src = pr.openPage(p);
                        int tw = 1240, th = (int) ((float) tw * src.getHeight() / src.getWidth());
                        th = Math.max(1, th);
                        Bitmap bm = Bitmap.createBitmap(tw, th, Bitmap.Config.ARGB_8888);
                        bm.eraseColor(0xFFFFFFFF);
                        src.render(bm, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                        // The page is closed before the next openPage, because the renderer allows
                        // only one open page at a time. Setting src to null stops finally from
                        // closing it again.
                        src.close();
                        src = null;
                        PdfDocument.Page dp = doc.startPage(new PdfDocument.PageInfo.Builder(tw, th, ++pn).create());
                        dp.getCanvas().drawBitmap(bm, 0, 0, null);
                        doc.finishPage(dp);
                        bm.recycle();
                    }
                    } finally {
                        if (src != null) try { src.close(); } catch (Throwable ignored) {}
                        // PdfRenderer takes ownership of its descriptor and closes it, so fd is
                        // closed directly only when the renderer was never created.
                        if (pr != null) try { pr.close(); } catch (Throwable ignored) {}
                        else if (fd != null) try { fd.close(); } catch (Throwable ignored) {}
                        // Each temp copy is deleted as soon as its source is processed, whether or
                        // not rendering succeeded.
                        tmp.delete();
                    }
                }
                if (pn > 0) out = savePd(doc, (pages == null ? "Merged-" : "Pages-") + System.currentTimeMillis());
                doc.close();
            } catch (Throwable e) {
                try { doc.close(); } catch (Throwable ignored) {}
                a.runOnUiThread(() -> {
                    if (!a.isDestroyed())
                        RabexToast.show(a, "Could not read the PDF (protected or damaged)", Toast.LENGTH_LONG);
                });
                return;
            }
            done(out, pages == null ? "Merge PDFs" : "Extract pages");
        }).start();
    }

    /** null/empty = all pages */
    boolean[] pages(String spec, int count) {
        boolean[] keep = new boolean[count];
        if (spec == null || spec.trim().isEmpty()) {
            Arrays.fill(keep, true);
            return keep;
        }
        for (String part : spec.split(",")) {
            try {
                part = part.trim();
                if (part.contains("-")) {
                    String[] ab = part.split("-");
                    // These locals shadow the field a inside this block.
                    int a = Integer.parseInt(ab[0].trim()), b = Integer.parseInt(ab[1].trim());
                    for (int p = a; p <= b; p++) if (p >= 1 && p <= count) keep[p - 1] = true;
                } else {
                    int p = Integer.parseInt(part);
                    if (p >= 1 && p <= count) keep[p - 1] = true;
                }
            } catch (Exception ignored) {}
        }
        return keep;
    }

    void extract(Uri u) {
        EditText et = new EditText(a);
        et.setHint("e.g. 1-3, 5");
        et.setSingleLine(true);
        a.ab().setTitle("Pages to keep").setView(et)
                .setPositiveButton("Extract", (d, w) -> {
                    String spec = et.getText().toString();
                    // A blank spec is rejected here because pages() would read it as every page,
                    // which would copy the file instead of extracting from it.
                    if (spec.trim().isEmpty()) {
                        RabexToast.show(a, "Enter page numbers", Toast.LENGTH_SHORT);
                        return;
                    }
                    ArrayList<Uri> one = new ArrayList<>();
                    one.add(u);
                    mergePdfs(one, spec);
                })
                .setNegativeButton("Cancel", null).show();
    }

    // ---------------- engineering: Search by image ----------------

    void lens(String imageUrl) {
        // Uri.encode percent-escapes characters such as & and ?, so the whole image URL stays a
        // single query parameter of the search page.
        a.openInNewTab("https://lens.google.com/uploadbyurl?url=" + Uri.encode(imageUrl), false);
    }

    // ---------------- engineering: split-screen ----------------

    void split(String url1, String url2) {
        // Shows an unavailable notice instead of building the split panes.
        a.unavailableFeature("Split view",
            "Split view is temporarily unavailable until both panes use the main browser privacy, "
          + "filtering, security and download policies. Your tabs and saved data are unchanged.");
    }

    @SuppressWarnings("unused")
    private void splitLegacyUnwired(String url1, String url2) {
        if (a.tab().incognito) {
            RabexToast.show(a, "Private split view needs separate profiles. Use private tabs instead.", Toast.LENGTH_LONG);
            return;
        }
        Dialog d = a.regAlert(new Dialog(a,
                android.R.style.Theme_Material_NoActionBar_Fullscreen));
        RabexMotion.page(d.getWindow());
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF000000);
        WebView top = pane(), bot = pane();
        LinearLayout stack = new LinearLayout(a);
        // splitVert true stacks the panes top and bottom, and false places them side by side.
        stack.setOrientation(splitVert ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        TextView l1 = a.tv(url1, 11, 0xFFFFFFFF), l2 = a.tv(url2, 11, 0xFFFFFFFF);
        l1.setSingleLine(true);
        l2.setSingleLine(true);
        // control bar
        LinearLayout cb = new LinearLayout(a);
        cb.setGravity(Gravity.CENTER_VERTICAL);
        cb.setPadding(a.dp(8), a.dp(4), a.dp(8), a.dp(4));
        cb.setBackgroundColor(0xFF1B2430);

        TextView swap = a.tv("Swap", 14, 0xFF8FB4FF), rot = a.tv("Rotate", 14, 0xFF8FB4FF),
                popbot = a.tv("Open bottom as tab", 14, 0xFF8FB4FF), x = a.tv("Close", 14, 0xFFFFFFFF);
        for (TextView b : new TextView[]{swap, rot, popbot, x}) {
            b.setPadding(a.dp(10), a.dp(8), a.dp(10), a.dp(8));
            cb.addView(b);
        }
        new LinearLayout.LayoutParams(0, 0, 1).setMargins(0, 0, 0, 2);
        // Each pane has zero size along the split axis and weight 1, so the two share the space
        // equally around the 2 dp divider.
        stack.addView(top, new LinearLayout.LayoutParams(splitVert ? -1 : 0, splitVert ? 0 : -1, 1));
        View divider = new View(a);
        divider.setBackgroundColor(0xFF3F5BFF);
        stack.addView(divider, new LinearLayout.LayoutParams(splitVert ? -1 : a.dp(2), splitVert ? a.dp(2) : -1));
        stack.addView(bot, new LinearLayout.LayoutParams(splitVert ? -1 : 0, splitVert ? 0 : -1, 1));
        root.addView(stack, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(cb);
        d.setContentView(root);
        top.loadUrl(url1);
        bot.loadUrl(url2);
        swap.setOnClickListener(v -> {
            // Inside this lambda a and b are Strings that shadow the activity field. The popbot
            // lambda below declares no a, so its a.openInNewTab still reaches the activity.
            String a = top.getUrl() != null ? top.getUrl() : url1, b = bot.getUrl() != null ? bot.getUrl() : url2;
            d.dismiss();
            split(b, a);
        });
        rot.setOnClickListener(v -> {
            splitVert = !splitVert;
            String a = top.getUrl() != null ? top.getUrl() : url1, b = bot.getUrl() != null ? bot.getUrl() : url2;
            d.dismiss();
            split(a, b);
        });
        popbot.setOnClickListener(v -> {
            String b = bot.getUrl() != null ? bot.getUrl() : url2;
            d.dismiss();
            a.openInNewTab(b, false);
        });
        x.setOnClickListener(v -> d.dismiss());
        // Loading about:blank before destroy stops page activity in both panes as the dialog goes
        // away.
        d.setOnDismissListener(z -> {
            try {
                top.loadUrl("about:blank");
                top.destroy();
                bot.loadUrl("about:blank");
                bot.destroy();
            } catch (Throwable ignored) {}
        });
        d.show();
    }

    /**
     * Kept on this instance, so a value flipped by Rotate still applies to the dialog built by the
     * next call.
     */
    boolean splitVert = true;

    /**
     * Each pane runs JavaScript with DOM storage, and allows pinch zoom without on-screen buttons.
     * A default WebViewClient keeps link navigation inside the pane instead of handing it to
     * another app.
     */
    WebView pane() {
        WebView w = new WebView(a);
        WebSettings ws = w.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setLoadWithOverviewMode(true);
        ws.setUseWideViewPort(true);
        w.setWebViewClient(new WebViewClient());
        return w;
    }

    // ---------------- engineering: voice commands ----------------

    void voice() {
        try {
            a.startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                    .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                    .putExtra(RecognizerIntent.EXTRA_PROMPT,
                            "Say a command, e.g. \"open youtube\", \"search cricket score\", \"new tab\""), RC_VOICE);
        } catch (Exception e) {
            RabexToast.show(a, "Voice input is not available on this phone", Toast.LENGTH_LONG);
        }
    }

    /** parses a spoken command and executes it */
    void runVoice(String said) {
        String c = said.toLowerCase().trim();
        RabexToast.show(a, "\"" + said + "\"", Toast.LENGTH_SHORT);
        // The current tab's WebView is read once, and each page action checks it for null.
        WebView wv = a.tab().wv;
        // open X
        if (c.matches("^(open|go to|kholo|khol)\\s+.+")) {
            String q = c.replaceFirst("^(open|go to|kholo|khol)\\s+", "").replace(" dot ", ".").replace(" ", "");
            a.openUrl(q.contains(".") ? q : q + ".com");
        } else if (c.matches("^(search|search for|dhundo|find)\\s+.+")) {
            // "search for" comes first in the alternation, so "search for cricket score" passes
            // just "cricket score" to openUrl.
            a.openUrl(c.replaceFirst("^(search for|search|dhundo|find)\\s+", ""));
        } else if (c.contains("new tab") || c.contains("naya tab"))
            a.newTab(false);
        else if (c.contains("incognito") || c.contains("private tab"))
            a.newTab(true);
        else if (c.contains("close tab") || c.contains("tab band"))
            a.closeTab(a.cur);
        else if (c.equals("back") || c.contains("go back") || c.contains("peeche"))
            a.goBack();
        else if (c.contains("forward") || c.contains("aage")) {
            if (wv != null && wv.canGoForward()) wv.goForward();
        } else if (c.contains("reload") || c.contains("refresh")) {
            if (wv != null) wv.reload();
        } else if (c.contains("scroll down") || c.contains("neeche")) {
            if (wv != null) wv.pageDown(false);
        } else if (c.contains("scroll up") || c.contains("upar")) {
            if (wv != null) wv.pageUp(false);
        } else if (c.contains("top")) {
            if (wv != null) wv.pageUp(true);
        } else if (c.contains("bottom")) {
            if (wv != null) wv.pageDown(true);
        } else if (c.contains("bookmark"))
            a.addBookmark();
        else if (c.contains("read aloud") || c.contains("read this") || c.contains("padho"))
            a.readAloud();
        else if (c.contains("reader mode"))
            a.readerMode();
        else if (c.contains("download"))
            a.showHub(0);
        else if (c.contains("screenshot"))
            a.st().screenshotMenu();
        else if (c.contains("note"))
            a.st().noteFromPage();
        else if (c.contains("settings"))
            a.showSettings();
        else if (c.contains("home"))
            a.goHome();
        else
            PlainPopupCard.present(a, a.ab(), "Command not understood",
                    "You said: \"" + said + "\"\n\nTry: open <site>, search <words>, new tab, close tab, "
                            + "back, forward, reload, scroll down, scroll up, bookmark, read aloud, "
                            + "reader mode, downloads, screenshot, note, home.")
                    .setPositiveButton("Try again", (d, w) -> voice())
                    .setNegativeButton("Close", null).show();
    }
}
