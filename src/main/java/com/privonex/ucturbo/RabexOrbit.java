/*
 * Draws a small decorative orbit whose two arcs and orange dot all turn together as phase changes.
 * Assigning phase does not repaint by itself, so the view needs an invalidate() call to show the
 * new position.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Orbit indicator: a faint ellipse with two arcs and a dot, placed by phase. */
final class RabexOrbit extends View {

  /**
   * Each unit of phase turns the arcs and the dot by 38 degrees; at phase 1 the first arc starts
   * at -87 instead of -125.
   */
  float phase;
  final Paint paint =
      new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  final RectF ring = new RectF();

  RabexOrbit(Context c) {
    super(c);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
  }

  @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
    // The inset is taken from the width on both axes; a 100px square gives a ring from 10 to 90.
    float inset = w * 0.10f;
    ring.set(inset, inset, w - inset, h - inset);
  }

  @Override protected void onDraw(Canvas cv) {
    float d = getResources().getDisplayMetrics().density;
    float w = getWidth(), h = getHeight();
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.4f * d);
    paint.setColor(0x220878ff);
    cv.drawOval(ring, paint);
    paint.setStrokeWidth(2.3f * d);
    paint.setColor(0xff0878ff);
    cv.drawArc(ring, phase * 38f - 125f, 58f, false, paint);
    paint.setColor(0xff00d9ff);
    cv.drawArc(ring, phase * 38f + 50f, 32f, false, paint);
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(0xffff9a00);
    // On a square view, 0.40 of the width equals the ring's radius, so the dot rides on the ring.
    float r = w * 0.40f;
    double theta = Math.toRadians(phase * 38f + 205f);
    cv.drawCircle(w / 2f + r * (float) Math.cos(theta),
        h / 2f + r * (float) Math.sin(theta), 3.3f * d, paint);
  }
}
