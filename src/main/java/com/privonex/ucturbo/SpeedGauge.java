/*
 * Draws a fixed gauge: a thick round-capped gradient arc plus a needle and hub, all sized as
 * fractions of the view's width and height. Nothing here takes a speed value, so the needle keeps
 * one position.
 */
package com.privonex.ucturbo;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.view.View;

/** Drawn speed gauge: a gradient arc with a needle. */
final class SpeedGauge extends View {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    SpeedGauge(MainActivity activity) { super(activity); setContentDescription("Total speed gauge"); }

    @Override
    protected void onDraw(Canvas c) {
        float w = getWidth(), h = getHeight();
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(w * .13f); p.setStrokeCap(Paint.Cap.ROUND);
        p.setShader(new SweepGradient(w * .5f, h * .6f, new int[]{0xff14bc76, 0xff12bcee, 0xff1466e6, 0xffe77a88, 0xffffae19, 0xff14bc76}, null));
        // Starts at 155 degrees and sweeps 230, ending at 25 degrees, which leaves a gap at the
        // bottom.
        c.drawArc(w * .12f, h * .16f, w * .88f, h * .92f, 155, 230, false, p);
        p.setShader(null); p.setColor(0xff1595e3); p.setStrokeWidth(w * .09f);
        c.drawLine(w * .5f, h * .59f, w * .66f, h * .39f, p);
        p.setStyle(Paint.Style.FILL); c.drawCircle(w * .5f, h * .59f, w * .065f, p);
    }
}
