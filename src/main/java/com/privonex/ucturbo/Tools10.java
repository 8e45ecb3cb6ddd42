/*
 * Holds several browser tools that share one MainActivity reference. The first is a full-screen
 * image viewer: a worker thread loads bytes from a data, content, file or HTTP URL, decodes a
 * size-limited bitmap into a pinch-zoom view, and keeps the full encoded bytes for save, share and
 * info. The second is a home-screen shortcut flow. It reads manifest links from the live page
 * through JavaScript, fetches and checks the manifest off the UI thread, and rechecks the tab on
 * the UI thread before pinning and recording the shortcut under "pwas". Workspaces, export and
 * import pages follow, storing JSON arrays in preferences. The export page leaves its chosen data
 * in pendingExport, and onResult writes that data once the document picker returns.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

// Full-screen image viewer: the image fills the page, and everything you can do
// to it sits in one bar at the bottom under the image.
//
// Save and share use Android's Media Store, so the picture lands somewhere any
// gallery can find it.

public class Tools10 {

    /**
     * The activity behind every view, dialog, preference read and content resolver used here; the
     * constructor sets it once.
     */
    final MainActivity a;
    Tools10(MainActivity m) { a = m; }

    // Open an image in the browser's image viewer.
    void viewImage(String url) { ImageWorkspace.open(a, url); }

    void viewLegacyImage(String url) {
        // Fullscreen black theme with no title bar, so the image page covers the whole screen.
        Dialog d = a.regAlert(new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        android.view.Window imageWindow = d.getWindow();
        RabexMotion.page(imageWindow);
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(0xff000000);

        // The zoom view and the status text both fill the frame, so the text sits over the image
        // area until a load hides it or an error replaces it.
        Zoom zoom = new Zoom(a);
        root.addView(zoom, new FrameLayout.LayoutParams(-1, -1));

        // Stays visible until the worker either hides it on success or rewrites it with the error
        // message.
        TextView status = a.tv("Loading image...", 14, 0xffffffff);
        status.setGravity(Gravity.CENTER);
        root.addView(status, new FrameLayout.LayoutParams(-1, -1));

        // The whole control bar.
        LinearLayout bar = new LinearLayout(a);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundColor(0xcc000000);
        bar.setPadding(a.dp(6), a.dp(6), a.dp(6), a.dp(6));

        // One-element arrays let the worker thread's lambda hand results to the click listeners.
        // imgBytes[0] stays null until decoding succeeds, which is what gates Save, Share and
        // Info. dims holds the full encoded size from the bounds pass, not the sampled bitmap
        // size.
        byte[][] imgBytes = new byte[1][];
        int[] dims = new int[2];
        // -1 is MATCH_PARENT and -2 is WRAP_CONTENT: a full-width bar as tall as its buttons,
        // pinned by gravity to the bottom over the image.
        FrameLayout.LayoutParams blp = new FrameLayout.LayoutParams(-1, -2);
        blp.gravity = Gravity.BOTTOM;
        root.addView(bar, blp);
        d.setContentView(root);
        // Shown before the load thread starts, so the loading text is on screen while bytes
        // arrive.
        d.show();

        // Built on the UI thread before the worker starts; the HTTP branch reads its ua, cookie
        // and referer.
        SessionRequest session = new SessionRequest(a);
        new Thread(() -> {
            try {
                byte[] data;
                // The payload is everything after the first comma. It is treated as base64 when
                // ";base64" appears anywhere in the URL, and as percent-encoded text otherwise.
                if (url.startsWith("data:")) {
                    String b64 = url.substring(url.indexOf(',') + 1);
                    // In the non-base64 branch, plus signs become %2B first so URLDecoder keeps
                    // them instead of turning them into spaces. ISO-8859-1 then maps each decoded
                    // char back to exactly one byte.
                    if (url.contains(";base64")) data = android.util.Base64.decode(b64, android.util.Base64.DEFAULT);
                    else data = java.net.URLDecoder.decode(b64.replace("+", "%2B"), "ISO-8859-1").getBytes("ISO-8859-1");
                } else if (url.startsWith("content://") || url.startsWith("file://")) {
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    try (java.io.InputStream in = url.startsWith("file://")
                            ? new java.io.FileInputStream(Uri.parse(url).getPath())
                            : a.getContentResolver().openInputStream(Uri.parse(url))) {
                        byte[] buf = new byte[16384];
                        int n;
                        // The loop ends when read returns 0 or -1. The cap is checked after each
                        // write, so up to one 16 KB buffer past 40,000,000 bytes may be buffered
                        // before the throw.
                        while ((n = in.read(buf)) > 0) {
                            bo.write(buf, 0, n);
                            if (bo.size() > 40_000_000) throw new java.io.IOException("Image is too large to preview (over 40 MB)");
                        }
                    }
                    data = bo.toByteArray();
                } else {
                    // Every other URL goes here. A scheme whose connection is not an
                    // HttpURLConnection fails the cast, and the Throwable catch below reports it
                    // in the status text.
                    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
                    try {
                    c.setConnectTimeout(10000); c.setReadTimeout(15000);
                    c.setRequestProperty("User-Agent", session.ua);
                    // A Cookie header is sent only when the session has a cookie for this URL, and
                    // a Referer only when it is non-empty.
                    String cookie = session.cookie(url); if (cookie != null) c.setRequestProperty("Cookie", cookie);
                    if (!session.referer.isEmpty()) c.setRequestProperty("Referer", session.referer);
                    // getContentLengthLong returns -1 when the server sends no length, so unknown
                    // sizes pass this check and only the streaming cap below limits them.
                    if (c.getContentLengthLong() > 40_000_000L) throw new java.io.IOException("Image is too large to preview (over 40 MB)");
                    ByteArrayOutputStream bo = new ByteArrayOutputStream();
                    try (java.io.InputStream in = c.getInputStream()) {
                        byte[] buf = new byte[16384]; int n;
                        while ((n = in.read(buf)) > 0) {
                            bo.write(buf, 0, n);
                            if (bo.size() > 40_000_000) throw new java.io.IOException("Image is too large to preview (over 40 MB)");
                        }
                    }
                    data = bo.toByteArray();
                    } finally { c.disconnect(); }
                }

                // Read the real size without allocating the bitmap yet.
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // With inJustDecodeBounds the call allocates no pixels and only fills outWidth and
                // outHeight. For data the decoder cannot read, those stay negative.
                BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                dims[0] = bounds.outWidth; dims[1] = bounds.outHeight;
                // inSampleSize doubles until both sides fit within 2600. For example, 6000x4000 at
                // 2 gives 3000x2000, still too wide, and at 4 gives 1500x1000, which stops the
                // loop. Negative bounds from unreadable data leave sample at 1, and the null
                // decode below then throws.
                int sample = 1;
                while (bounds.outWidth / sample > 2600 || bounds.outHeight / sample > 2600) sample *= 2;
                BitmapFactory.Options decode = new BitmapFactory.Options();
                decode.inSampleSize = sample;
                Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, decode);
                // A null bitmap means the format is unsupported. Throwing here keeps imgBytes
                // null, so the action buttons keep refusing.
                if (b == null) throw new java.io.IOException("This image format cannot be shown here");
                // Save, share and info use these encoded bytes, at their real
                // full size.
                imgBytes[0] = data;
                // View changes must run on the UI thread, so hiding the status and setting the
                // bitmap are posted there.
                a.runOnUiThread(() -> {
                    status.setVisibility(View.GONE);
                    zoom.set(b);
                });
            } catch (Throwable e) {
                // Any failure, including the size caps and decode errors, ends up here. The
                // exception message is shown, or its class name when the message is null.
                a.runOnUiThread(() -> {
                    status.setText("Could not load image\n" + (e.getMessage() != null ? e.getMessage()
                            : e.getClass().getSimpleName()));
                });
            }
        }).start();

        // Five equal buttons. Zero width with weight 1 makes each take a fifth of the bar.
        final String[] act = {"Close", "Rotate", "Save", "Share", "Info"};
        for (String ac : act) {
            TextView b = a.tv(ac, 14, 0xffffffff);
            b.setGravity(Gravity.CENTER);
            b.setPadding(0, a.dp(12), 0, a.dp(12));
            bar.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
            // The listener dispatches on the label. Close and Rotate work before the image has
            // loaded; the other three need imgBytes.
            b.setOnClickListener(v -> {
                if (ac.equals("Close")) { d.dismiss(); return; }
                if (ac.equals("Rotate")) { zoom.rotate(); return; }
                if (imgBytes[0] == null) { RabexToast.show(a, "Image not loaded yet", Toast.LENGTH_SHORT); return; }
                // Any label other than Save and Share reaching this point is Info.
                if (ac.equals("Save")) save(imgBytes[0], url);
                else if (ac.equals("Share")) share(imgBytes[0], url);
                else info(url, imgBytes[0].length, dims[0], dims[1]);
            });
        }
    }

    // Figure the format actually downloaded, not the URL's file extension.
    String ext(byte[] data) {
        // Format is judged by the file's signature bytes: PNG and GIF by their first two bytes,
        // WebP by bytes 8 and 9. The & 255 is needed because Java bytes are signed. Anything
        // unrecognised, including arrays too short to test, is reported as jpg.
        if (data.length > 3 && (data[0] & 255) == 137 && data[1] == 'P') return "png";
        if (data.length > 3 && data[0] == 'G' && data[1] == 'I') return "gif";
        if (data.length > 12 && data[8] == 'W' && data[9] == 'E') return "webp";
        return "jpg";
    }

    // Save the real image bytes into the shared Pictures/UCTurbo folder.
    void save(byte[] data, String url) {
        try {
            // For example, png data gives a name ending in ".png" and MIME image/png, while the
            // jpg fallback maps to image/jpeg.
            String ext = ext(data);
            String fileName = "UCTurbo-" + System.currentTimeMillis() + "." + ext;
            // RELATIVE_PATH in MediaStore needs API 29. Older devices get a toast and nothing is
            // written.
            if (Build.VERSION.SDK_INT < 29) {
                RabexToast.show(a, "Saving here needs Android 10+. Use Download image instead.", Toast.LENGTH_LONG);
                return;
            }
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/" + (ext.equals("jpg") ? "jpeg" : ext));
            v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/UCTurbo");
            // The insert creates an empty media row and returns its Uri, and the bytes are then
            // written through that Uri. Any exception on the way, including a failed insert, only
            // shows "Save failed".
            Uri out = a.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            try (java.io.OutputStream o = a.getContentResolver().openOutputStream(out)) {
                o.write(data);
            }
            RabexToast.show(a, "Saved to Pictures/UCTurbo", Toast.LENGTH_LONG);
        } catch (Exception e) {
            RabexToast.show(a, "Save failed", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Below API 29 only the image URL is shared, as text. From API 29 the bytes are written as a
     * new MediaStore image, which stays in the Pictures folder after sharing.
     */
    void share(byte[] data, String url) {
        try {
            if (Build.VERSION.SDK_INT < 29) { a.shareText("Image", url); return; }
            String ext = ext(data);
            // The exact bytes that were previously drawn, not a second
            // download that might differ from or retry after the first one.
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME,
                    "UCTurbo-share-" + System.currentTimeMillis() + "." + ext);
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/" + (ext.equals("jpg") ? "jpeg" : ext));
            v.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/UCTurbo");
            Uri out = a.getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            try (java.io.OutputStream o = a.getContentResolver().openOutputStream(out)) {
                o.write(data);
            }
            Intent s = new Intent(Intent.ACTION_SEND); s.setType("image/*");
            s.putExtra(Intent.EXTRA_STREAM, out);
            // Lets the app chosen in the chooser read the MediaStore Uri passed in EXTRA_STREAM.
            s.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            a.startActivity(Intent.createChooser(s, "Share image"));
        } catch (Exception e) { RabexToast.show(a, "Share failed", Toast.LENGTH_SHORT); }
    }

    /**
     * w and h are the full dimensions from the bounds pass, even when a downsampled bitmap is
     * displayed. The URL is cut to 160 chars plus "..." so long data URLs don't flood the dialog.
     */
    void info(String url, int bytes, int w, int h) {
        a.ab().setTitle("Image information")
                .setMessage("Size: " + w + " x " + h + " px\nFile size: " + DlEngine.size(bytes)
                        + "\nSource: " + a.hostOf(url) + "\n\n" + (url.length() > 160 ? url.substring(0, 160) + "..." : url))
                .setPositiveButton("OK", null).show();
    }

    // --- Web Apps ---
    // Adds a home-screen shortcut that opens this one site inside this browser,
    // reading its own manifest so the shortcut gets the site's real icon and
    // name instead of a generic Rabex Browser one.
    // Everything below (the service-worker probe, the document reads) is
    // pinned to this tab snapshot and abandoned if the tab moves.
    void installApp() {
        // The tab, webview, URL and permission epoch are captured now. The later UI callbacks
        // compare against these to detect that the tab has changed.
        final MainActivity.Tab tab = a.tab();
        if (tab.incognito) {
            RabexToast.show(a, "Web app shortcuts are saved outside private browsing. Open the site in a normal tab to add one.",
                    Toast.LENGTH_LONG);
            return;
        }
        final WebView wv = tab.wv;
        final String pageUrl = wv == null ? null : wv.getUrl();
        final long epoch = tab.permissionEpoch;
        // Only http and https pages qualify, since "https" also starts with "http".
        if (pageUrl == null || !pageUrl.startsWith("http")) { RabexToast.show(a, "Open a web page first", Toast.LENGTH_SHORT); return; }
        // ShortcutManager pinning needs API 26.
        if (Build.VERSION.SDK_INT < 26) { RabexToast.show(a, "Needs Android 8 or newer", Toast.LENGTH_LONG); return; }
        // Pull the manifest href, icon, theme color and page title straight out of the live page.
        String js = "(function(){var l=document.querySelector('link[rel=manifest]');var i=document.querySelector('link[rel~=icon],link[rel=apple-touch-icon]');var c=document.querySelector('meta[name=theme-color]');return JSON.stringify({m:l?l.href:'',i:i?i.href:'',t:document.title||'',c:c?c.content:''})})()";
        // The callback gets the script's return value as a JSON-encoded string literal.
        wv.evaluateJavascript(js, raw -> {
            // The surrounding quotes are stripped and escaped quotes are restored, so the inner
            // JSON object text can be parsed. If parsing fails, all four fields stay empty.
            String r = raw == null ? "" : raw.replaceAll("^\"|\"$", "").replace("\\\"", "\"");
            String href = "", ico = "", pageTitle = "", theme = "";
            try { JSONObject o = new JSONObject(r.replace("\\\\", "\\"));
                href = o.optString("m"); ico = o.optString("i"); pageTitle = o.optString("t"); theme = o.optString("c"); } catch (Exception ignored) {}
            // Final copies are needed because the worker lambda below captures them.
            final String FH = href, FI = ico, FT = pageTitle, FThemeFallback = theme;
            // Service-worker probe on the live page: it completes asynchronously
            // and, where registration is unavailable, may never resolve at all.
            // Never block the add action on it; the dialog reports whatever it
            // finished in time, else "unknown".
            final String[] swState = {"unknown"}; // yes/no/unsupported/unknown
            // The probe writes its state to window.__rsw and returns at once. Its callback is
            // empty because the worker polls __rsw later.
            try { wv.evaluateJavascript("(function(){window.__rsw='pending';if(!('serviceWorker' in navigator)){window.__rsw='unsupported';return 0}navigator.serviceWorker.getRegistration().then(function(r){window.__rsw=r?'yes':'no'}).catch(function(){window.__rsw='unknown'});return 0})()", v -> {}); } catch (Throwable ignored) {}
            // Manifest and icon downloads run off the UI thread.
            new Thread(() -> {
                // Defaults come from the page itself: title as name, link icon as icon, and the
                // page address as start.
                String name = FT, icon = FI, start = pageUrl, webAppDisplay = "", scope = "", theme2 = FThemeFallback, failReason = "";
                // Set once a manifest was fetched and parsed. The shortcut is
                // offered as a web app only if, in addition, no check failed.
                boolean manifestOk = false;
                try {
                    // With no manifest link, manifestOk stays false and the dialog reports "no web
                    // app manifest found".
                    if (!FH.isEmpty()) {
                        // get() refuses anything that is not a valid https URL. That failure, a
                        // failed fetch or bad JSON all land in the outer catch with manifestOk
                        // still false.
                        JSONObject m = new JSONObject(get(ExternalUrl.valid(FH)));
                        // Set right after a successful parse, so a manifest that fails checks
                        // still counts as found, and its failReason is shown.
                        manifestOk = true;
                        webAppDisplay = m.optString("display", "");
                        // Checked in order; the first failing rule is reported.
                        String nm = m.optString("name", m.optString("short_name", ""));
                        // This check takes name before short_name, while the label below prefers
                        // short_name.
                        if (nm.isEmpty()) failReason = "manifest has no name";
                        else if (!m.has("start_url")) failReason = "manifest has no start_url";
                        else if (!(webAppDisplay.equals("standalone") || webAppDisplay.equals("fullscreen")
                                        || webAppDisplay.equals("minimal-ui"))) failReason = "manifest display is not standalone";
                        else { JSONArray ic = m.optJSONArray("icons");
                            if (ic == null || ic.length() == 0) failReason = "manifest has no icons"; }
                        // The manifest's fields are read even when a check failed.
                        webAppDisplay = m.optString("display", "");
                        // Any display mode other than the three web-app modes is stored as empty.
                        if (!(webAppDisplay.equals("standalone") || webAppDisplay.equals("fullscreen")
                                || webAppDisplay.equals("minimal-ui"))) webAppDisplay = "";
                        // theme_color from the manifest wins, falling back to the page's
                        // theme-color meta tag.
                        theme2 = m.optString("theme_color", FThemeFallback);
                        // Scope is kept only on the page's own HTTPS origin.
                        if (m.has("scope")) {
                            // The scope is resolved against the manifest URL. It is kept only if
                            // it is https and normalises to the same origin as the page; otherwise
                            // it is stored empty.
                            try { String se = new java.net.URL(new java.net.URL(FH), m.getString("scope")).toString();
                                scope = (se.startsWith("https://") && WebOrigin.normalize(se) != null && WebOrigin.normalize(se).equals(WebOrigin.normalize(pageUrl))) ? se : ""; }
                            catch (Exception e) { scope = ""; }
                        }
                        // Prefers short_name, then name, then the page title.
                        name = m.optString("short_name", m.optString("name", ""));
                        if (name.isEmpty()) name = FT;
                        // A start_url on a foreign origin is rejected and the page
                        // address is used instead.
                        if (m.has("start_url")) {
                            try {
                                String startResolved = new java.net.URL(new java.net.URL(FH), m.getString("start_url")).toString();
                                if (ExternalUrl.valid(startResolved).isEmpty() || !startResolved.startsWith("https://")
                                        || WebOrigin.normalize(startResolved) == null
                                        || !WebOrigin.normalize(startResolved).equals(WebOrigin.normalize(pageUrl))) {
                                    failReason = "start_url must use the same HTTPS origin";
                                } else start = startResolved;
                            } catch (Exception e) { start = pageUrl; }
                        }
                        JSONArray icons = m.optJSONArray("icons");
                        if (icons != null) { int best = 0;
                            for (int i = 0; i < icons.length(); i++) { JSONObject ic = icons.optJSONObject(i);
                                // The 512 limit bounds an attacker-controlled
                                // advertised size before any byte download.
                                String sizeText = ic.optString("sizes", "0x0").split("[ x]")[0];
                                int sz; try { sz = Integer.parseInt(sizeText); } catch (Exception e) { sz = 0; }
                                // Because of >=, later icons of equal size replace earlier ones.
                                // Icons over 512 are never picked; if all exceed it, the page's
                                // own link icon stays.
                                if (sz >= best && sz <= 512) {
                                    // src is resolved against the manifest URL. If resolving
                                    // fails, icon keeps its previous value even though best still
                                    // advances.
                                    try { icon = new java.net.URL(new java.net.URL(FH), ic.getString("src")).toString(); } catch (Exception e) {}
                                    best = sz; } } }
                    }
                } catch (Exception ignored) {}
                // wait briefly for the in-page probe (never longer than ~3.2s
                // total, and never blocking the shortcut action).
                for (int i = 0; i < 8; i++) {
                    // At most eight polls of 400 ms each. A fresh latch and box per round keep a
                    // late reply from counting for the wrong round.
                    final java.util.concurrent.CountDownLatch latch = new java.util.concurrent.CountDownLatch(1);
                    final String[] box = {""};
                    // evaluateJavascript must run on the UI thread. The latch is released either
                    // by the callback or when the call throws, so the wait never needs its full
                    // timeout in that case.
                    a.runOnUiThread(() -> { try { wv.evaluateJavascript("window.__rsw||'pending'", v2 -> { box[0] = v2 == null ? "" : v2.replace("\"", ""); latch.countDown(); }); } catch (Throwable t) { latch.countDown(); } });
                    try { latch.await(400, java.util.concurrent.TimeUnit.MILLISECONDS); } catch (InterruptedException ignored) {}
                    // Quotes from the JSON-encoded reply are removed. While the probe still reads
                    // "pending" polling continues, and after eight misses swState stays "unknown".
                    if (!box[0].isEmpty() && !box[0].equals("pending")) { swState[0] = box[0]; break; }
                }
                // The host name is the last fallback when neither the manifest nor the page title
                // gave a name.
                if (name == null || name.trim().isEmpty()) name = a.hostOf(pageUrl);
                // Cut to 24 characters for the shortcut label and dialog.
                final String label = name.length() > 24 ? name.substring(0, 24) : name;
                final boolean finalManifestOk = manifestOk; final String failReasonF = failReason;
                final String shownFail = finalManifestOk ? failReasonF : "no web app manifest found";
                // A web-app shortcut is offered only when a manifest parsed and no check failed.
                final boolean canOffer = finalManifestOk && failReasonF.isEmpty();
                final String scopeTxt = scope.isEmpty() ? a.hostOf(start) + "/ (default)" : scope.replace("https://", "") + " (same site only)";
                final String swTxt = swState[0].equals("yes") ? "registered" : swState[0].equals("no") ? "not registered" : swState[0].equals("unsupported") ? "not supported on this page" : "unknown";
                // The icon goes through getBytes, which limits it to https and 3,000,000 bytes.
                // Any failure leaves bmp null, and pin then falls back to a cached file or the app
                // icon.
                Bitmap bmp = null; try { if (!icon.isEmpty()) { byte[] ib = getBytes(icon); bmp = BitmapFactory.decodeByteArray(ib, 0, ib.length); } } catch (Exception ignored) {}
                final String fw = webAppDisplay, fs = scope, fsStart = start, ft = theme2; final Bitmap fb = bmp;
                a.runOnUiThread(() -> {
                    // Drops the result silently if the tab was closed, its webview replaced, its
                    // epoch bumped or its page navigated away, or if motionPaused is set.
                    if (!a.tabs.contains(tab) || tab.wv != wv || tab.permissionEpoch != epoch
                            || !pageUrl.equals(wv.getUrl()) || a.motionPaused) return;
                    JSONArray pl = a.arr("pwas");
                    // Duplicates are detected by an exact match on the resolved start URL.
                    for (int i = 0; i < pl.length(); i++) if (pl.optJSONObject(i).optString("url").equals(fsStart)) { RabexToast.show(a, "Already installed: " + label, Toast.LENGTH_SHORT); return; }
                    AlertDialog.Builder dlg = PlainPopupCard.present(a, a.ab(),
                            canOffer ? "Add web app shortcut" : "Plain shortcut only",
                            "Name: " + label + "\nAddress: " + a.hostOf(fsStart) + "\n"
                            + (canOffer ? "Valid web app manifest found (name, start page, standalone display, icons)."
                                        : "Why: " + shownFail + ". You can still add a plain home screen shortcut; it is not a web app.")
                            + "\nScope: " + scopeTxt
                            + "\nTheme color: " + (ft.isEmpty() ? "not set" : ft)
                            + "\nService worker: " + swTxt
                            + "\n\nAndroid WebView cannot run true standalone web apps. The shortcut opens the site in its own Rabex Browser tab.");
                    dlg.setPositiveButton(canOffer ? "Request shortcut" : "Add shortcut only", (x, y) -> {
                        // Rechecked at tap time, since the dialog may have been open while the tab
                        // changed or became private.
                        if (!a.tabs.contains(tab) || tab.wv != wv || tab.permissionEpoch != epoch || tab.incognito) return;
                        // These meta keys are copied into the stored list entry by pin, and the
                        // Details view in apps() reads them back.
                        JSONObject meta = new JSONObject();try { meta.put("app", canOffer); if (!fw.isEmpty()) meta.put("disp", fw); if (!fs.isEmpty()) meta.put("scope", fs); if (!ft.isEmpty()) meta.put("theme", ft); meta.put("sw", swTxt); } catch (Exception ignored) {}
                        pin(label, fsStart, fb, meta);
                    }).setNegativeButton("Cancel", null).show();
                });
            }).start();
        });
    }

    /**
     * Only https URLs are fetched, and the bytes are decoded as UTF-8.
     */
    String get(String u) throws java.io.IOException {
        if (ExternalUrl.valid(u).isEmpty() || !u.startsWith("https://")) throw new java.io.IOException("HTTPS manifest required");
        return new String(getBytes(u), "UTF-8");
    }
    byte[] getBytes(String u) throws java.io.IOException {
        // Throws when a process-wide CookieHandler is installed, as well as for invalid or
        // non-https URLs.
        if (ExternalUrl.valid(u).isEmpty() || !u.startsWith("https://")
                || CookieHandler.getDefault() != null) throw new java.io.IOException("Unsupported resource");
        HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
        // Redirects are not followed, so a 3xx answer fails the HTTP_OK check below. Both timeouts
        // are 8 seconds.
        c.setInstanceFollowRedirects(false); c.setConnectTimeout(8000); c.setReadTimeout(8000);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) throw new java.io.IOException("Resource unavailable");
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try (java.io.InputStream in = c.getInputStream()) {
                byte[] buffer = new byte[8192]; int read; int total = 0;
                while ((read = in.read(buffer)) > 0) {
                    // The total is checked before adding, so the returned array never exceeds
                    // 3,000,000 bytes.
                    if (total + read > 3_000_000) throw new java.io.IOException("Resource too large");
                    total += read; out.write(buffer, 0, read);
                }
            }
            return out.toByteArray();
        } finally { c.disconnect(); }
    }
    /**
     * Used when re-pinning from the list, where no bitmap or metadata is at hand.
     */
    void pin(String label, String url, Bitmap iconBmp) { pin(label, url, iconBmp, null); }
    void pin(String label, String url, Bitmap iconBmp, JSONObject meta) {
        if (ExternalUrl.valid(url).isEmpty()) { RabexToast.show(a, "Invalid web shortcut address", Toast.LENGTH_LONG); return; }
        try {
            ShortcutManager sm = (ShortcutManager) a.getSystemService(Context.SHORTCUT_SERVICE);
            // A missing service or a launcher without pin support ends here with a toast.
            if (sm == null || !sm.isRequestPinShortcutSupported()) { RabexToast.show(a, "Your launcher does not support home screen shortcuts", Toast.LENGTH_LONG); return; }
            // Icon order: the given bitmap, then the cached file for this URL, then the app's
            // launcher icon.
            Bitmap bmp = iconBmp != null ? iconBmp : loadIcon(url);
            Icon icon = bmp != null ? Icon.createWithBitmap(bmp)
                    : Icon.createWithResource(a, R.mipmap.ic_launcher);
            Intent launch = new Intent(a, MainActivity.class);
            launch.setAction(Intent.ACTION_VIEW);
            launch.setData(Uri.parse(url));
            launch.putExtra("pwa", true);
            // The ID comes from the URL hash, so pinning the same URL again gives the same
            // shortcut ID.
            ShortcutInfo si = new ShortcutInfo.Builder(a, "pwa" + Math.abs(url.hashCode()))
                    .setShortLabel(label).setLongLabel(label).setIcon(icon).setIntent(launch).build();
            // Only asks the launcher. The list entry below is saved right away, without waiting
            // for the user to accept.
            sm.requestPinShortcut(si, null);
            // The bitmap is cached so a later re-pin from the list can reuse it.
            if (bmp != null) saveIcon(url, bmp);
            JSONArray a2 = a.arr("pwas");
            // If the URL is already listed, no entry is added and the existing one is left as it
            // is.
            for (int i = 0; i < a2.length(); i++) if (a2.optJSONObject(i).optString("url").equals(url)) return;
            JSONObject jo = new JSONObject().put("name", label).put("url", url).put("t", System.currentTimeMillis());
            // Merges the installApp metadata keys into the new entry.
            if (meta != null) { java.util.Iterator<String> k = meta.keys(); while (k.hasNext()) { String key = k.next(); jo.put(key, meta.opt(key)); } }
            a2.put(jo); a.save("pwas", a2);
        } catch (Exception e) { RabexToast.show(a, "Could not add shortcut", Toast.LENGTH_SHORT); }
    }
    /**
     * Files are named by URL hash under webapp-icons in private storage, so URLs with equal hashes
     * share one file.
     */
    java.io.File iconFile(String url) { return new java.io.File(new java.io.File(a.getFilesDir(), "webapp-icons"), "ic" + Math.abs(url.hashCode()) + ".png"); }
    /**
     * Returns null when the file is missing or cannot be read or decoded.
     */
    Bitmap loadIcon(String url) { try { java.io.File f = iconFile(url); if (f.isFile()) return BitmapFactory.decodeFile(f.getAbsolutePath()); } catch (Throwable ignored) {} return null; }
    /**
     * PNG is lossless, so the quality value of 100 has no effect. Failures are ignored and simply
     * leave no cache file.
     */
    void saveIcon(String url, Bitmap b) { try { java.io.File dir = new java.io.File(a.getFilesDir(), "webapp-icons"); dir.mkdirs(); java.io.FileOutputStream out = new java.io.FileOutputStream(iconFile(url)); b.compress(Bitmap.CompressFormat.PNG, 100, out); out.close(); } catch (Throwable ignored) {} }

    // Lists what was added, launches it in this browser, and explains
    // plainly that removing from this list does not remove the home-screen
    // shortcut itself.
    void apps() {
        // Reread each time the page opens, so after a rename the page is rebuilt by calling apps()
        // again.
        JSONArray arr = a.arr("pwas");
        LinearLayout b = a.mbody();
        Dialog d = a.mpage("Web apps", b);
        b.addView(a.tv("Sites you added with \"Install web app\". They are shortcuts that open inside Rabex Browser, separate from ordinary bookmarks.", 13, a.cSub()));
        if (arr.length() == 0) b.addView(a.t15().emptyAct("No web apps yet.\nOpen a site, then Menu > Install web app.", "Start browsing", () -> a.t15().closePages()));
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o == null) continue;
            // The index from when the page was built, used by the remove action.
            final int idx = i;
            // The web app or plain shortcut tag appears only for entries that have an "app" key,
            // which pinning without metadata does not add.
            b.addView(a.mrow(o.optString("name"), a.hostOf(o.optString("url")) + (o.has("app") ? (o.optBoolean("app") ? "  \u00b7  web app" : "  \u00b7  plain shortcut") : ""), () -> {
                a.ab().setTitle(o.optString("name"))
                        .setItems(new String[]{"Launch", "Details", "Site permissions", "Rename in this list",
                                "Request home shortcut", "Clear site storage", "Remove from this list"}, (di, w) -> {
                    // Dismisses the page, then opens the URL in a new tab.
                    if (w == 0) { d.dismiss(); a.newTab(false); a.openUrl(o.optString("url")); }
                    else if (w == 1) {
                        long at = o.optLong("t", 0);
                        // A missing or zero timestamp shows "not recorded" instead of a date.
                        String date = at > 0 ? DateFormat.getDateFormat(a).format(new Date(o.optLong("t"))) : "not recorded";
                        PlainPopupCard.present(a, a.ab(), o.optString("name"),
                                "Type: " + (o.has("app") ? (o.optBoolean("app") ? "web app (valid manifest)" : "plain shortcut") : "not recorded")
                                + "\nDisplay mode: " + (o.optString("disp").isEmpty() ? "not recorded" : o.optString("disp"))
                                + "\nScope: " + (o.optString("scope").isEmpty() ? "not recorded" : o.optString("scope"))
                                + "\nTheme color: " + (o.optString("theme").isEmpty() ? "not recorded" : o.optString("theme"))
                                + "\nService worker: " + (o.optString("sw").isEmpty() ? "not recorded" : o.optString("sw"))
                                + "\nAdded: " + date).setPositiveButton("Close", null).show();
                    } else if (w == 2) a.showSiteSettings(a.hostOf(o.optString("url")));
                    else if (w == 3) {
                        // Only the app's own list is renamed; launcher icons
                        // that were already pinned may keep their old label.
                        EditText input = new EditText(a);
                        input.setText(o.optString("name"));
                        RabexFooter.builder(a, a.dark() ? R.style.UcDlgD : R.style.UcDlgL)
                                .setTitle("Rename list entry")
                                .setMessage("Changes this list only. Existing launcher icons may keep their old label.")
                                .setView(input).setPositiveButton("Save", (c, y) -> {
                                    String name = input.getText().toString().trim();
                                    // Empty names and names over 64 characters are ignored without
                                    // a message.
                                    if (name.isEmpty() || name.length() > 64) return;
                                    // o is an element of arr, so changing o and saving arr
                                    // persists the rename.
                                    try { o.put("name", name); a.save("pwas", arr); d.dismiss(); apps(); }
                                    catch (Exception ignored) {}
                                }).setNegativeButton("Cancel", null).show();
                    }
                    else if (w == 4) pin(o.optString("name"), o.optString("url"), null);
                    else if (w == 5) {
                        String host = a.hostOf(o.optString("url"));
                        PlainPopupCard.present(a, RabexFooter.builder(a, a.dark() ? R.style.UcDlgD : R.style.UcDlgL),
                                "Clear site storage?",
                                "Clears cookies and stored site data for " + host + ". This signs you out of "
                                + host + ". The shortcut stays.")
                                .setPositiveButton("Clear", (c, y) -> {
                                    // Clears the cookies for this host. The next step clears
                                    // WebStorage data only for the host's https origin, and its
                                    // errors are ignored.
                                    a.clearSiteCookies(host);
                                    try { android.webkit.WebStorage.getInstance()
                                            .deleteOrigin("https://" + host); } catch (Throwable ignored) {}
                                    RabexToast.show(a, "Site storage cleared for " + host, Toast.LENGTH_SHORT);
                                }).setNegativeButton("Cancel", null).show();
                    }
                    else {
                        // Removes the entry by copying every other index into a new array. The
                        // page closes instead of reopening.
                        JSONArray n = new JSONArray();
                        for (int j = 0; j < arr.length(); j++) if (j != idx) n.put(arr.opt(j));
                        a.save("pwas", n);
                        d.dismiss();
                        RabexToast.show(a, "Removed from list. Remove the home screen icon yourself (long-press it).", Toast.LENGTH_LONG);
                    }
                }).show();
            }));
        }
        d.show();
    }

    // --- Workspaces ---
    void workspaces() {
        // In private mode the feature page is replaced by an unavailable notice.
        if (a.privateWorldActive) {
            a.unavailableFeature("Workspaces",
                    "Normal workspaces are unavailable in Private Mode. Private tabs save in protected mode instead.");
            return;
        }
        JSONArray arr = a.arr("workspaces");
        LinearLayout b = a.mbody();
        Dialog d = a.mpage("Workspaces", b);
        b.addView(a.tv("A workspace is a saved set of tabs, for example Shopping or Study. Opening one adds its tabs and leaves your current tabs alone.", 13, a.cSub()));
        b.addView(a.mrow("Save current tabs as workspace", null, () -> {
            EditText inp = new EditText(a); inp.setHint("Name, e.g. Study");
            a.ab().setTitle("New workspace").setView(inp).setPositiveButton("Save", (di, w) -> {
                // An empty name closes the dialog with no workspace saved.
                String n = inp.getText().toString().trim(); if (n.isEmpty()) return;
                try {
                    JSONArray tabs = new JSONArray();
                    // Only non-private tabs with an http or https address are saved.
                    for (MainActivity.Tab t : a.tabs) {
                        if (t.incognito) continue;
                        // Prefer the live URL over the stored one.
                        String live = t.wv != null && t.wv.getUrl() != null ? t.wv.getUrl() : t.url;
                        if (live != null && live.startsWith("http"))
                            tabs.put(new JSONObject().put("url", live).put("title", t.title == null ? "" : t.title));
                    }
                    // With no such tabs, nothing is saved and the toast explains why.
                    if (tabs.length() == 0) { RabexToast.show(a, "No web tabs to save", Toast.LENGTH_SHORT); return; }
                    // Appended with no name check, so two workspaces may share a name.
                    arr.put(new JSONObject().put("name", n).put("tabs", tabs));
                    a.save("workspaces", arr); d.dismiss(); workspaces();
                } catch (Exception ignored) {}
            }).setNegativeButton("Cancel", null).show();
        }));
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            JSONArray tabs = o.optJSONArray("tabs");
            final int idx = i;
            b.addView(a.mrow(o.optString("name"), tabs.length() + " tabs", () -> {
                a.ab().setTitle(o.optString("name"))
                        .setItems(new String[]{"Open tabs", "Replace with current tabs", "Delete"}, (di, w) -> {
                    if (w == 0) {
                        d.dismiss();
                        for (int j = 0; j < tabs.length(); j++) {
                            // The new tabs carry only a URL and title.
                            MainActivity.Tab t = new MainActivity.Tab();
                            t.url = tabs.optJSONObject(j).optString("url");
                            t.title = tabs.optJSONObject(j).optString("title");
                            a.tabs.add(t);
                        }
                        // Switches to the last added tab, then saves the tab list.
                        a.showTab(a.tabs.size() - 1); a.persistTabs();
                    } else if (w == 1) {
                        try {
                            JSONArray cur = new JSONArray();
                            for (MainActivity.Tab t : a.tabs) {
                                if (t.incognito) continue;
                                String live = t.wv != null && t.wv.getUrl() != null ? t.wv.getUrl() : t.url;
                                if (live != null && live.startsWith("http"))
                                    cur.put(new JSONObject().put("url", live).put("title", t.title == null ? "" : t.title));
                            }
                            // The workspace is replaced only when at least one web tab exists;
                            // otherwise the dialog closes with no change and no message.
                            if (cur.length() > 0) { o.put("tabs", cur); a.save("workspaces", arr); RabexToast.show(a, "Updated", Toast.LENGTH_SHORT); d.dismiss(); workspaces(); }
                        } catch (Exception ignored) {}
                    } else { JSONArray n = new JSONArray(); for (int j = 0; j < arr.length(); j++) if (j != idx) n.put(arr.opt(j)); a.save("workspaces", n); d.dismiss(); workspaces(); }
                }).show();
            }));
        }
        d.show();
    }

    // --- Export center ---
    static final String[][] EXP = {{"dial","Speed Dial"},{"tgroups","Tab groups"},{"workspaces","Legacy Workspaces"},
        {"ws2Sessions","Named Workspaces"},{"notes","Notes"},{"research","Research"},{"history","History"},{"pwas","Web apps list"}};
    /**
     * pendingExport holds the preference text between the export tap and onResult.
     */
    String pendingKey = "", pendingExport = "";
    void exportCenter() {
        // When BackupPreview.normal is false, the export page does not open.
        if (!BackupPreview.normal(a)) return;
        LinearLayout b = a.mbody();
        Dialog d = a.mpage("Export center", b);
        b.addView(a.tv("Standard formats where they exist: bookmarks as HTML (opens in Chrome, Firefox and Edge), everything else as JSON.", 13, a.cSub()));
        // Bookmarks as real HTML — opens in any browser.
        b.addView(a.mrow("Bookmarks (HTML)", "Works in other browsers", () -> {
            // The create-document picker lets the user choose where the file is written.
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("text/html");
            i.putExtra(Intent.EXTRA_TITLE, "rabex-bookmarks.html");
            try { a.startActivityForResult(i, 7710); } catch (Exception e) { RabexToast.show(a, "No file manager found", Toast.LENGTH_SHORT); }
        }));
        b.addView(a.mrow("Full backup", "Settings, bookmarks, scripts, groups and more", () -> {
            Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("application/json"); i.putExtra(Intent.EXTRA_TITLE, "rabex-backup.json");
            try { a.startActivityForResult(i, 7712); } catch (Exception e) { RabexToast.show(a, "No file manager found", Toast.LENGTH_SHORT); }
        }));
        for (String[] e : EXP) {
            b.addView(a.mrow(e[1] + " (JSON)", null, () -> {
                // The value is read as the raw stored preference string, not re-serialised.
                pendingKey = e[0]; a.arr(e[0]); String data = a.sp.getString(e[0], "");
                // An empty value, "[]" or "{}" counts as having nothing to export.
                if (data.isEmpty() || data.equals("[]") || data.equals("{}")) { RabexToast.show(a, "Nothing to export for " + e[1], Toast.LENGTH_SHORT); return; }
                // Held until onResult gets request code 7750 back from the picker.
                pendingExport = data;
                Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("application/json"); i.putExtra(Intent.EXTRA_TITLE, "rabex-" + e[0] + ".json");
                try { a.startActivityForResult(i, 7750); } catch (Exception ex) { RabexToast.show(a, "No file manager found", Toast.LENGTH_SHORT); }
            }));
        }
        d.show();
    }

    // Returns true if it handled this activity result.
    boolean onResult(int req, int res, Intent data) {
        // ImageWorkspace gets the first chance at every result. For codes other than 7750 that it
        // does not handle, this returns false.
        if (ImageWorkspace.result(req, res, data)) return true;
        if (req != 7750) return false;
        // The result is consumed and pendingExport cleared when BackupPreview.normal is false.
        if (!BackupPreview.normal(a)) { pendingExport = ""; return true; }
        // On cancel, pendingExport is kept, so a later successful 7750 result would write it.
        if (res != Activity.RESULT_OK || data == null || data.getData() == null) return true;
        try {
            // Cleared before writing, so each selection is written at most once; an empty value
            // reports "Export selection expired".
            String d = pendingExport; pendingExport = "";
            if (d.isEmpty()) throw new java.io.IOException("Export selection expired");
            try (java.io.OutputStream o = a.getContentResolver().openOutputStream(data.getData())) {
                o.write(d.getBytes("UTF-8"));
            }
            RabexToast.show(a, "Exported", Toast.LENGTH_SHORT);
        } catch (Exception e) { RabexToast.show(a, "Export failed", Toast.LENGTH_SHORT); }
        return true;
    }

    // --- Import center ---
    void importCenter() {
        if (!BackupPreview.normal(a)) return;
        LinearLayout b = a.mbody();
        // The page is shown first. Rows added to the body afterwards still appear in it.
        a.mpage("Import center", b).show();
        b.addView(a.tv("Chrome, Firefox and Edge can export bookmarks as an HTML file (in their bookmark manager). Pick that file here. Rabex Browser cannot read other browsers' internal data, passwords or history directly, so none of that is claimed.",
                13, a.cSub()));
        b.addView(a.mrow("Bookmarks HTML file", "From Chrome, Firefox, Edge or Rabex Browser", () -> {
            Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.addCategory(Intent.CATEGORY_OPENABLE); i.setType("*/*");
            try { a.startActivityForResult(i, 7711); } catch (Exception e) { RabexToast.show(a, "No file manager found", Toast.LENGTH_SHORT); }
        }));
        b.addView(a.mrow("Rabex Browser backup file", "Asks before merging or replacing", () -> a.importBackup()));
    }

    // --- Full-image zoom view ---
    static class Zoom extends ImageView {
        /**
         * rot is in degrees. scale is zoom relative to the fitted size. mode is 0 for idle, 1 for
         * dragging and 2 for pinching.
         */
        Bitmap bmp; Matrix m = new Matrix();
        float rot = 0, scale = 1, minS = 1, startDist; PointF mid = new PointF(); int mode = 0; float lastX, lastY;
        Zoom(Context c) { super(c); setScaleType(ScaleType.MATRIX); }
        void set(Bitmap b) { bmp = b; setImageBitmap(b); fit(); }
        void fit() {
            // Before layout the width is 0. onSizeChanged calls fit again once the real size is
            // known.
            if (bmp == null || getWidth() == 0) return;
            m.reset();
            // Sides are swapped at 90 and 270 degrees. For example, a 2000x1000 bitmap at 90
            // degrees in a 1080x1920 view gives w=1000 and h=2000, so minS = min(1.08, 0.96) =
            // 0.96.
            float w = rot % 180 == 0 ? bmp.getWidth() : bmp.getHeight(), h = rot % 180 == 0 ? bmp.getHeight() : bmp.getWidth();
            minS = Math.min(getWidth() / w, getHeight() / h);
            // Centres the bitmap on the origin so rotation and scaling happen about its middle,
            // then the last step moves it to the view's centre.
            m.postTranslate(-bmp.getWidth() / 2f, -bmp.getHeight() / 2f);
            m.postRotate(rot);
            m.postScale(minS, minS);
            m.postTranslate(getWidth() / 2f, getHeight() / 2f);
            // scale goes back to 1 so the 1x to 8x pinch limits are measured from the fitted view.
            scale = 1; setImageMatrix(m);
        }
        @Override protected void onSizeChanged(int w, int h, int ow, int oh) { super.onSizeChanged(w, h, ow, oh); fit(); }
        /**
         * Each quarter turn also resets zoom and pan through fit.
         */
        void rotate() { rot = (rot + 90) % 360; fit(); }
        @Override public boolean onTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: mode = 1; lastX = e.getX(); lastY = e.getY(); break;
                // A pinch starts on the second finger. Its midpoint is fixed at that moment and
                // used as the zoom pivot.
                case MotionEvent.ACTION_POINTER_DOWN: if (e.getPointerCount() == 2) { mode = 2; startDist = dist(e); mid.set((e.getX(0) + e.getX(1)) / 2, (e.getY(0) + e.getY(1)) / 2); } break;
                case MotionEvent.ACTION_MOVE:
                    // Dragging pans by the finger's movement since the last event, with no bound
                    // on how far the image moves.
                    if (mode == 1) { m.postTranslate(e.getX() - lastX, e.getY() - lastY); lastX = e.getX(); lastY = e.getY(); }
                    else if (mode == 2 && e.getPointerCount() >= 2) { float d = dist(e); if (startDist > 10) { float r = d / startDist; float ns = scale * r; if (ns < 1f) r = 1f / scale; if (ns > 8f) r = 8f / scale; m.postScale(r, r, mid.x, mid.y); scale *= r; startDist = d; } }
                    setImageMatrix(m); break;
                case MotionEvent.ACTION_UP: mode = 0; if (scale < 1.02f) { /* tap in a fit view: nothing */ } break;
                // Any finger lifting ends the pinch. The remaining finger then does not pan until
                // a new ACTION_DOWN.
                case MotionEvent.ACTION_POINTER_UP: mode = 0; break;
            } return true;
        }
        /**
         * Straight-line distance between the first two pointers, used for the pinch ratio.
         */
        float dist(MotionEvent e) { float dx = e.getX(0) - e.getX(1), dy = e.getY(0) - e.getY(1); return (float) Math.sqrt(dx * dx + dy * dy); }
    }
}
