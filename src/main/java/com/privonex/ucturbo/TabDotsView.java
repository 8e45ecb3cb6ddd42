/*
 * Sizes and draws the indicator from tab count, selection, colors and a widen factor that setTabs
 * sets or animates. Every size comes from the same density-scaled helpers, so onMeasure and onDraw
 * agree on the content width.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

// Tab position indicator: a row of dots with a wider pill at the selected tab,
// which widens when the selection changes.
public class TabDotsView extends View {
    int count, selected, inactiveColor, activeColor;
    float widen = 1f;
    RabexMotion.Progress widenAnim;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final RectF rect = new RectF();

    public TabDotsView(Context c) { super(c); setWillNotDraw(false); }
    public TabDotsView(Context c, AttributeSet a) { super(c, a); setWillNotDraw(false); }

    int dp(float v) { return Math.max(1, Math.round(v * getResources().getDisplayMetrics().density)); }
    int dotSize() { return Math.max(2, dp(4f)); }
    int activeWidth() { return Math.max(dotSize() + dp(4f), dp(14f)); }
    /**
     * The selected pill grows from dot width at widen 0 to full width at widen 1.
     */
    int activeW() { return dotSize() + (int) ((activeWidth() - dotSize()) * widen); }
    int gap() { return Math.max(1, dp(2f)); }
    int sidePadding() { return dp(24f); }
    /**
     * Each item has a gap on both sides; at density 2 the dot is 8, the pill 28 and the gap 4, so
     * three tabs need 28 + 2*8 + 3*8 = 68 pixels.
     */
    int contentWidth() { return count <= 0 ? 0 : activeW() + (count - 1) * dotSize() + count * gap() * 2; }

    @Override protected void onMeasure(int ws, int hs) {
        int needed = contentWidth() + sidePadding() * 2;
        int width = resolveSize(needed, ws);
        // Under AT_MOST the view takes all offered width, but never less than its content plus
        // padding.
        if (MeasureSpec.getMode(ws) == MeasureSpec.AT_MOST)
            width = Math.max(needed, MeasureSpec.getSize(ws));
        setMeasuredDimension(width, resolveSize(dp(10f), hs));
    }

    @Override protected void onDraw(Canvas cv) {
        if (count <= 0) return;
        int d = dotSize(), w = activeW(), g = gap();
        float total = contentWidth();
        // Centers the row but keeps it at least sidePadding from the left edge.
        float x = Math.max(sidePadding(), (getWidth() - total) / 2f);
        float cy = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            int tabWidth = i == selected ? w : d;
            paint.setColor(i == selected ? activeColor : inactiveColor);
            rect.set(x + g, cy - d / 2f, x + g + tabWidth, cy + d / 2f);
            // A corner radius of half the dot height rounds the ends, so the wider selected item
            // becomes a pill.
            cv.drawRoundRect(rect, d / 2f, d / 2f, paint);
            x += tabWidth + g * 2f;
        }
    }

    void setTabs(int n, int sel, int active, int inactive) {
        if (count == n && selected == sel && activeColor == active && inactiveColor == inactive)
            return;
        boolean selectionChanged = selected != sel;
        count = n; selected = sel; activeColor = active; inactiveColor = inactive;
        // The width changes as the animation runs, so each step requests layout as well as a
        // redraw; without motion the pill shows at full width at once.
        if (selectionChanged && RabexMotion.enabled(getContext())) {
            widenAnim = new RabexMotion.Progress(RabexMotion.PRESS_SPRING,
                v -> { widen = v; requestLayout(); invalidate(); }, null);
            widenAnim.set(0f);
            widenAnim.to(1f, 0f);
        } else {
            widen = 1f;
        }
        // The tab number in the description is 1-based.
        setContentDescription((count) + " tabs, tab " + (selected + 1) + " selected");
        requestLayout(); invalidate();
    }
}
