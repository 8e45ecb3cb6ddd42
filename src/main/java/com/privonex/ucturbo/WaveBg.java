/*
 * Paints a hero background whose style is fixed at construction by the "rabexColor" preference.
 * Palette 0 hands drawing to a cached RabexSurface. Any other value fills a base color, then draws
 * a gradient band under a cubic curve and a translucent band over the bottom part. The public dark
 * flag is read on every draw, so callers set it and then invalidate.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.view.View;

/** Hero backdrop: the built-in palette (0) draws a RabexSurface; chosen palettes (1-4) draw a
 *  solid base with a gradient wave band and a translucent second band near the bottom. */
public class WaveBg extends View {
    public float phase = 0f, strength = 1f;
    public boolean dark = false;
    private final int palette;
    private RabexSurface _lockedSurface;
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Path path = new Path();
    /**
     * The palette is read only here, so a later preference change reaches only views built
     * afterwards.
     */
    public WaveBg(Context c) { super(c); palette = c.getSharedPreferences("uct", 0).getInt("rabexColor", 0); }
    @Override protected void onDraw(Canvas canvas) {
        canvas.clipRect(0, 0, getWidth(), getHeight());
        float w = getWidth(), h = getHeight();
        if (palette == 0) {
            // Rebuilt only when the dark flag changes.
            if (_lockedSurface == null || _lockedSurface.dark != this.dark)
                _lockedSurface = new RabexSurface(this.dark);
            // Bounds are set on every draw so the cached surface follows size changes.
            _lockedSurface.setBounds(0, 0, getWidth(), getHeight());
            _lockedSurface.draw(canvas);
            return;
        }
        int base, start, end;
        // These dark/light defaults apply to values outside 1..4. Palettes 1, 3 and 4 replace all
        // three colors whatever dark is, while palette 2 keeps the default end color.
        base  = dark ? 0xFF08131F : 0xFFF8FBFF;
        start = dark ? 0xFF123A63 : 0xFFCBEAFB;
        end   = dark ? 0xFF09243B : 0xFFE7F4FC;
        if (palette == 1) { base = 0xFF020508; start = 0xFF082640; end = 0xFF050D18; }
        else if (palette == 2) { base = 0xFFF2F9FF; start = 0xFFB6DBF8; }
        else if (palette == 3) { base = 0xFF100B20; start = 0xFF39265B; end = 0xFF1C1535; }
        else if (palette == 4) { base = 0xFF081B14; start = 0xFF235D42; end = 0xFF112D21; }
        canvas.drawColor(base);
        p.setShader(new LinearGradient(0, h * 0.7f, w, h, start, end, Shader.TileMode.CLAMP));
        // The top edge runs from 73% to 78% of the height; with h = 400 it starts at y 292 and
        // ends at y 312.
        path.reset(); path.moveTo(0, h * 0.73f);
        path.cubicTo(w * 0.26f, h * 0.67f, w * 0.50f, h * 0.98f, w, h * 0.78f);
        path.lineTo(w, h); path.lineTo(0, h); path.close();
        canvas.drawPath(path, p);
        p.setShader(null);
        p.setColor(dark ? 0x123E83C8 : 0x55FFFFFF);
        path.reset(); path.moveTo(0, h * 0.78f);
        path.cubicTo(w * 0.35f, h * 0.93f, w * 0.68f, h * 0.74f, w, h * 0.90f);
        path.lineTo(w, h); path.lineTo(0, h); path.close();
        canvas.drawPath(path, p);
    }
}
