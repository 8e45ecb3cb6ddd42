/*
 * Runs one page load and media scan in the current tab. start posts check on the UI handler, and
 * while the shared VdResolveState is LOADING or SCANNING, check reschedules itself every 500 ms
 * through next. Each pass verifies the activity and tab context, the deadline from state.begin,
 * and that the tab URL still matches the target. Once the page has completed, it evaluates a scan
 * script whose JSON result is parsed into DetectedMedia items and passed to state.result. When
 * state.result accepts, Result.ready is called; otherwise polling continues until cancel or
 * unavailable ends the run.
 */
package com.privonex.ucturbo;

import android.os.SystemClock;
import android.webkit.WebView;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Owns one fixed-budget page navigation and media scan in the current tab.
 */
final class VdPageResolver {
    /**
     * Receives either the scanned items, with the tab, web view, permission epoch, page URL and
     * user agent captured when the scan began, or one failure message.
     */
    interface Result {
        void ready(List<DetectedMedia.Item> items, MainActivity.Tab tab, WebView web,
                   long epoch, String page, String userAgent);
        void unavailable(String message);
    }

    final VdResolveState state = new VdResolveState();
    final MainActivity activity;
    final MainActivity.Tab tab;
    final WebView web;
    final VdPageTarget target;
    final BooleanSupplier attached;
    final Result result;
    final Runnable poll;
    /**
     * Identifies this run to state; it is passed to every navigation, beginScan and result call.
     */
    final long token;
    /**
     * completedScans selects the timeout message and status wording. readiness keeps the last
     * state reported by a post-page script.
     */
    int completedScans;
    /**
     * Starts at -1 so that the first pass always publishes a countdown.
     */
    int lastSeconds = -1;
    String readiness = "absent";

    VdPageResolver(MainActivity a, MainActivity.Tab t, String pageUrl,
                   BooleanSupplier contextAttached, Result r) {
        activity = a; tab = t; web = t.wv;
        target = new VdPageTarget(pageUrl);
        attached = contextAttached; result = r;
        token = state.begin(pageUrl, now());
        poll = this::check;
    }

    static long now() { return SystemClock.elapsedRealtime(); }

    /**
     * Any false result makes check cancel silently, without calling Result. The tab must still be
     * listed and selected and keep the same WebView, and the activity must not be locked, paused,
     * in a private world or finishing.
     */
    boolean context() {
        return !activity.isDestroyed() && !activity.isFinishing() &&
            !activity.lockShowing && !activity.motionPaused && !activity.privateWorldActive &&
            !tab.incognito && activity.tabs.contains(tab) && !activity.tabs.isEmpty() &&
            activity.tab() == tab && tab.wv == web && web != null && attached.getAsBoolean();
    }

    void start() { activity.ui.post(poll); }
    void cancel() { state.cancel(); activity.ui.removeCallbacks(poll); }
    /**
     * The first terminal stage wins: after CANCELED, READY or UNAVAILABLE, later calls do nothing,
     * so this path reports at most one failure.
     */
    void unavailable(String message) {
        if (state.stage == VdResolveState.Stage.CANCELED ||
            state.stage == VdResolveState.Stage.READY ||
            state.stage == VdResolveState.Stage.UNAVAILABLE) return;
        state.stage = VdResolveState.Stage.UNAVAILABLE;
        state.scanning = false;
        activity.ui.removeCallbacks(poll);
        if (context()) result.unavailable(message);
    }

    /**
     * Removing the pending poll before posting keeps at most one poll queued.
     */
    void next() {
        activity.ui.removeCallbacks(poll);
        if (state.stage == VdResolveState.Stage.LOADING ||
            state.stage == VdResolveState.Stage.SCANNING) activity.ui.postDelayed(poll, 500);
    }

    boolean active() {
        return state.stage == VdResolveState.Stage.LOADING ||
            state.stage == VdResolveState.Stage.SCANNING;
    }

    void check() {
        if (!active()) return;
        if (!context()) { cancel(); return; }
        // With no completed scan, the message says the page never finished. With scans, a generic
        // page gets a no-media message and a post page gets one that includes readiness.
        if (now() >= state.deadline) {
            unavailable(completedScans > 0 ? target.instagramCode.isEmpty() ?
                "Source page exposed no supported media within 30 seconds. Nothing downloaded." :
                "No supported media within 30 seconds (" + readiness +
                    "). Nothing downloaded."
                : "Source page did not finish within 30 seconds. Nothing downloaded.");
            return;
        }
        // Rounds the remaining time up to whole seconds, with a minimum of 1: 1500 ms left gives
        // (1500 + 999) / 1000 = 2.
        int seconds = (int) Math.max(1, (state.deadline - now() + 999) / 1000);
        if (seconds != lastSeconds) {
            lastSeconds = seconds;
            // The status text goes out only when the second count changes and this resolver is the
            // paste screen's in-place resolver.
            if (activity.vdPaste().inPlace == this && activity.vdPaste().inPlaceStatus != null) {
                activity.vdPaste().inPlaceStatus.accept((completedScans > 0 ?
                    "Checking page media. " : "Waiting for source page. ") + "Up to " + seconds +
                    " seconds left. Nothing downloaded.");
            }
        }
        // Reapplied on every pass so that media on the scanned page cannot start without a user
        // gesture.
        web.getSettings().setMediaPlaybackRequiresUserGesture(true);
        String url = tab.url;
        // A completed page at a non-matching URL other than about:blank ends the run. A page still
        // loading, or about:blank, keeps the poll going.
        if (!target.matches(url)) {
            if (tab.pageCompleted && !"about:blank".equals(url)) {
                unavailable("The source opened another page or requires sign-in. No download created.");
            } else next();
            return;
        }
        // Records a move to a different URL that still matches the target, such as a post URL with
        // another host or query.
        if (!url.equals(state.page)) state.navigation(token, url);
        if (!tab.pageCompleted) { next(); return; }
        // The epoch and user agent are captured before the script runs, so the callback can detect
        // a permission change and report the agent in effect at scan time.
        long epoch = tab.permissionEpoch;
        String originAgent = web.getSettings().getUserAgentString();
        // next() is scheduled even when no scan starts, so deadline checks keep running while a
        // script is still pending. A false beginScan means this pass launches nothing.
        boolean started = state.beginScan(token, now(), true, true, true);
        next();
        if (!started) return;
        // The generic script collects up to 80 items from the first 200 video or audio elements
        // and the first 1000 source or link elements ending in a media extension. It keeps only
        // http or https URLs without credentials, removes duplicates, and caps each item at 40
        // options and the URL budget at about 240000 characters. Post pages use
        // VdInstagramUi.REPORT instead.
        String script = target.instagramCode.isEmpty() ? "(function(){\nvar out=[],seen=new Set(),max=80,budget=0;\nfunction good(s){try{var u=new URL(s,document.baseURI);return " +
            "/^(https?:)$/.test(u.protocol)&&!u.username&&!u.password?u.href:''}catch(e){return ''}}\n" +
            "function add(item,s,mime,label,kind,w,h,loaded){s=good(s);if(!s||s.length>8192||seen.has(s)||item.options.length>=40||" +
            "budget+s.length+200>240000)return;budget+=s.length+200;seen.add(s);item.options.push({url:s,mime:(mime||'')." +
            "slice(0,100),label:(label||'').slice(0,80),kind:kind,width:w||0,height:h||0,loaded:!!loaded})}\n" +
            "Array.prototype.slice.call(document.querySelectorAll('video,audio'),0,200).forEach(function(e,index){" +
            "if(out.length>=max)return;var kind=e.tagName.toLowerCase(),item={title:(e.getAttribute('aria-label')||e.title||" +
            "((document.title||'Media')+' - '+kind+' '+(index+1))).slice(0,160),poster:(e.poster||'').slice(0,4096),options:[]}," +
            "loaded=e.currentSrc||'';add(item,loaded,e.getAttribute('type'),'Currently loaded source',kind,e.videoWidth,e.videoHeight," +
            "e.readyState>=1);if(e.src&&e.src!==loaded)add(item,e.src,e.getAttribute('type'),e.getAttribute('label'),kind,0,0,false);" +
            "e.querySelectorAll('source').forEach(function(s){add(item,s.src,s.type,s.getAttribute('label')||s.getAttribute('data-quality'),kind,0,0,false)});" +
            "if(item.options.length)out.push(item)});\n" +
            "Array.prototype.slice.call(document.querySelectorAll('source,a'),0,1000).forEach(function(e){if(out.length>=max)return;" +
            "var s=e.src||e.href||'';if(!/\\.(mp4|webm|m4v|mov|mp3|m3u8|mpd|mkv|m4a|ogg|aac|wav)([?#]|$)/i.test(s))return;" +
            "var item={title:e.title||e.getAttribute('aria-label')||(e.textContent||'').trim().slice(0,160)||'Media link',poster:'',options:[]};" +
            "add(item,s,e.getAttribute('type'),e.getAttribute('label'),'link',0,0,false);if(item.options.length)out.push(item)});\n" +
            "return JSON.stringify(out)\n})()\n" : VdInstagramUi.REPORT;
        try { web.evaluateJavascript(script, raw -> {
            if (!active()) return;
            if (!context()) { cancel(); return; }
            // If the permission epoch or URL changed while the script ran, the result is dropped
            // and the run returns to LOADING for a fresh scan.
            if (epoch != tab.permissionEpoch || !url.equals(tab.url)) {
                state.scanning = false; state.stage = VdResolveState.Stage.LOADING; next(); return;
            }
            try {
                // Results are refused above 650000 characters.
                if (raw == null || raw.length() > 650_000) throw new JSONException(
                    "Source result exceeded supported limit");
                // evaluateJavascript delivers the value JSON-encoded, so the outer string literal
                // is decoded first and then parsed again.
                Object value = new JSONTokener(raw).nextValue();
                if (!(value instanceof String)) throw new JSONException("No media response");
                String reported = (String) value;
                if (!target.instagramCode.isEmpty()) {
                    JSONObject report = new JSONObject(reported);
                    String scanState = report.optString("state", "");
                    // Any state outside the known set is recorded as "parse".
                    readiness = scanState.matches("ready|limit|unsupported|parse|absent|page") ?
                        scanState : "parse";
                    reported = report.getJSONArray("items").toString();
                }
                List<DetectedMedia.Item> items = DetectedMedia.parse(reported);
                ++completedScans;
                // state.result decides whether the items finish the run; false keeps polling for a
                // later scan.
                if (state.result(token, url, tab.url, items.size(), now(), true, true, true)) {
                    activity.ui.removeCallbacks(poll);
                    result.ready(items, tab, web, epoch, url, originAgent);
                } else next();
            } catch (Exception unreadable) {
                unavailable("Media could not be read within supported limits. Nothing downloaded.");
            }
        }); } catch (RuntimeException unavailableRenderer) {
            unavailable("Source renderer unavailable. Nothing downloaded.");
        }
    }
}
