/*
 * Installs a process-wide uncaught-exception handler that saves crash facts and a short log in the
 * "uct" preferences, then passes the exception to the handler that was set before. markStart runs
 * at launch to prune old facts, note the last process exit and count quick crash-restart cycles,
 * turning Safe mode on after three. showIfAny later turns a stored log into a dialog with Share
 * and Leave Safe mode actions. The handler reads the weak set kept by the privatePlayback methods.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

/** Crash diagnostics. Best-effort ONLY: catches Java exceptions and persists
 *  a simple stage text log. No uploads, analytics, or live debugger. */
public class Crash {
    /**
     * Set by the first install call and never cleared, so later calls in the same process return
     * at once.
     */
    static boolean installed;

    /** Activities currently showing private playback, held weakly so a
     *  destroyed Activity does not stay in the set. */
    static final java.util.Set<android.app.Activity> privatePlayers =
            java.util.Collections.newSetFromMap(
                    new java.util.WeakHashMap<android.app.Activity, Boolean>());

    static synchronized void privatePlayback(android.app.Activity a) {
        privatePlayers.add(a);
    }

    static synchronized void endPrivatePlayback(android.app.Activity a) {
        privatePlayers.remove(a);
    }

    /**
     * Shares the class lock with add and remove, since the handler may call it from any crashing
     * thread.
     */
    static synchronized boolean privatePlaybackActive() {
        return !privatePlayers.isEmpty();
    }

    static void install(final Context appCtx) {
        if (installed) return;   // never stack handlers across activity recreates
        installed = true;
        // The handler set before this one is captured, so the crash still reaches it after local
        // recording.
        final Thread.UncaughtExceptionHandler downstream =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(
                (t, e) -> {
                    // read the private playback state before anything else
                    boolean privateActive = privatePlaybackActive();
                    CrashFacts.java(appCtx, e, t);
                    try {
                        SharedPreferences p = appCtx.getApplicationContext()
                                .getSharedPreferences("uct", 0);
                        // commit writes synchronously, so the log and timestamps are stored before
                        // the previous handler runs. crashAt is what markStart later compares with
                        // startAt.
                        p.edit().putString("crashlog",
                                System.currentTimeMillis() + "\n"
                                        + SafeReport.crash(privateActive))
                                .putLong("crashAt", System.currentTimeMillis())
                                .putLong("p08JavaAt", System.currentTimeMillis())
                                .commit();
                    } catch (Throwable ignored) {}
                    if (downstream != null) downstream.uncaughtException(t, e);
                });
    }

    /** Call once at startup: prunes stored crash facts, records the last
     *  process exit, and counts short-lived crashing sessions. Three in a
     *  row turn Safe mode on; a normal session resets the loop counter. */
    static void markStart(Context c) {
        CrashFacts.prune(c);
        CrashFacts.exits(c);
        try {
            android.content.SharedPreferences p =
                    c.getSharedPreferences("uct", 0);
            // A leftover log is replaced by a fixed stopped marker, so only that marker, never the
            // earlier text, is shown later.
            if (!p.getString("crashlog", "").isEmpty()) {
                p.edit().putString("crashlog", "RABEX_APP_STOPPED")
                        .apply();
            }
            p.edit().remove("evlog").remove("autolog").apply();
            long now = System.currentTimeMillis();
            long last = p.getLong("startAt", 0);
            long lastCrash = p.getLong("crashAt", 0);
            int loop = p.getInt("crashLoop", 0);
            // A crash counts only if it came at or after the previous start. last > 0 excludes the
            // first launch, which has no startAt yet.
            boolean crashedLast = !p.getString("crashlog", "").isEmpty()
                    && lastCrash >= last && last > 0;
            boolean shortLife = crashedLast && (lastCrash - last) < 20_000;
            // Example: startAt 1,000,000 and crashAt 1,015,000 differ by 15 s, under 20 s, so a
            // loop of 1 becomes 2. A longer-lived or crash-free previous session resets it to 0.
            loop = shortLife ? loop + 1 : 0;
            SharedPreferences.Editor e = p.edit()
                    .putLong("startAt", now).putInt("crashLoop", loop);
            // On the third quick crash Safe mode is turned on, loopSafe tells showIfAny to explain
            // why, and the counter restarts at zero.
            if (loop >= 3) {
                e.putBoolean("safeMode", true).putBoolean("loopSafe", true)
                        .putInt("crashLoop", 0);
            }
            e.apply();
        } catch (Throwable ignored) {}
    }

    /** Record-only: stores a stage report for a crash caught elsewhere. */
    static void record(Context c, String head, Throwable t) {
        try {
            c.getSharedPreferences("uct", 0).edit()
                    .putString("crashlog", SafeReport.stage(head))
                    .putLong("crashAt", System.currentTimeMillis()).commit();
        } catch (Throwable ignored) {}
    }

    /** Shows the report (if any) with a Share action so it can reach a
     *  developer. */
    static void showIfAny(Activity a) {
        SharedPreferences p = a.getSharedPreferences("uct", 0);
        String r = "";
        // Whatever the stored log holds, only the fixed marker text is shown and shared.
        if (!p.getString("crashlog", "").isEmpty()) r = "RABEX_APP_STOPPED";
        if (p.getBoolean("loopSafe", false)) {
            p.edit().remove("loopSafe").apply();
            RabexToast.show(a, "Rabex Browser crashed 3 times in a row, so "
                    + "Safe mode was turned on. Your bookmarks, history, "
                    + "downloads and settings are kept.", Toast.LENGTH_LONG);
        }
        if (r.isEmpty()) return;
        // The log is cleared before the dialog is built, so each stored crash is shown at most
        // once and is counted in crashCount.
        p.edit().remove("crashlog")
                .putInt("crashCount", p.getInt("crashCount", 0) + 1).apply();
        String shown = r.length() > 1800 ? r.substring(0, 1800) : r;
        TextView tv = new TextView(a);
        tv.setText(shown);
        tv.setTextSize(11);
        tv.setPadding(40, 20, 40, 20);
        tv.setTextIsSelectable(true);
        ScrollView sv = new ScrollView(a);
        sv.addView(tv);
        // A failure while building or showing the dialog is swallowed, and the log stays cleared.
        try {
            String report = r;
            AlertDialog dialog = PlainPopupCard.viewer(a, new AlertDialog.Builder(a),
                    "Rabex Browser closed unexpectedly last time", sv)
                    .setPositiveButton("Share report", (d, w) -> {
                        Intent s = new Intent(Intent.ACTION_SEND)
                                .setType("text/plain")
                                .putExtra(Intent.EXTRA_TEXT,
                                        "Rabex Browser crash report\n" + report);
                        a.startActivity(Intent.createChooser(s,
                                "Share crash report"));
                    })
                    .setNeutralButton("Leave Safe mode", (d, w) -> {
                        // Only the stored flag is cleared, and the user is asked to restart.
                        p.edit().putBoolean("safeMode", false).apply();
                        RabexToast.show(a, "Safe mode off. Restart the app.", Toast.LENGTH_LONG);
                    })
                    .setNegativeButton("Dismiss", null)
                    .create();
            PopupGlass.attach(dialog);
            dialog.show();
        } catch (Throwable ignored) {}
    }
}
