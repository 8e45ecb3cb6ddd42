/*
 * Draws a fixed badge design laid out in a 54-unit square, scaled to the view's shorter side and
 * centred. onDraw stacks four layers: a vertical gradient tile, a white gloss band clipped to the
 * tile, a rim stroke and a fading inner glint. It then replays the glyph commands for the chosen
 * kind in that kind's ink colour. All colours come from BadgeSpec tables indexed by light or dark
 * mode and by kind. The shared path and rect are reused by every step.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

/** Draws one file badge: a rounded gradient tile with gloss, rim, glint and a vector glyph. */
final class RabexFileIcon extends View {
    private final boolean night;
    private final int kind;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rectBox = new RectF();

    RabexFileIcon(Context c, int kind) {
        super(c);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Clamps kind into 0..5 before it is used as a table index; 9 becomes 5 and -1 becomes 0.
        this.kind = Math.max(0, Math.min(5, kind));
        // Read once and stored in a final field, so a later theme change only shows in a newly
        // built view.
        night = PopupGlass.dark(c);
    }

    /**
     * Overwrites the shared path with one clockwise rounded rectangle, so each rounded-rect
     * drawPath must come right after its own rr call.
     */
    private void rr(float x1, float y1, float x2, float y2, float r) {
        rectBox.set(x1, y1, x2, y2);
        path.reset();
        path.addRoundRect(rectBox, r, r, Path.Direction.CW);
    }

    private void line(Canvas c, float x1, float y1, float x2, float y2) { c.drawLine(x1, y1, x2, y2, paint); }

    @Override protected void onDraw(Canvas c) {
        // One design unit is the shorter side divided by 54; a 108x80 view gives u of about 1.48,
        // and a zero-sized view gives 0 and draws nothing.
        float u = Math.min(getWidth(), getHeight()) / 54f;
        if (u <= 0f) return;
        c.save();
        // Centres the 54u square; for 108x80 the x shift is 54 - 40 = 14 and the y shift is 0.
        c.translate(getWidth() / 2f - 27f * u, getHeight() / 2f - 27f * u);
        int mode = night ? 1 : 0, k = kind;
        rr(2f * u, 2f * u, 52f * u, 52f * u, 13f * u);
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, 2f * u, 0, 52f * u, BadgeSpec.TOP[mode][k], BadgeSpec.BOT[mode][k], Shader.TileMode.CLAMP));
        c.drawPath(path, paint);
        // The gloss band peaks at the table fraction times 255 alpha midway through y 4u..22u and
        // is fully transparent at both ends.
        int gloss0 = Color.argb(0, 255, 255, 255), gloss1 = Color.argb((int)(BadgeSpec.GLOSS[mode][k] * 255), 255, 255, 255);
        paint.setShader(new LinearGradient(0, 4f * u, 0, 22f * u, new int[]{gloss0, gloss1, gloss0}, new float[]{0, .5f, 1}, Shader.TileMode.CLAMP));
        c.save();
        // Clipping to the tile path keeps the full-square gloss rect inside the rounded corners.
        c.clipPath(path);
        c.drawRect(0, 0, 54f * u, 54f * u, paint);
        c.restore();
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setStrokeWidth(1f * u);
        paint.setColor(BadgeSpec.RIM[mode]);
        // Inset by half the 1u stroke so the rim sits entirely inside the tile edge.
        rr(2.5f * u, 2.5f * u, 51.5f * u, 51.5f * u, 12.5f * u);
        c.drawPath(path, paint);
        paint.setStrokeWidth(.9f * u);
        // Fades from the glint colour at the top to fully transparent at 18.9u, so only the upper
        // part of the inner outline shows.
        paint.setShader(new LinearGradient(0, 0, 0, 18.9f * u, BadgeSpec.GLINT[mode], 0, Shader.TileMode.CLAMP));
        rr(3.5f * u, 3.5f * u, 50.5f * u, 50.5f * u, 11.5f * u);
        c.drawPath(path, paint);
        paint.setShader(null);
        paint.setColor(BadgeSpec.INK[mode][k]);
        // Each glyph row starts with an opcode: 1 is a stroked rounded rect, 2 an open polyline, 3
        // a filled closed polygon and 4 a filled oval. Any other value draws one stroked line from
        // width and two points.
        float[][] g = BadgeSpec.GLYPH[k];
        for (float[] s : g) {
            int op = (int) s[0];
            if (op == 1) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(s[6] * u);
                rr(s[1] * u, s[2] * u, s[3] * u, s[4] * u, s[5] * u);
                c.drawPath(path, paint);
            } else if (op == 2) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(s[1] * u);
                path.reset();
                path.moveTo(s[2] * u, s[3] * u);
                // Reads x,y pairs while both values exist; a trailing unpaired value is ignored.
                for (int i = 4; i + 1 < s.length; i += 2) path.lineTo(s[i] * u, s[i + 1] * u);
                c.drawPath(path, paint);
            } else if (op == 3) {
                paint.setStyle(Paint.Style.FILL);
                path.reset();
                path.moveTo(s[1] * u, s[2] * u);
                for (int i = 3; i + 1 < s.length; i += 2) path.lineTo(s[i] * u, s[i + 1] * u);
                path.close();
                c.drawPath(path, paint);
            } else if (op == 4) {
                paint.setStyle(Paint.Style.FILL);
                c.drawOval(new RectF(s[1] * u, s[2] * u, s[3] * u, s[4] * u), paint);
            } else {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(s[1] * u);
                line(c, s[2] * u, s[3] * u, s[4] * u, s[5] * u);
            }
        }
        // Balances the first save so the centring translation does not leak into later drawing on
        // this canvas.
        c.restore();
    }
}
