/*
 * Builds the online discovery part of the media library's home list from Audius tracks, and
 * handles loading, artwork, playback, credits and outbound links for them. render lays out a
 * header, a three-page snapping grid of up to 27 tiles, up to six quick picks and credit rows,
 * then hands off to the YouTube section. load fetches on model.worker and posts results back
 * through model.ui, and model.onlineEpoch makes sure only the newest request is applied. Artwork
 * loads are tied to model.drawEpoch, and play re-checks a single track before it builds a
 * playlist. Most entry points return early unless the model is in normal mode.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

final class OnlineMediaHome {
    /**
     * Horizontal scroller that always settles on whole-page offsets, clamped to pages 0 to 2, on
     * the assumption that each page is exactly as wide as the view.
     */
    static final class SnapPager extends HorizontalScrollView {
        SnapPager(Context c) { super(c); }
        @Override public void fling(int vx) {
            int width = getWidth();
            if (width <= 0) { super.fling(vx); return; }
            // Rounds up when flinging forward and down when flinging back: with width 300 and
            // scrollX 450, vx > 0 gives (450+299)/300 = 2, so the target is 600, while vx < 0
            // gives 450/300 = 1, so the target is 300.
            int base = (vx > 0 ? getScrollX() + width - 1 : getScrollX()) / width;
            // When already resting on a page boundary, the division returns the current page, so
            // the fling steps one page in its direction; at scrollX 300 with vx < 0 the target
            // becomes page 0.
            if (getScrollX() % width == 0) base += vx > 0 ? 1 : -1;
            // The upper clamp of 2 matches the three pages render builds.
            smoothScrollTo(Math.max(0, Math.min(2, base)) * width, 0);
        }
        @Override public boolean onTouchEvent(MotionEvent e) {
            boolean consumed = super.onTouchEvent(e);
            if ((e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) && getWidth() > 0)
                postDelayed(() -> {
                    int width = getWidth();
                    if (width > 0) smoothScrollTo(Math.round((float) getScrollX() / width) * width, 0);
                }, 250L);
            return consumed;
        }
    }

    static void render(MediaLibrary model) {
        MainActivity a = model.a;
        LinearLayout l = model.content;
        // Private mode shows only a notice and returns, so neither the Audius content nor the
        // YouTube section is added.
        if (!model.normal()) { model.state.setText("PRIVATE PLAYER"); l.addView(a.tv("Online Home is unavailable in private mode. Use the existing private media tabs.", 13, MediaGlass.muted(a))); return; }
        // The status text gives loading priority over an error, and an error priority over the
        // track count.
        model.state.setText(model.onlineLoading ? "Audius · Loading…" : !model.onlineError.isEmpty() ? "Audius · Could not load" : "Audius · " + model.onlineTracks.size() + " available tracks");
        TextView h = a.tv("Discover", 18, FeatureTheme.accent(a, model.audio ? 2 : 1)); h.setPadding(a.dp(4), a.dp(8), a.dp(4), a.dp(8)); l.addView(h);
        TextView about = row(a, "Audius · Independent music", () -> info(model)); l.addView(about);
        TextView searchRow = row(a, "Search Audius", () -> search(model)); l.addView(searchRow);
        if (!model.onlineError.isEmpty()) l.addView(a.tv(model.onlineError, 12, MediaGlass.muted(a)));
        // The empty-result notice appears only after a load has finished and none is running, so
        // it never shows during the first fetch.
        if (model.onlineLoaded && model.onlineTracks.isEmpty() && !model.onlineLoading) l.addView(a.tv("No available ungated tracks matched. Try another search. Restricted tracks are not shown.", 12, MediaGlass.muted(a)));
        LinearLayout heroRow = new LinearLayout(a);
        heroRow.setGravity(Gravity.CENTER_VERTICAL);
        IconView mark = new IconView(a, "music", MediaGlass.blue(a));
        mark.setContentDescription("Audius discovery");
        mark.setPadding(a.dp(8), a.dp(8), a.dp(8), a.dp(8));
        heroRow.addView(mark, new LinearLayout.LayoutParams(a.dp(40), a.dp(48)));
        LinearLayout heroText = new LinearLayout(a);
        heroText.setOrientation(LinearLayout.VERTICAL);
        heroText.addView(a.tv("AUDIUS", 10, MediaGlass.muted(a)));
        heroText.addView(a.tv(model.onlineQuery.isEmpty() ? "Speed dial" : "Search results", 20, MediaGlass.text(a)));
        heroRow.addView(heroText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        heroRow.addView(row(a, "›", () -> search(model)), new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
        l.addView(heroRow);
        SnapPager slider = new SnapPager(a);
        slider.setHorizontalScrollBarEnabled(false);
        slider.setFillViewport(false);
        LinearLayout pages = new LinearLayout(a);
        slider.addView(pages);
        TextView dots = a.tv("●  ○  ○", 12, MediaGlass.blue(a)); dots.setGravity(Gravity.CENTER);
        // A one-element array lets the listeners below record the measured page width; 0 means the
        // width has not been measured yet.
        int[] pagePoints = {0};
        // Artwork tasks started by this render carry this value and are discarded once
        // model.drawEpoch moves on.
        int epoch = model.drawEpoch;
        for (int pageIndex = 0; pageIndex < 3; pageIndex++) {
            LinearLayout page = new LinearLayout(a); page.setOrientation(LinearLayout.VERTICAL);
            for (int rowIndex = 0; rowIndex < 3; rowIndex++) {
                LinearLayout rowLayout = new LinearLayout(a);
                for (int col = 0; col < 3; col++) {
                    // Maps page, row and column to a list position, so page 1, row 2, column 0 is
                    // 9 + 6 + 0 = 15; positions past the end of the list become disabled
                    // placeholder tiles.
                    int i = pageIndex * 9 + rowIndex * 3 + col; AudiusCatalog.Track t = i < model.onlineTracks.size() ? model.onlineTracks.get(i) : null;
                    FrameLayout art = new FrameLayout(a); art.setBackground(a.round(a.dark() ? 0xff20374a : 0xffdcebf5, 8)); art.setClipToOutline(true);
                    ImageView image = new ImageView(a); image.setScaleType(ImageView.ScaleType.CENTER_CROP); image.setImageResource(android.R.drawable.ic_media_play); art.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    TextView label = a.tv(t == null ? (model.onlineLoading ? "Loading…" : "No track") : t.title + "\n" + t.artist, 10, 0xffffffff); label.setMaxLines(3); label.setEllipsize(TextUtils.TruncateAt.END); label.setGravity(Gravity.BOTTOM | Gravity.START); label.setPadding(a.dp(5), a.dp(4), a.dp(5), a.dp(4)); label.setBackgroundColor(0xb0182838); art.addView(label, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
                    if (t != null) {
                        AudiusCatalog.Track capturedTrack = t;
                        art.setContentDescription(capturedTrack.title + ", " + capturedTrack.artist + ", Audius. Tap to listen; hold for source and credits.");
                        // Tap plays the track; a long press gives a haptic tick and opens the
                        // credits dialog.
                        art.setOnClickListener(v -> play(model, capturedTrack)); art.setOnLongClickListener(v -> { RabexHaptics.tick(v); details(model, capturedTrack); return true; }); art(model, image, capturedTrack, epoch);
                    }
                    else art.setEnabled(false); TapFeedback.apply(art); LinearLayout.LayoutParams tile = new LinearLayout.LayoutParams(0, a.dp(104), 1); tile.setMargins(a.dp(2), a.dp(2), a.dp(2), a.dp(2)); rowLayout.addView(art, tile);
                } page.addView(rowLayout);
            }
            // 320dp is only the starting width; the layout listener below replaces it with the
            // slider's measured width.
            pages.addView(page, new LinearLayout.LayoutParams(a.dp(320), ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        slider.addOnLayoutChangeListener((v, left, top0, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            // Resizing only when the width actually changes stops the requestLayout calls below
            // from triggering the listener endlessly; a zero width is ignored.
            if (width <= 0 || width == pagePoints[0]) return;
            pagePoints[0] = width;
            for (int pageIndex = 0; pageIndex < pages.getChildCount(); pageIndex++) {
                View pageView = pages.getChildAt(pageIndex); pageView.getLayoutParams().width = width; LinearLayout pg = (LinearLayout) pageView;
                // Each tile is a third of the page width less 12dp, which is the 2dp margins on
                // both sides of three tiles, with a floor of 72dp: at 1080px and 3px per dp this
                // gives (1080-36)/3 = 348px.
                for (int rowIndex = 0; rowIndex < pg.getChildCount(); rowIndex++) { LinearLayout r = (LinearLayout) pg.getChildAt(rowIndex); for (int colIndex = 0; colIndex < r.getChildCount(); colIndex++) r.getChildAt(colIndex).getLayoutParams().height = Math.max(a.dp(72), (width - a.dp(12)) / 3); }
                pageView.requestLayout();
            }
        });
        slider.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // Derives the page dot from the scroll position, showing the first dot until the width
            // is known.
            int index = pagePoints[0] > 0 ? Math.max(0, Math.min(2, Math.round((float) scrollX / pagePoints[0]))) : 0;
            dots.setText(index == 0 ? "●  ○  ○" : index == 1 ? "○  ●  ○" : "○  ○  ●");
        });
        l.addView(slider); l.addView(dots);
        // Taps are ignored while a load runs; otherwise the current query is fetched again.
        TextView refresh = row(a, model.onlineLoading ? "Loading Audius…" : "Refresh Audius", () -> { if (!model.onlineLoading) load(model, model.onlineQuery); }); l.addView(refresh);
        TextView quick = a.tv("Quick picks", 18, FeatureTheme.accent(a, model.audio ? 2 : 1)); quick.setPadding(a.dp(4), a.dp(16), a.dp(4), a.dp(8)); l.addView(quick);
        // Quick picks are the first six entries of the same list that fills the grid.
        for (int i = 0; i < Math.min(6, model.onlineTracks.size()); i++) {
            AudiusCatalog.Track trendingTrack = model.onlineTracks.get(i);
            TextView entry = row(a, trendingTrack.title + "\n" + trendingTrack.artist + " · Audius", () -> play(model, trendingTrack)); entry.setMaxLines(3); entry.setEllipsize(TextUtils.TruncateAt.END); entry.setOnLongClickListener(v -> { RabexHaptics.tick(v); details(model, trendingTrack); return true; }); l.addView(entry);
        }
        l.addView(a.tv("Music provided by Audius. Audio-only tracks use Listen in the existing RABEX player. No downloads, paid or restricted access. Hindi/Bollywood coverage is not guaranteed. Local media remains in Videos and Music.", 12, MediaGlass.muted(a)));
        l.addView(row(a, "Audius credits, terms and privacy", () -> info(model)));
        YouTubeHomeSection.render(model);
    }

    /**
     * A background result for epoch is applied only while the activity is usable and no newer load
     * has replaced it.
     */
    static boolean valid(MediaLibrary model, int epoch) {
        MainActivity a = model.a;
        return model.alive && model.normal() && !a.isDestroyed() && !a.lockShowing && !a.motionPaused && epoch == model.onlineEpoch;
    }

    static void load(MediaLibrary model, String query) {
        // A call made while a load is in flight is dropped rather than queued.
        if (!model.alive || !model.normal() || model.onlineLoading || model.a.motionPaused || model.a.lockShowing) return;
        // The 160-character cap matches the length filter on the search box.
        String clean = query.trim(); if (clean.length() > 160) clean = clean.substring(0, 160);
        // Clearing the list and re-rendering here makes the grid show "Loading…" placeholders
        // right away.
        int epoch = ++model.onlineEpoch; model.onlineQuery = clean; model.onlineLoading = true; model.onlineError = ""; model.onlineTracks.clear();
        if (model.homeMode) model.render();
        String request = clean;
        model.worker.execute(() -> {
            ArrayList<AudiusCatalog.Track> found = new ArrayList<>(); String error = "";
            // An invalid state is routed into the error path by throwing; only IOException
            // messages reach the user, and any other failure gets the generic text.
            try { if (!valid(model, epoch)) throw new java.lang.InterruptedException(); found = AudiusCatalog.list(request); } catch (Exception failure) { error = failure instanceof java.io.IOException && failure.getMessage() != null ? failure.getMessage() : "Audius could not be reached. Check your connection and retry."; }
            ArrayList<AudiusCatalog.Track> loaded = found; String storedError = error;
            model.ui.post(() -> {
                // onlineLoading is cleared whenever this is still the current load, even if the
                // screen is locked or paused, so later loads are not blocked; tracks are only
                // applied when the state is valid.
                if (!model.alive || epoch != model.onlineEpoch) return;
                model.onlineLoading = false; if (!valid(model, epoch)) return; model.onlineLoaded = true; model.onlineTracks.clear(); model.onlineTracks.addAll(loaded); model.onlineError = storedError; if (model.homeMode) model.render();
            });
        });
    }

    /**
     * A track without artwork keeps the default play icon, and a cache hit is applied on the spot.
     */
    static void art(MediaLibrary model, ImageView view, AudiusCatalog.Track track, int epoch) {
        if (track.art.isEmpty()) return;
        Bitmap cached = model.cache.get(track.art); if (cached != null) { view.setImageBitmap(cached); return; }
        model.thumbs.execute(() -> {
            try {
                // Checked before downloading so that stale tasks skip the network.
                if (!model.alive || !model.normal() || epoch != model.drawEpoch || !model.homeMode || model.a.lockShowing || model.a.motionPaused) return;
                Bitmap loaded = model.safeArtwork(AudiusCatalog.read(track.art, 1 << 20)); if (loaded == null) return;
                model.ui.post(() -> {
                    // Rechecked on the UI thread because the view may belong to a render that has
                    // since been replaced; the cache is written only here.
                    if (!model.alive || !model.normal() || epoch != model.drawEpoch || !model.homeMode || model.a.lockShowing) return; model.cache.put(track.art, loaded); view.setImageBitmap(loaded);
                });
            } catch (Exception ignored) { }
        });
    }

    /**
     * Re-checks the track on the worker before playing, then plays it within the currently loaded
     * list.
     */
    static void play(MediaLibrary model, AudiusCatalog.Track track) {
        if (!model.alive || !model.normal() || model.playerAway || model.a.lockShowing) return;
        // Taking onlineEpoch here means a newer load cancels a play that is still pending.
        int epoch = model.onlineEpoch; model.state.setText("Audius · Checking track access…");
        model.worker.execute(() -> {
            try {
                // This throw and any failure in refresh reach the catch below, which shows
                // "Playback unavailable" only if the state is still valid.
                if (!valid(model, epoch) || !model.homeMode) throw new java.lang.InterruptedException();
                AudiusCatalog.Track fresh = AudiusCatalog.refresh(track.id);
                model.ui.post(() -> {
                    if (!valid(model, epoch) || !model.homeMode || model.playerAway) return;
                    // Basic player mode, stored under "plSafe", blocks Audius playback.
                    if (model.a.sp.getBoolean("plSafe",false)) { RabexToast.show(model.a,"Turn off basic player mode to use the Audius integration.",Toast.LENGTH_LONG); return; }
                    ArrayList<AudiusCatalog.Track> resolved = new ArrayList<>(model.onlineTracks); int selected = 0; boolean replaced = false;
                    // If the tapped track is at position 4, it is swapped for the refreshed copy
                    // and 4 is selected; if the list was reloaded and no longer holds it, only
                    // that one track is played.
                    for (int i = 0; i < resolved.size(); i++) if (resolved.get(i).id.equals(fresh.id)) { resolved.set(i, fresh); selected = i; replaced = true; break; }
                    if (!replaced) { resolved.clear(); resolved.add(fresh); selected = 0; }
                    String[] urls = new String[resolved.size()], labels = new String[resolved.size()];
                    // Every entry in the playlist is registered, not just the selected one.
                    for (int i = 0; i < resolved.size(); i++) { AudiusCatalog.Track item = resolved.get(i); urls[i] = item.stream(); labels[i] = item.title; AudiusCatalog.register(item); }
                    model.a.ph().setLast(true, urls[selected], labels[selected]);
                    model.a.playMedia(urls, labels, selected, "RABEX Audius", null);
                });
            } catch (Exception ignored) { model.ui.post(() -> { if (!valid(model, epoch)||!model.homeMode) return; model.state.setText("Audius · Playback unavailable"); RabexToast.show(model.a, "Track is unavailable or access could not be checked. Retry later.", Toast.LENGTH_LONG); }); }
        });
    }

    static void details(MediaLibrary model, AudiusCatalog.Track track) {
        if (!model.alive || !model.normal()) return; MainActivity a = model.a;
        // A long-press dialog shows the track credits; "Open source" goes through open and its
        // checks.
        PlainPopupCard.present(a, model.newChildBuilder(), track.title, track.credit())
            .setPositiveButton("Open source", (d,w)->open(model,track.page)).setNegativeButton("Close", null).show();
    }

    static void open(MediaLibrary model, String url) {
        // Only URLs accepted by AudiusCatalog.safeHttps are opened; a missing handler surfaces as
        // a RuntimeException and is reported with a toast.
        if (!model.alive || !model.normal() || model.a.lockShowing || !AudiusCatalog.safeHttps(url)) return;
        try { model.a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); } catch (RuntimeException e) { RabexToast.show(model.a, "No browser available", Toast.LENGTH_SHORT); }
    }

    static void info(MediaLibrary model) {
        if (!model.alive || !model.normal()) return; MainActivity a = model.a;
        String licences = "Audius API Terms\nhttps://audius.co/documents/ApiTerms.pdf\n\nAudius Open Music License\nhttps://openaudiofoundation.org/open-music-license.pdf\n\nAudius Privacy Policy\nhttps://audius.co/documents/PrivacyPolicy.pdf";
        // Both buttons route through open, so the same state and URL checks apply.
        PlainPopupCard.present(a, model.newChildBuilder(), "Audius", "Independent music supplied by Audius. Artist/title and source links are shown for each track. Tap and hold a track for full credits and license notice. Only publicly available ungated tracks are supported. No offline downloads.\n\n" + licences)
                .setPositiveButton("API terms", (d,w)->open(model,"https://audius.co/documents/ApiTerms.pdf")).setNeutralButton("Privacy", (d,w)->open(model,"https://audius.co/documents/PrivacyPolicy.pdf")).setNegativeButton("Close", null).show();
    }

    /**
     * Prefills the current query and uses the same 160-character limit that load enforces.
     */
    static void search(MediaLibrary model) { if (!model.alive || !model.normal()) return; MainActivity a=model.a; EditText e=a.searchBox("Search Audius tracks"); e.setSingleLine(true); e.setText(model.onlineQuery); e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)}); AudiusSearchPopup.show(model,e); }

    /**
     * Shared clickable row with a 48dp minimum height, used for every action in this section.
     */
    static TextView row(MainActivity a, String text, Runnable action) { TextView t=a.tv(text,13,MediaGlass.text(a)); t.setGravity(Gravity.CENTER_VERTICAL); t.setPadding(a.dp(12),a.dp(6),a.dp(12),a.dp(6)); t.setMinHeight(a.dp(48)); t.setBackground(null); t.setOnClickListener(v -> action.run()); PopupGlass.row(t); TapFeedback.apply(t); return t; }
}
