/*
 * Tracks the active network and the timing of ordinary page loads, and feeds both into a shared
 * NetworkEvidence record that decides whether conserve mode applies. start() and finish() bracket
 * one main-frame load per tab. start stamps a time and a fresh epoch number, and finish turns the
 * elapsed time into a load sample. finish also asks the page for NavigationTiming values, which
 * are kept only if the same epoch and URL are still current. sample() runs first in both and drops
 * every in-flight stamp when the network description changes; resume() and pause() add and remove
 * the connectivity callback.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Objects;

final class NetworkCenter {
    static final String MODE = "netAdaptive", IMAGES = "netAdaptiveImages";
    final MainActivity activity;
    final NetworkEvidence evidence = new NetworkEvidence();
    /**
     * Load start times, keyed by tab identity rather than equals().
     */
    final IdentityHashMap<MainActivity.Tab, Long> started = new IdentityHashMap<>();
    /**
     * Per-tab load number, used to ignore a late script result that belongs to an earlier load in
     * the same tab.
     */
    final IdentityHashMap<MainActivity.Tab, Integer> epochs = new IdentityHashMap<>();
    /**
     * Baseline so that now() counts milliseconds since this object was built.
     */
    final long origin = SystemClock.elapsedRealtime();
    ConnectivityManager cm;
    ConnectivityManager.NetworkCallback callback;
    Network previousNetwork;
    /**
     * Counts changes of the Network object and is appended to the snapshot text, so switching
     * between two networks with identical capabilities still counts as a change.
     */
    int networkGeneration;
    int sequence;

    NetworkCenter(MainActivity activity) {
        this.activity = activity;
        cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    long now() {
        return SystemClock.elapsedRealtime() - origin;
    }

    /**
     * A tab counts as normal only when the browser is visible and the tab is neither incognito nor
     * a local document.
     */
    boolean normal(MainActivity.Tab tab) {
        return visible() && tab != null && !tab.incognito && !tab.localDocument && !activity.privateWorldActive
                && !activity.lockShowing;
    }

    boolean visible() {
        // The tabs.isEmpty() check must come before tab() so that tab() is never called with no
        // tabs open.
        return !activity.motionPaused && !activity.lockShowing && !activity.privateWorldActive
                && !activity.tabs.isEmpty() && !activity.tab().incognito;
    }

    String snapshot() {
        try {
            Network n = cm == null ? null : cm.getActiveNetwork();
            NetworkCapabilities c = n == null ? null : cm.getNetworkCapabilities(n);
            if (c == null) return "No active network";
            // Transports are tested in the order Wi-Fi, cellular, Ethernet, so a network that
            // reports both Wi-Fi and cellular reads as "Wi-Fi".
            String type = c.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi"
                    : c.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "Mobile"
                    : c.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "Ethernet" : "Other";
            if (c.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) type += " + system VPN";
            return type + " | Internet capability: " + c.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    + " | validated: " + c.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    + " | captive portal: " + c.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
                    + " | metered: " + cm.isActiveNetworkMetered();
        } catch (Exception ignored) {
            return "Network status unavailable";
        }
    }

    /**
     * Does nothing while the browser is hidden, so no samples cover background or private periods.
     */
    void sample() {
        if (!visible()) return;
        try {
            Network network = cm == null ? null : cm.getActiveNetwork();
            // Objects.equals treats "no network" (null) as a value, so losing the network also
            // increments the count.
            if (!Objects.equals(network, previousNetwork)) { networkGeneration++; previousNetwork = network; }
            String snapshot = snapshot() + " | observed connection #" + networkGeneration;
            // A changed description clears all load stamps, so loads begun on the previous network
            // are never measured, and data usage tracking is told about the switch.
            if (!snapshot.equals(evidence.network)) {
                started.clear(); epochs.clear();
                if (activity.dataUsageCenter != null) activity.dataUsageCenter.transition();
            }
            // NetworkEvidence ignores an identical string and resets its slow-run counters on a
            // real change.
            evidence.network(snapshot, now());
        } catch (Exception ignored) { evidence.network("Network status unavailable", now()); }
    }

    void resume() {
        sample();
        // Registers the callback only once; a failed registration leaves callback null so that the
        // next resume tries again.
        if (callback != null || cm == null) return;
        callback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) { update(); }
            @Override public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) { update(); }
            @Override public void onLost(Network network) { update(); }
            // The callbacks run off the UI thread, so the work is posted to the UI handler and
            // visibility is checked again when it runs.
            void update() { activity.ui.post(() -> { if (visible()) sample(); }); }
        };
        try { cm.registerDefaultNetworkCallback(callback); } catch (Exception ignored) { callback = null; }
    }

    void pause() {
        // Clears the slow state and its timestamp, so adaptive() stays false after a resume until
        // two new slow loads arrive.
        evidence.slow = false; evidence.fastRuns = 0; evidence.slowRuns = 0; evidence.lastSample = -1L;
        if (callback != null && cm != null) {
            try { cm.unregisterNetworkCallback(callback); } catch (Exception ignored) {}
        }
        callback = null;
        // Loads that span a pause are discarded.
        started.clear(); epochs.clear();
    }

    void start(MainActivity.Tab tab, WebView web, String requested) {
        // A non-normal tab or a non-http(s) URL removes any earlier stamp, so the matching
        // finish() records nothing.
        if (!normal(tab) || requested == null
                || (!requested.startsWith("https://") && !requested.startsWith("http://"))) {
            started.remove(tab); epochs.remove(tab); return;
        }
        sample();
        // Caps both maps at 200 entries; reaching the cap discards every in-flight load, not just
        // the oldest.
        if (started.size() >= 200 || epochs.size() >= 200) { started.clear(); epochs.clear(); }
        started.put(tab, now()); epochs.put(tab, ++sequence);
    }

    void finish(MainActivity.Tab tab, WebView web, String finished) {
        // Sampling first means a network change since start() has already cleared the stamps, and
        // the load is dropped.
        sample();
        // The start stamp is removed even if the checks below fail, so each load is counted at
        // most once. The epoch stays in place for the asynchronous check.
        Long begin = started.remove(tab); Integer epoch = epochs.get(tab);
        // A WebView that is no longer attached to this tab cannot report a sample.
        if (!normal(tab) || begin == null || epoch == null || !activity.tabs.contains(tab)
                || tab.wv != web) return;
        // Example: a start at 1000 ms and a finish at 10500 ms give a 9500 ms sample, which counts
        // as a slow run.
        evidence.loaded(now() - begin, now());
        // Clears the previous page's timings, so the dialog shows them as unavailable until this
        // page's values arrive.
        evidence.timing(-1, -1, -1);
        final int exact = epoch;
        try {
            // The script returns a JSON string of DNS time, connect time and loadEventEnd, or an
            // empty string if NavigationTiming is missing or throws.
            web.evaluateJavascript("(function(){try{var n=performance.getEntriesByType('navigation')[0];"
                    + "if(!n)return '';return JSON.stringify([n.domainLookupEnd-n.domainLookupStart,"
                    + "n.connectEnd-n.connectStart,n.loadEventEnd]);}catch(e){return '';}})()", r -> {
                            // A newer start() would change the epoch and a network change would
                            // remove it. Navigating elsewhere changes tab.url. Any of these makes
                            // the result stale, so it is dropped.
                            if (!normal(tab) || !activity.tabs.contains(tab) || tab.wv != web
                            || !epochs.containsKey(tab) || epochs.get(tab) != exact
                            || finished == null || !finished.equals(tab.url)) return;
                        try {
                            // evaluateJavascript delivers a string result as a quoted JSON
                            // literal. Wrapping it in brackets and reading element 0 unquotes it
                            // before it is parsed as an array. An empty result fails to parse and
                            // marks all three timings unavailable.
                            String clean = new org.json.JSONArray("[" + r + "]").optString(0, "");
                            org.json.JSONArray values = new org.json.JSONArray(clean);
                            // A missing entry defaults to -1, and valid() also maps zero, negative
                            // or over-600000 values to -1.
                            evidence.timing(values.optDouble(0, -1), values.optDouble(1, -1), values.optDouble(2, -1));
                        } catch (Exception ignored) { evidence.timing(-1, -1, -1); }
                    });
        } catch (Exception ignored) { evidence.timing(-1, -1, -1); }
    }

    void failed(MainActivity.Tab tab, int code) {
        // A failed load never becomes a timing sample; only normal tabs add to the failure count.
        started.remove(tab); epochs.remove(tab);
        if (normal(tab)) evidence.failure(code);
    }

    /**
     * Requires both the user's opt-in and fresh slow-load evidence.
     */
    boolean active() { return activity.sp.getBoolean(MODE, false) && evidence.adaptive(now()); }

    void apply(MainActivity.Tab tab, WebView web, String url) {
        if (!normal(tab) || web == null || !active()) return;
        // A bandwidth state must not override an explicit per-site/domain choice.
        if (activity.sites.optJSONObject(activity.hostOf(url)) == null
                || !activity.sites.optJSONObject(activity.hostOf(url)).has("noAutoplay"))
            if (!DataSaver.hasSiteChoice(activity, DataSaver.host(url), "auto")) {
                // The injected script wraps HTMLMediaElement.play. A video that tries to play more
                // than 1500 ms after the last touch, pointer, mouse, key or click input is paused
                // and rejected with NotAllowedError. The script also strips autoplay and sets
                // preload to none once per video. A MutationObserver repeats this for added videos
                // and for changes to the autoplay attribute. The __rbxNoAuto flag stops a second
                // install in the same document.
                web.getSettings().setMediaPlaybackRequiresUserGesture(true);
                web.evaluateJavascript("(function(){if(window.__rbxNoAuto)return;window.__rbxNoAuto=1;var last=0;"
                        + "function g(){last=Date.now()}['touchstart','pointerdown','mousedown','keydown','click'].forEach(function(e){addEventListener(e,g,true)});"
                        + "var P=HTMLMediaElement.prototype.play;HTMLMediaElement.prototype.play=function(){if(this.tagName==='VIDEO'&&Date.now()-last>1500){try{this.pause()}catch(e){}return Promise.reject(new DOMException('Autoplay blocked by RABEX data saver','NotAllowedError'))}return P.apply(this,arguments)};"
                        + "function fix(v){if(v.tagName!=='VIDEO')return;if(v.autoplay)v.autoplay=false;v.removeAttribute('autoplay');if(v.preload!=='none'&&!v.dataset.rbxP){v.dataset.rbxP=1;v.preload='none'}if(!v.paused&&Date.now()-last>1500){try{v.pause()}catch(e){}}}"
                        + "function scan(){document.querySelectorAll('video').forEach(fix)}scan();new MutationObserver(scan).observe(document.documentElement,{childList:true,subtree:true,attributes:true,attributeFilter:['autoplay']});"
                        + "document.addEventListener('play',function(e){fix(e.target)},true);})()", null);
            }
        // Image suppression needs its own preference, and applies only when there is neither a
        // per-site "images" entry nor a Data Saver "img" choice.
        if (activity.sp.getBoolean(IMAGES, false)
                && (activity.sites.optJSONObject(activity.hostOf(url)) == null
                || !activity.sites.optJSONObject(activity.hostOf(url)).has("images"))
                && !DataSaver.hasSiteChoice(activity, DataSaver.host(url), "img")) {
            web.getSettings().setLoadsImagesAutomatically(false);
            web.getSettings().setBlockNetworkImage(true);
        }
        // Runs whenever conserve mode is active, even when a site choice skipped the steps above.
        // It removes prefetch, preload, preconnect and dns-prefetch links, and sets preload to
        // none on audio and video.
        web.evaluateJavascript("(function(){document.querySelectorAll('link[rel=prefetch],link[rel=preload],link[rel=preconnect],link[rel=dns-prefetch]').forEach(function(n){n.remove()});document.querySelectorAll('video,audio').forEach(function(n){n.preload='none'});})()", null);
    }

    void show() {
        if (!visible()) { RabexToast.show(activity,
                "Network Center is available in normal browsing only", Toast.LENGTH_SHORT); return; }
        sample();
        LinearLayout body = activity.mbody();
        Dialog dialog = activity.mpage("Network Center", body);
        TextView status = activity.tv("", 13, activity.cText());
        body.addView(status);
        // Samples again and rebuilds the whole text; the mode buttons reuse it so the status shows
        // the new preference at once.
        Runnable refresh = () -> {
            sample();
            StringBuilder text = new StringBuilder(snapshot()).append("\n\n");
            text.append("Normal-session page callbacks: ").append(evidence.loads).append("\n");
            text.append("Latest callback elapsed: ").append(evidence.lastPage < 0 ? "Unavailable"
                    : evidence.lastPage + " ms").append("\n");
            text.append("Main-frame failures: ").append(evidence.failures).append("\n");
            text.append("Latest failure: ").append(evidence.lastFailure).append("\n");
            text.append("Observed status transitions: ").append(evidence.transitions).append("\n\n");
            text.append("Page-reported NavigationTiming (not an independent probe):\n");
            text.append("DNS: ").append(metric(evidence.dns)).append("\n");
            text.append("Connection incl. TLS: ").append(metric(evidence.connect)).append("\n");
            text.append("Load event: ").append(metric(evidence.page)).append("\n");
            text.append("Zero/unavailable/reused timings are not treated as measured latency. ")
                    .append("Page scripts can modify these values; not used for adaptation.\n\n");
            // Example: 12.34 Mbps, 5000000 bytes and a 180 ms response recorded 65 s ago show as
            // "12.3 Mbps, 5000000 bytes, HTTP response 180 ms, 65s ago".
            text.append("Last explicit speed test: ").append(evidence.lastProbe < 0 ? "None this session"
                    : String.format(Locale.US, "%.1f Mbps, %d bytes, HTTP response %d ms, %ds ago",
                    evidence.probeMbps, evidence.probeBytes, evidence.probeResponse,
                    (now() - evidence.lastProbe) / 1000L)).append("\n");
            text.append("HTTP response is not ICMP ping. Download Details shows current per-file ")
                    .append("rates and policy caps.\n\n");
            // There are three states: off, opted in without fresh slow evidence (Monitoring), or
            // opted in and conserving.
            text.append("Adaptive mode: ").append(activity.sp.getBoolean(MODE, false)
                    ? active() ? "Conserve (repeated slow page callbacks)" : "Monitoring"
                    : "OFF / normal override").append("\n");
            text.append("Callback duration includes server, rendering and page content, not just ")
                    .append("network. Two loads >=8s activate on the next navigation; three <=3s recover; ")
                    .append("stale after 5 min; status changes reset. No speed or radio quality is inferred.\n\n");
            text.append("Observed events (max 20, process-only, foreground normal mode; ")
                    .append("background/private gaps are not monitored):");
            for (String event : evidence.events) text.append("\n").append(event);
            status.setText(text.toString());
        };
        refresh.run();
        body.addView(activity.mrow("Refresh status", null, refresh));
        body.addView(activity.mrow("Adaptive behavior", "Optional; current document may need reload", () ->
                PlainPopupCard.present(activity, activity.ab(), "Adaptive network behavior",
                        "Uses normal-page callback times only, not a bandwidth test. Conserve removes optional "
                                + "preload hints and requires media gestures, with page-script limitations. Image "
                                + "suppression needs a separate choice. Normal override restores on next "
                                + "navigation/reload; existing Data Saver/site policies still apply.")
                        .setPositiveButton("Enable", (d, w) -> {
                            activity.sp.edit().putBoolean(MODE, true).apply(); refresh.run();
                        })
                        .setNeutralButton("Normal override", (d, w) -> {
                            activity.sp.edit().putBoolean(MODE, false).apply(); refresh.run();
                        })
                        .setNegativeButton("Cancel", null)
                        .show()));
        // Only stores the preference; apply() reads it on the next navigation.
        body.addView(activity.mtog("Allow adaptive image suppression",
                "Only without an explicit per-site image rule; next navigation/reload",
                activity.sp.getBoolean(IMAGES, false),
                (v, on) -> activity.sp.edit().putBoolean(IMAGES, on).apply()));
        body.addView(activity.mrow("Open existing Speed Test", "No request until you tap GO; data charges may apply", () -> {
            dialog.dismiss(); activity.toolSpeed();
        }));
        body.addView(activity.mrow("Download manager / Details",
                "Per-download speed, connection and policy diagnostics", () -> {
                    dialog.dismiss(); activity.showHub(0);
                }));
        dialog.show();
    }

    /**
     * Negative values are the shared "unavailable" marker, so -1 prints as "Unavailable" and
     * 12.345 prints as "12.3 ms".
     */
    static String metric(double value) {
        return value < 0 ? "Unavailable" : String.format(Locale.US, "%.1f ms", value);
    }
}
