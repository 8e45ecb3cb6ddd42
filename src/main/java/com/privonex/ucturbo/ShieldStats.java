/*
 * Counts shield events per type for the current calendar day. Four counters stay in memory and are
 * persisted under keys built from "shield_", the yyyyMMdd day and the type index. event bumps a
 * counter and schedules one flush 1.5 seconds later on the main looper. today() reloads the
 * counters from preferences whenever the date changes, flushing the previous day first. flush also
 * removes stored day keys older than seven days.
 */
package com.privonex.ucturbo;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/** Per-day shield counters kept in memory and written to SharedPreferences in short delayed batches. */
final class ShieldStats {
    final SharedPreferences prefs;
    final Handler ui = new Handler(Looper.getMainLooper());
    String day = "";
    final long[] counts = new long[4];
    boolean queued;

    ShieldStats(SharedPreferences prefs) { this.prefs = prefs; }

    void today() {
        String today = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
        if (today.equals(day)) { return; }
        // Writes the finished day's counters before they are replaced; the empty check skips this
        // on the very first call.
        if (!day.isEmpty()) { flush(); }
        day = today;
        for (int i = 0; i < 4; i++) { counts[i] = Math.max(0, prefs.getLong("shield_" + day + "_" + i, 0)); }
    }

    void event(int type, boolean privateWorld) {
        if (privateWorld || type < 0 || type >= counts.length) { return; }
        today();
        counts[type]++;
        if (!queued) {
            queued = true;
            // The queued flag merges a burst of events into one write; the runnable clears it
            // before flushing so that later events schedule again.
            ui.postDelayed(() -> { queued = false; flush(); }, 1500);
        }
    }

    long[] values() { today(); return counts.clone(); }

    /** The last seven days, oldest first; the final entry is today's live counter. */
    long[] week(int type) {
        if (type < 0 || type > 3) { return new long[7]; }
        today();
        long[] values = new long[7];
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_YEAR, -6);
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
        for (int i = 0; i < 7; i++) {
            String key = fmt.format(c.getTime());
            values[i] = i == 6 ? counts[type] : Math.max(0, prefs.getLong("shield_" + key + "_" + type, 0));
            c.add(Calendar.DAY_OF_YEAR, 1);
        }
        return values;
    }

    void flush() {
        if (day.isEmpty()) { return; }
        SharedPreferences.Editor e = prefs.edit();
        for (int i = 0; i < 4; i++) { e.putLong("shield_" + day + "_" + i, counts[i]); }
        String oldest = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date(System.currentTimeMillis() - 7L * 86400000));
        for (String key : prefs.getAll().keySet()) {
            // Length 17 matches exactly "shield_" plus eight date digits, "_" and a one-digit
            // type. Fixed-width yyyyMMdd strings sort lexically in date order, so the string
            // comparison selects days before the cutoff.
            if (key.startsWith("shield_") && key.length() == 17 && key.substring(7, 15).compareTo(oldest) < 0) { e.remove(key); }
        }
        e.apply();
    }
}
