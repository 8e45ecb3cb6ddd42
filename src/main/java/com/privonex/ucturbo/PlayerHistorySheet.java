package com.privonex.ucturbo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/** Draggable sheet listing recent media that can be played again. */
final class PlayerHistorySheet extends FrameLayout {
    final PlayerActivity activity;
    final LinearLayout panel, rows;
    ScrollView historyScroll;
    final TextView hint;
    final HashMap<String, Boolean> kindCache = new HashMap<>();
    boolean audio, dragging, hintUp = true;
    float fraction, down, start;
    ValueAnimator animation;

    PlayerHistorySheet(PlayerActivity activity) {
        super(activity); this.activity = activity;
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(18), dp(5), dp(18), dp(48));
        panel.setBackground(FeatureTheme.surface(activity, 2, true));
        addView(panel, new LayoutParams(-1, -1));

        View grip = new View(activity);
        GradientDrawable g = new GradientDrawable();
        g.setColor(0xFF9CB5CB); g.setCornerRadius(dp(3)); grip.setBackground(g);
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(dp(44), dp(4));
        gp.gravity = Gravity.CENTER; gp.bottomMargin = dp(6);
        panel.addView(grip, gp);

        LinearLayout header = new LinearLayout(activity);
        TextView title = text("History", 18, true);
        header.addView(title, new LinearLayout.LayoutParams(0, dp(32), 1));
        TextView close = text("↓ Close", 12, false);
        header.addView(close); close.setOnClickListener(v -> snap(0));
        panel.addView(header);
        TextView subtitle = text("Scroll up/down · recent media", 11, false);
        subtitle.setMinHeight(dp(16));
        subtitle.setPadding(0, dp(2), 0, dp(2));
        panel.addView(subtitle);
        ScrollView sc = new ScrollView(activity);
        historyScroll = sc;
        rows = new LinearLayout(activity); rows.setOrientation(LinearLayout.VERTICAL); sc.addView(rows);
        panel.addView(sc, new LinearLayout.LayoutParams(-1, 0, 1));

        hint = text("History ↑ swipe up from bottom bar", 12, true);
        hint.setGravity(Gravity.CENTER);
        hint.setBackgroundColor(PopupGlass.dark(activity)
                ? 0xFF15232F : 0xFFF7FBFD);
        addView(hint, new LayoutParams(-1, dp(40), Gravity.BOTTOM));
        View.OnTouchListener drag = (v, e) -> {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                if (animation != null) animation.cancel();
                down = e.getRawY(); start = fraction; return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                setFraction(start + (down - e.getRawY()) / Math.max(1, getHeight() - dp(40)));
                return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_UP) {
                float dy = e.getRawY() - down; boolean open;
                // A tap toggles the sheet; a drag follows its direction.
                if (Math.abs(dy) < dp(6)) open = !(fraction > 0.5f);
                else open = dy > dp(24) ? false : down - e.getRawY() > dp(24) || fraction > 0.5f;
                snap(open ? 1 : 0); return true;
            }
            if (e.getActionMasked() == MotionEvent.ACTION_CANCEL) { snap(fraction > 0.5f ? 1 : 0); return true; }
            return false;
        };
        hint.setOnTouchListener(drag); grip.setOnTouchListener(drag);
        header.setOnTouchListener(drag); title.setOnTouchListener(drag);
        addOnLayoutChangeListener((v, l, t2, r, b, ol, ot, orr, ob) -> setFraction(fraction));
    }
    int dp(float v) { return activity.dp(v); }
    TextView text(String s, int sp, boolean bold) {
        TextView t = new TextView(activity); t.setText(s); t.setTextSize(sp);
        t.setTextColor(bold ? FeatureTheme.accent(activity,
                activity.audioMode ? 2 : 1) : PopupGlass.text(activity));
        if (bold) t.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        t.setPadding(0, dp(4), 0, dp(4));
        t.setMinHeight(dp(24));
        return t;
    }
    void refresh(boolean audioMode) {
        audio = audioMode; panel.setBackground(FeatureTheme.surface(activity,
                audio ? 2 : 1, true)); rows.removeAllViews();
        for (JSONObject j : new PlayHist(activity).list()) {
            String uri = j.optString("key"), name = j.optString("name");
            if (!(uri.startsWith("file:") || uri.startsWith("content:") || uri.startsWith("http")) || audioItem(uri, name) != audio) continue;
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(4), dp(5), 0, dp(5));
            View thumb;
            LinearLayout.LayoutParams thumbLp;
            if (audio) {
                ImageView art = new ImageView(activity);
                art.setImageDrawable(FeatureTheme.audioArtwork(activity, true));
                thumb = art; thumbLp = new LinearLayout.LayoutParams(dp(40), dp(36));
            } else {
                TextView video = text("▶", 20, false);
                video.setGravity(Gravity.CENTER); video.setBackgroundColor(0xFF111917);
                thumb = video; thumbLp = new LinearLayout.LayoutParams(dp(46), dp(40));
            }
            row.addView(thumb, thumbLp);
            LinearLayout info = new LinearLayout(activity); info.setOrientation(LinearLayout.VERTICAL);
            info.setPadding(dp(10), 0, 0, 0);
            TextView n = text(PlayerActivity.displayName(name), 13, false); n.setTypeface(Typeface.DEFAULT, Typeface.BOLD); n.setSingleLine(true); n.setEllipsize(TextUtils.TruncateAt.END); info.addView(n);
            TextView d = text("Recent · " + PlayHist.time(j.optLong("dur")), 11, false); d.setTextColor(PopupGlass.muted(activity)); info.addView(d);
            row.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            row.setOnClickListener(v -> {
                if (activity.privateSource || activity.locked) return;
                Intent i = new Intent(activity, PlayerActivity.class)
                        .putExtra("uris", new String[] {uri}).putExtra("names", new String[] {name})
                        .putExtra("index", 0).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(i);
            });
            rows.addView(row); View line = new View(activity); line.setBackgroundColor(PopupGlass.dark(activity) ? 0xFF314251 : 0xFFE5EDF4);
            rows.addView(line, new LinearLayout.LayoutParams(-1, dp(1)));
        }
        if (rows.getChildCount() == 0) rows.addView(text("No recent " + (audio ? "audio" : "videos"), 13, false));
    }

    /** Caches the audio/video kind of each recent entry across refreshes. */
    boolean audioItem(String uri, String name) {
        String key = uri + "\u0001" + name;
        Boolean cached = kindCache.get(key);
        if (cached != null) return cached;
        boolean audioItem = audioItemUncached(uri, name);
        kindCache.put(key, audioItem);
        return audioItem;
    }

    boolean audioItemUncached(String uri, String name) {
        Uri u = Uri.parse(uri); String mime = null;
        try { if ("content".equals(u.getScheme())) mime = activity.getContentResolver().getType(u); } catch (RuntimeException ignored) {}
        if (mime != null) {
            if (mime.startsWith("audio/")) return true;
            if (mime.startsWith("video/")) return false;
        }
        // Audius streams always count as audio.
        if (AudiusCatalog.isStream(uri)) return true;
        String path = u.getPath(); String text = ((path == null ? "" : path) + " " + name).toLowerCase(Locale.ROOT);
        return text.matches(".*\\.(mp3|m4a|aac|flac|wav|ogg|opus)(?:$|[ ?#].*)");
    }
    boolean collapse() {
        if (fraction > 0) { snap(0); return true; }
        return false;
    }
    void setFraction(float value) {
        fraction = Math.max(0f, Math.min(1f, value));
        panel.setTranslationY((1f - fraction) * Math.max(0, getHeight() - dp(40)));
        boolean up = fraction > 0.5f;
        if (up != hintUp) {
            hintUp = up; hint.setText(up ? "History ↓ swipe down to close" : "History ↑ swipe up from bottom bar");
        }
        activity.onHistoryFraction(fraction);
    }
    void snap(float target) {
        if (animation != null) animation.cancel();
        animation = ValueAnimator.ofFloat(fraction, target); animation.setDuration(220);
        animation.addUpdateListener(v -> setFraction((Float) v.getAnimatedValue()));
        animation.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator a) {
                if (target > 0) refresh(activity.audioMode);
            }
        });
        animation.start();
    }
    @Override public boolean onInterceptTouchEvent(MotionEvent e) {
        // Take over downward drags once the sheet is open and the list is scrolled to the top.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            down = e.getRawY(); start = fraction; dragging = false;
            if (animation != null) animation.cancel();
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE && fraction > 0
                && e.getRawY() - down > dp(8) && historyScroll.getScrollY() == 0) {
            dragging = true;
            if (animation != null) animation.cancel();
            return true;
        }
        return false;
    }
    @Override public boolean onTouchEvent(MotionEvent e) {
        if (!dragging) return super.onTouchEvent(e);
        if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            setFraction(start + (down - e.getRawY()) / Math.max(1, getHeight() - dp(40)));
            return true;
        }
        if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            boolean open = e.getRawY() - down <= dp(24) && fraction > 0.5f;
            snap(open ? 1 : 0); dragging = false; return true;
        }
        return true;
    }
    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN
                && e.getY() < panel.getTranslationY() && e.getY() < getHeight() - dp(40)) return false;
        return super.dispatchTouchEvent(e);
    }
}
