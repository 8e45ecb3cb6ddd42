package com.privonex.ucturbo;

import android.view.Window;
import android.view.WindowManager;

/**
 * Central screenshot/recording policy.
 *
 * FLAG_SECURE blocks screenshots, screen recording and hides the app
 * from recent-app thumbnails on Android.
 */
final class ScreenshotPolicy {

    /** Non-page windows keep their default capture behaviour. */
    static void publicWindow(Window w) {}

    /** WebView page windows: secure when requested, otherwise capturable. */
    static void browserWindow(Window w, boolean secure) {
        // A null window is ignored.
        if (w == null) return;
        // The non-secure branch clears FLAG_SECURE, so a flag set earlier on the same window does
        // not persist.
        if (secure) MainActivity.secureWindow(w); else w.clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
}
