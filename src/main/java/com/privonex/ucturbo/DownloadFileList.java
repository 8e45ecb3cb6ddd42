/*
 * Shows a full-screen dialog that lists MediaStore files matching a selection string, newest
 * first. The query runs on a single background thread, and rows are added to a card in batches of
 * 90 as the user scrolls near the bottom. Preview images and durations for video, audio and image
 * rows are fetched on a two-thread pool only when a row comes near the viewport, then posted back
 * to the main thread. If access is denied, the list offers the system document picker, and the
 * static result method sends the picked file back to the list that launched it through
 * pickerOwner. Dismissing the dialog clears alive, cancels work and shuts down both executors, and
 * every posted callback checks alive before touching views.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Size;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class DownloadFileList {
    /**
     * The list that launched the document picker, kept so the static result callback can find it.
     * It is cleared on dismiss, when no picker can be launched, and when a result arrives.
     */
    static DownloadFileList pickerOwner;

    final MainActivity activity;
    final String title, selection;
    final Dialog dialog;
    final ScrollView scroll;
    final LinearLayout body, card;
    /**
     * All loaded entries. The field rendered counts how many of them already have rows in card.
     */
    final ArrayList<Entry> entries = new ArrayList<>();
    /**
     * Every preview ImageView created so far, scanned by loadVisible. requested holds the views
     * already queued, compared by identity, so each preview is loaded at most once.
     */
    final ArrayList<ImageView> previews = new ArrayList<>();
    /**
     * The single-thread worker runs the MediaStore query and the picker lookups one after another.
     * The artwork pool allows two preview decodes at a time.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor(),
            artwork = Executors.newFixedThreadPool(2);
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Shared by the list query, its read loop and loadThumbnail, and tripped on dismiss.
     */
    final CancellationSignal cancel = new CancellationSignal();
    /**
     * Set to false on dismiss. Results that arrive late from the executors check it so they never
     * update a closed dialog.
     */
    boolean alive = true;
    int rendered = 0, ink, muted, accent;
    final Set<ImageView> requested = Collections.newSetFromMap(new IdentityHashMap<>());

    DownloadFileList(MainActivity activity, String title, String selection) {
        this.activity = activity;
        this.title = title;
        this.selection = selection;
        ink = activity.dark() ? -1708042 : -15258551;
        muted = activity.dark() ? -4929063 : -11309173;
        accent = FeatureTheme.accent(activity, 7);
        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackground(FeatureTheme.surface(activity, 7, false));
        FrameLayout header = activity.compactHeader(dialog, title);
        header.setBackgroundColor(0);
        ((TextView) header.getChildAt(1)).setTextColor(ink);
        root.addView(header, new LinearLayout.LayoutParams(-1, activity.dp(48)));
        scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setOverScrollMode(View.OVER_SCROLL_NEVER);
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(24));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        TextView crumb = text("Download Manager > Files > " + title, 10, muted);
        crumb.setPadding(activity.dp(6), activity.dp(4), 0, activity.dp(21));
        body.addView(crumb);
        card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(activity.dp(12), activity.dp(4), activity.dp(12), activity.dp(4));
        card.setBackground(surface(false));
        body.addView(card, new LinearLayout.LayoutParams(-1, -2));
        dialog.setContentView(root);
        activity.getWindowColors(dialog);
        RabexMotion.page(dialog.getWindow());
        activity.regPage(dialog);
        FeatureTheme.pages.put(dialog, 7);
        // Teardown on dismiss. removeCallbacksAndMessages drops queued main-thread posts.
        // pickerOwner is cleared only if it still points here, so a pending pick owned by another
        // list is not lost.
        dialog.setOnDismissListener(d -> {
            alive = false;
            cancel.cancel();
            worker.shutdownNow();
            artwork.shutdownNow();
            ui.removeCallbacksAndMessages(null);
            activity.pageStack.remove(dialog);
            if (pickerOwner == this) pickerOwner = null;
        });
        // Once the viewport bottom is within 350dp of the body's end, the next batch is appended.
        // For example, with body height 5000px, scroll height 1000px and dp(350)=1050, append
        // fires from scrollY 2950. Every scroll also rechecks which previews are visible.
        scroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
            if (alive && scroll.getScrollY() + scroll.getHeight() >= body.getHeight()
                    - activity.dp(350)) {
                append();
            }
            loadVisible();
        });
        dialog.show();
        load();
    }

    /**
     * Card background. The active variant is used by the state panel, and in the dark theme both
     * variants share one color.
     */
    GradientDrawable surface(boolean active) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(activity.dark() ? -15193803 : active ? -525315 : -196865);
        d.setCornerRadius(activity.dp(17));
        d.setStroke(activity.dp(1), activity.dark() ? -12033677 : -4665635);
        return d;
    }
    TextView text(String s, float sp, int c) {
        TextView v = activity.tv(s, sp, c);
        v.setIncludeFontPadding(false);
        return v;
    }
    // 0 video, 1 audio, 2 image, 3 apk, 4 archive, 5 other
    int category(String mime) {
        if (mime == null) return 5;
        if (mime.startsWith("video/")) return 0;
        if (mime.startsWith("audio/")) return 1;
        if (mime.startsWith("image/")) return 2;
        if (mime.equals("application/vnd.android.package-archive")) return 3;
        if (mime.contains("zip") || mime.contains("rar") || mime.contains("7z")) return 4;
        return 5;
    }

    /**
     * Shows a placeholder, then queries on the worker. Status 0 means success, 1 a
     * SecurityException, and 2 any other failure, including a null cursor. Statuses 1 and 2 map
     * straight to state kinds, and an empty successful result maps to kind 0.
     */
    void load() {
        card.removeAllViews();
        card.addView(text("Loading files...", 13, muted));
        worker.execute(() -> {
            ArrayList<Entry> loaded = new ArrayList<>();
            int status = 0;
            try {
                Uri root = MediaStore.Files.getContentUri("external");
                try (Cursor c = activity.getContentResolver().query(root,
                        new String[]{MediaStore.Files.FileColumns._ID,
                                MediaStore.Files.FileColumns.DISPLAY_NAME,
                                MediaStore.Files.FileColumns.MIME_TYPE,
                                MediaStore.Files.FileColumns.SIZE}, selection, null,
                        MediaStore.Files.FileColumns.DATE_MODIFIED + " DESC", cancel)) {
                    if (c == null) throw new IllegalStateException("No cursor");
                    // If the signal is tripped the loop stops early. The partial list is then
                    // dropped by the alive check in the post.
                    while (c.moveToNext() && !cancel.isCanceled()) {
                        String mime = c.getString(2);
                        // Column indexes follow the projection order: 0 id, 1 name, 2 mime, 3
                        // size. A duration of -1 means unknown until loadVisible measures it.
                        loaded.add(new Entry(ContentUris.withAppendedId(root, c.getLong(0)),
                                c.getString(1), mime, c.getLong(3), -1L, category(mime)));
                    }
                }
            } catch (SecurityException e) { status = 1; } catch (Exception ignored) { status = 2; }
            final int result = status;
            ui.post(() -> {
                if (!alive) return;
                entries.clear();
                entries.addAll(loaded);
                card.removeAllViews();
                if (result != 0) state(result);
                else if (entries.isEmpty()) state(0);
                else append();
            });
        });
    }

    /**
     * Turns the card into a message panel with the active background and larger padding. Callers
     * clear card first. Kind 1 also adds a button that opens the picker.
     */
    void state(int kind) {
        card.setBackground(surface(true));
        card.setPadding(activity.dp(18), activity.dp(20), activity.dp(18), activity.dp(26));
        String head = kind == 0 ? "No accessible files" : kind == 1
                ? "Some files need access" : "Could not read files";
        card.addView(text(head, 15, ink));
        TextView body = text(kind == 0
                ? "No matching files available to this app.\nThis does not mean your phone has none.": kind == 1
                ? "Android limits access to other apps' files.\nChoose files through the system picker.": "Try again.", 12, muted);
        body.setPadding(0, activity.dp(22), 0, activity.dp(22));
        card.addView(body);
        if (kind == 1) {
            TextView button = text("Choose files", 12, accent);
            button.setPadding(activity.dp(10), activity.dp(8), activity.dp(10), activity.dp(8));
            button.setBackground(activity.round(activity.dark() ? -14598583 : -1509896, 8));
            card.addView(button, new LinearLayout.LayoutParams(-2, activity.dp(48)));
            button.setOnClickListener(v -> {
                Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // pickerOwner is set before launching so result() can route the pick back. It is
                // reset if no activity handles the intent.
                try { pickerOwner = this; activity.startActivityForResult(i, 7796); }
                catch (Exception e) { pickerOwner = null; RabexToast.show(activity, "No file picker found", Toast.LENGTH_SHORT); }
            });
        }
    }

    /**
     * Renders up to 90 rows, starting at rendered. A 1dp divider goes before every row except the
     * very first. For example, 200 entries render as 0–89, 90–179 and 180–199 over three calls.
     * loadVisible is posted so the new rows are laid out before their positions are measured.
     */
    void append() {
        if (!alive || rendered >= entries.size()) return;
        int end = Math.min(entries.size(), rendered + 90);
        while (rendered < end) {
            if (rendered > 0) {
                View line = new View(activity);
                line.setBackgroundColor(activity.dark() ? -13350310 : -2299664);
                card.addView(line, new LinearLayout.LayoutParams(-1, activity.dp(1)));
            }
            add(entries.get(rendered++));
        }
        ui.post(this::loadVisible);
    }

    /**
     * Video, image and audio rows get an ImageView preview tagged with its entry and registered in
     * previews. Other categories get a RabexFileIcon. Each row holds the icon, then labels (name,
     * then details), then the options button. loadVisible depends on that order to find the
     * details text.
     */
    void add(Entry entry) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, activity.dp(4), 0, activity.dp(4));
        row.setMinimumHeight(activity.dp(56));
        View icon;
        if (entry.category == 0 || entry.category == 2 || entry.category == 1) {
            ImageView image = new ImageView(activity);
            icon = image;
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setBackground(activity.round(activity.dark() ? -14467255 : -1509896, 8));
            image.setClipToOutline(true);
            image.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), activity.dp(8));
                }
            });
            // Placeholder shown until a thumbnail arrives. Audio rows use track art, and video and
            // image rows use the gallery icon.
            image.setImageDrawable(entry.category == 1 ? audioArt()
                    : activity.getDrawable(android.R.drawable.ic_menu_gallery));
            image.setTag(entry);
            previews.add(image);
            row.addView(icon, new LinearLayout.LayoutParams(activity.dp(entry.category == 1 ? 40 : 44),
                    activity.dp(entry.category == 1 ? 36 : 40)));
        } else {
            icon = new RabexFileIcon(activity, entry.category);
            row.addView(icon, new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)));
        }
        LinearLayout labels = new LinearLayout(activity);
        labels.setOrientation(LinearLayout.VERTICAL);
        labels.setPadding(activity.dp(6), 0, 0, 0);
        TextView name = text(entry.name == null ? "File" : entry.name, 13.5f, ink);
        name.setSingleLine(); name.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(name);
        TextView details = text(description(entry), 12, muted);
        details.setSingleLine(); details.setEllipsize(TextUtils.TruncateAt.END);
        labels.addView(details);
        labels.setTag(entry);
        row.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
        IconView more = new IconView(activity, "dots", ink);
        more.setPadding(activity.dp(13), activity.dp(13), activity.dp(13), activity.dp(13));
        more.setContentDescription("Options for " + entry.name);
        row.addView(more, new LinearLayout.LayoutParams(activity.dp(48), activity.dp(48)));
        row.setOnClickListener(v -> open(entry));
        more.setOnClickListener(v -> {
            // The holder lets stripSheet reach the popup, which is created only after the sheet.
            final AlertDialog[] current = new AlertDialog[1];
            LinearLayout sheet = FeatureTheme.stripSheet(activity, 7, "Download Manager", entry.name,
                    new String[]{"Open", "Share"}, (d, which) -> {
                        if (which == 0) open(entry);
                        else share(entry);
                    }, current);
            AlertDialog popup = activity.ab().setView(sheet).create();
            current[0] = popup;
            popup.show();
            if (popup.getWindow() != null) {
                // The transparent background is applied in a post to the decor view, after show.
                // It is skipped if the popup was dismissed in between.
                popup.getWindow().getDecorView().post(() -> {
                    if (popup.isShowing() && popup.getWindow() != null) {
                        popup.getWindow().setBackgroundDrawable(new ColorDrawable(0));
                    }
                });
            }
        });
        card.addView(row);
    }
    /**
     * Video and audio show "duration · size", or only the size while the duration is -1. Other
     * rows show the uppercased text after the last dot, so "a.tar.gz" gives "GZ · size", and a
     * name with no dot gives "FILE · size".
     */
    String description(Entry entry) {
        String kind = entry.category == 0 || entry.category == 1
                ? (entry.duration >= 0 ? PlayHist.time(entry.duration) + " \u00b7 " : "")
                : (entry.name != null && entry.name.contains(".")
                ? entry.name.substring(entry.name.lastIndexOf('.') + 1).toUpperCase(Locale.ROOT) : "FILE") + " \u00b7 ";
        return kind + MainActivity.mb(entry.size);
    }

    /**
     * Video and audio go to the activity's player as a one-item playlist, and images go to the
     * image viewer. Everything else is sent as ACTION_VIEW with a read grant. Any exception shows
     * a toast.
     */
    void open(Entry entry) {
        try {
            if (entry.category == 0 || entry.category == 1) {
                activity.playMedia(new String[]{entry.uri.toString()}, new String[]{
                        entry.name == null || entry.name.isEmpty() ? "Media" : entry.name}, 0, null, null);
            } else if (entry.category == 2) {
                activity.t10().viewImage(entry.uri.toString());
            } else {
                activity.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(entry.uri, entry.mime == null ? "*/*" : entry.mime)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            }
        } catch (Exception e) { RabexToast.show(activity, "No app to open this", Toast.LENGTH_SHORT); }
    }

    void share(Entry entry) {
        try {
            activity.startActivity(android.content.Intent.createChooser(
                    new Intent(Intent.ACTION_SEND).setType(entry.mime == null ? "*/*" : entry.mime)
                            .putExtra(Intent.EXTRA_STREAM, entry.uri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share"));
        } catch (Exception e) { RabexToast.show(activity, "No app to share this", Toast.LENGTH_SHORT); }
    }

    /**
     * Compares each preview's screen position with the scroll viewport, widened by 80dp above and
     * below. For example, with the viewport top at 200, height 1000 and dp(80)=240, a view
     * starting at y=1400 is queued, while one starting at y=1450 waits. A view stays in requested
     * even if its load fails, so it is never retried.
     */
    void loadVisible() {
        if (!alive) return;
        int[] viewport = new int[2];
        scroll.getLocationOnScreen(viewport);
        for (ImageView view : previews) {
            if (requested.contains(view)) continue;
            int[] at = new int[2];
            view.getLocationOnScreen(at);
            if (at[1] + view.getHeight() < viewport[1] - activity.dp(80)
                    || at[1] > viewport[1] + scroll.getHeight() + activity.dp(80)) continue;
            requested.add(view);
            Entry entry = (Entry) view.getTag();
            artwork.execute(() -> {
                Bitmap image = null;
                long measuredDuration = -1;
                try {
                    // For media, the retriever supplies the duration in milliseconds. Video rows
                    // take a frame at time 0, scaled to within 160x120 on API 27 and above. Audio
                    // rows take the embedded picture only if it is under 4 MiB, downsampled by
                    // sample.
                    if (entry.category == 0 || entry.category == 1) {
                        MediaMetadataRetriever metadata = new MediaMetadataRetriever();
                        try {
                            metadata.setDataSource(activity, entry.uri);
                            String value = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            if (value != null) measuredDuration = Long.parseLong(value);
                            if (entry.category == 0) image = Build.VERSION.SDK_INT >= 27
                                    ? metadata.getScaledFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 160, 120)
                                    : metadata.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                            else {
                                byte[] picture = metadata.getEmbeddedPicture();
                                if (picture != null && picture.length < 4 * 1024 * 1024) image = sample(picture);
                            }
                        } finally { metadata.release(); }
                    } else if (Build.VERSION.SDK_INT >= 29) {
                        image = activity.getContentResolver().loadThumbnail(entry.uri, new Size(160, 120), cancel);
                    } else {
                        BitmapFactory.Options bounds = new BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        try (InputStream input = activity.getContentResolver().openInputStream(entry.uri)) {
                            BitmapFactory.decodeStream(input, null, bounds);
                        }
                        // The sample size doubles until both sides are 256 or less. For example,
                        // 4000x3000 goes 1, 2, 4, 8, 16: at 8 the width is 500, still over 256,
                        // and at 16 it is 250, giving about 250x187.
                        bounds.inSampleSize = 1;
                        while (bounds.outWidth / bounds.inSampleSize > 256
                                || bounds.outHeight / bounds.inSampleSize > 256) {
                            bounds.inSampleSize *= 2;
                        }
                        bounds.inJustDecodeBounds = false;
                        try (InputStream input = activity.getContentResolver().openInputStream(entry.uri)) {
                            image = BitmapFactory.decodeStream(input, null, bounds);
                        }
                    }
                    // Any result still over 256 on either side is forced to 160x120 regardless of
                    // aspect ratio. CENTER_CROP on the view then fills the square.
                    if (image != null && (image.getWidth() > 256 || image.getHeight() > 256)) {
                        Bitmap scaled = Bitmap.createScaledBitmap(image, 160, 120, true);
                        if (image != scaled) try { image.recycle(); } catch (Exception | OutOfMemoryError ignored) {}
                        image = scaled;
                    }
                } catch (Exception | OutOfMemoryError ignored) {}
                final Bitmap bitmap = image;
                final long duration = measuredDuration;
                ui.post(() -> {
                    // If the dialog has closed, the bitmap is recycled because no view will show
                    // it.
                    if (!alive) { if (bitmap != null) bitmap.recycle(); return; }
                    if (bitmap != null) view.setImageBitmap(bitmap);
                    if (duration >= 0) {
                        // The measured duration is stored in the entry, and the details text is
                        // rebuilt by walking from the preview to its row, then labels, then
                        // details.
                        entry.duration = duration;
                        ((TextView) ((LinearLayout) ((LinearLayout) view.getParent()).getChildAt(1)).getChildAt(1))
                                .setText(description(entry));
                    }
                });
            });
        }
    }

    /**
     * Decodes the bundled track image and falls back to the theme's audio artwork on any
     * exception.
     */
    Drawable audioArt() {
        try (InputStream fileInput = activity.getAssets().open("download-icons/audio-track-teal.png")) {
            return new BitmapDrawable(activity.getResources(), BitmapFactory.decodeStream(fileInput));
        } catch (Exception ignored) {
            return FeatureTheme.audioArtwork(activity, true);
        }
    }

    /**
     * Uses the same power-of-two rule as loadVisible, where the for loop has an empty body, then
     * decodes the bytes a second time at that sample size.
     */
    Bitmap sample(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        for (options.inSampleSize = 1; options.outWidth / options.inSampleSize > 256
                || options.outHeight / options.inSampleSize > 256; options.inSampleSize *= 2) ;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    /**
     * duration starts at -1 for unknown and is written on the main thread once measured.
     */
    static final class Entry {
        Uri uri; String name, mime; long size, duration; int category;
        Entry(Uri u, String n, String m, long s, long d, int c) { uri = u; name = n; mime = m; size = s; duration = d; category = c; }
    }

    /**
     * Receives activity results. It returns false for other request codes so the caller can handle
     * them, and true whenever the code matches, even if the pick was cancelled or its list is
     * gone. pickerOwner is cleared at once so each pick reaches the list only once.
     */
    static boolean result(int request, int code, Intent data) {
        if (request != 7796) return false;
        DownloadFileList list = pickerOwner;
        pickerOwner = null;
        if (list == null || !list.alive || code != Activity.RESULT_OK
                || data == null || data.getData() == null) return true;
        Uri uri = data.getData();
        list.worker.execute(() -> {
            Entry found = null;
            try (Cursor cursor = list.activity.getContentResolver().query(uri,
                    new String[]{MediaStore.Files.FileColumns.DISPLAY_NAME,
                            MediaStore.Files.FileColumns.SIZE}, null, null, null)) {
                // The name and size come from the picked document's provider, and the mime from
                // getType. A null size becomes 0. If the lookup fails, found stays null and the
                // error panel is shown.
                if (cursor != null && cursor.moveToFirst()) {
                    String mime = list.activity.getContentResolver().getType(uri);
                    found = new Entry(uri, cursor.getString(0), mime,
                            cursor.isNull(1) ? 0 : cursor.getLong(1), -1,
                            list.category(mime));
                }
            } catch (Exception ignored) {}
            final Entry selected = found;
            list.ui.post(() -> {
                if (!list.alive) return;
                if (selected == null) {
                    list.card.removeAllViews();
                    list.state(2);
                } else {
                    // Replaces the whole list with the picked file. Entries, the rendered count,
                    // previews and requested are reset, and the card style is changed back from
                    // the state panel before append renders the single row.
                    list.entries.clear();
                    list.entries.add(selected);
                    list.rendered = 0;
                    list.previews.clear();
                    list.requested.clear();
                    list.card.removeAllViews();
                    list.card.setBackground(list.surface(false));
                    list.card.setPadding(list.activity.dp(12), list.activity.dp(4),
                            list.activity.dp(12), list.activity.dp(4));
                    list.append();
                }
            });
        });
        return true;
    }
}
