/*
 * Extends IconView with a 200 ms cross-fade between icons. The old icon fades out while turning
 * toward -16 degrees, and the new one fades in from +16 degrees, each shrinking to 90% as it
 * fades. state ignores a repeated key and animates only when an earlier state exists, the view is
 * attached and RabexMotion.enabled allows it; otherwise it swaps at once. progress drives onDraw,
 * which hands off to IconView's normal drawing once it reaches 1.
 */
package com.privonex.ucturbo;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.animation.DecelerateInterpolator;

final class PlayerIconView extends IconView {
	String stateKey; String previousName; int previousColor;
	ValueAnimator transition; float progress = 1;
	PlayerIconView(Context context, String name, int color) { super(context, name, color); }
	void state(String key, String name, int iconColor) {
		// The same key is a no-op even when the name or color differ.
		if (key.equals(stateKey)) return;
		boolean animate = stateKey != null && isAttachedToWindow()
				&& RabexMotion.enabled(getContext());
		stateKey = key;
		// A running transition is cut short; the new fade starts from the icon that was current,
		// not from a blend.
		if (transition != null) {
			transition.cancel();
			transition = null;
		}
		previousName = this.name;
		previousColor = color;
		this.name = name;
		color = iconColor;
		progress = animate ? 0 : 1;
		if (animate) {
			transition = ValueAnimator.ofFloat(0, 1);
			transition.setDuration(200);
			transition.setInterpolator(new DecelerateInterpolator());
			transition.addUpdateListener(a -> {
				progress = (float)a.getAnimatedValue();
				invalidate();
			});
			transition.start();
		}
		invalidate();
	}
	@Override protected void onDraw(Canvas canvas) {
		if (progress >= 1) {
			super.onDraw(canvas);
			return;
		}
		float contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		float contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// Icons are drawn in a 24-unit space; a 48x48 content area gives a scale of 2, centered in
		// the longer side.
		float scale = Math.min(contentWidth, contentHeight) / 24f;
		canvas.save();
		canvas.translate(getPaddingLeft() + (contentWidth - 24f * scale) / 2f,
				getPaddingTop() + (contentHeight - 24f * scale) / 2f);
		canvas.scale(scale, scale);
		// At progress 0.25 the old icon is drawn at 75% opacity, turned -4 degrees, and the new
		// one at 25%, turned 12 degrees.
		layer(canvas, previousName, previousColor, 1 - progress, progress * -16f);
		layer(canvas, name, color, progress, (1 - progress) * 16f);
		canvas.restore();
	}
	void layer(Canvas canvas, String name, int iconColor, float alpha, float rotation) {
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(iconColor);
		// Multiplies the color's own alpha, so a half-transparent icon stays half-transparent at
		// full progress.
		p.setAlpha(Math.round(Color.alpha(iconColor) * alpha));
		p.setStyle(Paint.Style.STROKE);
		p.setStrokeWidth(strokeW);
		p.setStrokeCap(Paint.Cap.ROUND);
		p.setStrokeJoin(Paint.Join.ROUND);
		canvas.save();
		canvas.rotate(rotation, 12, 12);
		// Scale runs from 0.9 at zero opacity to 1 at full opacity, around the icon's center (12,
		// 12).
		float scale = .9f + .1f * alpha;
		canvas.scale(scale, scale, 12, 12);
		IconView.draw(canvas, name, p);
		canvas.restore();
	}
	void finishMotion() {
		if (transition != null) {
			transition.cancel();
			transition = null;
		}
		progress = 1;
		invalidate();
	}
	/**
	 * Jumps to the end state on detach so no animator keeps invalidating a detached view.
	 */
	@Override protected void onDetachedFromWindow() { finishMotion(); super.onDetachedFromWindow(); }
}
