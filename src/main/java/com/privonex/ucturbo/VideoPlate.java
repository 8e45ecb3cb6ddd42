/*
 * Fills its bounds with a blue vertical gradient and draws a translucent white play triangle
 * centred on top, scaling both with the bounds and applying the drawable alpha.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Placeholder video artwork: a vertical gradient with a play triangle. */
final class VideoPlate extends Drawable {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Context ctx;

    /**
     * Cache key for lastShader; the initial -1 sizes force a build on the first draw.
     */
    Shader lastShader;
    int lastW = -1, lastH = -1, lastT;
    int alpha = 255;

    VideoPlate(Context c) {
        ctx = c;
    }

    @Override public void draw(Canvas c) {
        Rect b = getBounds();
        int w = b.width(), h = b.height();
        if (w <= 0 || h <= 0) return;

        // The gradient is rebuilt only when the bounds change size or vertical position.
        if (w != lastW || h != lastH || b.top != lastT || lastShader == null) {
            lastW = w;
            lastH = h;
            lastT = b.top;
            // The gradient runs from b.top to b.bottom in canvas coordinates, so a vertical move
            // also needs a new shader.
            lastShader = new LinearGradient(0, b.top, 0, b.bottom,
                    new int[]{0xFF102040, 0xFF30509C}, new float[]{0f, 1f},
                    Shader.TileMode.CLAMP);
        }
        p.setAlpha(alpha);
        p.setShader(lastShader);
        c.drawRect(b, p);
        // Cleared so the triangle gets a flat colour, not the gradient.
        p.setShader(null);
        // s is 22% of the shorter side: 200 by 100 bounds give s = 22, a triangle 44 tall from cx
        // - 12.1 to cx + 22.
        float s = Math.min(w, h) * 0.22f;
        float cx = b.exactCenterX(), cy = b.exactCenterY();
        Path play = new Path();
        play.moveTo(cx - s * .55f, cy - s);
        play.lineTo(cx + s, cy);
        play.lineTo(cx - s * .55f, cy + s);
        play.close();
        // Translucent white play triangle.
        p.setColor(0xEBFFFFFF);
        // setColor reset the alpha to 0xEB, so it is rescaled by the drawable alpha: 128 gives 235
        // * 128 / 255 = 117 in integer math.
        p.setAlpha(0xEB * alpha / 255);
        c.drawPath(play, p);
    }

    @Override public void setAlpha(int a) {
        alpha = a;
        p.setAlpha(a);
        invalidateSelf();
    }

    @Override public void setColorFilter(ColorFilter filter) {
        p.setColorFilter(filter);
        invalidateSelf();
    }

    @Override public int getOpacity() {
        return android.graphics.PixelFormat.OPAQUE;
    }
}
