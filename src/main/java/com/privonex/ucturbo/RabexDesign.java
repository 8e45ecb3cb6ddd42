/*
 * Holds shared colours, dp sizes and text sizes, plus a card background builder that uses them.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

final class RabexDesign {
    static final int BLUE = 0xFF0878FF, CYAN = 0xFF00D9FF, GREEN = 0xFF20C978, ORANGE = 0xFFFF9A00;
    static final int TEXT = 0xFF17233D, SUB = 0xFF66748F, DIVIDER = 0xFFDCE8F5;
    static final int MARGIN = 16, PADDING = 12, GAP = 8, HEADER_GAP = 4;
    static final int HEADER_PADDING = 8, HEADER_HEIGHT = 40, ICON_CONTAINER = 36;
    static final int SEARCH_HEIGHT = 36, ACTION_HEIGHT = 36, CONTROL_HEIGHT = 32;
    static final int ICON = 20, CARD_RADIUS = 16, BUTTON_RADIUS = 10;
    static final float STROKE = 1.7f, HEADER_TITLE = 14f, TITLE = 14f, SUBTITLE = 12f, META = 11f;
    /**
     * Adding 0.5 before the int cast rounds positive values; a negative value is truncated toward
     * zero instead.
     */
    static int dp(Context c, float v){ return (int)(v*c.getResources().getDisplayMetrics().density+0.5f); }
    /**
     * Active cards get a tinted fill and a blue border; others get a neutral fill and a
     * divider-coloured border of at least one pixel.
     */
    static GradientDrawable card(Context c, boolean dark, boolean active) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(active ? (dark ? 0xFF163B5B : 0xFFEAF4FF) : (dark ? 0xFF182838 : 0xFFFFFFFF));
        g.setCornerRadius(dp(c, CARD_RADIUS));
        g.setStroke(Math.max(1, dp(c, .7f)), active ? BLUE : (dark ? 0xFF2A4055 : DIVIDER));
        return g;
    }
}
