/*
 * Shows the player's queue as a list of rows built from a snapshot of the engine's items. refresh
 * copies the items and builds a text key from the current index, the count and each item's
 * metadata. It notifies the adapter only when the engine, the item objects or that key change. The
 * adapter draws rows from the snapshot. Each click handler looks the item up again in the live
 * engine by reference. It acts only if that engine is still the one the row was bound to. A tap
 * seeks and plays, while a long press or the dots icon passes the live index to the owner's
 * options callback.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;

/** Queue sheet renderer; the engine remains the only source of truth. */
final class MediaQueueView extends ListView {
    /**
     * Supplies the live engine, which may be null, and receives the engine index of the item whose
     * options were requested.
     */
    interface Owner { ExoPlayer player(); void options(int index); }
    final Owner owner;
    final QueueAdapter rows = new QueueAdapter();
    /**
     * Engine the snapshot was taken from; row handlers compare against it so rows from a replaced
     * engine do nothing.
     */
    ExoPlayer snapshotEngine;
    /**
     * Key built by refresh; if it is unchanged and the items are the same objects, the adapter is
     * not notified.
     */
    String stamp = "";
    ArrayList<MediaItem> snapshot = new ArrayList<>();
    /**
     * Engine index of the playing item when the snapshot was taken, or -1 with no engine; the
     * matching row shows a play mark instead of its number.
     */
    int snapshotCurrent = -1;
    /**
     * Elapsed realtime of the last refresh that got past the 400 ms throttle.
     */
    long lastRefresh;

    MediaQueueView(Context context, Owner owner) {
        super(context);
        this.owner = owner;
        setAdapter(rows);
        setDivider(null);
        setCacheColorHint(Color.TRANSPARENT);
        setBackgroundColor(Color.TRANSPARENT);
        // List-level tap path: acts only on Row views bound to the current engine, and finds the
        // item by reference so a reordered queue still seeks to its current index.
        setOnItemClickListener((parent, view, index, id) -> {
            ExoPlayer e = owner.player();
            MediaItem target =
                view instanceof Row ? ((Row) view).boundItem : null;
            if (e == null || target == null
                    || !(view instanceof Row)
                    || ((Row) view).boundEngine != e) return;
            for (int i = 0; i < e.getMediaItemCount(); ++i)
                if (e.getMediaItemAt(i) == target) {
                    e.seekTo(i, 0L); e.play(); return;
                }
        });
    }

    int dp(float value) {
        // Rounds to the nearest pixel, e.g. 52dp at density 2.75 gives 143 + .5 = 143.5, cast to
        // 143.
        return (int) (value * getResources().getDisplayMetrics().density + .5f);
    }

    void refresh() {
        ExoPlayer e = owner.player();
        long now = SystemClock.elapsedRealtime();
        // Allows one refresh per 400 ms while the engine is unchanged; a different engine,
        // including a switch to or from null, skips the throttle and then fails the engine check
        // below, so it rebuilds.
        if (e == snapshotEngine && now - lastRefresh < 400L)
            return;
        lastRefresh = now;
        ArrayList<MediaItem> items = new ArrayList<>();
        int current = e == null ? -1 : e.getCurrentMediaItemIndex();
        // Key starts with the current index and the count, e.g. "2:5" for the third of five items;
        // with no engine it is just "-1:".
        StringBuilder key = new StringBuilder().append(current).append(':');
        if (e != null) {
            int count = e.getMediaItemCount();
            key.append(count);
            for (int i = 0; i < count; i++) {
                MediaItem m = e.getMediaItemAt(i);
                items.add(m);
                MediaMetadata md = m.mediaMetadata;
                // Each segment joins the URI (or mediaId without a local configuration), title,
                // artist, album, artwork byte length and the durationMs extra, so metadata edits
                // on the same item object still change the key.
                key.append('|')
                    .append(m.localConfiguration == null
                        ? m.mediaId : m.localConfiguration.uri)
                    .append(md.title).append(md.artist)
                    .append(md.albumTitle)
                    .append(md.artworkData == null
                        ? 0 : md.artworkData.length)
                    .append(md.extras != null
                        ? md.extras.getLong("durationMs", 0L) : 0L);
            }
        }
        // Compares by reference, so replaced MediaItem objects force a rebuild even when their key
        // text matches.
        boolean sameItems = items.size() == snapshot.size();
        if (sameItems) {
            for (int i = 0; i < items.size(); ++i)
                if (items.get(i) != snapshot.get(i)) {
                    sameItems = false;
                    break;
                }
        }
        if (e == snapshotEngine
                && sameItems
                && key.toString().equals(stamp))
            return;
        // Stamp, engine, items and current index are replaced together before notifying, so
        // getView reads a consistent snapshot.
        stamp = key.toString();
        snapshotEngine = e;
        snapshot = items;
        snapshotCurrent = current;
        rows.notifyDataSetChanged();
    }

    final class QueueAdapter extends BaseAdapter {
        @Override
        public int getCount() { return snapshot.size(); }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions yield null instead of throwing.
            return position >= 0
                && position < snapshot.size()
                ? snapshot.get(position) : null;
        }

        @Override
        public long getItemId(int position) { return position; }

        @Override
        public View getView(int position, View reused, ViewGroup parent) {
            // Reuses only Row views; any other recycled view is replaced with a new Row.
            Row row = reused instanceof Row
                ? (Row) reused : new Row(getContext());
            MediaItem item = snapshot.get(position);
            row.boundItem = item;
            // Captures the snapshot engine for this bind; a recycled Row gets a new boundItem, so
            // listeners left from an earlier bind fail the boundItem check.
            ExoPlayer captured = snapshotEngine;
            row.boundEngine = captured;
            row.setOnClickListener(v -> {
                ExoPlayer e = owner.player();
                // Ignores the tap if the engine changed or this Row now shows another item.
                if (e != captured
                        || row.boundItem != item
                        || row.boundEngine != captured) return;
                for (int i = 0; e != null && i < e.getMediaItemCount(); ++i)
                    if (e.getMediaItemAt(i) == item) {
                        e.seekTo(i, 0L); e.play(); return;
                    }
            });
            MediaMetadata md = item.mediaMetadata;
            boolean active = position == snapshotCurrent;
            row.number.setText(active
                ? "▶" : String.valueOf(position + 1));
            // Untitled items get a one-based label, e.g. "Media 3" at position 2.
            row.title.setText(PlayerActivity.displayName(
                md.title == null
                    ? "Media " + (position + 1)
                    : md.title.toString()));
            row.artist.setText(md.artist == null
                ? "" : md.artist);
            // A null artist hides the line, letting the title sit alone in the text column.
            row.artist.setVisibility(
                md.artist == null ? View.GONE : View.VISIBLE);
            long duration = md.extras == null
                ? 0L : md.extras.getLong("durationMs", 0L);
            // Duration text appears only for a positive durationMs extra.
            row.duration.setText(duration > 0L
                ? PlayHist.time(duration) : "");
            row.setBackground(
                PopupGlass.card(getContext(), active));
            for (TextView view : new TextView[] {
                    row.number,
                    row.title,
                    row.artist,
                    row.duration
                }) PopupGlass.themeText(view);
            row.more.setContentDescription(
                "Options for " + row.title.getText());
            row.more.setBackground(null);
            // Ticks haptics and consumes the long press even when the engine changed or the item
            // is no longer queued.
            row.setOnLongClickListener(v -> {
                RabexHaptics.tick(v);
                ExoPlayer e = owner.player();
                if (e != captured
                        || row.boundItem != item
                        || e == null) return true;
                for (int i = 0; i < e.getMediaItemCount(); ++i)
                    if (e.getMediaItemAt(i) == item) {
                        owner.options(i); return true;
                    }
                return true;
            });
            // Same lookup as the long press, reached from the dots icon without haptics.
            row.more.setOnClickListener(v -> {
                ExoPlayer e = owner.player();
                if (e == null || e != captured
                        || row.boundItem != item) return;
                for (int i = 0; i < e.getMediaItemCount(); ++i)
                    if (e.getMediaItemAt(i) == item) {
                        owner.options(i); return;
                    }
            });
            return row;
        }
    }

    final class Row extends LinearLayout {
        TextView number, title, artist, duration;
        IconView more;
        MediaItem boundItem;
        ExoPlayer boundEngine;
        /**
         * Lays out, left to right, the number column, artwork, a weighted text column, duration
         * and a 48dp options icon.
         */
        Row(Context c) {
            super(c);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(dp(52));
            setPadding(dp(4), dp(2), dp(4), dp(2));
            number = label(11, 0xFF566778);
            number.setGravity(Gravity.CENTER);
            addView(number,
                new LayoutParams(dp(24), dp(48)));
            ImageView art = new ImageView(c);
            art.setImageDrawable(
                FeatureTheme.audioArtwork(c, true));
            art.setContentDescription("Audio track");
            art.setScaleType(ImageView.ScaleType.FIT_CENTER);
            addView(art,
                new LayoutParams(dp(40), dp(36)));
            LinearLayout texts = new LinearLayout(c);
            texts.setOrientation(VERTICAL);
            texts.setPadding(dp(6), 0, dp(4), 0);
            title = label(13, 0xFF17233D);
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            artist = label(11, 0xFF566778);
            artist.setSingleLine(true);
            artist.setEllipsize(TextUtils.TruncateAt.END);
            texts.addView(title); texts.addView(artist);
            // Zero width with weight 1 gives the text column the space left after the fixed-size
            // views, so long titles ellipsize instead of pushing the duration and icon off.
            addView(texts,
                new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            duration = label(10, 0xFF566778);
            addView(duration);
            more = new IconView(c, "dots", PopupGlass.text(c));
            more.setFocusable(false);
            more.setPadding(dp(14), dp(14), dp(14), dp(14));
            more.setBackground(MediaGlass.iconGlass(c));
            addView(more, new LayoutParams(dp(48), dp(48)));
        }
        /**
         * setTextSize(float) takes sp, so the sp argument is used directly.
         */
        TextView label(int sp, int color) {
            TextView view = new TextView(getContext());
            view.setTextSize(sp); view.setTextColor(color); return view;
        }
    }
}
