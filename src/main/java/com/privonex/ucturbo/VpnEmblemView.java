/*
 * Redraws the whole emblem on every onDraw from two flags: on, changed through setOn which
 * invalidates, and the dark chrome choice fixed at construction. Layers are painted back to front,
 * halos, badge, clipped wave, border, globe and padlock, each covering the previous. Every size
 * scales from r, half the shorter side less 14dp.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/**
 * VPN status emblem drawn in code: a rounded badge with halo rings, a wavy
 * fill whose level and color show the on/off state, and a globe with a
 * padlock on top.
 */
final class VpnEmblemView extends View {
    /**
     * Each state has a top fill colour and a deeper colour for the bottom of the wave gradient.
     */
    static final int AMBER_OFF = 0xFFB08A4A;
    static final int AMBER_OFF_D = 0xFF8A6A38;
    static final int GOLD_ON = 0xFFE8B84B;
    static final int GOLD_ON_D = 0xFFC98A2E;

    private boolean on;
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final boolean dark;

    VpnEmblemView(Context c, boolean darkChrome) {
        super(c);
        dark = darkChrome;
    }

    void setOn(boolean on) {
        this.on = on;
        invalidate();
    }

    private float dp(float v) {
        return v * getResources().getDisplayMetrics().density;
    }

    @Override protected void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        if (w < 4) return;
        float cx = w / 2f;
        float cy = h / 2f;
        // A 200 by 200 px view at density 2 gives r = 100 - 28 = 72 px.
        float r = Math.min(w, h) / 2f - dp(14f);
        int fill = on ? GOLD_ON : AMBER_OFF;
        int fillDeep = on ? GOLD_ON_D : AMBER_OFF_D;
        int ring = dark ? 0xFF2A3A50 : 0xFFE0E6F0;

        // Two faint halo rings, the outer one fainter.
        p.setStyle(Paint.Style.STROKE);
        // The outer ring, r + 16dp, is drawn first, then the inner at r + 8dp; alpha is set after
        // setColor because setColor replaces it.
        p.setStrokeWidth(dp(1.2f));
        for (int k = 2; k >= 1; k--) {
            p.setColor(ring);
            p.setAlpha(k == 2 ? 70 : 110);
            float rr = dp(k * 8) + r;
            c.drawRoundRect(new RectF(cx - rr, cy - rr, cx + rr, cy + rr),
                    dp(26f), dp(26f), p);
        }
        p.setAlpha(255);

        p.setStyle(Paint.Style.FILL);
        RectF box = new RectF(cx - r, cy - r, cx + r, cy + r);
        p.setColor(dark ? 0xFF151F2E : 0xFFFFFFFF);
        c.drawRoundRect(box, dp(24f), dp(24f), p);

        // Wavy fill: higher when on, clipped to the badge.
        float level = on ? 0.62f : 0.16f;
        // The water line sits 62% of the badge height above its bottom when on and 16% when off: a
        // 144 px badge gives 89.28 or 23.04 px.
        float waterY = box.bottom - box.height() * level;
        Path wave = new Path();
        wave.moveTo(box.left, waterY);
        // Samples every 6dp a sine of amplitude 5dp; the closing lines to the bottom corners
        // complete the shape even if the last sample falls short of box.right.
        for (float x = box.left; x <= box.right; x += dp(6f)) {
            wave.lineTo(x, (float) (waterY + Math.sin(x / dp(40f)) * dp(5f)));
        }
        wave.lineTo(box.right, box.bottom);
        wave.lineTo(box.left, box.bottom);
        wave.close();
        p.setShader(new LinearGradient(0f, waterY, 0f, box.bottom,
                new int[]{fill, fillDeep}, null, Shader.TileMode.CLAMP));
        // Clipping to the same rounded box keeps the wave inside the corners; restore drops the
        // clip before the border is stroked.
        c.save();
        Path clip = new Path();
        clip.addRoundRect(box, dp(24f), dp(24f), Path.Direction.CW);
        c.clipPath(clip);
        c.drawPath(wave, p);
        c.restore();
        p.setShader(null);

        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(2f));
        p.setColor(fill);
        c.drawRoundRect(box, dp(24f), dp(24f), p);

        int offGlyph = dark ? 0xFFF7F4EB : 0xFF6B4A0C;
        // Dark chrome uses the same light glyph in both states; light chrome switches between two
        // browns.
        int glyph = on ? (!dark ? 0xFF513A08 : 0xFFF7F4EB) : offGlyph;

        // Globe: outline, meridian and equator.
        float gr = r * 0.52f;
        float gy = cy - dp(8f);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(2.4f));
        p.setColor(glyph);
        c.drawCircle(cx, gy, gr, p);
        float meridian = 0.45f * gr;
        c.drawOval(new RectF(cx - meridian, gy - gr, cx + meridian, gy + gr), p);
        c.drawLine(cx - gr, gy, cx + gr, gy, p);

        // Padlock at the globe's lower right: body, then shackle.
        float lock = 0.42f * gr;
        // The lock body is 2 × lock wide, centred 0.62 gr right of and 0.85 gr below the globe
        // centre.
        float lx = cx + gr * 0.62f;
        float ly = gy + gr * 0.85f;
        p.setStyle(Paint.Style.FILL);
        c.drawRoundRect(new RectF(lx - lock, ly - 0.3f * lock, lx + lock, ly + lock),
                dp(3f), dp(3f), p);
        p.setStyle(Paint.Style.STROKE);
        float shackle = 0.7f * lock;
        // The shackle is the upper half of an oval 1.4 × lock wide, stroked at the globe's 2.4dp
        // width.
        c.drawArc(new RectF(lx - shackle, ly - 1.2f * lock, lx + shackle, ly + lock * 0.2f),
                180f, 180f, false, p);
    }
}
