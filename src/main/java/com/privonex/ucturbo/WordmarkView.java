package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

/** Brand lockup drawn as text: the RABEX wordmark, a spaced BROWSER line and two accent rules. */
public class WordmarkView extends View {
    public boolean darkBg = false;
    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public WordmarkView(Context c) { super(c); setContentDescription("Rabex Browser"); }
    @Override protected void onMeasure(int ws, int hs) {
        // Height is always 36% of the width. A 400px-wide view is 144px tall.
        int w = MeasureSpec.getSize(ws); setMeasuredDimension(w, (int)(w * 0.36f));
    }
    @Override protected void onDraw(Canvas canvas) {
        float w = getWidth();
        // RABEX, bold
        textPaint.setTypeface(Typeface.create("sans-serif-black", Typeface.BOLD));
        // Every size and position scales with the width. The RABEX baseline equals its text size,
        // which puts the letters near the top edge.
        textPaint.setTextSize(w * 0.225f);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setColor(darkBg ? 0xFFF6FAFF : 0xFF102443);
        canvas.drawText("RABEX", w / 2f, w * 0.225f, textPaint);
        // B R O W S E R, the spaced second line
        textPaint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textPaint.setTextSize(w * 0.049f);
        textPaint.setColor(darkBg ? 0xFFA2C5E6 : 0xFF597591);
        // A baseline at 31.5% of the width keeps this line inside the 36% height.
        canvas.drawText("B R O W S E R", w / 2f, w * 0.315f, textPaint);
        // small accent rules either side of the second line
        textPaint.setStrokeWidth(w * 0.004f); textPaint.setColor(0xFF12BCE4);
        // The rules sit at 29.4% of the width, from 6–19% and 81–94%, mirrored about the centre.
        canvas.drawLine(w * 0.06f, w * 0.294f, w * 0.19f, w * 0.294f, textPaint);
        canvas.drawLine(w * 0.81f, w * 0.294f, w * 0.94f, w * 0.294f, textPaint);
    }
}
