/*
 * Runs read-only scans of the public audio and video MediaStore collections, either for storage
 * totals or for SHA-256 duplicate groups, and lists saved local favorites. open() asks for
 * confirmation, and scan() shows a cancellable progress dialog while the work runs on a background
 * thread. read() fills entries from each collection, MediaInventory computes the result, and
 * show() renders it on the UI thread. gate() is checked between steps and during hashing; it
 * throws to abort when the scan is cancelled or the library or activity leaves its normal state.
 * entries, unavailable and limited accumulate across read calls on one instance.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.OperationCanceledException;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** Read-only Favorites, storage totals and duplicate inspection for the media center. */
final class MediaCenterTools {
    final MainActivity activity;
    final MediaLibrary library;
    final ArrayList<MediaInventory.Entry> entries = new ArrayList<>();
    CancellationSignal signal;
    /**
     * volatile because the worker thread reads cancelled through gate() while the UI thread sets
     * it; completed marks that the code, not the user, dismissed the progress dialog.
     */
    volatile boolean cancelled, completed;
    /**
     * Incremented once for each collection read that is skipped because of missing permission, a
     * null cursor or a SecurityException.
     */
    int unavailable;
    /**
     * Set when the 10,000-entry cap stops reading.
     */
    boolean limited;

    MediaCenterTools(MediaLibrary library) {
        this.library = library;
        activity = library.a;
    }

    /**
     * Throwing IOException lets one check abort both the worker's own steps and
     * MediaInventory.inspect, which receives it as a callback.
     */
    void gate() throws IOException {
        if (cancelled || !library.alive || activity.motionPaused
                || !library.normal() || library.playerAway) {
            throw new IOException("Scan cancelled");
        }
    }

    void open(boolean inspect) {
        // Nothing opens unless the library is in its normal mode.
        if (!library.normal()) return;
        PlainPopupCard card = new PlainPopupCard(activity,
                inspect ? "Inspect media duplicates?" : "Read media storage usage?",
                library.newChildBuilder());
        PlainPopupCard rows;
        if (inspect) {
            rows = card.row("file", "SHA-256 checked candidates",
                    "Same-size permitted public audio/video only. Never Vault or Private Space.");
        } else {
            rows = card.row("archive", "Permitted public audio/video only",
                    "Never Vault or Private Space.");
        }
        rows.note(inspect
                ? "This can read up to 2 GB and use battery. No deletion. Results are partial if cancelled, permission-limited or budget-limited."
                : "Totals are provider-reported file bytes, not free disk space or app storage. Missing permissions and unknown sizes are excluded.");
        // The positive button starts scan in the same mode the card described.
        card.builder.setPositiveButton("Inspect", (d, w) -> scan(inspect))
                .setNegativeButton("Cancel", null);
        card.show();
    }

    void scan(boolean inspect) {
        // Only cancelled and signal are reset here; entries and counters keep whatever earlier
        // scans of this instance left.
        cancelled = false;
        signal = new CancellationSignal();
        PlainPopupCard card = new PlainPopupCard(activity,
                inspect ? "Checking media content" : "Reading media sizes",
                library.newChildBuilder());
        card.row("clock", "Read-only", "No files will be deleted or changed.");
        // Every way of ending the dialog leads to cancel: the button, a cancel by back or outside
        // touch, and any dismiss before completed is set.
        AlertDialog progress = card.builder.setNegativeButton("Cancel",
                (d, w) -> cancel()).create();
        card.dialog = progress;
        progress.setOnCancelListener(d -> cancel());
        progress.setOnDismissListener(d -> {
            library.children.remove(progress);
            if (!completed) cancel();
        });
        progress.show();
        new Thread(() -> {
            try {
                // Video is read first, then audio; each read checks gate and permission itself.
                read(false);
                read(true);
                gate();
                MediaInventory.Result result = inspect
                        ? MediaInventory.inspect(entries, uri -> activity
                                .getContentResolver().openInputStream(Uri.parse(uri)),
                                this::gate, 2L * 1024 * 1024 * 1024)
                        : MediaInventory.totals(entries);
                // The result is discarded if cancellation arrived during the computation.
                gate();
                activity.ui.post(() -> {
                    // Checked again on the UI thread because state may have changed after the
                    // worker posted; completed stays false on this path, so the dismiss listener
                    // calls cancel.
                    if (cancelled || !library.alive || !library.normal()
                            || activity.motionPaused) {
                        progress.dismiss();
                        return;
                    }
                    // Set before dismiss so the dismiss listener does not treat this as a cancel.
                    completed = true;
                    progress.dismiss();
                    show(result, inspect);
                });
            } catch (Exception e) {
                activity.ui.post(() -> {
                    completed = true;
                    progress.dismiss();
                    if (!cancelled && library.alive && library.normal()
                            && !activity.motionPaused) {
                        RabexToast.show(activity,
                                "Media inspection stopped; files unchanged",
                                Toast.LENGTH_LONG);
                    }
                });
            }
        }, "media-inventory").start();
    }

    void cancel() {
        cancelled = true;
        // Cancelling the signal also interrupts a running MediaStore query, which then throws
        // OperationCanceledException out of read.
        if (signal != null) signal.cancel();
    }

    void read(boolean audio) throws Exception {
        gate();
        // Missing permission skips the collection and counts it as unavailable instead of failing.
        if (!library.hasMediaPermission(audio)) { unavailable++; return; }
        Uri collection = audio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = activity.getContentResolver().query(collection,
                new String[]{MediaStore.MediaColumns._ID,
                        MediaStore.MediaColumns.DISPLAY_NAME,
                        MediaStore.MediaColumns.SIZE},
                null, null, MediaStore.MediaColumns._ID + " ASC", signal)) {
            if (cursor == null) { unavailable++; return; }
            while (cursor.moveToNext()) {
                gate();
                // The cap covers both collections together: if video fills 10,000 entries, the
                // audio read adds nothing and sets limited again.
                if (entries.size() >= 10_000) { limited = true; return; }
                String name = cursor.getString(1);
                // Columns are read by projection order (id, name, size); a null name becomes
                // "Media" and a null size becomes -1.
                entries.add(new MediaInventory.Entry(ContentUris
                        .withAppendedId(collection, cursor.getLong(0)).toString(),
                        name == null ? "Media" : name,
                        audio ? "Audio" : "Video",
                        cursor.isNull(2) ? -1 : cursor.getLong(2)));
            }
        } catch (OperationCanceledException e) { throw e; }
        catch (SecurityException e) { unavailable++; }
    }

    void show(MediaInventory.Result result, boolean inspect) {
        // The plain-text summary is built in both modes but used only in inspect mode.
        String summary = result.files + " visible files\n"
                + "Video: " + DlEngine.size(result.videoBytes) + "\n"
                + "Audio: " + DlEngine.size(result.audioBytes) + "\n"
                + "Known bytes: " + DlEngine.size(result.knownBytes) + "\n"
                + "Unknown-size entries: " + result.unknown + "\n"
                + "Unavailable media categories: " + unavailable
                + (limited ? "\n10000-entry limit reached; partial inventory" : "")
                + "\nPrivate Space/Vault, inaccessible and non-media files are not included.";
        if (!inspect) {
            PlainPopupCard card = new PlainPopupCard(activity,
                    "Media storage (visible files)", library.newChildBuilder());
            card.row("file", "Visible files", String.valueOf(result.files))
                    .row("videosLibrary", "Video bytes", DlEngine.size(result.videoBytes))
                    .row("music", "Audio bytes", DlEngine.size(result.audioBytes))
                    .row("archive", "Known bytes", DlEngine.size(result.knownBytes))
                    .row("info", "Unknown-size entries", String.valueOf(result.unknown))
                    .row("lock", "Unavailable media categories", String.valueOf(unavailable));
            if (limited) card.note("10000-entry limit reached; partial inventory");
            card.note("Private Space/Vault, inaccessible and non-media files are not included. Provider-reported file bytes, not free disk space or app storage. Missing permissions and unknown sizes are excluded.");
            card.builder.setPositiveButton("Close", null);
            card.show();
            return;
        }
        LinearLayout body = activity.mbody();
        body.addView(activity.tv(summary + "\nBytes read for hashes: "
                + DlEngine.size(result.readBytes) + "\nUnreadable/changed: "
                + result.unreadable + (result.budgetReached
                ? "\n2 GB budget reached. Results are partial." : ""), 12, activity.cSub()));
        int groups = 0;
        for (List<MediaInventory.Entry> group : result.duplicates) {
            // Example: with 150 groups, groups 1 to 100 are shown, and the 101st adds the notice
            // and stops the loop.
            if (groups++ >= 100) {
                body.addView(activity.tv("More groups found. Showing first 100 groups only.",
                        12, activity.cSub()));
                break;
            }
            StringBuilder text = new StringBuilder("Confirmed identical bytes (SHA-256), "
                    + DlEngine.size(group.get(0).size) + " each:");
            int shown = 0;
            for (MediaInventory.Entry entry : group) {
                // Up to 20 names are listed per group; a group of 25 lists 20 and then "More
                // identical files: 5".
                if (shown++ >= 20) {
                    text.append("\nMore identical files: ").append(group.size() - 20);
                    break;
                }
                // Names longer than 200 characters are cut to 200 with "..." appended.
                String name = entry.name.length() > 200
                        ? entry.name.substring(0, 200) + "..." : entry.name;
                text.append("\n").append(name);
            }
            body.addView(activity.tv(text.toString(), 13, activity.cText()));
        }
        if (result.duplicates.isEmpty()) body.addView(activity.tv(
                "No confirmed duplicates among the files fully checked. This does not prove the whole device has none.",
                13, activity.cText()));
        // The body goes inside a ScrollView because the list can be long.
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        PlainPopupCard.viewer(activity, library.newChildBuilder(),
                "Read-only duplicate results", scroll)
                .setPositiveButton("Close", null).show();
    }

    static void favorites(MediaLibrary library) {
        if (!library.normal()) return;
        MainActivity activity = library.a;
        ArrayList<String> uris = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        // Favorites are the SharedPreferences keys of the form mediaFavorite:<uri> whose value is
        // Boolean true.
        for (Map.Entry<String, ?> pref : activity.sp.getAll().entrySet()) {
            if (pref.getKey().startsWith("mediaFavorite:")
                    && Boolean.TRUE.equals(pref.getValue())) {
                String uri = pref.getKey().substring("mediaFavorite:".length());
                // Only MediaStore content URIs are listed; all other favorites are skipped.
                if (!uri.startsWith("content://media/")) continue;
                String name = null;
                // The loop has no break, so when several items share the URI, the last match
                // supplies the name.
                for (MediaLibrary.Item item : library.items) {
                    if (item.uri.toString().equals(uri)) name = item.name;
                }
                // Falls back to the name in the ph() record when the current library has no
                // matching item.
                JSONObject saved = activity.ph().find(uri);
                if (name == null && saved != null) name = saved.optString("name", null);
                uris.add(uri);
                names.add(name != null ? name : "Saved media (name unavailable)");
            }
        }
        if (uris.isEmpty()) {
            PlainPopupCard card = new PlainPopupCard(activity,
                    "Favorites (local normal media)", library.newChildBuilder());
            card.row("file", "No saved local favorites",
                    "Use Favorite in normal audio playback.")
                    .note("Online favorites are not included in this local view.");
            card.builder.setPositiveButton("Close", null);
            card.show();
            return;
        }
        // uris and names are parallel lists, so the clicked index which points to the same
        // favorite in both.
        library.newChildBuilder().setTitle("Local favorites (normal media)")
                .setItems(names.toArray(new String[0]), (d, which) -> {
                    // Checked again at click time because the mode may change while the list is
                    // open.
                    if (library.normal()) activity.playMedia(new String[]{
                            uris.get(which)}, new String[]{names.get(which)},
                            0, null, null);
                })
                .setNegativeButton("Close", null).show();
    }
}
