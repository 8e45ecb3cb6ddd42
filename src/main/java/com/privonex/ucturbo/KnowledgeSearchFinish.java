/*
 * Paints a rounded card background: a vertical three-stop gradient fill, then a 1.5-pixel outline
 * one pixel inside the bounds, with dark or light colors chosen at construction.
 */
package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class KnowledgeSearchFinish extends Drawable {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RectF r = new RectF();
    final float rad;
    final boolean dark;
    /**
     * Null until bounds are first set, then rebuilt on every bounds change.
     */
    Shader g;
    KnowledgeSearchFinish(boolean dark, float rad) { this.dark = dark; this.rad = rad; }
    @Override protected void onBoundsChange(Rect b) {
        r.set(b);
        int[] c = dark ? new int[]{0xFF263F58, 0xFF1D3044, 0xFF22394E} : new int[]{0xFFD9EBF9, 0xFFFFFFFF, 0xFFEBF5FC};
        // The middle color sits 42% down; for bounds from top 0 to bottom 100 it falls at y=42.
        g = new LinearGradient(0, b.top, 0, b.bottom, c, new float[]{0f, .42f, 1f}, Shader.TileMode.CLAMP);
    }
    @Override public void draw(Canvas canvas) {
        p.setStyle(Paint.Style.FILL); p.setShader(g);
        // The shader is cleared so the outline uses the flat stroke color instead of the gradient.
        canvas.drawRoundRect(r, rad, rad, p); p.setShader(null);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1.5f); p.setColor(dark ? 0xFF527B9B : 0xFF8AB6D4);
        // A stroke is centered on its path, so the one-pixel inset keeps the 1.5-wide outline from
        // being clipped at the bounds edge.
        RectF inset = new RectF(r); inset.inset(1,1); canvas.drawRoundRect(inset, rad, rad, p);
        p.setStyle(Paint.Style.FILL);
    }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter cf) {}
}
