/*
 * Keeps a short, memory-only log of taps, navigations and page starts in the current tab during a
 * 60-second capture, then turns it into a text report. The menu from screen offers start, view and
 * clear. start checks eligibility, records a baseline and arms a timer. touch, nav and page append
 * only while running, and stop freezes the log into report, which result shows or copies. Reads
 * and writes of events inside start, add and stop hold its lock, and running and epoch are
 * volatile.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayDeque;

// Bounded, memory-only capture of tap and navigation events for a normal tab.
// Only hosts are recorded; nothing is persisted or uploaded.
final class TapDiagnostics {
    final MainActivity activity;
    final ArrayDeque<String> events = new ArrayDeque<>();
    volatile boolean running;
    /**
     * Bumped by each start and stop so a timer armed by an earlier capture can tell it is stale.
     */
    volatile long epoch;
    /**
     * Holds elapsedRealtime at capture start; event timestamps and the report's elapsed time are
     * measured from it.
     */
    long start;
    String report = "No tap capture recorded.";
    String baseline = "";

    TapDiagnostics(MainActivity activity) { this.activity = activity; }

    /**
     * Requires a live, unlocked activity with at least one tab whose current tab is not private,
     * incognito or a local document, and whose WebView shows a URL starting with http, which also
     * covers https.
     */
    boolean eligible() {
        return !activity.isDestroyed() && !activity.isFinishing() && !activity.motionPaused
            && !activity.lockShowing && !activity.tabs.isEmpty()
            && !activity.privateWorldActive && !activity.tab().incognito
            && !activity.tab().localDocument && activity.tab().wv != null
            && activity.tab().wv.getUrl() != null && activity.tab().wv.getUrl().startsWith("http");
    }

    void screen() {
        // The menu needs only a non-private, unlocked state; the stricter page checks are left to
        // start, which reports a failure in a toast.
        if (activity.motionPaused || activity.lockShowing || activity.tabs.isEmpty()
                || activity.privateWorldActive || activity.tab().incognito) return;
        LinearLayout p = activity.mbody();
        Dialog d = activity.mpage("Tap diagnostics", p);
        p.addView(activity.tv("Local 60-second capture for the failing search-result tap. Records tap positions, hit types, link hosts and navigation decisions. No full URLs, page text, images, cookies or account data. Nothing is uploaded. Stops if you leave the app or change tabs.", 13f, activity.cText()));
        p.addView(activity.mrow("Start 60-second tap capture", running
                ? "Capture is already running" : "Open the search results page first, then start and reproduce the failing tap",
                () -> { d.dismiss(); start(); }));
        p.addView(activity.mrow("View last result", "Memory only; overwritten by next capture", this::result));
        p.addView(activity.mrow("Clear result", "No file is stored", () -> {
            // Stopping first writes a Cleared report, which is then replaced by the default text,
            // so nothing from the old capture remains viewable.
            stop("Cleared"); events.clear(); report = "No tap capture recorded.";
            RabexToast.show(activity, "Result cleared", Toast.LENGTH_SHORT);
        }));
        d.show();
    }

    void start() {
        if (running) return;
        if (!eligible()) { RabexToast.show(activity, "Open a normal webpage in a normal tab first", Toast.LENGTH_LONG); return; }
        WebView w = activity.tab().wv;
        synchronized (events) { events.clear(); }
        report = "No tap capture recorded.";
        String host = activity.hostOf(w.getUrl());
        // The baseline is fixed at start and copied into the report, so setting changes made
        // during the capture do not show.
        baseline = "Page host at start: " + (host == null || host.isEmpty() ? "-" : host)
                + "\nMode: " + (activity.siteBool(host, "desktop", activity.sp.getBoolean("desktop", false)) ? "desktop" : "mobile")
                + "\nText zoom: " + w.getSettings().getTextZoom() + "%"
                + "\nEdge gestures: " + (activity.sp.getBoolean("gestures", true) ? "on" : "off");
        try { PackageInfo p = android.webkit.WebView.getCurrentWebViewPackage();
              // Throwable is caught so a missing WebView provider only drops the WebView line
              // instead of aborting the start.
              baseline += "\nWebView: " + (p == null ? "unavailable" : p.versionName); } catch (Throwable ignored) {}
        start = SystemClock.elapsedRealtime(); running = true;
        long e = ++epoch;
        // Example: capture A gets e=1; stopping it bumps epoch to 2 and a new capture B makes it
        // 3, so A's timer sees 1 != 3 and leaves B running until B's own timer fires.
        activity.ui.postDelayed(() -> { if (running && e == epoch) stop("60-second window complete"); }, 60_000L);
        RabexToast.show(activity, "Reproduce the failing tap within 60 seconds. Then open About > Tap diagnostics > View last result.", Toast.LENGTH_LONG);
    }

    /**
     * Maps a hit-test type to a short label; types without a case appear as type- followed by the
     * number.
     */
    static String hitName(int t) {
        switch (t) {
            case android.webkit.WebView.HitTestResult.EDIT_TEXT_TYPE: return "text-field";
            case android.webkit.WebView.HitTestResult.EMAIL_TYPE: return "email";
            case android.webkit.WebView.HitTestResult.GEO_TYPE: return "geo";
            case android.webkit.WebView.HitTestResult.IMAGE_TYPE: return "image";
            case android.webkit.WebView.HitTestResult.SRC_ANCHOR_TYPE: return "link";
            case android.webkit.WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: return "image-link";
            case android.webkit.WebView.HitTestResult.PHONE_TYPE: return "phone";
            case android.webkit.WebView.HitTestResult.UNKNOWN_TYPE: return "unknown";
            default: return "type-" + t;
        }
    }

    void add(String message) {
        long t = SystemClock.elapsedRealtime() - start;
        synchronized (events) {
            // Caps the log at 200 lines by dropping the oldest, so a long burst keeps only its
            // latest part.
            if (events.size() >= 200) events.pollFirst();
            events.addLast(t + " ms  " + message);
        }
    }

    // Records one tap with its hit type and the linked host, if any.
    void touch(float x, float y, WebView w) {
        if (!running) return;
        try {
            WebView.HitTestResult r = w.getHitTestResult();
            String host = "-";
            // For links and images the extra is a URL, reduced here to its host; an extra that
            // yields no host leaves host as -.
            String extra = r == null ? null : r.getExtra();
            if (extra != null && !extra.isEmpty()) {
                String h = activity.hostOf(extra);
                if (h != null && !h.isEmpty()) host = h;
            }
            add("tap x=" + Math.round(x) + " y=" + Math.round(y)
                    + " hit=" + (r == null ? "unavailable" : hitName(r.getType()))
                    + " host=" + host);
        } catch (Throwable t) { add("tap x=" + Math.round(x) + " y=" + Math.round(y) + " hit=unavailable"); }
    }

    void nav(String action, String url, boolean main, boolean gesture) {
        if (!running) return;
        String host = "-";
        try { host = activity.hostOf(url); } catch (Throwable ignored) {}
        add("nav " + action + " main=" + main + " gesture=" + gesture
                + " host=" + (host == null || host.isEmpty() ? "-" : host));
    }

    void page(String url) {
        if (!running) return;
        String host = "-";
        try { host = activity.hostOf(url); } catch (Throwable ignored) {}
        add("page started host=" + (host == null || host.isEmpty() ? "-" : host));
    }

    void stop(String reason) {
        if (!running) return;
        // Clearing running first stops further appends, and bumping epoch disarms the pending
        // 60-second timer.
        running = false; epoch++;
        StringBuilder b = new StringBuilder();
        int n;
        synchronized (events) { n = events.size(); for (String e : events) b.append(e).append('\n'); }
        report = "RABEX " + activity.verName() + " local tap capture\n" + reason
                + "\nElapsed: " + (SystemClock.elapsedRealtime() - start) + " ms\n"
                + baseline + "\nEvents (oldest first, " + n + "):\n"
                + (n == 0 ? "none recorded\n" : b.toString())
                + "\nHosts only; no full URLs or page content. Capture adds minor overhead.";
    }

    void result() {
        // Viewing is refused while a capture runs, so the dialog never shows the previous
        // capture's report as if it were current.
        if (running) { RabexToast.show(activity, "Wait until the 60-second capture finishes", Toast.LENGTH_SHORT); return; }
        LinearLayout p = activity.mbody();
        Dialog d = activity.mpage("Tap capture result", p);
        p.addView(activity.tv(report, 12f, activity.cText()));
        p.addView(activity.mrow("Copy capture", "You choose whether to send this text", () -> {
            ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("RABEX tap capture", report));
            RabexToast.show(activity, "Capture copied", Toast.LENGTH_SHORT);
        }));
        d.show();
    }
}
