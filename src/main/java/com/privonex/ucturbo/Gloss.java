package com.privonex.ucturbo;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;

/**
 * Gloss skin for the View UI: every qualifying card/panel background is
 * wrapped ONCE in a LayerDrawable with a gradient "Over" layer, so the
 * original fill (for GradientDrawables with its exact corner radii) stays
 * underneath unchanged.
 *
 * Backgrounds are detected generically by size and shape.
 */
public final class Gloss {

    /** Current mode: 0 off; 1 uses the brighter gloss colors, any other value the softer ones. */
    public static int mode = 0;
    /** Picks the dark or light card base for rebuilt ripple rows. */
    public static boolean dark = true;
    /** Display density: scales every fixed dp metric and the qualification thresholds. */
    public static float d = 3f;
    /** Screen dimensions in pixels; full-screen backgrounds are left untouched. */
    static int sw = 1080, sh = 1920;

    /** Marker interface: drawables implementing it are never wrapped again by the walker. */
    public interface Marked {}

    /** LayerDrawable that keeps implementing Marked for the walker's idempotence check. */
    public static class Layered extends android.graphics.drawable.LayerDrawable implements Marked {
        public Layered(Drawable base, Drawable over) { super(new Drawable[]{base, over}); }
    }

    /** GradientDrawable that draws the gloss overlay above its own fill, following
     *  its own corner radius or corner radii. */
    public static class Surf extends GradientDrawable implements Marked {
        float radius; float[] radii;
        final Over ov = new Over(0, null);

        public Surf(int fill, float radius) {
            setColor(fill);
            setCornerRadius(radius);
        }
        // Remember the corners so the overlay follows them.
        @Override public void setCornerRadius(float r) { this.radius = r; this.radii = null; super.setCornerRadius(r); }
        /**
         * The array is cloned so a caller reusing it cannot later change the overlay's corners.
         */
        @Override public void setCornerRadii(float[] r) { this.radii = r.clone(); super.setCornerRadii(r); }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (mode == 0) return;                   // skin off → plain surface
            if (ov.radius != radius || ov.radii != radii) ov.lastMode = -1; // corners changed → rebuild clip
            ov.radius = radius; ov.radii = radii;
            ov.setBounds(getBounds()); ov.draw(canvas);
        }
    }

    /** Solid-color surface carrying the marker, so the walker leaves it alone. */
    public static class Plain extends ColorDrawable implements Marked {
        public Plain(int color) { super(color); }
    }

    /** Gloss overlay drawn above the surface: top-lit sheen that fades by the
     *  midpoint, a lower shade, plus a vertical rim light. Clipped to the
     *  surface's own corner radius so it never bleeds past rounded corners.
     *
     *  Shaders are re-created only when the bounds or the gloss mode change. */
    public static class Over extends Drawable {
        float radius; float[] radii;
        float minW = 0f, minH = 0f;          // gloss only applies at least this large (px)
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path clip = new Path();
        final Rect last = new Rect();
        int lastMode = -1;
        Shader top, bot, rim;
        final RectF rectF = new RectF();
        public Over(float radius, float[] radii) { this.radius = radius; this.radii = radii; }

        void build(Rect b) {
            final boolean light = mode == 1;
            // Mode 1 uses stronger whites and a blue-tinted lower shade. Other non-zero modes use
            // a faint white-only set.
            int hi0 = light ? 0x8CFFFFFF : 0x34FFFFFF, hi1 = light ? 0x14FFFFFF : 0x08FFFFFF;
            int lo0 = light ? 0x063A6EA8 : 0x04FFFFFF, lo1 = light ? 0x1C3A6EA8 : 0x12FFFFFF;
            int rm0 = light ? 0xE0FFFFFF : 0x80FFFFFF, rm1 = light ? 0x403A6EA8 : 0x20FFFFFF;
            float mid = b.top + b.height() * 0.5f;
            top = new LinearGradient(0, b.top, 0, mid, hi0, hi1, Shader.TileMode.CLAMP);
            bot = new LinearGradient(0, mid, 0, b.bottom, lo0, lo1, Shader.TileMode.CLAMP);
            rim = new LinearGradient(0, b.top, 0, b.bottom, rm0, rm1, Shader.TileMode.CLAMP);
            rectF.set(b); clip.reset();
            // The corner radius is capped at half the shorter side, so radius 30 on a 100×40
            // surface clips at 20.
            float r = Math.min(radius, Math.min(b.width(), b.height()) / 2f);
            if (radii != null) clip.addRoundRect(rectF, radii, Path.Direction.CW);
            else clip.addRoundRect(rectF, r, r, Path.Direction.CW);
        }

        @Override
        public void draw(Canvas c) {
            if (mode == 0) return;
            Rect b = getBounds();
            // Skip surfaces smaller than 14dp or the configured minimum size.
            if (b.height() < Math.max(14 * d, minH) || b.width() < Math.max(14 * d, minW)) return;
            // Shaders and clip are rebuilt only when the bounds or mode change. The initial
            // lastMode of -1 forces the first build.
            if (!b.equals(last) || mode != lastMode) { last.set(b); lastMode = mode; build(b); }
            float mid = b.top + b.height() * 0.5f;
            int save = c.save();
            c.clipPath(clip); p.setStyle(Paint.Style.FILL);
            p.setShader(top);
            c.drawRect(b.left, b.top, b.right, mid, p);
            p.setShader(bot);
            c.drawRect(b.left, mid, b.right, b.bottom, p);
            c.restoreToCount(save);
            p.setShader(rim); p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(Math.max(1f, d));
            // Insetting by half the stroke width keeps the rim stroke fully inside the bounds
            // instead of half clipped.
            float inset = 0.5f * d;
            RectF rr = new RectF(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);
            float rr2 = Math.max(0f, Math.min(radius, Math.min(rr.width(), rr.height()) / 2f));
            if (radii != null) { Path rp = new Path(); rp.addRoundRect(rr, radii, Path.Direction.CW); c.drawPath(rp, p); }
            else c.drawRoundRect(rr, rr2, rr2, p);
            p.setShader(null);
        }

        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * Alpha and color filters are ignored, so the overlay always draws with its built colors.
         */
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(ColorFilter cf) {}
    }

    /** Apply the gloss treatment to every qualifying background under `v`. */
    public static void walk(View v) {
        // Setting mode to 0 leaves views unwrapped but does not undo earlier wraps. Their overlays
        // just stop drawing.
        if (mode == 0 || v == null) return;
        if (v instanceof android.webkit.WebView) return; // web views are skipped
        // A failure on one view still lets its children be walked.
        try { walkOne(v); } catch (Throwable ignored) {
            // Cosmetic pass: a drawable that fails is simply left as it is.
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i));
        }
    }

    static void walkOne(View v) {
        Drawable bg = v.getBackground();
        // Wide ripple rows of list-row height get a rounded 14dp card base with
        // the gloss layer above it; the new ripple keeps press feedback.
        if (bg instanceof RippleDrawable && !(bg instanceof Marked) && v instanceof ViewGroup) {
            int w = v.getWidth(), h = v.getHeight();
            // The row must be at least 60% of the screen width and 40–120dp tall. With d = 3 on a
            // 1080px screen, that means at least 648px wide and 120–360px tall.
            if (w >= sw * 0.6f && h >= 40f * d && h <= 120f * d) {
                int baseColor = dark ? 0xFF263441 : 0xFFF2F6FB;
                android.graphics.drawable.GradientDrawable base = new android.graphics.drawable.GradientDrawable();
                base.setColor(baseColor); base.setCornerRadius(14 * d);
                android.graphics.drawable.RippleDrawable ripple = new android.graphics.drawable.RippleDrawable(
                        android.content.res.ColorStateList.valueOf(dark ? 0x33FFFFFF : 0x22000000),
                        base, null);
                Layered over = new Layered(ripple, new Over(14 * d, null));
                int inset = (int)(3 * d), x = (int)(10 * d);
                // Both layers share a 10dp side inset and a 3dp vertical inset so the gloss sits
                // exactly over the card.
                over.setLayerInset(0, x, inset, x, inset); over.setLayerInset(1, x, inset, x, inset);
                v.setBackground(over);
            }
            return;
        }
        if (bg == null || bg instanceof Marked || bg instanceof RippleDrawable
                || bg instanceof android.graphics.drawable.InsetDrawable) return;
        int w = v.getWidth(), h = v.getHeight();
        // Sizes come from layout, so before the first layout pass (0×0) nothing qualifies.
        if (w < 48f * d || h < 26f * d) return;          // too small for a card or pill
        // Full-screen here means at least 98% of the screen width and 55% of its height.
        if (w >= sw * 0.98f && h >= sh * 0.55f) return;  // full-screen layers/backdrops
        float radius = 0; float[] radii = null;
        boolean substantial = false;
        if (bg instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) bg;
            ColorStateList cl = gd.getColor();
            // Mostly opaque solid fills qualify; without a solid color, gradient fills do.
            substantial = cl != null ? (cl.getDefaultColor() >>> 24) >= 0xC0 : gd.getColors() != null;
            radius = Math.max(0f, gd.getCornerRadius()); radii = gd.getCornerRadii();
            // Square-cornered GradientDrawables are left alone.
            if ((radius <= 0f) && radii == null) substantial = false; // square corners
        } else if (bg instanceof ColorDrawable) {
            substantial = ((ColorDrawable) bg).getColor() >>> 24 >= 0xC0;
        }
        if (!substantial) return;
        // Keep the ORIGINAL drawable exactly as it was and add the gloss above it
        // via a wrapper — wrap exactly once.
        v.setBackground(new Layered(bg, new Over(radius, radii)));
    }
}
