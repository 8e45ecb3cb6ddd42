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

/** Filled pill with a gradient BORDER and glossy body, drawn per-frame
 *  (live theme colours). A white highlight over the upper body is shown
 *  only with gloss enabled. */
public class GradPill extends Drawable {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG),
            stk = new Paint(Paint.ANTI_ALIAS_FLAG);
    float stroke;
    int startColor, endColor;
    final Gloss.Over gloss = new Gloss.Over(0, null);

    public GradPill(int fill, float strokePx, int startColor, int endColor) {
        p.setColor(fill);
        p.setStyle(Paint.Style.FILL);
        stk.setStyle(Paint.Style.STROKE);
        stk.setStrokeWidth(strokePx);
        stroke = strokePx;
        this.startColor = startColor; this.endColor = endColor;
    }
    public void colors(int a, int b) { startColor = a; endColor = b; invalidateSelf(); }

    @Override public void draw(Canvas c) {
        android.graphics.Rect b = getBounds();
        // The stroke is centred on the path, so insetting by half its width keeps the whole border
        // inside the bounds.
        float inset = stroke / 2f;
        RectF r = new RectF(b.left + inset, b.top + inset, b.right - inset, b.bottom - inset);
        // Radius of half the height makes both ends full semicircles at any width.
        float rad = r.height() / 2f;  // pill = fully-rounded bar end-to-end
        c.drawRoundRect(r, rad, rad, p);
        // gloss overlay; the border is drawn over it.
        gloss.radius = rad; gloss.setBounds(b); gloss.draw(c);
        // Highlight over the upper body, sized to the pill height.
        if (Gloss.mode != 0) {
            // The highlight's top edge clears the border plus twice Gloss.d, with a 4px floor. For
            // example, stroke 2 and Gloss.d 1 give 4.
            float gw = Math.max(stroke + Gloss.d * 2f, 4f);
            // With a pill height of 40, the highlight is inset 14px on each side and ends 18.4px
            // below r.top.
            RectF g = new RectF(r.left + r.height() * 0.35f, r.top + gw,
                    r.right - r.height() * 0.35f,
                    r.top + r.height() * 0.46f);
            shaderPaint.setShader(new LinearGradient(0, g.top, 0, g.bottom,
                    Gloss.mode == 1 ? 0xB0FFFFFF : 0x4CFFFFFF, 0x00FFFFFF,
                    Shader.TileMode.CLAMP));
            c.drawRoundRect(g, g.height() / 2f, g.height() / 2f, shaderPaint);
            shaderPaint.setShader(null);
        }
        // The border shader is rebuilt every frame so colours set through colors() show on the
        // next draw. It is drawn last so it sits over the gloss and the highlight.
        stk.setShader(new LinearGradient(b.left, 0, b.right, 0, startColor, endColor, Shader.TileMode.CLAMP));
        c.drawRoundRect(r, rad, rad, stk);
    }
    // reusable shader-fill paint (avoid allocating in draw)
    final Paint shaderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Alpha and colour filter are ignored; this drawable always paints at full opacity.
     */
    @Override public void setAlpha(int a) {} @Override public void setColorFilter(ColorFilter f) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
