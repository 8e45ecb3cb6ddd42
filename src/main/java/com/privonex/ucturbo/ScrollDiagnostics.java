/*
 * Runs a 20-second, local scroll-timing test on the current tab and keeps the resulting text
 * report in memory. screen() offers start, view and clear actions. start() checks the tab, hides
 * any page dialogs that are showing, records display and viewport details, then registers a
 * Choreographer frame callback on the UI thread and a window frame-metrics listener on its own
 * HandlerThread. stop() removes both sources, turns the collected samples into the report and
 * shows the hidden dialogs again. The epoch counter rises on every start and stop, so late
 * callbacks from an earlier run see a mismatch and do nothing.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.FrameMetrics;
import android.view.Window;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

final class ScrollDiagnostics {
    final MainActivity activity;
    /**
     * Holds exactly the dialogs that start hid, so that stop can show them again.
     */
    final java.util.ArrayList<Dialog> hidden = new java.util.ArrayList<>();
    /**
     * gaps holds nanosecond intervals between Choreographer frames, while totals and draws hold
     * FrameMetrics durations; each list is capped at 4096 samples.
     */
    final java.util.ArrayList<Long> gaps = new java.util.ArrayList<>();
    final java.util.ArrayList<Long> totals = new java.util.ArrayList<>();
    final java.util.ArrayList<Long> draws = new java.util.ArrayList<>();
    volatile boolean running;
    WebView target;
    /**
     * interval is the per-frame budget in nanoseconds, derived from the display refresh rate when
     * the run starts.
     */
    long last, start, interval;
    int frames, miss1, miss2, dropped;
    volatile long epoch;
    String report = "No scroll test recorded.", viewport = "Viewport metrics unavailable", baseline = "";
    HandlerThread worker;
    Window.OnFrameMetricsAvailableListener listener;

    final Choreographer.FrameCallback tick = new Choreographer.FrameCallback() {
        @Override public void doFrame(long now) {
            if (!running) return;
            // Ends the run as soon as the tab or page no longer qualifies, or the active WebView
            // differs from the one being measured.
            if (!eligible() || activity.tab().wv != target) { stop("Stopped: page/tab changed"); return; }
            // last is 0 on the first frame of a run, so that frame only sets the reference time
            // and records no gap.
            if (last > 0 && gaps.size() < 4096) {
                long gap = now - last; gaps.add(gap); frames++;
                // Example: at 60 Hz interval is 16,666,666 ns, so miss1 counts gaps over 25 ms and
                // miss2 counts gaps over about 41.7 ms.
                if (gap > interval * 1.5) miss1++;
                if (gap > interval * 2.5) miss2++;
            }
            last = now; Choreographer.getInstance().postFrameCallback(this);
        }
    };

    ScrollDiagnostics(MainActivity activity) { this.activity = activity; }

    boolean eligible() {
        // A run qualifies only for a normal, non-incognito, non-local tab on the host
        // site.example, with the activity alive, unlocked, not motion-paused and outside the
        // private world.
        return !activity.isDestroyed() && !activity.isFinishing() && !activity.motionPaused && !activity.lockShowing && !activity.tabs.isEmpty() && !activity.privateWorldActive
                && !activity.tab().incognito && !activity.tab().localDocument && activity.tab().wv != null && "site.example".equals(activity.hostOf(activity.tab().wv.getUrl()));
    }

    void screen() {
        // This guard is looser than eligible(), so the menu can open on other pages; start() then
        // reports why a run cannot begin.
        if (activity.motionPaused || activity.lockShowing || activity.tabs.isEmpty() || activity.privateWorldActive || activity.tab().incognito) return;
        LinearLayout b = activity.mbody(); Dialog d = activity.mpage("Scroll diagnostics", b);
        b.addView(activity.tv("Local 20-second test for site.example in normal browsing only. Records timing counts, viewport sizes, mode, text scale and WebView version. No page text, URLs, images, cookies or account data. Nothing is uploaded. Stops if you leave the app or change tabs/pages.", 13, activity.cText()));
        b.addView(activity.mrow("Start 20-second scroll test", running ? "Test is already running" : "Open site.example, wait for loading to finish, then start", () -> { d.dismiss(); start(); }));
        b.addView(activity.mrow("View last result", "Memory only; overwritten by next test", this::result));
        b.addView(activity.mrow("Clear result", "No file is stored", () -> { stop("Cleared"); report = "No scroll test recorded."; viewport = "Viewport metrics unavailable"; RabexToast.show(activity, "Result cleared", Toast.LENGTH_SHORT); }));
        d.show();
    }

    void start() {
        if (running) return;
        if (!eligible()) { RabexToast.show(activity, "Open site.example in a normal tab first", Toast.LENGTH_LONG); return; }
        if (!activity.tab().pageCompleted) { RabexToast.show(activity, "Wait for the page to finish loading first", Toast.LENGTH_LONG); return; }
        hidden.clear();
        // Only dialogs that are showing are hidden and recorded, so stop shows no dialog that was
        // closed beforehand.
        for (Dialog x : new java.util.ArrayList<>(activity.pageStack)) if (x.isShowing()) { x.hide(); hidden.add(x); }
        target = activity.tab().wv; last = 0; frames = dropped = miss1 = miss2 = 0; gaps.clear(); totals.clear(); draws.clear(); viewport = "Viewport metrics unavailable";
        float refresh = activity.getWindowManager().getDefaultDisplay().getRefreshRate();
        // Rates outside 30 to 240 Hz are treated as 60 Hz, which keeps interval within sensible
        // bounds.
        if (refresh < 30f || refresh > 240f) refresh = 60f;
        // run captures this start's epoch, so every async callback below can tell whether its run
        // is still current.
        interval = (long) (1_000_000_000d / refresh); start = SystemClock.elapsedRealtime(); running = true; long run = ++epoch;
        String host = activity.hostOf(target.getUrl());
        boolean desktop = activity.siteBool(host, "desktop", activity.sp.getBoolean("desktop", false));
        baseline = "Mode: " + (desktop ? "desktop" : "mobile") + "\nDisplay refresh: " + String.format(java.util.Locale.US, "%.1f Hz", refresh) + "\nText zoom: " + target.getSettings().getTextZoom() + "%\nHardware acceleration: " + target.isHardwareAccelerated();
        try { android.content.pm.PackageInfo p = WebView.getCurrentWebViewPackage(); baseline += "\nWebView: " + (p == null ? "unavailable" : p.versionName); } catch (Throwable ignored) {}
        target.evaluateJavascript("(function(){var v=window.visualViewport;return JSON.stringify({w:innerWidth,h:innerHeight,dw:document.documentElement.scrollWidth,dh:document.documentElement.scrollHeight,vw:v?v.width:0,vh:v?v.height:0,scale:v?v.scale:0,dpr:devicePixelRatio})})()", json -> {
            if (!running || run != epoch) return;
            try {
                // evaluateJavascript passes the result JSON-encoded, so the returned string
                // arrives quoted; JSONTokener unwraps it first, and JSONObject then parses the
                // inner text.
                org.json.JSONObject o = new org.json.JSONObject(String.valueOf(new org.json.JSONTokener(json).nextValue()));
                StringBuilder s = new StringBuilder();
                for (String k : new String[]{"w","h","dw","dh","vw","vh","scale","dpr"}) {
                    double n = o.getDouble(k);
                    // A missing key, or a non-finite, negative or huge value, discards the whole
                    // block and falls back to the unavailable text.
                    if (!Double.isFinite(n) || n < 0 || n > 100_000_000d) throw new Exception();
                    s.append(k).append(": ").append(String.format(java.util.Locale.US, "%.2f", n)).append('\n');
                }
                viewport = s.toString();
            } catch (Exception e) { viewport = "Viewport metrics unavailable"; }
        });
        try {
            worker = new HandlerThread("browser-local-frame-metrics"); worker.start();
            // This runs on the worker thread; locking on totals keeps totals, draws and dropped
            // consistent with stop, which reads them under the same lock.
            listener = (window, frameMetrics, dropCount) -> { synchronized (totals) { if (running && run == epoch) { if (totals.size() < 4096) { totals.add(frameMetrics.getMetric(FrameMetrics.TOTAL_DURATION)); draws.add(frameMetrics.getMetric(FrameMetrics.DRAW_DURATION)); } dropped += dropCount; } } };
            // If registration throws, stop tears down the partly started run before start returns.
            activity.getWindow().addOnFrameMetricsAvailableListener(listener, new Handler(worker.getLooper()));
        } catch (Throwable t) { stop("Window timing unavailable"); RabexToast.show(activity, "Window timing unavailable on this device", Toast.LENGTH_LONG); return; }
        Choreographer.getInstance().postFrameCallback(tick);
        // Because of the epoch check, this timer does nothing once the run has stopped or a newer
        // run has begun.
        activity.ui.postDelayed(() -> { if (running && run == epoch) stop("20-second window complete"); }, 20_000L);
        RabexToast.show(activity, "Scroll now for 20 seconds. Then open Diagnostics > Scroll diagnostics > View last result.", Toast.LENGTH_LONG);
    }

    static String stats(java.util.ArrayList<Long> values) {
        if (values.isEmpty()) return "no samples";
        java.util.ArrayList<Long> c = new java.util.ArrayList<>(values); java.util.Collections.sort(c);
        // Example: with 100 sorted samples, the median uses index 50, p95 uses ceil(95)-1 = 94 and
        // max uses 99; a single sample gives index 0 for all three.
        return String.format(java.util.Locale.US, "median %.2f ms / p95 %.2f ms / max %.2f ms", c.get(c.size()/2)/1_000_000.0, c.get(Math.min(c.size()-1,(int)Math.ceil(c.size()*0.95)-1))/1_000_000.0, c.get(c.size()-1)/1_000_000.0);
    }

    void stop(String reason) {
        // Bumping epoch here invalidates the pending viewport script result, any queued
        // frame-metrics reports and the 20-second timer.
        if (!running) return; running = false; epoch++; Choreographer.getInstance().removeFrameCallback(tick);
        if (listener != null) { try { activity.getWindow().removeOnFrameMetricsAvailableListener(listener); } catch (Throwable ignored) {} listener = null; }
        // quitSafely lets metric reports already queued on the worker finish; the epoch check
        // makes them ignore this run.
        if (worker != null) { worker.quitSafely(); worker = null; }
        String extra;
        synchronized (totals) { extra = "\nWindow frames: " + totals.size() + " / dropped reports: " + dropped + "\nWindow total: " + stats(totals) + "\nWindow draw: " + stats(draws); }
        report = "Browser " + activity.verName() + " local scroll metrics\n" + reason + "\nElapsed: " + (SystemClock.elapsedRealtime()-start) + " ms\n" + baseline + "\nUI frame intervals: " + frames + "\n" + stats(gaps) + "\nUI callback gaps >1.5x start-rate budget: " + miss1 + "\nUI callback gaps >2.5x start-rate budget: " + miss2 + extra + "\nViewport at start (CSS px):\n" + viewport + "\nThese are app UI/window timings, NOT renderer GPU/raster timing, page FPS or a Chrome benchmark. Test collection adds some overhead. No automatic smooth/fixed verdict.";
        target = null;
        // Hidden dialogs are shown again only while the activity is usable, unlocked, not
        // motion-paused and outside the private world; otherwise they are simply dropped from the
        // list.
        if (!activity.motionPaused && !activity.lockShowing && !activity.isDestroyed() && !activity.isFinishing() && !activity.privateWorldActive) for (Dialog x : hidden) try { x.show(); } catch (Throwable ignored) {}
        hidden.clear();
    }

    void result() {
        // While a run is active the report still holds the previous run, so viewing is refused
        // until stop replaces it.
        if (running) { RabexToast.show(activity, "Wait until the 20-second test finishes", Toast.LENGTH_SHORT); return; }
        LinearLayout b = activity.mbody(); Dialog d = activity.mpage("Scroll test result", b);
        b.addView(activity.tv(report, 12, activity.cText()));
        b.addView(activity.mrow("Copy metrics", "You choose whether to send this text", () -> { ((ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Browser scroll metrics", report)); RabexToast.show(activity, "Metrics copied", Toast.LENGTH_SHORT); }));
        d.show();
    }
}
