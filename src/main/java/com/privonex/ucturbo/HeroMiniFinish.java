/*
 * Draws a themed hero banner: a day or night bitmap scaled to cover the bounds, then a top gloss
 * gradient and a bottom shade gradient, then thin bevel lines. The bitmaps are static and decoded
 * once per process by load, which the constructor calls. The gradient shaders are cached per size
 * by shaders. setAlpha is applied through an offscreen layer rather than paint alpha, because draw
 * resets the paint alpha and colours on every pass.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import java.io.InputStream;

final class HeroMiniFinish extends Drawable {
    // Day and night hero artwork, decoded once from the app assets.
    static Bitmap day, night;
    /**
     * The day != null guard skips loading once the first image exists. If decoding throws after
     * day succeeds, night stays null and dark mode falls back to the solid tint; if day itself
     * fails, the next construction tries again.
     */
    static void load(Context c) {
        if (day != null) return;
        try { Context a = c.getApplicationContext();
            InputStream is = a.getAssets().open("hero/hero-2-0.png");
            day = BitmapFactory.decodeStream(is); is.close();
            is = a.getAssets().open("hero/hero-2-1.png");
            night = BitmapFactory.decodeStream(is); is.close();
        } catch (Throwable ignored) {}
    }
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF r = new RectF();
    final Context c;
    int w = -1, h = -1; Shader grad, shade;
    int alpha = 255;
    HeroMiniFinish(Context cx) { c = cx; load(cx); }
    /**
     * Shaders are rebuilt only when the size changes; the grad != null test forces a first build
     * even if the size happens to match the initial -1 values.
     */
    void shaders(int bw, int bh) {
        if (bw == w && bh == h && grad != null) return;
        w = bw; h = bh;
        // Restrained top gloss plus a bottom shade.
        grad = new LinearGradient(0, 0, 0, bh * 0.45f,
                new int[]{0x52FFFFFF, 0x00FFFFFF}, new float[]{0f, 1f}, Shader.TileMode.CLAMP);
        shade = new LinearGradient(0, bh * 0.55f, 0, bh,
                new int[]{0x00000000, 0x22000000}, new float[]{0f, 1f}, Shader.TileMode.CLAMP);
    }
    @Override public void draw(Canvas canvas) {
        Rect b = getBounds(); int bw = b.width(), bh = b.height();
        if (bw <= 0 || bh <= 0) return;
        // A layer is saved only when alpha is below 255. sc = -1 marks the case with no layer, so
        // the restore at the end is skipped.
        int sc = alpha < 255 ? canvas.saveLayerAlpha(b.left, b.top, b.right, b.bottom, alpha) : -1;
        boolean dark = FeatureTheme.dark(c); Bitmap art = dark ? night : day;
        if (art != null) {
            // Cover scaling by one uniform factor, no stretch.
            float s = Math.max(bw / (float) art.getWidth(), bh / (float) art.getHeight());
            float dw = art.getWidth() * s, dh = art.getHeight() * s;
            r.set(b.left + (bw - dw) / 2f, b.top + (bh - dh) / 2f,
                    b.left + (bw - dw) / 2f + dw, b.top + (bh - dh) / 2f + dh);
            p.setShader(null); p.setAlpha(255); canvas.drawBitmap(art, null, r, p);
        } else {
            // Fail-safe solid Hero tint if an asset cannot be decoded.
            p.setShader(null); p.setColor(dark ? 0xFF0B1520 : 0xFFE9F1FB);
            canvas.drawRect(b, p);
        }
        shaders(bw, bh);
        p.setShader(grad); canvas.drawRect(b.left, b.top, b.right, b.top + bh * 0.45f, p);
        p.setShader(shade); canvas.drawRect(b.left, b.top + bh * 0.55f, b.right, b.bottom, p);
        // Bevel: two light lines at the top edge, one tinted line at the bottom edge.
        p.setShader(null); float sw = Math.max(1f, c.getResources().getDisplayMetrics().density);
        p.setColor(dark ? 0x96FFFFFF : 0xC23A6094); canvas.drawRect(b.left, b.top, b.right, b.top + sw, p);
        p.setColor(dark ? 0x37FFFFFF : 0x96FFFFFF); canvas.drawRect(b.left, b.top + sw, b.right, b.top + 2 * sw, p);
        p.setColor(dark ? 0x5AFFFFFF : 0x963A6094); canvas.drawRect(b.left, b.bottom - sw, b.right, b.bottom, p);
        if (sc >= 0) canvas.restoreToCount(sc);
    }
    /**
     * The stored alpha takes effect through saveLayerAlpha in draw, not through the paint.
     */
    @Override public void setAlpha(int a) { alpha = a; invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter f) { p.setColorFilter(f); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
