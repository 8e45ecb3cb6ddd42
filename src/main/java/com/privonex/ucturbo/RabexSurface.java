/*
 * Paints an opaque backdrop across its bounds: first a flat base colour, then a diagonal
 * three-stop gradient below a curved edge in the lower part, then a translucent second wave over
 * that. The dark flag chosen at construction picks the colour set.
 */
package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

final class RabexSurface extends Drawable {
    final boolean dark;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Path path = new Path();

    RabexSurface(boolean dark) { this.dark = dark; }

    @Override public void draw(Canvas canvas) {
        Rect r = getBounds();
        // The save, clip and translate let the coordinates below run from 0,0 to width,height, and
        // restoreToCount undoes all three.
        int saved = canvas.save();
        canvas.clipRect(r);
        canvas.translate(r.left, r.top);
        float w = r.width(), h = r.height();
        paint.setShader(null);
        paint.setColor(dark ? 0xFF101A28 : 0xFFF3FAFF);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setShader(new LinearGradient(0, 0, w, h, dark
                ? new int[]{0xFF18293A, 0xFF10243A, 0xFF302938}
                : new int[]{0xFFE9F6FF, 0xFFDFF4FA, 0xFFFFF0DE}, null,
                Shader.TileMode.CLAMP));
        path.reset();
        // The first wave starts at 74% of the height on the left and ends at 66% on the right, and
        // the closed path fills down to the bottom edge.
        path.moveTo(0, h * 0.74f);
        path.cubicTo(w * 0.30f, h * 0.86f, w * 0.65f, h * 0.83f, w, h * 0.66f);
        path.lineTo(w, h);
        path.lineTo(0, h);
        path.close();
        canvas.drawPath(path, paint);
        // The shader is cleared so the second wave is filled with the flat translucent colour
        // only.
        paint.setShader(null);
        paint.setColor(dark ? 0x111BC9E4 : 0x18FFFFFF);
        path.reset();
        path.moveTo(0, h * 0.78f);
        path.cubicTo(w * 0.36f, h * 0.94f, w * 0.65f, h * 0.68f, w, h * 0.82f);
        path.lineTo(w, h);
        path.lineTo(0, h);
        path.close();
        canvas.drawPath(path, paint);
        canvas.restoreToCount(saved);
    }

    /**
     * Alpha and colour filters are ignored, consistent with getOpacity reporting OPAQUE.
     */
    @Override public void setAlpha(int alpha) {}
    @Override public void setColorFilter(ColorFilter colorFilter) {}
    @Override public int getOpacity() { return PixelFormat.OPAQUE; }
}
