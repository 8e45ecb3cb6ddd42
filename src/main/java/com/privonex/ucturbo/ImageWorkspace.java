/*
 * Shows one image full-screen in a dialog. Bytes come from an http(s), content, file or data
 * address and are read on a single worker thread, decoded (sampled if large), turned upright by
 * EXIF orientation and handed to the Photo view. Rotate and crop replace the in-memory bitmap and
 * set dirty. Exports write a PNG or PDF to a cache folder, then either share it through
 * ImageShareProvider or publish it to MediaStore. The static fields hold the workspace that is
 * waiting for an activity result, and result() clears them. Gallery moves build a new workspace
 * for each image and dismiss the current one.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.WallpaperManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.net.URLDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Full-screen image viewer: robust loading, EXIF, gestures and safe edits. */
final class ImageWorkspace {
    /**
     * Request codes passed to startActivityForResult or startIntentSenderForResult; result() uses
     * them to tell its own results from any others.
     */
    static final int PICK_GALLERY = 7757, DELETE_LOCAL = 7758;
    /**
     * Only one workspace can wait on each request code at a time. result() and close() clear these
     * fields so a dismissed viewer is not acted on later.
     */
    static ImageWorkspace galleryPicker, deletePending;

    final MainActivity activity;
    final String url;
    final SessionRequest session;
    final Dialog dialog;
    final FrameLayout root, canvas;
    final LinearLayout header, footer;
    final TextView state, counter;
    final Photo photo;
    /**
     * Slideshow ticks run through this main-looper handler; requestClose, menu and close remove
     * pending advance callbacks so no tick fires after the slideshow stops.
     */
    final Handler slideshowHandler = new Handler(Looper.getMainLooper());
    final Runnable advance = () -> next(1);
    /**
     * One thread runs load, wallpaper, export and the close cleanup one after another, in the
     * order they were submitted.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Volatile because the worker sets it while close() reads it on another thread and disconnects
     * it to unblock a pending network read.
     */
    volatile HttpURLConnection connection;
    /**
     * Volatile so the worker's read loops and publish loop see a close at once and stop with
     * "Cancelled".
     */
    volatile boolean closed;
    /**
     * busy is true while a worker task is outstanding and blocks clicks, touch and navigation;
     * dirty marks unsaved rotate or crop edits; controls tracks whether header and footer are
     * shown.
     */
    boolean busy, controls = true, slideshow, dirty;
    Bitmap bitmap;
    byte[] bytes;
    /**
     * sample keeps the inSampleSize used to decode. initialAction -1 means none, 0 to 3 are export
     * kinds, 4 is details, 5 is the menu and 6 is OCR.
     */
    int originalW, originalH, sample, initialAction = -1, textColor, mutedColor, accent;
    ImageInfoSheet.Info info;
    /**
     * Shared list of addresses handed from one workspace to the next; null when the viewer was
     * opened on a single image.
     */
    ArrayList<String> gallery;
    int galleryIndex;
    String mime = "", name = "Image";

    /**
     * Builds the views first, then shows the dialog and only then calls load(), because load's
     * result touches photo, state and counter.
     */
    ImageWorkspace(MainActivity a, String u) {
        activity = a; url = u; session = new SessionRequest(a);
        textColor = PopupGlass.text(a); mutedColor = PopupGlass.muted(a); accent = FeatureTheme.accent(a, 12);
        dialog = a.regAlert(new Dialog(a, android.R.style.Theme_Material_NoActionBar_Fullscreen));
        RabexMotion.page(dialog.getWindow());
        root = new FrameLayout(a); root.setBackgroundColor(Color.BLACK);
        canvas = new FrameLayout(a); root.addView(canvas, new FrameLayout.LayoutParams(-1, -1));
        photo = new Photo(); canvas.addView(photo, new FrameLayout.LayoutParams(-1, -1));
        state = a.tv("Loading image...", 13, Color.WHITE); state.setGravity(Gravity.CENTER);
        canvas.addView(state, new FrameLayout.LayoutParams(-1, -1));
        header = new LinearLayout(a); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(a.dp(6), a.dp(4), a.dp(6), a.dp(4));
        header.setBackgroundColor(FeatureTheme.dark(a) ? 0xff121d27 : 0xffffffff);
        icon(header, "back", "Back", this::requestClose);
        counter = a.tv("1 / 1", 14, textColor); counter.setGravity(Gravity.CENTER);
        header.addView(counter, new LinearLayout.LayoutParams(0, a.dp(44), 1));
        icon(header, "dots", "More image actions", this::menu);
        root.addView(header, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
        footer = new LinearLayout(a); footer.setPadding(a.dp(6), a.dp(6), a.dp(6), a.dp(6));
        footer.setBackgroundColor(FeatureTheme.dark(a) ? 0xff121d27 : 0xffffffff);
        action("share", "Share", () -> export(1)); action("download", "Save", () -> export(0));
        if (ImageEditPolicy.http(url)) action("web", "Open", () -> { dialog.dismiss(); a.openInNewTab(url, false); });
        action("info", "Details", this::details);
        root.addView(footer, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        // Pads header and footer by the stable system insets so the buttons clear the status and
        // navigation bars; the base padding is added back on every pass.
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            header.setPadding(a.dp(6) + insets.getStableInsetLeft(), a.dp(4) + insets.getStableInsetTop(), a.dp(6) + insets.getStableInsetRight(), a.dp(4));
            footer.setPadding(a.dp(6) + insets.getStableInsetLeft(), a.dp(6), a.dp(6) + insets.getStableInsetRight(), a.dp(6) + insets.getStableInsetBottom());
            return insets;
        });
        // Keeps the image area between header and footer while controls are visible. Margins are
        // set only when they changed, so the setLayoutParams call cannot start an endless
        // relayout.
        View.OnLayoutChangeListener insetsListener = (v, l, t, r, b, ol, ot, orr, ob) -> {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) canvas.getLayoutParams();
            int top = controls ? header.getHeight() : 0, bottom = controls ? footer.getHeight() : 0;
            if (lp.topMargin != top || lp.bottomMargin != bottom) { lp.topMargin = top; lp.bottomMargin = bottom; canvas.setLayoutParams(lp); }
        };
        header.addOnLayoutChangeListener(insetsListener); footer.addOnLayoutChangeListener(insetsListener);
        // Both down and up of Back are consumed, but only the up acts, so one press runs
        // requestClose once.
        dialog.setContentView(root); dialog.setOnKeyListener((d, k, e) -> { if (k == KeyEvent.KEYCODE_BACK) { if (e.getAction() == KeyEvent.ACTION_UP) requestClose(); return true; } return false; });
        // Every way the dialog can go away, including gallery moves and deletes, passes through
        // close().
        dialog.setOnDismissListener(d -> close());
        dialog.show(); root.requestApplyInsets(); load();
    }

    /**
     * In private mode this defers to open(), which refuses. Otherwise the action is stored after
     * construction; it is read only in load's success callback.
     */
    static void openAction(MainActivity a, String u, int act) { if (a.privateWorldActive
        || (!a.tabs.isEmpty() && a.tab().incognito)) { open(a, u); return; } new ImageWorkspace(a, u).initialAction = act; }
    static void open(MainActivity a, String u) {
        if (a.privateWorldActive || (!a.tabs.isEmpty() && a.tab().incognito)) { a.unavailableFeature("Private image",
            "This auxiliary viewer does not fetch private images outside the private tab. Open or zoom the picture inside that tab instead."); return; }
        new ImageWorkspace(a, u);
    }

    /**
     * Clicks do nothing while a worker task runs or after close.
     */
    IconView icon(LinearLayout parent, String kind, String description, Runnable action) {
        IconView v = new IconView(activity, kind, accent); v.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
        v.setContentDescription(description); v.setOnClickListener(x -> { if (!busy && !closed) action.run(); });
        parent.addView(v, new LinearLayout.LayoutParams(activity.dp(44), activity.dp(44))); return v;
    }

    /**
     * Each footer button takes an equal share of the width and carries its label as the
     * accessibility description.
     */
    void action(String kind, String label, Runnable action) {
        LinearLayout col = new LinearLayout(activity); col.setOrientation(LinearLayout.VERTICAL); col.setGravity(Gravity.CENTER);
        IconView v = new IconView(activity, kind, accent); v.setPadding(activity.dp(8), activity.dp(8), activity.dp(8), activity.dp(8));
        col.addView(v, new LinearLayout.LayoutParams(activity.dp(40), activity.dp(36)));
        TextView t = activity.tv(label, 12, accent); t.setGravity(Gravity.CENTER); col.addView(t);
        col.setPadding(0, activity.dp(4), 0, activity.dp(6)); col.setContentDescription(label);
        col.setOnClickListener(x -> { if (!busy && !closed) action.run(); });
        footer.addView(col, new LinearLayout.LayoutParams(0, -2, 1));
    }

    void toast(String s) { RabexToast.show(activity, s, Toast.LENGTH_LONG); }

    /**
     * Decodes in two passes. The bounds pass reads size and MIME without pixels, and
     * ImageEditPolicy.sample picks the factor. For example, with a factor of 2 a 4000×3000 source
     * decodes to 2000×1500 while originalW and originalH stay 4000 and 3000.
     */
    void load() {
        busy = true;
        worker.execute(() -> {
            try {
                byte[] data = readSource();
                if (closed) return;
                BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                int width = bounds.outWidth, height = bounds.outHeight; String sourceMime = bounds.outMimeType;
                int factor = ImageEditPolicy.sample(width, height);
                BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = factor;
                Bitmap decoded = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                // The bounds pass alone cannot prove the data decodes; a null here becomes the
                // user-visible error.
                if (decoded == null) throw new IOException("Unsupported image format");
                ImageInfoSheet.Info parsed = new ImageInfoSheet.Info();
                parsed.bytes = data.length; parsed.width = width; parsed.height = height; parsed.mime = sourceMime == null ? "" : sourceMime;
                parsed.format = ImageInfoSheet.sniff(data);
                // EXIF and colour analysis are best effort; a failure leaves the defaults of Info
                // and does not stop the image from showing.
                try { ImageInfoSheet.parseExif(data, parsed); ImageInfoSheet.dominant(data, parsed, 5); } catch (Throwable ignored) {}
                // Maps the parser's text labels back to EXIF orientation codes, e.g. "Rotated 90
                // clockwise" gives 6, and "Code 7" is taken as 7 directly.
                int orientation = 1; String value = parsed.exif.get("Orientation");
                if ("Normal".equals(value)) orientation = 1; else if ("Rotated 180".equals(value)) orientation = 3;
                else if ("Rotated 90 clockwise".equals(value)) orientation = 6; else if ("Rotated 90 counter-clockwise".equals(value)) orientation = 8;
                else if (value != null && value.startsWith("Code ")) orientation = Integer.parseInt(value.substring(5));
                Bitmap upright = decoded;
                // Codes 2 to 8 each get a matrix: 2 and 4 mirror, 3 turns 180°, 6 and 8 turn 90°
                // and 270°, and 5 and 7 turn 90° and then mirror. Code 1 and out-of-range values
                // keep the bitmap as decoded.
                if (orientation >= 2 && orientation <= 8) {
                    Matrix matrix = new Matrix(); switch (orientation) {
                        case 2: matrix.setScale(-1, 1); break; case 3: matrix.setRotate(180); break; case 4: matrix.setScale(1, -1); break;
                        case 5: matrix.setRotate(90); matrix.postScale(-1, 1); break; case 6: matrix.setRotate(90); break;
                        case 7: matrix.setRotate(90); matrix.postScale(1, -1); break; case 8: matrix.setRotate(270); break; }
                    upright = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
                    // createBitmap can hand back the same instance, so the source is recycled only
                    // when a new bitmap was made.
                    if (upright != decoded) decoded.recycle();
                }
                Bitmap finalBitmap = upright; ImageInfoSheet.Info finalInfo = parsed;
                // Fields are assigned only in this posted block. If the viewer closed meanwhile,
                // the new bitmap is recycled here because nothing else will own it.
                activity.ui.post(() -> {
                    busy = false; if (closed) { finalBitmap.recycle(); return; }
                    bytes = data; bitmap = finalBitmap; originalW = width; originalH = height; sample = factor;
                    mime = sourceMime; info = finalInfo;
                    // Name is the last path segment. A missing segment or one longer than 100
                    // characters falls back to "Image", as do data addresses that fail to parse.
                    try { name = Uri.parse(url).getLastPathSegment(); if (name == null || name.length() > 100) name = "Image"; } catch (Exception ignored) {}
                    photo.set(bitmap); state.setVisibility(View.GONE);
                    // galleryIndex is zero-based, so the first of three images shows "1 / 3".
                    counter.setText((galleryIndex + 1) + " / " + (gallery == null ? 1 : gallery.size()));
                    if (slideshow) slideshowHandler.postDelayed(advance, 4_000);
                    // Runs the action requested through openAction once pixels exist; OCR gets its
                    // own copy so later edits or recycling cannot affect it.
                    if (initialAction == 6) { if (normalNow() && activity.ocr().normal()) activity.ocr().bitmap(bitmap.copy(Bitmap.Config.ARGB_8888, false)); }
                    else if (initialAction == 5) menu();
                    else if (initialAction == 4) details();
                    else if (initialAction >= 0 && initialAction <= 3) export(initialAction);
                    // Warns only when sampling happened, because edits and exports work on the
                    // reduced bitmap.
                    if (factor > 1) toast("Preview sampled to " + bitmap.getWidth() + " × " + bitmap.getHeight() + ". Edited copies use this size.");
                });
            } catch (Throwable e) {
                // The dialog stays open on failure with the message, so the user can leave by Back
                // or More.
                activity.ui.post(() -> { busy = false; if (closed) return; state.setVisibility(View.VISIBLE);
                    state.setText("Could not show image\n" + (e.getMessage() == null ? "Access denied, damaged or unsupported format" : e.getMessage()) + "\nUse Back or More to leave"); });
            }
        });
    }

    /**
     * Whatever connection is still recorded in the field is disconnected and cleared even when
     * reading throws.
     */
    byte[] readSource() throws Exception {
        try { return readSource0(); } finally { HttpURLConnection active = connection; if (active != null) active.disconnect();
            connection = null; }
    }

    /**
     * Reads the whole source into memory. Each scheme has its own access check, and all paths
     * share the 40,000,000-byte cap.
     */
    byte[] readSource0() throws Exception {
        InputStream in = null; HttpURLConnection active = null;
        try {
            if (ImageEditPolicy.http(url)) {
                // The original host is remembered; cookies and Referer go only to hops on that
                // same host, so a redirect to another host receives just the User-Agent.
                URL cursor = new URL(url); String origin = cursor.getHost();
                int redirects = 0;
                // Allows the first request plus up to five redirects. After a sixth redirect the
                // counter reaches 6, the loop exits without a stream, and the check below throws.
                for (; redirects <= 5; redirects++) {
                    // Redirects are followed by hand so each hop can be checked. The connection is
                    // published at once so close() can abort it.
                    active = (HttpURLConnection) cursor.openConnection(); connection = active; active.setInstanceFollowRedirects(false);
                    active.setConnectTimeout(10_000); active.setReadTimeout(15_000);
                    active.setRequestProperty("User-Agent", session.ua);
                    if (cursor.getHost().equalsIgnoreCase(origin)) {
                        String cookie = session.cookie(cursor.toString());
                        if (cookie != null) active.setRequestProperty("Cookie", cookie);
                        if (!session.referer.isEmpty()) active.setRequestProperty("Referer", session.referer);
                    }
                    int code = active.getResponseCode();
                    if (code >= 300 && code < 400) {
                        String location = active.getHeaderField("Location"); if (location == null) throw new IOException("Redirect missing address");
                        // Location is resolved against the current URL, so relative redirects
                        // work. Non-http targets and any https-to-http step are refused.
                        URL next = new URL(cursor, location);
                        if (!ImageEditPolicy.http(next.toString()) || ("https".equalsIgnoreCase(cursor.getProtocol()) && !"https".equalsIgnoreCase(next.getProtocol())))
                            throw new IOException("Unsafe redirect blocked");
                        active.disconnect(); cursor = next; continue;
                    }
                    if (code < 200 || code >= 300) throw new IOException("Server returned " + code);
                    // A declared length over the cap fails early; an unknown length (-1) passes
                    // and is bounded by the read loop below.
                    if (active.getContentLengthLong() > 40_000_000L) throw new IOException("Image exceeds 40MB");
                    in = active.getInputStream(); break;
                }
                if (redirects > 5) throw new IOException("Too many redirects");
            } else if (url.startsWith("content:")) {
                // Content URIs must pass the activity's safeDocumentUri check before the resolver
                // opens them.
                Uri source = Uri.parse(url); if (!activity.safeDocumentUri(source)) throw new IOException("This document source is not allowed");
                in = activity.getContentResolver().openInputStream(source);
            } else if (url.startsWith("file:")) {
                // The path is made canonical so ".." and symlinks cannot reach the app's own data
                // directory, the parent of its files dir. /proc and /sys are refused too.
                File source = new File(Uri.parse(url).getPath()).getCanonicalFile(), privateRoot = activity.getFilesDir().getParentFile();
                String path = source.getPath(); if (path.startsWith(privateRoot.getCanonicalPath() + "/") || path.startsWith("/proc/") || path.startsWith("/sys/"))
                    throw new IOException("Private app files are not image sources");
                in = new FileInputStream(source);
            } else if (url.startsWith("data:")) {
                // Caps the text before decoding; base64 shrinks to about three quarters, so the
                // byte cap is checked again after decoding.
                if (url.length() > 56_000_000) throw new IOException("Embedded image exceeds limit");
                int comma = url.indexOf(',');
                if (comma < 0) throw new IOException("Bad embedded image");
                // Non-base64 payloads are percent-decoded. '+' is escaped first so it stays a
                // literal plus instead of becoming a space, and ISO-8859-1 maps each char back to
                // one byte.
                byte[] decoded = url.substring(0, comma).contains(";base64")
                    ? Base64.decode(url.substring(comma + 1), Base64.DEFAULT)
                    : URLDecoder.decode(url.substring(comma + 1).replace("+", "%2B"), "ISO-8859-1").getBytes("ISO-8859-1");
                if (decoded.length > 40_000_000) throw new IOException("Image exceeds 40MB");
                return decoded;
            } else throw new IOException("Unsupported image address");
            // openInputStream may return null, which is reported as a permission problem. Reading
            // in 16 KiB chunks lets a close cancel the read and enforces the cap before each
            // write.
            try (ByteArrayOutputStream out = new ByteArrayOutputStream(); InputStream source = in) {
                if (source == null) throw new IOException("Permission denied");
                byte[] chunk = new byte[16_384]; for (int n; (n = source.read(chunk)) != -1;) {
                    if (closed) throw new IOException("Cancelled");
                    if (out.size() + n > 40_000_000) throw new IOException("Image exceeds 40MB");
                    out.write(chunk, 0, n);
                }
                return out.toByteArray();
            }
        } finally { if (active != null) active.disconnect(); connection = null; }
    }

    /**
     * Ignored during crop so a tap inside the crop area does not hide the controls. Margins update
     * here as well because hidden views report no new layout.
     */
    void toggle() { if (photo.cropping || closed) return; controls = !controls;
        header.setVisibility(controls ? View.VISIBLE : View.GONE); footer.setVisibility(controls ? View.VISIBLE : View.GONE);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) canvas.getLayoutParams();
        lp.topMargin = controls ? header.getHeight() : 0; lp.bottomMargin = controls ? footer.getHeight() : 0; canvas.setLayoutParams(lp); }

    /**
     * Any slideshow stops first. The label and action lists grow side by side, so the tapped index
     * i runs actions.get(i).
     */
    void menu() { slideshow = false; if (!normalNow()) { toast("Return to Normal Mode to use image actions"); return; }
        slideshowHandler.removeCallbacks(advance);
        ArrayList<String> labels = new ArrayList<>(); ArrayList<Runnable> actions = new ArrayList<>();
        labels.add("Choose local image collection"); actions.add(this::pickGallery);
        if (gallery != null && gallery.size() > 1) {
            labels.add(slideshow ? "Stop slideshow" : "Start slideshow (4 seconds)");
            // Toggling on schedules the first tick; each completed load schedules the next while
            // slideshow stays true.
            actions.add(() -> { slideshow = !slideshow; if (slideshow) slideshowHandler.postDelayed(advance, 4_000); });
            labels.add("Previous image"); actions.add(() -> next(-1));
            labels.add("Next image"); actions.add(() -> next(1));
        }
        if (bitmap != null) {
            labels.add("Rotate 90°"); actions.add(this::rotate);
            labels.add("Crop"); actions.add(this::crop);
            labels.add("Read text (offline OCR)");
            // OCR gets a separate immutable copy; a null copy means the allocation failed.
            actions.add(() -> { if (!activity.ocr().normal()) return; Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
                if (copy == null) { toast("Not enough memory for OCR"); return; } activity.ocr().bitmap(copy); });
            labels.add("Image to PDF"); actions.add(() -> export(3));
            labels.add("Print image"); actions.add(this::print);
            labels.add("Set as wallpaper"); actions.add(this::wallpaper);
            if (url.startsWith("content:") || url.startsWith("file:")) { labels.add("Delete local image"); actions.add(this::deleteLocal); }
            labels.add("Copy image"); actions.add(() -> export(2));
            labels.add("Image details"); actions.add(this::details);
        }
        // The dialog shows at most 4000 characters, but Copy puts the full address on the
        // clipboard.
        labels.add("Image address"); actions.add(() -> PlainPopupCard.present(activity, activity.ab(), "Image address",
                url.length() > 4000 ? url.substring(0, 4000) + "…" : url)
            .setPositiveButton("Close", null).setNeutralButton("Copy", (d, w) -> ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("Image address", url))).show());
        // Download and online search are offered only for http(s) addresses; the search entry also
        // needs a URL from ImageInfoSheet.searchImageUrl and asks for confirmation first.
        if (ImageEditPolicy.http(url)) { labels.add("Download ORIGINAL image");
            actions.add(() -> activity.download(url, session.ua, null, null));
            if (ImageInfoSheet.searchImageUrl(url) != null) { labels.add("Google Lens (online)");
                actions.add(() -> PlainPopupCard.present(activity, activity.ab(), "Search with Google Lens?",
                    "The image address will be sent to Google. Private, local and embedded images are not sent. Continue only if this is a public image.")
                    .setPositiveButton("Open Lens", (d, w) -> { dialog.dismiss(); activity.openInNewTab(ImageInfoSheet.searchImageUrl(url), false); })
                    .setNegativeButton("Cancel", null).show()); } }
        // The title and item list go through activity.ab(); the tapped index is looked up in the
        // action list.
        activity.ab().setTitle("Image actions").setItems(labels.toArray(new String[0]), (d, i) -> actions.get(i).run()).show();
    }

    /**
     * Index 1 targets the lock screen and 0 the home screen. The call runs on the worker, and busy
     * is cleared in finally whether it succeeded or not.
     */
    void wallpaper() { activity.abItems("Set as wallpaper?", "Uses the current edited image. Android may crop it to fit your screen.")
        .setItems(new String[]{"Home screen", "Lock screen"}, (d, boxIndex) -> { busy = true; worker.execute(() -> {
            try { WallpaperManager.getInstance(activity).setBitmap(bitmap, null, true, boxIndex == 1 ? WallpaperManager.FLAG_LOCK : WallpaperManager.FLAG_SYSTEM);
                activity.ui.post(() -> toast("Wallpaper set")); }
            catch (Throwable e) { activity.ui.post(() -> toast("Wallpaper is not allowed on this device")); }
            finally { activity.ui.post(() -> busy = false); } }); })
        .setNegativeButton("Cancel", null).show(); }

    /**
     * Printing uses its own copy so edits or close() cannot recycle the pixels mid-job. The copy
     * is recycled in onFinish or on any setup failure.
     */
    void print() { Bitmap source; try { source = bitmap.copy(Bitmap.Config.ARGB_8888, false); } catch (Throwable e) { toast("Not enough memory to print"); return; }
        if (source == null) { toast("Not enough memory to print"); return; }
        PrintManager manager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
        if (manager == null) { source.recycle(); toast("Printing unavailable on this device"); return; }
        try { manager.print("RABEX image", new PrintDocumentAdapter() {
            PrintAttributes paper;
            // The chosen paper attributes are kept so onWrite can size its PDF page from them.
            @Override public void onLayout(PrintAttributes old, PrintAttributes next, CancellationSignal cancel,
                                           LayoutResultCallback callback, Bundle metadata) { paper = next;
                if (cancel.isCanceled()) callback.onLayoutCancelled();
                else callback.onLayoutFinished(new PrintDocumentInfo.Builder("Rabex-image.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO).setPageCount(1).build(), true); }
            @Override public void onWrite(PageRange[] ranges, ParcelFileDescriptor destination, CancellationSignal cancel,
                                          WriteResultCallback callback) { PrintedPdfDocument document = new PrintedPdfDocument(activity, paper);
                try (OutputStream out = new FileOutputStream(destination.getFileDescriptor())) { if (cancel.isCanceled()) { callback.onWriteCancelled(); return; }
                    PdfDocument.Page page = document.startPage(0); Rect area = document.getPageContentRect();
                    // Fits the image inside the printable area and centres it. E.g. a 500×700 area
                    // with a 1000×500 image gives scale min(0.5, 1.4) = 0.5, so it is drawn
                    // 500×250 starting 225 down.
                    float scale = Math.min(area.width() / (float) source.getWidth(), area.height() / (float) source.getHeight());
                    float width = source.getWidth() * scale, height = source.getHeight() * scale;
                    RectF target = new RectF(area.left + (area.width() - width) / 2f, area.top + (area.height() - height) / 2f,
                        area.left + (area.width() + width) / 2f, area.top + (area.height() + height) / 2f);
                    page.getCanvas().drawBitmap(source, null, target, null); document.finishPage(page); document.writeTo(out);
                    callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES}); }
                catch (Throwable e) { callback.onWriteFailed("Could not prepare image print"); } finally { document.close(); } }
            @Override public void onFinish() { source.recycle(); }
        }, null); } catch (Throwable e) { source.recycle(); toast("Printing unavailable on this device"); }
    }

    /**
     * Deletes the real source after confirmation. MediaStore items on API 30+ go through the
     * system's confirmation, whose answer arrives in result(). Document URIs use
     * DocumentsContract, other content URIs need at least one deleted row, and file paths must not
     * be under the app data directory.
     */
    void deleteLocal() { PlainPopupCard.present(activity, activity.ab(), "Delete original local image?",
        "This deletes the source file, not only the preview. This cannot be undone here. Web images cannot be deleted.")
        .setPositiveButton("Delete", (d, w) -> {
            try { Uri source = Uri.parse(url);
                if ("content".equals(source.getScheme()) && !activity.safeDocumentUri(source)) throw new IOException("Unsafe document source");
                if ("content".equals(source.getScheme()) && Build.VERSION.SDK_INT >= 30 && "media".equals(source.getAuthority())) {
                    // deletePending is set before launching so result() can find this viewer when
                    // the system answers.
                    deletePending = this; PendingIntent request = MediaStore.createDeleteRequest(activity.getContentResolver(), Collections.singletonList(source));
                    activity.startIntentSenderForResult(request.getIntentSender(), DELETE_LOCAL, null, 0, 0, 0);
                    toast("Android will ask you to confirm deletion. Close and reopen the source to check."); return; }
                if ("content".equals(source.getScheme())) { if (DocumentsContract.isDocumentUri(activity, source) ? DocumentsContract.deleteDocument(activity.getContentResolver(), source) : activity.getContentResolver().delete(source, null, null) >= 1) { toast("Local source deleted"); dialog.dismiss(); return; } throw new IOException("Not deleted"); }
                if (!"file".equals(source.getScheme())) throw new IOException("Not local");
                // The same canonical-path rule as loading keeps the app's own files from being
                // deleted; the path must also be a regular file.
                File file = new File(source.getPath()).getCanonicalFile(); String privatePath = activity.getFilesDir().getParentFile().getCanonicalPath();
                if (file.getPath().startsWith(privatePath + "/") || !file.isFile() || !file.delete()) throw new IOException("Deletion not allowed");
                toast("Local source deleted"); dialog.dismiss();
            } catch (Throwable e) { toast("Could not delete. The source may need permission or its Files app."); } })
        .setNegativeButton("Cancel", null).show(); }

    /**
     * Multi-select picker; galleryPicker is set first and cleared again if no picker exists.
     */
    void pickGallery() { galleryPicker = this; try { activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
        .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true), PICK_GALLERY); }
        catch (Exception e) { galleryPicker = null; toast("No image picker found"); } }

    /**
     * Returns true when the request code belongs to this class, even when nothing is done, and
     * false otherwise so the caller can handle other codes.
     */
    static boolean result(int requestCode, int resultCode, Intent data) {
        if (requestCode == DELETE_LOCAL) { ImageWorkspace active = deletePending; deletePending = null;
            if (active != null && !active.closed) { if (resultCode == Activity.RESULT_OK) { active.toast("Android confirmed local deletion"); active.dialog.dismiss(); }
                else active.toast("Deletion cancelled; source unchanged"); } return true; }
        if (requestCode != PICK_GALLERY) return false; ImageWorkspace active = galleryPicker; galleryPicker = null;
        if (active == null || active.closed || !active.normalNow() || resultCode != Activity.RESULT_OK || data == null) return true;
        ArrayList<String> values = new ArrayList<>();
        // Takes at most the first 50 picks, keeping only URIs that pass safeDocumentUri;
        // single-pick results arrive in getData instead of ClipData.
        if (data.getClipData() != null) for (int i = 0; i < data.getClipData().getItemCount() && i < 50; i++) { Uri picked = data.getClipData().getItemAt(i).getUri(); if (active.activity.safeDocumentUri(picked)) values.add(picked.toString()); }
        else if (active.activity.safeDocumentUri(data.getData())) values.add(data.getData().toString());
        if (values.isEmpty()) { active.toast("No supported image sources selected"); return true; }
        // The first pick opens in a new workspace and this one is dismissed; galleryIndex stays 0.
        active.dialog.dismiss(); ImageWorkspace viewer = new ImageWorkspace(active.activity, values.get(0)); viewer.gallery = values; return true;
    }

    /**
     * With unsaved edits, asks first. On Move it clears dirty and retries after 150 ms, by which
     * time the question dialog has closed and the focus check below can pass.
     */
    void next(int delta) { if (dirty) { slideshow = false; PlainPopupCard.present(activity, activity.ab(), "Move to another image?",
        "Unsaved crop/rotation changes will be lost. Saved copies stay unchanged.")
        .setPositiveButton("Move", (d, w) -> { dirty = false; activity.ui.postDelayed(() -> next(delta), 150); })
        .setNegativeButton("Keep editing", null).show();
        // hasWindowFocus is false while another dialog sits on top, so slideshow ticks and flings
        // do nothing then.
        return; } if (!normalNow() || !dialog.getWindow().getDecorView().hasWindowFocus() || closed || busy || photo.cropping || gallery == null || gallery.size() < 2) return;
        // Wraps both ways: with 3 images at index 0, delta -1 gives (0 - 1 + 3) % 3 = 2.
        int target = (galleryIndex + delta + gallery.size()) % gallery.size();
        // The new viewer inherits the list, position and slideshow flag before this one is
        // dismissed and closed.
        ImageWorkspace next = new ImageWorkspace(activity, gallery.get(target)); next.gallery = gallery; next.galleryIndex = target;
        next.slideshow = slideshow; dialog.dismiss(); }

    /**
     * The GPS entry itself is left out of the rows; only a privacy note is shown when the original
     * has GPS.
     */
    void details() { if (info == null) { toast("Image details unavailable until loading finishes"); return; }
        LinearLayout box = activity.mbody(); box.addView(ImageInfoSheet.row(activity, "Name", name));
        box.addView(ImageInfoSheet.row(activity, "Image", originalW + " × " + originalH + " · " + bytes.length + " bytes · " + mime));
        box.addView(ImageInfoSheet.row(activity, "Working copy", bitmap.getWidth() + " × " + bitmap.getHeight() + " pixels. Exports are metadata-free PNG. Animated images become a still frame."));
        box.addView(ImageInfoSheet.row(activity, "Source", url.length() > 1000 ? url.substring(0, 1000) + "…" : url));
        for (Map.Entry<String, String> e : info.exif.entrySet()) if (!e.getKey().equals("GPS")) box.addView(ImageInfoSheet.row(activity, e.getKey(), e.getValue()));
        if (info.hasGps()) box.addView(ImageInfoSheet.row(activity, "Privacy", "Original carries GPS. It is not included in edited copies."));
        // Masks off alpha so each colour prints as six hex digits.
        if (info.colors.length > 0) { StringBuilder colors = new StringBuilder(); for (int color : info.colors) colors.append(String.format(Locale.US, "#%06X  ", color & 0xffffff));
            box.addView(ImageInfoSheet.row(activity, "Dominant colors", colors.toString())); }
        activity.mpage("Image details", box).show();
    }

    /**
     * Builds a rotated copy; the old bitmap is recycled only after the view shows the new one, and
     * only when a new instance was made.
     */
    void rotate() { Matrix m = new Matrix(); m.postRotate(90); try { Bitmap next = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        Bitmap old = bitmap; bitmap = next; dirty = true; photo.rot = 0; photo.set(bitmap); if (old != next) old.recycle(); }
        catch (Throwable e) { toast("Not enough memory to rotate"); } }
    /**
     * Crop mode reuses the state label as a 48 dp tap banner at the top; tapping it applies the
     * crop.
     */
    void crop() { photo.cropping = true; photo.fit(); photo.selection = null; state.setVisibility(View.VISIBLE);
        state.setText("Drag a crop rectangle, then tap here to apply\nTap Back to cancel crop"); state.setTextSize(11);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(-1, activity.dp(48), Gravity.TOP); state.setLayoutParams(p);
        state.setBackgroundColor(0xcc000000); state.setOnClickListener(v -> applyCrop()); }
    /**
     * The selection is stored as fractions of the bitmap size; ImageEditPolicy.crop turns them
     * into x, y, width and height in pixels.
     */
    void applyCrop() { if (photo.selection == null) { toast("Drag a rectangle on the picture first"); return; }
        int[] crop = ImageEditPolicy.crop(photo.selection.left, photo.selection.top, photo.selection.right, photo.selection.bottom,
            bitmap.getWidth(), bitmap.getHeight()); try { Bitmap next = Bitmap.createBitmap(bitmap, crop[0], crop[1], crop[2], crop[3]);
            Bitmap old = bitmap; bitmap = next; dirty = true; photo.cropping = false; photo.selection = null; state.setVisibility(View.GONE);
            state.setOnClickListener(null); photo.set(bitmap); if (old != next) old.recycle(); }
        catch (Throwable e) { toast("Crop failed. Original unchanged."); } }

    /**
     * False while the private world is active or the current tab is incognito; exports and menu
     * actions check it.
     */
    boolean normalNow() { return !activity.privateWorldActive && (activity.tabs.isEmpty() || !activity.tab().incognito); }

    /**
     * kind 0 saves a PNG, 1 shares, 2 copies to the clipboard and 3 creates a PDF. All kinds
     * encode the current bitmap, so EXIF is not carried over.
     */
    void export(int kind) { if (!normalNow()) { toast("Return to Normal Mode to export this image"); return; }
        if (bitmap == null) { toast("Image is not loaded"); return; }
        PlainPopupCard.present(activity, activity.ab(),
            kind == 0 ? "Save edited PNG copy?" : kind == 1 ? "Share edited copy?" : kind == 2 ? "Copy image to clipboard?" : "Create image PDF?",
            "A new " + bitmap.getWidth() + " × " + bitmap.getHeight() + " copy is used. EXIF/GPS is stripped. " +
            (sample > 1 ? "This is a sampled preview, not original resolution. " : "") + "Animated images export as a still frame." + (kind == 2 ? " Other apps may read the clipboard. Temporary URI expires after 30 minutes." : kind == 1 ? " Temporary sharing URI expires after 30 minutes." : ""))
            .setPositiveButton("Continue", (d, w) -> { busy = true; worker.execute(() -> { File saved = null; try {
                // Removes cache files older than 30 minutes (1,800,000 ms) before adding a new
                // one, which keeps earlier share URIs alive for that long.
                File share = new File(activity.getCacheDir(), "image-share"); share.mkdirs();
                File[] old = share.listFiles(); if (old != null) for (File item : old) if (System.currentTimeMillis() - item.lastModified() > 30 * 60_000L) item.delete();
                saved = File.createTempFile("image-", kind == 3 ? ".pdf" : ".png", share);
                try (FileOutputStream out = new FileOutputStream(saved)) {
                    // The PDF page is exactly the bitmap size in points, so the image fills it.
                    if (kind == 3) { PdfDocument document = new PdfDocument(); try {
                        PdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(bitmap.getWidth(), bitmap.getHeight(), 1).create());
                        page.getCanvas().drawBitmap(bitmap, 0, 0, null); document.finishPage(page); document.writeTo(out);
                    } finally { document.close(); } }
                    else if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("Could not encode image"); }
                // Share and clipboard keep the temp file and expose it through ImageShareProvider;
                // save and PDF copy it to MediaStore and then delete it.
                if (closed) throw new IOException("Cancelled"); Uri shared = kind == 1 || kind == 2 ? ImageShareProvider.add(activity, saved) : publish(saved, kind == 3);
                if (kind != 1 && kind != 2) saved.delete();
                Uri finalUri = shared; activity.ui.post(() -> { busy = false; if (closed) return; try {
                    if (kind == 1) { Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, finalUri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        send.setClipData(ClipData.newRawUri("Image", finalUri)); activity.startActivity(Intent.createChooser(send, "Share edited image")); }
                    else if (kind == 2) { ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                        .setPrimaryClip(ClipData.newUri(activity.getContentResolver(), "Image", finalUri)); toast("Copied image. URI expires in 30 minutes."); }
                    else toast("Saved new " + (kind == 3 ? "PDF" : "PNG") + " copy. Original untouched.");
                } catch (Exception e) { toast("No compatible app for this action"); } }); }
            catch (Throwable e) { if (saved != null) saved.delete(); activity.ui.post(() -> { busy = false; if (!closed) toast("Export failed. Original unchanged."); }); } }); })
            .setNegativeButton("Cancel", null).show(); }

    /**
     * Uses MediaStore RELATIVE_PATH and IS_PENDING, which need API 29. The item stays pending
     * while written and becomes visible when the flag is set to 0.
     */
    Uri publish(File file, boolean pdf) throws Exception { if (Build.VERSION.SDK_INT < 29) throw new IOException("Saving needs Android 10+");
        Uri target = null;
        try {
            ContentValues values = new ContentValues(); values.put(MediaStore.MediaColumns.DISPLAY_NAME, "Rabex-image-" + System.currentTimeMillis() + (pdf ? ".pdf" : ".png"));
            values.put(MediaStore.MediaColumns.MIME_TYPE, pdf ? "application/pdf" : "image/png"); values.put(MediaStore.MediaColumns.RELATIVE_PATH, pdf ? "Download/Rabex Browser" : "Pictures/Rabex Browser");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1); target = activity.getContentResolver().insert(pdf ? MediaStore.Downloads.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (target == null) throw new IOException("No output");
            try (InputStream in = new FileInputStream(file); OutputStream out = activity.getContentResolver().openOutputStream(target)) {
                if (out == null) throw new IOException("No output"); byte[] chunk = new byte[16_384]; for (int n; (n = in.read(chunk)) != -1;) {
                    if (closed) throw new IOException("Cancelled"); out.write(chunk, 0, n);
                }
            }
            values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0); activity.getContentResolver().update(target, values, null, null); return target;
        } catch (Throwable e) {
            // Remove the half-written entry so no empty pending file stays behind
            if (target != null) activity.getContentResolver().delete(target, null, null);
            throw e;
        }
    }

    /**
     * Back first leaves crop mode, then refuses while a task runs, then asks when there are
     * unsaved edits.
     */
    void requestClose() { slideshow = false; slideshowHandler.removeCallbacks(advance);
        if (photo.cropping) { photo.cropping = false; photo.selection = null; state.setVisibility(View.GONE);
            state.setOnClickListener(null); photo.invalidate(); return; } if (busy) { toast("Wait for image operation"); return; }
        if (dirty) { PlainPopupCard.present(activity, activity.ab(), "Close image viewer?",
            "Unsaved crop/rotation changes will be lost. The original stays unchanged.")
            .setPositiveButton("Close", (d, w) -> dialog.dismiss()).setNegativeButton("Keep editing", null).show(); return; }
        dialog.dismiss(); }

    /**
     * Runs once. The bitmap release is queued on the worker so any task already submitted finishes
     * with its pixels first; the release itself is then posted through activity.ui.
     */
    void close() { if (closed) return; closed = true; slideshowHandler.removeCallbacksAndMessages(null);
        if (galleryPicker == this) galleryPicker = null; if (deletePending == this) deletePending = null;
        HttpURLConnection active = connection; if (active != null) active.disconnect(); worker.execute(() -> activity.ui.post(() -> { photo.setImageDrawable(null);
            if (bitmap != null) { bitmap.recycle(); bitmap = null; } bytes = null; })); worker.shutdown(); }

    /**
     * View for the working bitmap. In crop mode touches set the selection instead of panning or
     * zooming.
     */
    final class Photo extends Tools10.Zoom {
        boolean cropping; RectF selection; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final GestureDetector gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }
            @Override public boolean onSingleTapConfirmed(MotionEvent event) { ImageWorkspace.this.toggle(); return true; }
            @Override public boolean onDoubleTap(MotionEvent event) { fit(); return true; }
            // Swipes count only when not zoomed (scale at most 1.02), when travel exceeds 80 dp
            // and when mostly horizontal. A leftward swipe goes to the next image.
            @Override public boolean onFling(MotionEvent start, MotionEvent end, float vx, float vy) { if (start != null && scale <= 1.02f &&
                Math.abs(end.getX() - start.getX()) > activity.dp(80) && Math.abs(vx) > Math.abs(vy)) { ImageWorkspace.this.next(end.getX() < start.getX() ? 1 : -1); return true; } return false; }
        }); Photo() { super(activity); }
        /**
         * Orders the corners with min and max so dragging up or left still draws a proper
         * rectangle, then maps it from bitmap to view coordinates through m.
         */
        @Override protected void onDraw(Canvas c) { super.onDraw(c); if (selection == null || bmp == null) return;
            RectF rect = new RectF(Math.min(selection.left, selection.right) * bmp.getWidth(), Math.min(selection.top, selection.bottom) * bmp.getHeight(),
                Math.max(selection.left, selection.right) * bmp.getWidth(), Math.max(selection.top, selection.bottom) * bmp.getHeight());
            m.mapRect(rect); paint.setColor(Color.WHITE); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(activity.dp(1.5f)); c.drawRect(rect, paint); }
        /**
         * Ignores touch while busy or before a bitmap exists. Outside crop mode, taps and flings
         * go to the detector and zoom and pan to the parent class.
         */
        @Override public boolean onTouchEvent(MotionEvent event) { if (ImageWorkspace.this.busy || ImageWorkspace.this.bitmap == null) return true; if (!cropping) { gestures.onTouchEvent(event); return super.onTouchEvent(event); }
            // Touch points are mapped back through the inverse of m into bitmap pixels, then
            // clamped to 0..1; if m cannot be inverted the event is dropped.
            Matrix inverse = new Matrix(); if (!m.invert(inverse)) return true;
            float[] p = { event.getX(), event.getY() }; inverse.mapPoints(p);
            float x = Math.max(0, Math.min(1, p[0] / bmp.getWidth())), y = Math.max(0, Math.min(1, p[1] / bmp.getHeight()));
            if (event.getAction() == MotionEvent.ACTION_DOWN) selection = new RectF(x, y, x, y);
            else if (event.getAction() == MotionEvent.ACTION_MOVE && selection != null) { selection.right = x; selection.bottom = y; }
            invalidate(); return true; }
    }
}
