package com.privonex.ucturbo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.PowerManager;

/**
 * Device state that background update checks respect. Android's Data Saver on a metered network
 * skips the check; Battery Saver stretches the gap between checks to 12 hours.
 */
final class CacheMonitor {
    static final long SAVER_GAP_MS = 12 * 60 * 60 * 1000L;

    static final class Policy {
        final boolean dataSaver, batterySaver;
        Policy(boolean dataSaver, boolean batterySaver) { this.dataSaver = dataSaver; this.batterySaver = batterySaver; }
        boolean allowUpdateCheck() { return !dataSaver; }
        /** 0 means no device limit beyond the caller's own minimum gap. */
        long minUpdateCheckIntervalMs() { return batterySaver ? SAVER_GAP_MS : 0L; }
    }

    /** A state that cannot be read counts as off. */
    static Policy policy(Context c) {
        boolean data = false, battery = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            data = cm != null && cm.isActiveNetworkMetered()
                    && cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
        } catch (Exception ignored) {}
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            battery = pm != null && pm.isPowerSaveMode();
        } catch (Exception ignored) {}
        return new Policy(data, battery);
    }
}
