package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;

/** Presentation helpers for download views. */
final class DownloadPresentation {
    /** Rounded, outlined background placed behind a download icon. */
    static GradientDrawable iconWell(Context context) {
        GradientDrawable drawable = new GradientDrawable();
        // Fill and stroke colors follow the PopupGlass dark check.
        drawable.setColor(PopupGlass.dark(context) ? 0xFF19313D : 0xFFEFF8FB);
        drawable.setCornerRadius(FeatureTheme.dp(context, 10f));
        drawable.setStroke(FeatureTheme.dp(context, 1f),
                PopupGlass.dark(context) ? 0xFF486173 : 0xFFB8CEDD);
        return drawable;
    }
}
