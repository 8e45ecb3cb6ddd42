/*
 * Shows a full-screen onboarding overlay: a custom Stage view animates ten feature tiles, and Next
 * and Skip buttons sit on top of it. Stage redraws itself every frame and keeps time with
 * SystemClock.uptimeMillis. Phase 0 flies the tiles in, phase 1 flies them out, phase 2 shows one
 * feature per Next press, and phase 3 draws a completion badge. Stage.onReady reveals Next when
 * phase 2 starts. onNext advances the stage and relabels the button. finish, reached from Skip or
 * the last Next, stores the "onboarded" flag, fades the overlay, removes it and runs the done
 * callback. Behind everything, a water layer rises with progress and reacts to touches, which are
 * stored in a ring buffer shared with the ripple-ring drawing.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

public class Onboard {
    final MainActivity host;
    /**
     * Run once, from the end action of finish's fade, after the overlay has been detached from its
     * parent.
     */
    final Runnable done;
    final FrameLayout root;
    final Stage stage;
    final TextView next, skip;
    /**
     * Read from the "reduceAnim" preference; it cuts every view animation to 1 ms and makes the
     * Stage timeline run 40 times faster.
     */
    final boolean still;
    /**
     * Guards finish so that a Skip tap after the final Next, or a second tap during the fade, does
     * not restart the fade or run done twice.
     */
    boolean closing = false;

    Onboard(MainActivity host, Runnable done) {
        this.host = host;
        this.done = done;
        still = host.sp.getBoolean("reduceAnim", false);

        root = new FrameLayout(host);
        // A clickable root consumes taps that would otherwise fall through to the host layout
        // beneath the overlay.
        root.setClickable(true);
        root.setBackgroundColor(0xFF050607);

        stage = new Stage(host);
        // -1 is MATCH_PARENT, so the stage fills the overlay.
        root.addView(stage, new FrameLayout.LayoutParams(-1, -1));

        next = host.tv("Next", 16, 0xFFFFFFFF);
        next.setTypeface(Typeface.DEFAULT_BOLD);
        next.setGravity(Gravity.CENTER);
        GradientDrawable nb = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xFF24BFE9, 0xFF087AEA, 0xFF0451C7});
        nb.setCornerRadius(host.dp(30));
        nb.setStroke(host.dp(1), 0x88FFFFFF);
        next.setBackground(nb);
        next.setElevation(host.dp(6));
        // The button is 240 by 56 dp, centred at the bottom; its top edge sits 90 dp plus the
        // bottom inset above the screen edge.
        FrameLayout.LayoutParams nl = new FrameLayout.LayoutParams(host.dp(240), host.dp(56), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        nl.bottomMargin = host.dp(34) + host.inBottomPad();
        root.addView(next, nl);
        // Next starts invisible, disabled and 30 dp low, so it cannot be pressed during the intro;
        // onReady slides it into place.
        next.setAlpha(0f);
        next.setEnabled(false);
        next.setTranslationY(host.dp(30));

        skip = host.tv("Skip", 14, 0xFF9AA8B6);
        skip.setPadding(host.dp(18), host.dp(10), host.dp(18), host.dp(10));
        // -2 is WRAP_CONTENT; the 90 dp bottom margin puts Skip level with the top edge of the
        // Next button.
        FrameLayout.LayoutParams sl = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.END);
        sl.bottomMargin = host.dp(90) + host.inBottomPad();
        root.addView(skip, sl);

        next.setOnClickListener(v -> onNext());
        skip.setOnClickListener(v -> finish());
        // Stage.onDraw fires this once, on the first frame of phase 2. The overshoot interpolator
        // makes the button bounce slightly past its resting position.
        stage.onReady = () -> {
            next.setEnabled(true);
            next.animate().alpha(1f).translationY(0).setDuration(still ? 1 : 500)
                    .setInterpolator(new OvershootInterpolator(1.4f)).start();
        };
    }

    /**
     * Advances the stage first, so the label reflects the new state. Trace: from feature 9 (idx 8)
     * a press reaches idx 9 and last() shows "Finish". The next press enters phase 3 and shows
     * "Get started". The press after that sets finishedFlag, so the water floods and finish runs.
     */
    void onNext() {
        stage.next();
        next.setText(stage.phase == 3 ? "Get started" : (stage.last() ? "Finish" : "Next"));
        if (stage.finished()) { stage.flooding = true; finish(); }
    }

    /**
     * The preference is written at once with apply, before any animation. The buttons fade over
     * 250 ms, and the root waits 450 ms before its own 550 ms fade. During that time a flooding
     * stage fades its end-screen content.
     */
    void finish() {
        if (closing) return;
        closing = true;
        host.sp.edit().putBoolean("onboarded", true).apply();
        next.animate().alpha(0f).setDuration(still ? 1 : 250).start();
        skip.animate().alpha(0f).setDuration(still ? 1 : 250).start();
        root.animate().alpha(0f)
                .setStartDelay(still ? 0 : 450)
                .setDuration(still ? 1 : 550)
                .withEndAction(() -> {
                    // Each step has its own catch, so a failure to detach the overlay still lets
                    // done run.
                    try { ((ViewGroup) root.getParent()).removeView(root); } catch (Throwable ig) {}
                    try { done.run(); } catch (Throwable ig) {}
                }).start();
    }

    /**
     * The parameter shadows the field: this.root is the overlay, and the argument is the host
     * container it is added to at full size.
     */
    void show(FrameLayout root) {
        root.addView(this.root, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * NAMES, ICONS, COLORS, SHAPES and DESCRIPTIONS are parallel arrays indexed by feature 0 to 9.
     * The Stage arrays and loops assume exactly ten entries.
     */
    static final String[] NAMES = {"Turbo speed", "Ad Block", "Private tabs", "App lock",
            "Tabs", "Downloads", "Video player", "DO + Voice", "Reader mode", "Time Machine"};
    /**
     * Keys passed to IconView.draw, which draws a glyph in a 24-unit box.
     */
    static final String[] ICONS = {"data", "close", "incog", "lock", "tabsq", "download", "play", "mic", "book", "clock"};
    static final int[] COLORS = {0xFFFF8F1F, 0xFFE5484D, 0xFF8E6FE8, 0xFF2DB34A,
            0xFF4C8DFF, 0xFF1FB5A8, 0xFFFF6B9A, 0xFFFFB347, 0xFF7AA2FF, 0xFF7C8796};
    /**
     * Each value picks a case in Stage.shape: 0 is a rounded square with a 34% radius, 1 a circle,
     * 2 a rounded square with a 20% radius, 3 a small tab above a larger body, and 4 a square with
     * its top-right corner cut.
     */
    static final int[] SHAPES = {1, 2, 0, 2, 0, 3, 1, 1, 4, 0};
    static final String[] DESCRIPTIONS = {
            "Choose image and data-saving settings. Page speed depends on the site, your network and Android System WebView.",
            "Ad and tracker filters block matching requests. Some ads, trackers and pop-ups may still get through; counts reflect observed filter matches.",
            "Private tabs do not add browsing history. They need separate-profile support in Android System WebView. If unavailable, private network loads are blocked. Private browsing does not make you anonymous.",
            "Lock the whole app with your own PIN so nobody else can open it.",
            "Switch between tabs and preview them from a clean grid.",
            "Manage downloads and resume supported transfers. Resume depends on the server and saved data; not every download can resume.",
            "A built-in video player with playlists and continue watching. Format support depends on the file, decoder and device.",
            "Type it, say it or tap DO. Switch tabs, save workspaces and more, hands free.",
            "Reader mode clears the clutter, Translate changes the page language and Night mode is easy on the eyes.",
            "Review saved normal browsing history and local usage insights. Cleared or unsaved activity is not available."};

    /**
     * Every easing helper takes progress in seconds-relative units, clamps it to 0..1 and returns
     * 0 at 0 and 1 at 1.
     */
    static float clamp(float v) { return Math.max(0f, Math.min(1f, v)); }
    /**
     * Cubic ease-out, 1 − (1 − t)³; for example t = 0.5 gives 0.875.
     */
    static float easeOut(float t) { return 1f - (float) Math.pow(1f - clamp(t), 3); }
    /**
     * Cubic ease-in; t = 0.5 gives 0.125.
     */
    static float easeIn(float t) { t = clamp(t); return t * t * t; }
    /**
     * 3t² − 2t³; t = 0.25 gives 0.15625 and t = 0.5 gives 0.5.
     */
    static float smoothStep(float t) { t = clamp(t); return t * t * (3f - 2f * t); }
    /**
     * Critically damped approach with no overshoot. At t = 0.5, e^−2.6 × 3.6 ≈ 0.267, so it
     * returns about 0.733. Just below 1 it is about 0.966, and at t ≥ 1 it snaps to exactly 1.
     */
    static float flow(float t) {
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        return (float) (1.0 - Math.exp(-5.2 * t) * (1.0 + 5.2 * t));
    }
    /**
     * Underdamped spring that overshoots a little before settling: t = 0.4 gives about 0.939, t =
     * 0.6 about 1.022. At t ≥ 1 it returns exactly 1, so tiles end exactly on their target.
     */
    static float spring(float t) {
        if (t <= 0f) return 0f;
        if (t >= 1f) return 1f;
        return (float) (1.0 - Math.exp(-6.0 * t) * (Math.cos(5.0 * t) + 1.2 * Math.sin(5.0 * t)));
    }

    /**
     * One full-size view draws the whole onboarding sequence on its canvas and keeps all animation
     * state. It only changes phase inside onDraw and next.
     */
    class Stage extends View {
        float s;
        /**
         * The background gradient is cached and rebuilt only when the view height changes.
         */
        float bgH;
        Shader bgShader;
        /**
         * Vertical reference at 45% of the height, used to pick the edge each tile flies in from.
         */
        float gridCy;
        /**
         * Size of the large tile in phases 2 and 3, kept between 110 and 170 dp.
         */
        float heroSize;
        Runnable onReady;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final TextPaint tp = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        /**
         * 0 is the fly-in grid, 1 the fly-out, 2 the feature steps and 3 the end screen.
         */
        int phase = 0;
        /**
         * t0 marks the start of the current phase, tLast the previous frame (for dt), and idxT the
         * moment idx last changed.
         */
        long t0 = SystemClock.uptimeMillis(), tLast = t0, idxT = 0;
        /**
         * Fixed creation time; time measured from it (bt) drives the looping bob, pulse and bubble
         * motion and is not scaled by speed.
         */
        final long tG = t0;
        /**
         * idx is −1 before the first Next press; prev starts at −2 and then becomes −1, so prev >=
         * 0 checks skip any outgoing feature until a real one exists.
         */
        int idx = -1, prev = -2;
        /**
         * readyFired makes sure onReady runs only once.
         */
        boolean finishedFlag = false, readyFired = false;
        /**
         * Home centre and size of each grid tile in pixels, filled by layout.
         */
        float[] cx = new float[10];
        float[] cy = new float[10];
        float[] tileSize = new float[10];
        /**
         * Edge each tile enters from and leaves through: 0 left, 1 top, 2 right, 3 bottom.
         */
        int[] sideDir = new int[10];
        boolean laidOut = false;
        /**
         * Tile bitmaps are built lazily by tileS and tileB and released by layout when the size
         * changes.
         */
        final Bitmap[] smallT = new Bitmap[10];
        final Bitmap[] bigT = new Bitmap[10];
        final Paint bmpP = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Water height as a fraction of the view height measured from the bottom; levelVel is its
         * rate per second. Touches push it up.
         */
        float level = 0.03f;
        float levelVel = 0f;
        float waveT = 0f;
        // with reduced animation the timeline runs fast so every step settles at once
        final float speed = Onboard.this.still ? 40f : 1f;
        final Path wavePath = new Path();
        /**
         * Ring buffer of the last eight touches. A ripT of 0 marks a slot that was never used.
         */
        final float[] ripX = new float[8];
        final float[] ripY = new float[8];
        final long[] ripT = new long[8];
        int ripCount = 0;
        /**
         * Move events add a ripple at most once every 110 ms.
         */
        long lastRipMs = 0;
        /**
         * Set by onNext just before finish; it raises the water target above the top edge and
         * fades the end screen.
         */
        boolean flooding = false;
        /**
         * 0 until floodT0 is first called, which happens on the first end-screen frame after
         * flooding starts.
         */
        long floodStart = 0;
        final float density;

        Stage(Context context) {
            super(context);
            density = context.getResources().getDisplayMetrics().density;
        }

        boolean finished() { return finishedFlag; }
        /**
         * True while the tenth feature is showing.
         */
        boolean last() { return phase == 2 && idx >= 9; }
        /**
         * Scaled by speed: with reduced animation, the 3.265 s intro passes in about 82 ms of real
         * time.
         */
        float elapsedSeconds() { return (SystemClock.uptimeMillis() - t0) / 1000f * speed; }
        /**
         * Ignored in phases 0 and 1. After idx 9 it enters phase 3, keeping prev = 9 so that
         * drawEnd can animate the last feature out, and resets t0 because drawEnd times itself
         * from it. In phase 3 it only sets the finished flag.
         */
        void next() {
            if (phase == 3) { finishedFlag = true; return; }
            if (phase != 2) return;
            if (idx >= 9) { phase = 3; prev = idx; t0 = SystemClock.uptimeMillis(); return; }
            prev = idx;
            idx++;
            idxT = SystemClock.uptimeMillis();
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int act = e.getActionMasked();
            long now = SystemClock.uptimeMillis();
            if (act == MotionEvent.ACTION_DOWN || (act == MotionEvent.ACTION_MOVE && now - lastRipMs > 110)) {
                lastRipMs = now;
                // & 7 wraps the counter into the eight slots, overwriting the oldest ripple.
                int ri = ripCount++ & 7;
                ripX[ri] = e.getX(); ripY[ri] = e.getY(); ripT[ri] = now;
                levelVel += act == MotionEvent.ACTION_DOWN ? 0.28f : 0.06f;
            }
            return true;
        }

        /**
         * Offset that places a tile of size sz fully off-screen on side dir; dir & 3 keeps any int
         * in 0..3. For example, with w = 1080 and sz = 324, side 0 gives x = −648 − 324 = −972.
         */
        float[] side(int dir, float sz) {
            float w = getWidth(), h = getHeight();
            switch (dir & 3) {
                case 0: return new float[]{-w * 0.6f - sz, 0};
                case 1: return new float[]{0, -h * 0.55f - sz};
                case 2: return new float[]{w * 0.6f + sz, 0};
                default: return new float[]{0, h * 0.55f + sz};
            }
        }

        /**
         * Each row of L is x as a fraction of width, y as a fraction of height, and size as a
         * fraction of width. The entry edge is horizontal when |dx|/w > 0.7·|dy|/h. Tile 0: 0.30 >
         * 0.7 × 0.235, so it comes from the left. Tile 7: 0.02 < 0.7 × 0.39, so it comes from
         * below.
         */
        void layout() {
            float w = getWidth(), h = getHeight();
            s = w * 0.30f;
            float[][] L = {
                    {0.20f, 0.215f, 0.30f}, {0.63f, 0.19f, 0.34f}, {0.90f, 0.31f, 0.27f},
                    {0.14f, 0.40f, 0.31f}, {0.86f, 0.50f, 0.33f}, {0.32f, 0.62f, 0.35f},
                    {0.72f, 0.68f, 0.30f}, {0.52f, 0.84f, 0.29f}, {0.12f, 0.77f, 0.26f},
                    {0.90f, 0.85f, 0.25f}};
            gridCy = h * 0.45f;
            for (int i = 0; i < 10; i++) {
                cx[i] = L[i][0] * w; cy[i] = L[i][1] * h; tileSize[i] = L[i][2] * w;
                float dx = cx[i] - w / 2f, dy = cy[i] - gridCy;
                if (Math.abs(dx) / w > Math.abs(dy) / h * 0.7f) sideDir[i] = dx < 0 ? 0 : 2;
                else sideDir[i] = dy < 0 ? 1 : 3;
            }
            // For example, h = 2000 px at density 2.75 gives 0.215 × 2000 = 430, which lies
            // between 302.5 and 467.5, so 430 is used.
            heroSize = Math.min(170 * density, Math.max(110 * density, h * 0.215f));
            laidOut = true;
            // Cached bitmaps were drawn for the old sizes, so they are recycled here and redrawn
            // on demand.
            for (int i = 0; i < 10; i++) {
                if (smallT[i] != null) smallT[i].recycle(); smallT[i] = null;
                if (bigT[i] != null) bigT[i].recycle(); bigT[i] = null;
            }
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) { laidOut = false; }

        /**
         * Builds the outline of a tile inside the square b, with every measurement proportional to
         * its width.
         */
        Path shape(int type, RectF b) {
            Path p = new Path();
            float w = b.width();
            switch (type) {
                case 1: p.addCircle(b.centerX(), b.centerY(), w / 2f, Path.Direction.CW); break;
                case 2: { float r = w * 0.20f; p.addRoundRect(b, r, r, Path.Direction.CW); break; }
                case 3: {
                    RectF head = new RectF(b.left, b.top + w * 0.06f, b.left + w * 0.46f, b.top + w * 0.34f);
                    RectF body = new RectF(b.left, b.top + w * 0.20f, b.right, b.bottom - w * 0.04f);
                    p.addRoundRect(head, w * 0.10f, w * 0.10f, Path.Direction.CW);
                    p.addRoundRect(body, w * 0.16f, w * 0.16f, Path.Direction.CW);
                    break;
                }
                case 4: {
                    // c is the length of the cut at the top-right corner; kk is the radius of the
                    // other three quadratic corners.
                    float c = w * 0.30f, kk = w * 0.16f;
                    p.moveTo(b.left + kk, b.top);
                    p.lineTo(b.right - c, b.top);
                    p.lineTo(b.right, b.top + c);
                    p.lineTo(b.right, b.bottom - kk);
                    p.quadTo(b.right, b.bottom, b.right - kk, b.bottom);
                    p.lineTo(b.left + kk, b.bottom);
                    p.quadTo(b.left, b.bottom, b.left, b.bottom - kk);
                    p.lineTo(b.left, b.top + kk);
                    p.quadTo(b.left, b.top, b.left + kk, b.top);
                    p.close();
                    break;
                }
                default: { float r = w * 0.34f; p.addRoundRect(b, r, r, Path.Direction.CW); break; }
            }
            return p;
        }

        /**
         * Moves each channel toward 255 by fraction k and forces full alpha. For example, 0xFF8F1F
         * with 0.38 becomes r 255, g 143 + 42 = 185, b 31 + 85 = 116.
         */
        int lite(int c, float k) {
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            return 0xFF000000 | ((r + (int) ((255 - r) * k)) << 16) | ((g + (int) ((255 - g) * k)) << 8)
                    | (b + (int) ((255 - b) * k));
        }

        /**
         * Scales each channel by 1 − k with full alpha; 0xFF8F1F with 0.22 gives r 198, g 111, b
         * 24.
         */
        int dark(int c, float k) {
            int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            float f = 1 - k;
            return 0xFF000000 | ((int) (r * f) << 16) | ((int) (g * f) << 8) | (int) (b * f);
        }

        /**
         * Renders one tile into a new bitmap with 20% padding on every side for the shadow and
         * rim; sz = 300 gives pad 60 and a 420 px bitmap. The layers are, in order: a black fill
         * that casts the shadow, a light-to-dark gradient fill, a highlight on the cut corner, a
         * fading white rim, and the icon.
         */
        Bitmap tile(int i, float sz) {
            float pad = sz * 0.20f;
            int sw = (int) (sz + pad * 2);
            Bitmap bmp = Bitmap.createBitmap(sw, sw, Bitmap.Config.ARGB_8888);
            Canvas cv = new Canvas(bmp);
            RectF b = new RectF(pad, pad, pad + sz, pad + sz);
            int col = COLORS[i];
            Path pth = shape(SHAPES[i], b);
            // The paint p is shared with the other drawing methods, so every attribute used here
            // is set explicitly first.
            p.setStyle(Paint.Style.FILL);
            p.setShader(null);
            p.setColor(0xFF000000);
            p.setAlpha(255);
            p.setShadowLayer(sz * 0.12f, 0, sz * 0.07f, 0x77000000);
            cv.drawPath(pth, p);
            p.clearShadowLayer();
            p.setShader(new LinearGradient(0, b.top, 0, b.bottom,
                    new int[]{lite(col, 0.38f), col, dark(col, 0.22f)}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
            cv.drawPath(pth, p);
            p.setShader(null);
            cv.save();
            cv.clipPath(pth);
            // Clipped to the outline, a translucent triangle marks the cut corner of shape 4.
            if (SHAPES[i] == 4) {
                Path mk = new Path();
                float c = sz * 0.30f;
                mk.moveTo(b.right - c, b.top);
                mk.lineTo(b.right - c, b.top + c);
                mk.lineTo(b.right, b.top + c);
                mk.close();
                p.setColor(0x66FFFFFF);
                cv.drawPath(mk, p);
            }
            cv.restore();
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1.2f, sz * 0.018f));
            p.setShader(new LinearGradient(0, b.top, 0, b.bottom, 0xDDFFFFFF, 0x33FFFFFF, Shader.TileMode.CLAMP));
            cv.drawPath(pth, p);
            p.setShader(null);
            cv.save();
            // IconView draws in 24 units. Scaling by sz × 0.46 / 24 makes the icon span 46% of the
            // tile, and the translation centres it. Shape 3 is shifted down 6% so the icon sits on
            // the body below the tab.
            float iz = sz * 0.46f / 24f;
            float bias = SHAPES[i] == 3 ? sz * 0.06f : 0f;
            cv.translate(pad + sz / 2f - 12f * iz, pad + sz / 2f - 12f * iz + bias);
            cv.scale(iz, iz);
            p.setStyle(Paint.Style.STROKE);
            // A width of 2.1 units in icon space, which the scale turns into a line proportional
            // to the tile.
            p.setStrokeWidth(2.1f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            p.setColor(0xFFFFFFFF);
            p.setShadowLayer(2f, 0, 1.2f, 0x66000000);
            try {
                IconView.draw(cv, ICONS[i], p);
            } catch (Throwable ig) {}
            p.clearShadowLayer();
            cv.restore();
            // The shared paint is returned to fill style and width 1; other attributes are left
            // for callers to set.
            p.setStyle(Paint.Style.FILL);
            p.setStrokeWidth(1);
            return bmp;
        }

        /**
         * tileS caches each tile at its grid size and tileB at heroSize. Both draw on first use
         * after layout.
         */
        Bitmap tileS(int i) { if (smallT[i] == null) smallT[i] = tile(i, tileSize[i]); return smallT[i]; }
        Bitmap tileB(int i) { if (bigT[i] == null) bigT[i] = tile(i, heroSize); return bigT[i]; }

        /**
         * Draws the bitmap centred on (x, y), rotated by deg degrees and scaled uniformly. Alpha
         * is clamped to 0..1 and mapped to 0..255.
         */
        void drawBmp(Canvas cv, Bitmap b, float x, float y, float scl, float deg, float a) {
            cv.save();
            cv.translate(x, y);
            cv.rotate(deg);
            cv.scale(scl, scl);
            bmpP.setAlpha((int) (clamp(a) * 255f));
            cv.drawBitmap(b, -b.getWidth() / 2f, -b.getHeight() / 2f, bmpP);
            cv.restore();
        }

        void shineT(Canvas cv, float x, float y, float sz, int type, int r, float p, float a, float s) {
            if (p <= 0f || p >= 1f || a <= 0.01f) return;
            RectF b = new RectF(x - sz / 2, y - sz / 2, x + sz / 2, y + sz / 2);
            Path pth = shape(type, b);
            cv.save();
            cv.clipPath(pth);
            cv.rotate(22, x, y);
            float band = sz * 0.32f, st = smoothStep(p);
            float lk = b.left - band * 1.3f + (sz + band * 2.6f) * st;
            this.p.setStyle(Paint.Style.FILL);
            this.p.setShader(new LinearGradient(lk, 0, lk + band, 0,
                    new int[]{0x00FFFFFF, 0x99FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
            this.p.setAlpha((int) (255 * a));
            cv.drawRect(lk, b.top - sz, lk + band, b.bottom + sz, this.p);
            this.p.setShader(null);
            cv.restore();
        }

        /**
         * A translucent white fill at 22/255 of a, plus a tint at 34/255 of a; col 0 means no
         * tint, which the description box uses.
         */
        void gloss(Canvas cv, RectF r, float rad, float a, int col) {
            p.setStyle(Paint.Style.FILL);
            p.setShader(null);
            p.setColor(0xFFFFFFFF);
            p.setAlpha((int) (22 * a));
            cv.drawRoundRect(r, rad, rad, p);
            if (col != 0) {
                p.setColor(col);
                p.setAlpha((int) (34 * a));
                cv.drawRoundRect(r, rad, rad, p);
            }
        }

        void shineR(Canvas cv, RectF r, float rad, float p, float a) {
            if (p <= 0f || p >= 1f || a <= 0.01f) return;
            Path pth = new Path();
            pth.addRoundRect(r, rad, rad, Path.Direction.CW);
            cv.save();
            cv.clipPath(pth);
            float band = r.width() * 0.30f, st = smoothStep(p);
            float lk = r.left - band * 1.2f + (r.width() + band * 2.4f) * st;
            cv.rotate(22, r.centerX(), r.centerY());
            this.p.setStyle(Paint.Style.FILL);
            this.p.setShader(new LinearGradient(lk, 0, lk + band, 0,
                    new int[]{0x00FFFFFF, 0x80FFFFFF, 0x00FFFFFF}, null, Shader.TileMode.CLAMP));
            this.p.setAlpha((int) (a * 255));
            cv.drawRect(lk, r.top - r.height(), lk + band, r.bottom + r.height(), this.p);
            this.p.setShader(null);
            cv.restore();
        }

        /**
         * Target level: 3.5% during the grid phases, 6% before the first feature, then 9% + 4.6%
         * per feature (idx 0 gives 13.6%, idx 9 gives 55%), 50% on the end screen, and 110% when
         * flooding so the surface leaves the top.
         */
        void water(Canvas cv, float w, float h, float dt, float t) {
            float target = flooding ? 1.1f
                    : phase == 3 ? 0.50f
                    : phase < 2 ? 0.035f
                    : idx < 0 ? 0.06f : 0.09f + 0.46f * (idx + 1) / 10f;
            // damped spring pulling the water level towards its target
            levelVel += (level - target) * -46f * dt - levelVel * 7f * dt;
            level += levelVel * dt;
            waveT += dt * 2.0f;
            // The wave is 4 dp high at rest and grows to 19 dp once |levelVel| reaches about 0.45.
            float amp = (4f + 15f * Math.min(1f, Math.abs(levelVel) * 2.2f)) * density;
            // Layer 0 is a fainter back wave 6 dp higher, with a longer wavelength (0.9w against
            // 0.7w) and a slower phase. Inside the loop, the local phase shadows the stage field,
            // which was already used for the target.
            for (int sLayer = 0; sLayer < 2; sLayer++) {
                float y0 = h * (1f - level) - sLayer * 0.0f + (sLayer == 0 ? -6f * density : 0);
                float phase = waveT * (sLayer == 0 ? 0.8f : 1.2f) + sLayer * 2.1f;
                float k1 = (float) (2 * Math.PI / (w * (sLayer == 0 ? 0.9f : 0.7f)));
                wavePath.reset();
                wavePath.moveTo(0, h);
                // Samples every 24 px past the right edge so that the last segment reaches x = w.
                for (int x = 0; x <= w + 24; x += 24) {
                    float y = y0 + amp * (sLayer == 0 ? 0.8f : 1f) * (float) Math.sin(x * k1 + phase)
                            + amp * 0.3f * (float) Math.sin(x * k1 * 2.3f - phase * 1.3f);
                    // Each ripple less than 2.2 s old adds a travelling bump of up to 15 dp. It
                    // decays with e^(−2.6·age) over time and e^(−dx / 0.2w) with distance from the
                    // touch.
                    for (int ri = 0; ri < 8; ri++) {
                        if (ripT[ri] == 0) continue;
                        float age = (SystemClock.uptimeMillis() - ripT[ri]) / 1000f;
                        if (age > 2.2f) continue;
                        float dx = Math.abs(x - ripX[ri]);
                        y += density * 15f * (float) Math.exp(-age * 2.6f)
                                * (float) Math.exp(-dx / (w * 0.2f))
                                * (float) Math.sin(age * 13f - dx * 0.045f);
                    }
                    wavePath.lineTo(x, y);
                }
                wavePath.lineTo(w, h);
                wavePath.close();
                p.setStyle(Paint.Style.FILL);
                p.setColor(sLayer == 0 ? 0x1CFF9F45 : 0x2EFFA64F);
                cv.drawPath(wavePath, p);
                // Only the front layer gets a white line along its surface.
                if (sLayer == 1) {
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(density * 1.3f);
                    p.setColor(0x66FFFFFF);
                    cv.drawPath(wavePath, p);
                    p.setStyle(Paint.Style.FILL);
                }
            }
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(density * 1.0f);
            // Seven bubbles rise on a sawtooth: bubble i completes a rise every 1/(0.05 + 0.012i)
            // seconds, so bubble 0 takes 20 s. Each goes from the bottom to 95% of the water
            // height and fades as it climbs; all are dimmed when the level is under 5%.
            for (int i = 0; i < 7; i++) {
                float bx = w * (0.10f + i * 0.13f) + density * 10f * (float) Math.sin(t * 0.9f + i * 1.7f);
                float rise = ((0.05f + i * 0.012f) * t + i * 0.37f) % 1f;
                float by = h - level * h * rise * 0.95f;
                float a = 0.5f * (1f - rise);
                if (level < 0.05f) a *= level / 0.05f;
                p.setColor(0xFFFFFFFF);
                p.setAlpha((int) (a * 255 * 0.35f));
                cv.drawCircle(bx, by, density * (2.5f + (i % 3) * 1.6f), p);
            }
            p.setStyle(Paint.Style.FILL);
        }

        @Override
        protected void onDraw(Canvas cv) {
            // Layout is deferred to the first draw after a size change, when the real dimensions
            // are known.
            if (!laidOut) layout();
            float w = getWidth(), h = getHeight();
            long now = SystemClock.uptimeMillis();
            // Frame time is capped at 50 ms so that a paused or slow frame cannot make the water
            // spring explode.
            float rawDt = Math.min(0.05f, (now - tLast) / 1000f);
            float dt = still ? rawDt * 1f : rawDt;
            tLast = now;
            float t = elapsedSeconds();
            // In scaled time, the last tile settles at 0.25 + 9 × 0.035 + 0.9 = 1.465 s and its
            // label at 1.665 s, so the grid holds still until 3.265 s. The fly-out ends at 0.225 +
            // 0.7 = 0.925 s, within its 1.125 s phase.
            if (phase == 0 && t > 3.2649999f) { phase = 1; t0 = now; t = 0; }
            if (phase == 1 && t > 1.125f) { phase = 2; t0 = now; t = 0; }
            // Runs on the first frame in phase 2, which shows the Next button.
            if (phase == 2 && !readyFired) { readyFired = true; if (onReady != null) onReady.run(); }

            p.setStyle(Paint.Style.FILL);
            // Draws, from back to front: background, water, title, subtitle, then the content of
            // the current phase.
            if (bgShader == null || bgH != h) {
                bgH = h;
                bgShader = new LinearGradient(0, 0, 0, h, 0xFF040506, 0xFF1A1C20, Shader.TileMode.CLAMP);
            }
            p.setShader(bgShader);
            cv.drawRect(0, 0, w, h, p);
            p.setShader(null);
            float bt = (now - tG) / 1000f;
            cv.save();
            cv.rotate(-24f, w / 2, h / 2);
            cv.restore();
            p.setShader(null);
            water(cv, w, h, dt, bt);

            // The title and subtitle fade in over the first 0.9 s of the intro while sliding down
            // 14 dp into place.
            float namAlpha = phase == 0 ? smoothStep(t / 0.9f) : 1f;
            tp.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            tp.setTextSize(30 * density);
            tp.setTextAlign(Paint.Align.LEFT);
            // Both halves are measured so that the two-colour word is centred as a whole, with
            // "EX" drawn right after "RAB".
            float tw1 = tp.measureText("RAB"), tw2 = tp.measureText("EX");
            float tx = (w - tw1 - tw2) / 2f;
            float ty = host.inTop + 70 * density - (1 - namAlpha) * 14 * density;
            tp.setColor(0xFFFFFFFF);
            tp.setAlpha((int) (namAlpha * 255));
            cv.drawText("RAB", tx, ty, tp);
            tp.setColor(0xFFFF8F1F);
            tp.setAlpha((int) (namAlpha * 255));
            cv.drawText("EX", tx + tw1, ty, tp);

            String sub = phase == 3 ? "All set"
                    : (phase == 2 ? (idx < 0 ? "Tap Next to explore each feature" : "Feature " + (idx + 1) + " of 10")
                    : "Everything inside, at a glance");
            tp.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            tp.setTextSize(14 * density);
            tp.setColor(0xFFA9B2BC);
            tp.setAlpha((int) (namAlpha * 255));
            tp.setTextAlign(Paint.Align.CENTER);
            cv.drawText(sub, w / 2f, ty + 26 * density, tp);
            tp.setTextAlign(Paint.Align.LEFT);

            if (phase <= 1) drawGrid(cv, w, h, t, bt);
            else if (phase == 2) drawSteps(cv, w, h, now, bt);
            else drawEnd(cv, w, h, t, bt, now);

            // Requests the next frame unconditionally, so the view animates for as long as it is
            // shown.
            postInvalidateOnAnimation();
        }

        /**
         * The end screen. The outgoing tenth feature exits during the first 0.7 s. The badge grows
         * from 0.45 s and the check is drawn between 0.9 and 1.5 s. The headline fades in from 1.0
         * s, and the tile row follows from 1.3 s.
         */
        void drawEnd(Canvas cv, float w, float h, float t, float bt, long nowMs) {
            if (t < 0.7f && prev >= 0) drawStep(cv, w, h, prev, t / 0.6f, false, bt, host.inTop + 112 * density + heroSize / 2f + 18 * density);
            // When flooding, pre fades all end-screen content to 0 within one third of a second of
            // the first flooding frame.
            float pre = flooding ? 1f - smoothStep(((nowMs - floodT0()) / 1000f) * 3f) : 1f;
            float mark = flow((t - 0.45f) / 1.0f);
            float ccy = h * 0.34f;
            // The badge radius grows from 60% to 100% of 54 dp as mark goes from 0 to 1.
            float ms = 54 * density * (0.6f + 0.4f * mark);
            if (mark > 0.001f) {
                // Two rings half a cycle apart expand from 1.15 to 1.85 times the badge radius,
                // brightest at mid-cycle.
                for (int k = 0; k < 2; k++) {
                    float ph = ((bt * 0.55f + k * 0.5f) % 1f);
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth(density * 1.6f);
                    p.setColor(0xFF2DB34A);
                    p.setAlpha((int) (Math.sin(ph * Math.PI) * 110 * mark * pre));
                    cv.drawCircle(w / 2f, ccy, ms * (1.15f + ph * 0.7f), p);
                }
                p.setStyle(Paint.Style.FILL);
                // The gradient centre is offset up and to the left, and a rotated white oval adds
                // a highlight there.
                p.setShader(new RadialGradient(w / 2f - ms * 0.3f, ccy - ms * 0.4f, ms * 1.7f,
                        new int[]{0xFF9BF0B0, 0xFF2DB34A, 0xFF0F5A28}, new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
                p.setAlpha((int) (255 * mark * pre));
                cv.drawCircle(w / 2f, ccy, ms, p);
                p.setShader(null);
                p.setColor(0xFFFFFFFF);
                p.setAlpha((int) (150 * mark * pre));
                cv.save(); cv.rotate(-30, w / 2f - ms * 0.35f, ccy - ms * 0.5f);
                cv.drawOval(new RectF(w / 2f - ms * 0.35f - ms * 0.38f, ccy - ms * 0.5f - ms * 0.17f,
                        w / 2f - ms * 0.35f + ms * 0.38f, ccy - ms * 0.5f + ms * 0.17f), p);
                cv.restore();
                Path chk = new Path();
                chk.moveTo(w / 2f - ms * 0.38f, ccy + ms * 0.02f);
                chk.lineTo(w / 2f - ms * 0.10f, ccy + ms * 0.30f);
                chk.lineTo(w / 2f + ms * 0.42f, ccy - ms * 0.26f);
                PathMeasure pm = new PathMeasure(chk, false);
                Path seg = new Path();
                // getSegment draws the check path from its start up to a growing fraction of its
                // measured length, so the stroke appears to be drawn.
                pm.getSegment(0, pm.getLength() * smoothStep((t - 0.9f) / 0.6f), seg, true);
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(ms * 0.16f);
                p.setStrokeCap(Paint.Cap.ROUND);
                p.setStrokeJoin(Paint.Join.ROUND);
                p.setColor(0xFFFFFFFF);
                p.setAlpha((int) (255 * pre));
                cv.drawPath(seg, p);
                p.setStyle(Paint.Style.FILL);
                // Resets the cap on the shared paint so later fills and strokes use the default
                // cap.
                p.setStrokeCap(Paint.Cap.BUTT);
            }
            float openA = smoothStep((t - 1.0f) / 0.7f);
            tp.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            tp.setTextSize(30 * density);
            tp.setColor(0xFFFFFFFF);
            tp.setAlpha((int) (255 * openA * pre));
            tp.setTextAlign(Paint.Align.CENTER);
            cv.drawText("You're all set", w / 2f, ccy + ms + 56 * density + (1 - openA) * 14 * density, tp);
            tp.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            tp.setTextSize(15 * density);
            tp.setColor(0xFFC3CBD3);
            tp.setAlpha((int) (255 * openA * pre));
            cv.drawText("Everything is ready. Enjoy Rabex Browser.", w / 2f, ccy + ms + 84 * density + (1 - openA) * 14 * density, tp);
            tp.setTextAlign(Paint.Align.LEFT);
            float tile = 34 * density, gap = 8 * density;
            float fit = Math.min(1f, w / (10 * tile + 9 * gap));
            tile *= fit; gap *= fit;
            float rowW = 10 * tile + 9 * gap;
            // The row is 10 × 34 dp plus 9 × 8 dp gaps, 412 dp wide in total, centred on screen
            // and scaled down to fit narrower screens.
            float sx0 = (w - rowW) / 2f + tile / 2f, sy = ccy + ms + 140 * density;
            for (int i = 0; i < 10; i++) {
                // Each tile starts 0.06 s after the one before and rises 24 dp as it fades in.
                float a = flow((t - 1.3f - i * 0.06f) / 0.7f);
                if (a <= 0f) continue;
                // Dividing by tileSize[i] scales each cached small tile to a common tile size.
                drawBmp(cv, tileS(i), sx0 + i * (tile + gap), sy + (1 - a) * 24 * density, (0.6f + 0.4f * a) * (tile / tileSize[i]), 0, a * pre);
            }
            // Each touch younger than 1.6 s draws three rings 0.16 s apart, each growing over 1.4
            // s from 10 to 160 dp while thinning and fading from alpha 107. The same loop appears
            // in drawSteps, and the two must be kept in step.
            for (int k = 0; k < 8; k++) {
                if (ripT[k] == 0) continue;
                float age = (nowMs - ripT[k]) / 1000f;
                if (age > 1.6f) continue;
                for (int r = 0; r < 3; r++) {
                    float ra = age - r * 0.16f;
                    if (ra <= 0f) continue;
                    float rv = ra / 1.4f;
                    if (rv >= 1f) continue;
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth((2.2f - 1.4f * rv) * density);
                    p.setColor(0xFFCFE8FF);
                    p.setAlpha((int) ((1 - rv) * 107.1f));
                    cv.drawCircle(ripX[k], ripY[k], density * 10f + density * 150f * easeOut(rv), p);
                }
            }
            p.setStyle(Paint.Style.FILL);
        }

        /**
         * Starts the flood clock on first use.
         */
        long floodT0() { if (floodStart == 0) floodStart = SystemClock.uptimeMillis(); return floodStart; }

        /**
         * Returns the state of tile i at time t as {x, y, rotation in degrees, scale, alpha}, or
         * null when the tile is not drawn. In the intro, tile i springs from off-screen starting
         * at 0.25 + 0.035i s over 0.9 s. Tile 4 starts at 0.39 s, and at t = 0.84 s k = 0.5,
         * giving a spring value of about 1.004. Once settled, it bobs ±2.4 dp.
         */
        float[] cpos(int i, float t, boolean intro, float bt) {
            float sz = tileSize[i];
            float[] sd = side(sideDir[i], sz);
            float ox = cx[i] + sd[0], oy = cy[i] + sd[1];
            if (intro) {
                float st = t - (0.25f + i * 0.035f);
                float k = st / 0.9f;
                if (k <= 0f) return null;
                float p = spring(k);
                float x = ox + (cx[i] - ox) * p, y = oy + (cy[i] - oy) * p;
                if (k >= 1f) y += density * 2.4f * (float) Math.sin(bt * 1.6f + i);
                // Tiles with an even index rotate one way and odd ones the other; the 26° tilt
                // unwinds as the spring settles. Alpha reaches 1 when k = 0.2, 0.18 s after the
                // start.
                float rot = (i % 2 == 0 ? -1 : 1) * 26f * (1f - p);
                float _scl = 0.88f + 0.12f * Math.min(1f, p);
                float _alp = clamp(k * 5f);
                return new float[]{x, y, rot, _scl, _alp};
            } else {
                // In the fly-out, tile i starts leaving at 0.025i s and eases toward 1.15 times
                // its off-screen offset over 0.7 s, fading in the last 40%. It returns null once k
                // reaches 1.
                float st2 = t - i * 0.025f;
                float k = st2 / 0.7f;
                if (k >= 1f) return null;
                float p = easeIn(k);
                float ox2 = cx[i] + sd[0] * 1.15f, oy2 = cy[i] + sd[1] * 1.15f;
                float x = cx[i] + (ox2 - cx[i]) * p, y = cy[i] + (oy2 - cy[i]) * p;
                // Before its own start time, the tile keeps bobbing at home.
                if (k < 0) { x = cx[i]; y = cy[i] + density * 2.4f * (float) Math.sin(bt * 1.6f + i); }
                float rot = (i % 2 == 0 ? 1 : -1) * 24f * p;
                float _scl = 1f - 0.10f * p;
                float _alp = 1f - clamp((k - 0.6f) / 0.4f);
                return new float[]{x, y, rot, _scl, _alp};
            }
        }

        /**
         * Uses the phase to choose the fly-in or the fly-out for every tile.
         */
        void drawGrid(Canvas cv, float w, float h, float t, float bt) {
            boolean intro = phase == 0;
            for (int i = 0; i < 10; i++) {
                float[] fr = cpos(i, t, intro, bt);
                if (fr == null) continue;
                // The position 0.03 scaled seconds earlier measures speed. Above 3 dp per step,
                // two ghosts from 0.06 and 0.03 s ago are drawn first, at alpha 0.1 and 0.2, so
                // the tile sits on top of its trail.
                float[] prevFr = cpos(i, t - 0.03f * speed, intro, bt);
                if (prevFr != null && (float) Math.hypot(fr[0] - prevFr[0], fr[1] - prevFr[1]) > density * 3f) {
                    for (int tt = 2; tt >= 1; tt--) {
                        float[] tr = cpos(i, t - 0.03f * speed * tt, intro, bt);
                        if (tr == null) continue;
                        drawBmp(cv, tileS(i), tr[0], tr[1], tr[3], tr[2], 0.20f / tt * tr[4]);
                    }
                }
                drawBmp(cv, tileS(i), fr[0], fr[1], fr[3], fr[2], fr[4]);
                float a;
                // Labels fade in 0.70 s after their tile starts, over 0.4 s, and fade out during
                // the first 0.25 s of the fly-out.
                if (intro) a = clamp((t - 0.25f - i * 0.035f - 0.70f) / 0.4f);
                else a = 1f - clamp((t - i * 0.025f) / 0.25f);
                if (a > 0.01f) {
                    tp.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
                    tp.setTextSize(12 * density);
                    tp.setColor(0xFFFFFFFF);
                    tp.setAlpha((int) (a * 230 * fr[4]));
                    tp.setTextAlign(Paint.Align.CENTER);
                    // Placed 18 dp below the bottom edge of the scaled tile.
                    cv.drawText(NAMES[i], fr[0], fr[1] + tileSize[i] / 2f * fr[3] + 18 * density, tp);
                    tp.setTextAlign(Paint.Align.LEFT);
                }
            }
        }

        void drawSteps(Canvas cv, float w, float h, long now, float bt) {
            // drawStep uses this value as the vertical centre of the hero tile.
            float heroCardTops = host.inTop + 112 * density + heroSize / 2f + 18 * density;
            if (idx >= 0) {
                // Seconds since the last Next press, scaled like the rest of the timeline.
                float tIn = (now - idxT) / 1000f * speed;
                // The outgoing feature finishes its exit at 0.72 s, when drawStep stops drawing it.
                if (prev >= 0 && tIn < 0.8f) {
                    drawStep(cv, w, h, prev, tIn / 0.6f, false, bt, heroCardTops);
                }
                // With a feature to replace, the new one starts 0.2 s late and takes 1.2 s to
                // arrive.
                float pf = (prev >= 0) ? (tIn - 0.2f) : tIn;
                drawStep(cv, w, h, idx, pf / 1.2f, true, bt, heroCardTops);
                float dotY = h - 130 * density;
                for (int i = 0; i < 10; i++) {
                    boolean onx = i == idx;
                    float rr = onx ? 4.5f : 3.0f;
                    p.setStyle(Paint.Style.FILL);
                    p.setColor(onx ? COLORS[i] : 0x66FFFFFF);
                    p.setAlpha(onx ? 255 : 120);
                    // Ten dots 16 dp apart, centred: i − 4.5 spans −72 to +72 dp. The current dot
                    // is larger and in its feature colour.
                    cv.drawCircle(w / 2f + (i - 4.5f) * 16f * density, dotY, rr * density, p);
                }
            }
            for (int k = 0; k < 8; k++) {
                if (ripT[k] == 0) continue;
                float age = (now - ripT[k]) / 1000f;
                if (age > 1.6f) continue;
                for (int r = 0; r < 3; r++) {
                    float ra = age - r * 0.16f;
                    if (ra <= 0f) continue;
                    float rv = ra / 1.4f;
                    if (rv >= 1f) continue;
                    p.setStyle(Paint.Style.STROKE);
                    p.setStrokeWidth((2.2f - 1.4f * rv) * density);
                    p.setColor(0xFFCFE8FF);
                    p.setAlpha((int) ((1 - rv) * 107.1f));
                    cv.drawCircle(ripX[k], ripY[k], density * 10f + density * 150f * easeOut(rv), p);
                }
            }
            p.setStyle(Paint.Style.FILL);
        }

        /**
         * Draws a feature's hero tile, name pill and description box, either arriving (enter) or
         * leaving. progress runs from 0 to about 1.2; an exit is finished at 1.2 because the third
         * element trails by 0.2.
         */
        void drawStep(Canvas cv, float w, float h, int i, float progress, boolean enter, float bt, float cardTop) {
            if (progress < 0f && enter) return;
            if (!enter && progress >= 1.2f) return;
            float sz = heroSize;
            float[] sd = side(sideDir[i], sz);
            float[] alp = new float[3], flx = new float[3], posX = new float[3], posY = new float[3];
            // hero tile, name pill and description box each trail the previous one slightly
            for (int j = 0; j < 3; j++) {
                float pj = progress - j * 0.1f;
                if (enter) {
                    // When entering, each element slides in from the tile's side with flow and
                    // dips up to 10 dp at mid-travel. It reaches full alpha once its own progress
                    // passes 1/2.2.
                    float fl = flow(pj);
                    flx[j] = fl;
                    alp[j] = smoothStep(pj * 2.2f);
                    float inv = 1 - fl;
                    posX[j] = sd[0] * inv;
                    posY[j] = sd[1] * inv + (float) Math.sin(clamp(pj) * Math.PI) * 10f * density;
                } else {
                    // When leaving, the curve is half ease-in and half smoothstep. The element
                    // moves 1.05 times the off-screen offset away and fades between its own
                    // progress 0.35 and 1.
                    float leave = easeIn(clamp(pj)) * 0.5f + smoothStep(pj) * 0.5f;
                    flx[j] = 1f - leave;
                    alp[j] = 1f - clamp((pj - 0.35f) / 0.65f);
                    posX[j] = sd[0] * 1.05f * leave;
                    posY[j] = sd[1] * 1.05f * leave;
                }
            }
            float hx = w / 2f + posX[0], hy = cardTop + posY[0];
            // Two rings in the feature colour pulse around the hero tile half a cycle apart and
            // fade along with it.
            float pr = (bt * 0.6f) % 1f;
            for (int k = 0; k < 2; k++) {
                float pp = (pr + k * 0.5f) % 1f;
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(density * 1.4f);
                p.setColor(COLORS[i]);
                p.setAlpha((int) (Math.sin(pp * Math.PI) * 90 * alp[0]));
                cv.drawCircle(hx, hy, sz * 0.5f * (1f + pp * 0.6f), p);
            }
            float rot;
            if (enter) rot = (sideDir[i] % 2 == 0 ? -1 : 1) * 18f * (1f - flx[0]);
            else rot = (sideDir[i] % 2 == 0 ? -1 : 1) * 18f * (1f - flx[0]);
            if (sd[0] != 0 || sd[1] != 0) {
                // Early in an entry, two faint copies at 0.035 and 0.07 progress behind form a
                // motion trail.
                if (enter && progress < 0.7f) {
                    for (int k = 2; k >= 1; k--) {
                        float pk = progress - 0.035f * k;
                        if (pk < 0) continue;
                        float fl = flow(pk);
                        float ix = w / 2f + sd[0] * (1 - fl);
                        float we = cardTop + sd[1] * (1 - fl);
                        float sclx = 0.9f + 0.1f * fl;
                        float rotx = (1 - fl) * ((sideDir[i] % 2 == 0 ? -1 : 1) * 18f);
                        drawBmp(cv, tileB(i), ix, we, sclx, rotx, alp[0] * 0.16f / k);
                    }
                }
            }
            // Scale goes from 0.9 to 1 when entering and from 1 to 0.9 when leaving.
            drawBmp(cv, tileB(i), hx, hy, enter ? 0.90f + 0.10f * flx[0] : 1f - 0.10f * (1 - flx[0]), rot, alp[0]);
            tp.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
            tp.setTextSize(20 * density);
            // The pill is the text width plus 44 dp, 46 dp tall, and starts 24 dp below the hero
            // tile's bottom edge. The +7 dp places the baseline near the vertical middle.
            float tw = tp.measureText(NAMES[i]) + 44 * density, th = 46 * density;
            float pillTop = cardTop + heroSize / 2f + 24 * density;
            float cardX = w / 2f + posX[1], cardY = pillTop + posY[1];
            RectF card = new RectF(cardX - tw / 2f, cardY, cardX + tw / 2f, cardY + th);
            gloss(cv, card, th / 2f, alp[1], COLORS[i]);
            tp.setColor(0xFFFFFFFF);
            tp.setAlpha((int) (alp[1] * 255));
            tp.setTextAlign(Paint.Align.CENTER);
            cv.drawText(NAMES[i], cardX, cardY + th / 2f + 7 * density, tp);
            tp.setTextAlign(Paint.Align.LEFT);
            // The description box is the width minus 28 dp on each side. The text wraps 36 dp
            // narrower than the box and is inset 18 dp left and 15 dp top, and the box is 30 dp
            // taller than the text.
            float dcW = w - 56 * density;
            TextPaint tp2 = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            tp2.setTextSize(15 * density);
            tp2.setColor(0xFFDDE3EA);
            tp2.setAlpha((int) (alp[2] * 255));
            tp2.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
            // The paint and StaticLayout are rebuilt on every frame because the alpha changes with
            // alp[2].
            StaticLayout sl = new StaticLayout(DESCRIPTIONS[i], tp2, (int) (dcW - 36 * density),
                    Layout.Alignment.ALIGN_CENTER, 1.15f, 0, false);
            float boxH = sl.getHeight() + 30 * density;
            float bx = 28 * density + posX[2], by = pillTop + th + 18 * density + posY[2];
            gloss(cv, new RectF(bx, by, bx + dcW, by + boxH), 22 * density, alp[2], 0);
            cv.save();
            cv.translate(bx + 18 * density, by + 15 * density);
            sl.draw(cv);
            cv.restore();
        }
    }
}
