/*
 * Renders seven rounded bars, each with its value above and its label below, scaled against the
 * largest value. setData copies the arrays and palette swaps the text colors, and both invalidate.
 * onDraw recomputes all geometry from the current size.
 */
package com.privonex.ucturbo;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Seven-day bar chart. The last column is today: drawn in full cyan with a bold value; earlier
 *  days use a blue-cyan blend. Each column holds its bar, value and day label. */
final class WeekBarsView extends View {
    private static final int BLUE = 0xFF0878FF, CYAN = 0xFF00D9FF;
    private final Paint bar = new Paint(Paint.ANTI_ALIAS_FLAG), tx = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    private final RectF rf = new RectF();
    private long[] vals = new long[7];
    private String[] labels = {"", "", "", "", "", "", ""};
    private int ink = 0xFF101A28, mut = 0xFF5F6E87;

    WeekBarsView(Context c) {
        super(c); tx.setTextAlign(Paint.Align.CENTER);
    }
    void palette(int foreground, int muted) { ink = foreground; mut = muted; invalidate(); }
    void setData(long[] v, String[] l) {
        // A null array or one whose length is not 7 is ignored, and the previous data stays.
        if (v != null && v.length == 7) vals = v.clone();
        if (l != null && l.length == 7) labels = l.clone();
        invalidate();
    }

    private float dp(float v) { return v * getResources().getDisplayMetrics().density; }

    @Override protected void onMeasure(int wSpec, int hSpec) {
        // Height is always forced to 150dp whatever the parent asks, and width takes the spec
        // size.
        setMeasuredDimension(MeasureSpec.getSize(wSpec), MeasureSpec.makeMeasureSpec((int) dp(150), MeasureSpec.EXACTLY));
    }
    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth(), h = getHeight();
        // The maximum starts at 1, so an all-zero week divides by 1 and every bar gets the 2dp
        // minimum.
        long mx = 1; for (long v : vals) mx = Math.max(mx, v);
        float col = w / 7f, bw = col * 0.52f, baseY = h - dp(20);
        for (int i = 0; i < 7; i++) {
            boolean today = i == 6;
            // Bars scale into the height minus 56dp. At density 2, h = 300px leaves 188px, so a
            // value of 10 against a maximum of 40 is 47px tall.
            float barH = Math.max(dp(2), vals[i] / (float) mx * (h - dp(56)));
            float cx = col * i + col / 2f, top = baseY - barH;
            rf.set(cx - bw / 2f, top, cx + bw / 2f, baseY);
            bar.setColor(today ? CYAN : lerp(BLUE, CYAN, 0.35f));
            canvas.drawRoundRect(rf, dp(3), dp(3), bar);

            tx.setTextSize(dp(10)); tx.setFakeBoldText(today); tx.setColor(today ? ink : mut);
            canvas.drawText(String.valueOf(vals[i]), cx, top - dp(5), tx);
            tx.setTextSize(dp(10)); tx.setFakeBoldText(false); tx.setColor(mut);
            canvas.drawText(labels[i], cx, h - dp(5), tx);
        }
    }
    static int lerp(int a, int b, float t) {
        return (int) new android.animation.ArgbEvaluator().evaluate(t, a, b);
    }
}
