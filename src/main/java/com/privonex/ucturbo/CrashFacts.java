/*
 * Builds small JSON facts for Java exceptions, renderer exits and recorded process exits. Each is
 * stamped by base with the current minute and device, app and WebView details, then saved by store
 * under "crashFacts". Both store and prune pass the stored array through CrashRecordPolicy.retain,
 * which puts any new fact first and enforces the count, size and age limits. prune also drops an
 * old crash log and exit marker. Both are synchronized on the class, so their read-modify-write
 * cycles cannot interleave.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;

/** Bounded LOCAL crash-fact capture -- never transmitted, written to
 *  app-private SharedPreferences with commit(). Failures inside the class
 *  are swallowed. */
final class CrashFacts {
    /** Common envelope: time in minutes, device, app and WebView facts. */
    static org.json.JSONObject base(Context c, String kind) throws Exception {
        org.json.JSONObject r = new org.json.JSONObject();
        r.put("kind", kind);
        // Minutes since the epoch. retain multiplies this by 60,000 to test freshness, so it must
        // be a whole, positive number.
        r.put("minute", System.currentTimeMillis() / 60_000L);
        r.put("android", android.os.Build.VERSION.RELEASE);
        r.put("api", android.os.Build.VERSION.SDK_INT);
        r.put("model", android.os.Build.MODEL);
        android.content.pm.PackageInfo app = c.getPackageManager()
                .getPackageInfo(c.getPackageName(), 0);
        r.put("app", app.versionName);
        r.put("code", android.os.Build.VERSION.SDK_INT
                >= android.os.Build.VERSION_CODES.P
                ? app.getLongVersionCode() : app.versionCode);
        // getCurrentWebViewPackage needs API 26 and may return null, in which case the WebView
        // keys are left out.
        if (android.os.Build.VERSION.SDK_INT
                >= android.os.Build.VERSION_CODES.O) {
            android.content.pm.PackageInfo wv =
                    android.webkit.WebView.getCurrentWebViewPackage();
            if (wv != null) {
                r.put("webview_package", wv.packageName);
                r.put("webview_version", wv.versionName);
            }
        }
        return r;
    }

    static synchronized void store(Context c, org.json.JSONObject fact) {
        try {
            SharedPreferences p = c.getSharedPreferences("uct", 0);
            // The new fact comes first, then the surviving stored facts. If the new fact fails the
            // checks, the store is still rewritten with the pruned old records.
            org.json.JSONArray out = CrashRecordPolicy.retain(
                    p.getString("crashFacts", "[]"), fact,
                    System.currentTimeMillis());
            SharedPreferences.Editor edit =
                    out.length() == 0 ? p.edit().remove("crashFacts")
                    : p.edit().putString("crashFacts", out.toString());
            edit.commit();
        } catch (Throwable ignored) {}
    }

    /** Startup reconciliation: drops expired facts, a stale crash report
     *  and an invalid or stale exit marker. */
    static synchronized void prune(Context c) {
        try {
            SharedPreferences p = c.getSharedPreferences("uct", 0);
            long now = System.currentTimeMillis();
            org.json.JSONArray out = CrashRecordPolicy.retain(
                    p.getString("crashFacts", "[]"), null, now);
            SharedPreferences.Editor edit = p.edit();
            if (out.length() == 0) edit.remove("crashFacts");
            else edit.putString("crashFacts", out.toString());
            // A crashAt that is zero, in the future, or 30 or more days old clears the whole
            // crash-log group, loop counters included.
            if (!CrashRecordPolicy.fresh(p.getLong("crashAt", 0), now)) {
                edit.remove("crashlog").remove("crashAt").remove("crashLoop")
                        .remove("crashCount").remove("loopSafe");
            }
            // a stale minute must not suppress future exit facts;
            // 153722867280912 is Long.MAX_VALUE / 60000
            long oldExit = p.getLong("crashExitMinute", 0);
            // The range is checked before multiplying, so the millis value cannot wrap. A zero,
            // out-of-range or stale minute removes the marker, so exits can record the next exit.
            if (oldExit <= 0 || oldExit > 153722867280912L
                    || !CrashRecordPolicy.fresh(oldExit * 60_000L, now)) {
                edit.remove("crashExitMinute");
            }
            edit.commit();
        } catch (Throwable ignored) {}
    }

    /** Facts capture the exception classes (up to four causes) and up to
     *  twelve app, WebView, AndroidX or Chromium stack frames only;
     *  messages are never persisted. */
    static void java(Context c, Throwable error, Thread thread) {
        try {
            org.json.JSONObject r = base(c, "java_exception");
            String tn = thread == null ? "unknown" : thread.getName();
            // A name outside 1 to 64 letters, digits, underscores or hyphens becomes "other":
            // "main" is kept, but "pool-1 thread" is not, because of its space.
            r.put("thread", tn.matches("[A-Za-z0-9_-]{1,64}") ? tn : "other");
            org.json.JSONArray classes = new org.json.JSONArray();
            org.json.JSONArray frames = new org.json.JSONArray();
            // The identity set stops the walk at a cause already visited. If A's cause is B and
            // B's cause is A, each is recorded once.
            java.util.Set<Throwable> seen =
                    java.util.Collections.newSetFromMap(
                            new java.util.IdentityHashMap<Throwable, Boolean>());
            int hops = 0;
            // hops caps the walk at four throwables, the error itself included.
            for (Throwable t = error; t != null && hops < 4 && seen.add(t);
                    t = t.getCause(), hops++) {
                classes.put(t.getClass().getName());
                for (StackTraceElement frame : t.getStackTrace()) {
                    String cn = frame.getClassName();
                    if (!(cn.startsWith("com.privonex.ucturbo.")
                            || cn.startsWith("android.webkit.")
                            || cn.startsWith("androidx.")
                            || cn.startsWith("org.chromium.")))
                        continue;    // locality: never third-party page data
                    // The 12-frame cap is shared across the whole chain, so deeper causes add
                    // frames only if earlier ones left room.
                    if (frames.length() >= 12) continue;
                    frames.put(cn + "." + frame.getMethodName() + ":"
                            + frame.getLineNumber());
                }
            }
            r.put("exception_classes", classes);
            r.put("frames", frames);
            store(c, r);
        } catch (Throwable ignored) {}
    }

    /** Stores a fact for a WebView renderer process that went away. */
    static void renderer(Context c,
            android.webkit.RenderProcessGoneDetail d) {
        try {
            org.json.JSONObject r = base(c, "renderer_exit");
            r.put("did_crash", d.didCrash());
            r.put("priority", d.rendererPriorityAtExit());
            store(c, r);
        } catch (Throwable ignored) {}
    }

    static void exits(Context c) {
        // ApplicationExitInfo needs API 30, so earlier releases record nothing here.
        if (android.os.Build.VERSION.SDK_INT
                < android.os.Build.VERSION_CODES.R) return;
        try {
            android.app.ActivityManager activities = (android.app.ActivityManager)
                    c.getSystemService(Context.ACTIVITY_SERVICE);
            java.util.List<android.app.ApplicationExitInfo> items =
                    activities.getHistoricalProcessExitReasons(
                            c.getPackageName(), 0, 1);
            if (items.isEmpty()) return;
            android.app.ApplicationExitInfo exit = items.get(0);
            long minute = exit.getTimestamp() / 60_000L;
            SharedPreferences p = c.getSharedPreferences("uct", 0);
            // Dedup by minute: stored 2000 and an exit at minute 2000 returns here, so repeated
            // starts record one exit once.
            if (minute <= p.getLong("crashExitMinute", 0)) return;
            // The marker is saved before the fact, so a later failure in base or store still
            // prevents a retry for this exit.
            p.edit().putLong("crashExitMinute", minute).apply();
            org.json.JSONObject r = base(c, "process_exit");
            // base's current minute is replaced with the exit's, so retain ages this fact from
            // when the process exited.
            r.put("minute", minute);    // quantized; process identity absent
            r.put("reason", exit.getReason());
            r.put("importance", exit.getImportance());
            store(c, r);
        } catch (Throwable ignored) {}
    }
}
