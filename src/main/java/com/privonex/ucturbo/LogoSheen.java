/*
 * Paints a diagonal highlight band across a logo image once per cycle, but only while the view can
 * be seen. A static weak set of attached instances and a static foreground flag let paused() and
 * resumed() stop or restart every live view at once. A main-thread Runnable advances phase and env
 * each frame and calls invalidate. onDraw draws the image into an offscreen layer and paints the
 * gradient over it with SRC_ATOP, so only the image's drawn pixels are tinted. The gradient colour
 * depends on whether the drawable is mostly dark ink, which is measured once per resource and
 * cached in a static map.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Logo image with a periodic gloss sweep that only runs while the view is
 * visible and the app is in the foreground.
 */
final class LogoSheen extends ImageView {
    /**
     * Length in ms of the visible sweep at the start of each cycle, so the remaining 2200 ms of
     * CYCLE are idle.
     */
    static final long SWEEP = 1000L;
    static final long CYCLE = 3200L;
    /**
     * Weak keys let views that were never removed still be collected; paused() and resumed()
     * iterate a copy.
     */
    static final Set<LogoSheen> live =
            Collections.newSetFromMap(new WeakHashMap<>());
    static boolean foreground = true;
    /**
     * Cache of hasDarkInk results by resource id, shared by all instances and never cleared.
     */
    static final HashMap<Integer, Boolean> tone = new HashMap<>();

    final Paint sweep = new Paint(Paint.ANTI_ALIAS_FLAG);

    final Matrix matrix = new Matrix();
    final Rect visible = new Rect();
    LinearGradient shader;
    /**
     * Sweep position from 0 to 1 while a sweep is drawn, or -1 when none is; onDraw draws only the
     * plain image while it is negative.
     */
    float phase = -1f;
    /**
     * Opacity envelope from 0 to 1, applied as the sweep paint's alpha.
     */
    float env = 1f;
    /**
     * Zero means the next frame takes its own timestamp as the cycle origin.
     */
    long startTime;
    boolean running, tiny;
    int resId = -1;

    LogoSheen(Context c, int resource, boolean small) {
        super(c);
        tiny = small;
        setImageResource(resource);
        setScaleType(ScaleType.FIT_CENTER);
        // SRC_ATOP keeps the sweep inside the pixels already drawn in the saved layer, which are
        // the image's pixels.
        sweep.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
    }

    @Override
    public void setImageResource(int resource) {
        super.setImageResource(resource);
        // Recorded so that peak() can look up the cached tone for this image.
        resId = resource;
        // Rebuilds the gradient for the new image's tone; before layout the width is 0, so the
        // build waits for onSizeChanged.
        recolor();
    }

    void recolor() {
        if (getWidth() > 0) build(getWidth());
        invalidate();
    }

    /** Whether at least 12% of the opaque pixels are dark; cached per resource. */
    static boolean hasDarkInk(int resource, Drawable d) {
        Boolean cached = tone.get(resource);
        if (cached != null) return cached;
        boolean dark = false;
        // Bounds are saved here and restored in finally because this is the same drawable the view
        // displays.
        Rect saved = d.copyBounds();
        try {
            // Renders into a 48x48 sample, whatever size the view has.
            int dimension = 48;
            Bitmap bitmap = Bitmap.createBitmap(dimension, dimension,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            d.setBounds(0, 0, dimension, dimension);
            d.draw(canvas);
            int[] pixels = new int[dimension * dimension];
            bitmap.getPixels(pixels, 0, dimension, 0, 0, dimension, dimension);
            int coverage = 0;
            int luminance = 0;
            for (int value : pixels) {
                // Pixels with alpha 128 or below are skipped, so translucent edges do not count
                // toward coverage.
                if ((value >>> 24) <= 128) continue;
                coverage++;
                // Integer luma with weights of 299, 587 and 114 per mille; anything below 120
                // counts as dark. For example, pure red (255,0,0) gives 76 and is dark, while
                // white gives 255.
                if (((Color.red(value) * 299
                        + Color.green(value) * 587
                        + Color.blue(value) * 114) / 1000) < 120) luminance++;
            }
            // Example: 2000 opaque pixels with 240 dark gives 12 percent, so the image is dark;
            // 239 dark gives 11 after integer division, so it is not. An image with no opaque
            // pixels counts as not dark.
            dark = coverage > 0 && luminance * 100 / coverage >= 12;
            bitmap.recycle();
        } catch (Throwable ignored) {
        } finally {
            d.setBounds(saved);
        }
        // A failure while drawing leaves dark as false, and that result is cached as well.
        tone.put(resource, dark);
        return dark;
    }

    /** Dark-inked logos get a pale sheen, others a dark one. */
    int peak() {
        // Without a recorded resource or a drawable, the non-dark colour is used.
        boolean dark = resId != -1 && getDrawable() != null
                && hasDarkInk(resId, getDrawable());
        // Tiny views use a pale peak with lower alpha than full-size views.
        return dark ? (tiny ? 0x99F4F8FF : 0xE0F4F8FF)
                : 0xB81E2E4B;
    }

    void build(int width) {
        // The band's half-width is 32% of the view width, with a minimum of 12 px; for example,
        // 200 px wide gives 64, so the gradient spans -64 to 64.
        float sweepWidth = Math.max(12f, width * 0.32f);
        int peak = peak();
        // base is the peak colour fully transparent, and edge is the same colour at 55% of the
        // peak alpha; for example, alpha 200 gives 110.
        int base = peak & 0x00FFFFFF;
        int low = (peak >>> 24) * 55 / 100;
        int edge = base | (low << 24);
        // Stops fade from transparent to edge to peak, then back through edge to transparent
        // across the band; CLAMP keeps everything outside the band transparent.
        shader = new LinearGradient(-sweepWidth, 0, sweepWidth, 0,
                new int[]{base, edge, peak, edge, base},
                new float[]{0f, .30f, .50f, .70f, 1f}, Shader.TileMode.CLAMP);
        sweep.setShader(shader);
    }

    static void paused() {
        foreground = false;
        // Iterates a copy of live, so the set can change while the loop runs.
        for (LogoSheen view : new ArrayList<>(live)) view.stop();
    }

    static void resumed() {
        foreground = true;
        for (LogoSheen view : new ArrayList<>(live)) view.kick();
    }

    boolean visibleNow() {
        return foreground && isAttachedToWindow() && isShown()
                && getWindowVisibility() == VISIBLE && getGlobalVisibleRect(visible);
    }

    void start() {
        if (running) return;
        running = true;
        // Reset so the first frame restarts the cycle with a sweep.
        startTime = 0;
        // Removing any pending frame first keeps a single frame chain.
        handler.removeCallbacks(frame);
        handler.post(frame);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(frame);
        // Invalidates only if a sweep was showing, so repeated stops cause no redraws.
        if (phase >= 0) {
            phase = -1f;
            env = 1f;
            invalidate();
        }
    }

    void kick() {
        // Single re-evaluation point, called on attach, visibility and size changes, and resume.
        if (visibleNow()) start(); else stop();
    }

    final Handler handler =
            new Handler(Looper.getMainLooper());

    final Runnable frame = new Runnable() {
        @Override
        public void run() {
            // A stop() that happens between posting and running ends the chain here.
            if (!running) return;
            if (!visibleNow()) {
                // While the view is hidden but still running, this polls every 500 ms instead of
                // animating.
                handler.postDelayed(this, 500);
                return;
            }
            long now = SystemClock.uptimeMillis();
            if (startTime == 0) startTime = now;
            // Example: 3300 ms after startTime gives position 100, so phase is 0.1; 4500 ms gives
            // 1300, which is past SWEEP, so the cycle is idle.
            long cyclePosition = (now - startTime) % CYCLE;
            if (cyclePosition < SWEEP) {
                phase = cyclePosition / (float) SWEEP;
                double angle = Math.PI * phase;
                // sin(pi*phase)^0.75 rises from 0 to 1 at mid-sweep and falls back to 0, with the
                // exponent widening the bright middle; at phase 0.1, sin is about 0.309 and env
                // about 0.41.
                env = (float) Math.pow(Math.sin(angle), .75);
                invalidate();
                // 60 fps only while the sweep is in progress.
                handler.postDelayed(this, 16);
            } else {
                // Clears the last sweep frame once, then checks every 120 ms for the start of the
                // next cycle.
                if (phase >= 0) { phase = -1f; env = 1f; invalidate(); }
                handler.postDelayed(this, 120);
            }
        }
    };

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        live.add(this);
        // Posted so that visibility is judged after the attach callback returns.
        post(this::kick);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops before removal, so no frame runs for a detached view.
        stop();
        live.remove(this);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        kick();
    }

    @Override
    protected void onVisibilityChanged(View view, int visibility) {
        super.onVisibilityChanged(view, visibility);
        kick();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth,
                                 int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // The gradient width depends on the view width, so it is rebuilt on every size change.
        build(width);
        post(this::kick);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A draw pass also starts the animation if the view became visible without a visibility
        // callback.
        if (!running && visibleNow()) start();
        if (phase < 0) { super.onDraw(canvas); return; }
        // Covers a sweep frame that arrives before onSizeChanged has built the shader.
        if (shader == null && getWidth() > 0) build(getWidth());
        if (shader == null) { super.onDraw(canvas); return; }

        // The layer isolates the image, so SRC_ATOP composites against the image only and not
        // against what lies behind the view.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        super.onDraw(canvas);
        matrix.reset();
        // Rotation is applied before translation: the band tilts by -14 degrees, is centred
        // vertically, and moves from -40% of the width at phase 0 to 140% at phase 1.
        matrix.setRotate(-14f);
        matrix.postTranslate(-getWidth() * .40f + phase * getWidth() * 1.8f,
                getHeight() * .5f);
        shader.setLocalMatrix(matrix);
        // Rounds env to an alpha between 0 and 255.
        sweep.setAlpha((int) (env * 255 + .5f));
        canvas.drawRect(0, 0, getWidth(), getHeight(), sweep);
        canvas.restoreToCount(layer);
    }
}
