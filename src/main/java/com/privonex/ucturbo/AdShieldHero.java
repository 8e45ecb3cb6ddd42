/*
 * A custom View that paints a banner, plus two static helpers for colours and a page background.
 * onDraw first fills the whole view with a background image from the assets, scaled to cover the
 * view and centred. If that image cannot be loaded it uses a flat gold fill. It then centres a
 * wordmark bitmap beside the label "Shield & VPN" and lays a fading white sheen over only those
 * drawn pixels. The dark flag, fixed at construction, picks the asset variants and all colours.
 */
package com.privonex.ucturbo;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.io.InputStream;

final class AdShieldHero extends View {
    static final int GOLD_DAY = 0xffe8b84b,
            GOLD_NIGHT = 0xff28200d;
    static int ink(boolean dark) {
        return dark ? 0xffeaf2fa : 0xff513a08;
   }
    static int titleC(boolean dark) {
        return dark ? 0xfff0b44f : 0xff6b4a0c;
    }
    private final boolean dark;
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
            stripe = new Paint(Paint.ANTI_ALIAS_FLAG),
            titlePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG),
            bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG),
            gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both bitmaps are decoded lazily inside onDraw. While background is null, its load is
     * attempted again on each draw.
     */
    private Bitmap background, wordmark;
    /**
     * Makes sure the wordmark resource is decoded at most once, even when decoding fails and
     * wordmark stays null.
     */
    private boolean tried;

    AdShieldHero(Context context, boolean dark) {
        super(context);
        this.dark = dark;
        stripe.setStyle(Paint.Style.STROKE);
        titlePaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        titlePaint.setColor(titleC(dark));
    }

    private float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(),
                height = getHeight();
        // Skips drawing for views smaller than 2 px in either direction, which also avoids
        // dividing by a zero size later.
        if (width < 2 || height < 2) return;
        if (background == null) try {
            InputStream stream = getContext().getAssets().open("hero/shield-soft-" +
                    (dark ? 1 : 0) + ".png");
            background = BitmapFactory.decodeStream(stream);
            stream.close();
        } catch (Exception ignored) {}
        if (background != null) {
            // Uses the larger ratio so the image covers the view, and the overflow is cropped
            // evenly on both sides. For example, a 1080x400 view and a 540x400 image give scale
            // max(2, 1) = 2. That draws 1080x800 from top -200, so 200 px are cut off at the top
            // and at the bottom.
            float scale = Math.max(width / (float) background.getWidth(),
                    height / (float) background.getHeight());
            float drawWidth = background.getWidth() * scale,
                    drawHeight = background.getHeight() * scale;
            canvas.drawBitmap(background, null, new RectF((width - drawWidth) / 2f,
                    (height - drawHeight) / 2f,
                    (width + drawWidth) / 2f, (height + drawHeight) / 2f), bitmapPaint);
        } else {
            fillPaint.setColor(dark ? GOLD_NIGHT : GOLD_DAY);
            canvas.drawRect(0, 0, width, height, fillPaint);
        }

        if (!tried) {
            tried = true;
            try {
                wordmark = BitmapFactory.decodeResource(getResources(),
                        dark ? R.drawable.rabex_wordmark_light : R.drawable.rabex_wordmark);
            } catch (Throwable ignored) {}
        }
        // Without a wordmark, only the background is drawn.
        if (wordmark == null) return;
        float density = getResources().getDisplayMetrics().density;
        // The icon is 17dp tall, and its width follows the bitmap's aspect ratio. At density 2
        // with a 398x199 bitmap this gives a height of 34 px and a width of 68 px, and the gap is
        // 12 px.
        float iconHeight = 17f * density, iconWidth = iconHeight * wordmark.getWidth() /
                wordmark.getHeight(), gap = 6f * density;
        titlePaint.setTextSize(13.5f * density);
        float labelWidth = titlePaint.measureText("Shield & VPN"), contentWidth =
                iconWidth + gap + labelWidth, left = (width - contentWidth) / 2f, centerY =
                height * 0.5f; Paint.FontMetrics metrics = titlePaint.getFontMetrics();
        // Subtracting half of (ascent + descent) puts the text's visual middle on centerY, because
        // ascent is negative. Only the top 134/199 of the wordmark bitmap is drawn, and 0.67336684
        // is that same fraction, so the destination height keeps the cropped part undistorted. The
        // bounds are the union of the icon box and the text box. saveLayer isolates them, so the
        // SRC_ATOP sheen below touches only the icon and label pixels, not the background.
        float baseline = centerY - (metrics.ascent + metrics.descent) / 2f; float top =
                centerY - 0.67336684f * iconHeight / 2f, bottom = centerY + 0.67336684f *
                iconHeight / 2f; RectF bounds = new RectF(left, Math.min(top,
                        baseline + metrics.ascent), left + contentWidth, Math.max(bottom,
                        baseline + metrics.descent)); int layer =
                        canvas.saveLayer(bounds, null); canvas.drawBitmap(wordmark,
                        new Rect(0, 0, wordmark.getWidth(), (int) (wordmark.getHeight() *
                                134f / 199f)), new RectF(left, top,
                        left + iconWidth, bottom), bitmapPaint); canvas.drawText(
                        "Shield & VPN", left + iconWidth + gap, baseline, titlePaint);
        // The vertical gradient runs from translucent white to fully transparent across the top
        // 58% of the content bounds. CLAMP keeps the colour at the last stop beyond that point.
        gradientPaint.setShader(new LinearGradient(0, bounds.top, 0,
                bounds.top + bounds.height() * 0.58f, 0x26ffffff, 0x00ffffff,
                Shader.TileMode.CLAMP)); gradientPaint.setXfermode(
                        new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        canvas.drawRect(bounds.left, bounds.top, bounds.right,
                bounds.top + bounds.height() * 0.58f, gradientPaint);
        // The shader and transfer mode are cleared because gradientPaint is a field that is reused
        // on the next frame.
        gradientPaint.setXfermode(null); gradientPaint.setShader(null);
        // Restoring the layer composites the icon, the label and the sheen onto the background in
        // one step.
        canvas.restoreToCount(layer);
    }

    /**
     * Interpolates each ARGB channel separately, so progress 0 returns from and progress 1 returns
     * to.
     */
    static int mix(int from, int to, float progress) {
        return (Integer) new ArgbEvaluator().evaluate(progress, from, to);
    }

    /**
     * Returns a Drawable that reports itself as opaque. It paints a solid base colour, then two
     * sets of faint diagonal lines spaced every 70dp, with the second set shifted 30dp to the
     * right.
     */
    static Drawable pageSurface(Context context, boolean dark) {
        return new Drawable() { final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); float dp(float d) {
            return d * context.getResources().getDisplayMetrics().density;
        }
            @Override public void draw(Canvas canvas) {
                RectF bounds = new RectF(getBounds()); paint.setStyle(Paint.Style.FILL);
                paint.setColor(dark ? 0xff121d27 : 0xffffffff); paint.setAlpha(255);
                canvas.drawRect(bounds, paint); paint.setColor(dark ? 0xffe8b84b : 0xffc8900a);
                // The alpha is rounded from a fraction, for example 255 * 0.035 = 8.925, which
                // becomes 9.
                paint.setAlpha(Math.round(255 * (dark ? .024f : .035f)));
                // Starting x at minus the height lets lines that lean right by 0.65 of the height
                // still cover the left edge. Extending past width plus height covers the right
                // edge.
                float d = dp(1); for (float x = -bounds.height(); x < bounds.width() +
                        bounds.height(); x += 70 * d) { canvas.drawLine(bounds.left + x, bounds.top,
                        bounds.left + x + bounds.height() * .65f, bounds.bottom, paint); }
                paint.setStrokeWidth(d); paint.setAlpha(Math.round(255 * (dark ?
                        .009f : .012f))); paint.setStyle(Paint.Style.STROKE);
                for (float x = -bounds.height(); x < bounds.width() + bounds.height(); x += 70 * d)
                { canvas.drawLine(bounds.left + x + 30 * d, bounds.top, bounds.left + x + 30 * d +
                        bounds.height() * .65f, bounds.bottom, paint); }
            }
            @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
            @Override public void setColorFilter(ColorFilter filter) {}
            @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        }; }
}
