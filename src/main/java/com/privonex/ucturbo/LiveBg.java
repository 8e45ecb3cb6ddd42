/*
 * Animated background view made of a vertical two-color gradient fill overlaid with four soft
 * radial blobs that drift along sine and cosine paths. The constructor picks a palette from the
 * skin number and builds one radial shader per blob ahead of time. onDraw moves and scales those
 * shaders with canvas transforms each frame, then schedules the next frame 33 ms later, about 30
 * frames per second. Becoming visible calls invalidate, which starts drawing again.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

public class LiveBg extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final int[] backgroundColors;
    /**
     * The first entry of each row is the blob's color, and the other palette arrays are indexed in
     * parallel with these rows.
     */
    final int[][] blobs;
    final RadialGradient[] blobShaders;
    long last = 0;
    long startNanos = System.nanoTime();

    public LiveBg(Context c, int skinNumber) {
        super(c);
        // Skin number 101 selects one palette; any other value selects the second.
        if (skinNumber == 101) {
            backgroundColors = new int[]{0xFFFFE3C2, 0xFFD8F0E4};
            blobs = new int[][]{
                {0xFFFF9933, 0}, {0xFF2DB34A, 0}, {0xFF4B8BFF, 0}, {0xFFFFC7A0, 0}
            };
        } else {
            backgroundColors = new int[]{0xFF12163A, 0xFF2A1450};
            blobs = new int[][]{
                {0xFF7B5CFF, 0}, {0xFF00C2D1, 0}, {0xFFFF4F9A, 0}, {0xFF3D6BFF, 0}
            };
        }
        blobShaders = new RadialGradient[blobs.length];
        for (int i = 0; i < blobs.length; i++) {
            int r = 400;
            int rgb = blobs[i][0] & 0x00FFFFFF;
            // The gradient runs from the blob color at 0xAA alpha in the center to the same RGB at
            // zero alpha at radius 400, so blob edges fade out. It is centered at the origin so
            // onDraw can place it with translate and scale alone.
            blobShaders[i] = new RadialGradient(0, 0, r, rgb | 0xAA000000, rgb, Shader.TileMode.CLAMP);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        // A view that has not been laid out yet has no width, so nothing is drawn and no further
        // frame is scheduled.
        if (w == 0) return;

        paint.setShader(new LinearGradient(0, 0, 0, h, backgroundColors[0], backgroundColors[1], Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, paint);

        float t = (System.nanoTime() - startNanos) / 1e9f;
        // Blobs are sized against an 800 px reference. On a 1080x2400 view the scale is 3, so a
        // radius of 400 is drawn as 1200 px.
        float scale = Math.max(w, h) / 800f;
        for (int i = 0; i < blobShaders.length; i++) {
            float speedX = 0.21f + i * 0.07f;
            float speedY = 0.17f + i * 0.05f;
            // Each blob has its own speeds and phase offsets, so their paths differ. The center x
            // stays between 8% and 92% of the width, and the center y stays between 12% and 88% of
            // the height.
            float x = (0.5f + (float) Math.sin(t * speedX + i * 1.7f) * 0.42f) * w;
            float y = (0.5f + (float) Math.cos(t * speedY + i * 2.3f) * 0.38f) * h;

            canvas.save();
            canvas.translate(x, y);
            canvas.scale(scale, scale);
            paint.setShader(blobShaders[i]);
            canvas.drawCircle(0, 0, 400, paint);
            canvas.restore();
        }

        paint.setShader(null);
        long now = System.nanoTime();
        if (now - last > 0) {
            last = now;
            // Posting a delayed invalidate from onDraw keeps the animation running frame after
            // frame without a separate timer.
            postInvalidateDelayed(33);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == VISIBLE) invalidate();
    }
}
