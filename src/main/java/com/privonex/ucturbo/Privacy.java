/*
 * Decides camera, microphone and location access for web pages, builds an optional
 * anti-fingerprinting script and shows the privacy screens. webPerm and geo capture a validity
 * check for the requesting tab and map the request to kinds 0 to 2. They call ask, which combines
 * global and per-origin policies, may prompt, then calls osPerms. osPerms requests any missing
 * Android permissions under a fresh code, and onPerm later completes the stored callback.
 * Per-origin choices are kept in their own preferences file under "origin|kind" keys, while global
 * defaults use the keys perm_camera, perm_mic, perm_loc and fpMode. score must run before center
 * reads pts, and logBlock feeds the list shown by blocked.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.json.JSONObject;

/** User privacy controls: permission firewall, web permissions, fingerprinting
 *  protection, per-site memory and the privacy score. */
public class Privacy {
    final MainActivity a;
    /**
     * Index in these three arrays is the permission kind used throughout: 0 camera, 1 microphone,
     * 2 location; POL indexes are the stored policy values 0 Ask, 1 Allow, 2 Block.
     */
    static final String[] PK = {"camera", "mic", "loc"};
    static final String[] PN = {"Camera", "Microphone", "Location"};
    static final String[] POL = {"Ask", "Allow", "Block"};

    final ArrayList<String[]> log = new ArrayList<>(); // [type, host, category]
    // Each OS permission request gets a fresh request code.
    interface Result { void done(boolean granted); }
    /**
     * ask calls live() before prompting, again when a prompt button is pressed, and again after
     * the OS answers, so a request whose tab went away resolves to denied.
     */
    interface Valid { boolean live(); }

    final HashMap<Integer, Runnable[]> pend = new HashMap<>();
    /**
     * Incremented before each use, so the first OS request uses code 7731 and every later one a
     * new code.
     */
    int rc = 7730;
    /**
     * Callbacks waiting for an OS permission answer, keyed by request code; onPerm removes each
     * entry as it completes it.
     */
    final HashMap<Integer, Result> pending = new HashMap<>();
    // Web permission requests that WebView has canceled.
    final Set<PermissionRequest> canceled =
            Collections.newSetFromMap(new WeakHashMap<PermissionRequest, Boolean>());

    Privacy(MainActivity a) { this.a = a; }

    /**
     * Keeps newest first and at most 40 entries; a repeat of the same type and host is dropped
     * rather than moved to the front, and any failure is swallowed so logging never disturbs
     * loading.
     */
    void logBlock(String type, String url, String cat) {
        try {
            String host = Uri2.host(url);
            synchronized (log) {
                // blocked() later shows the first field as the site the request loaded on and the
                // third as the list that matched.
                for (String[] e : log) if (e[1].equals(host) && e[0].equals(type)) return; // dedupe
                log.add(0, new String[]{type, host, cat});
                while (log.size() > 40) log.remove(log.size() - 1);
            }
        } catch (Throwable ignored) {}
    }

    SharedPreferences originPrefs() {
        // Kept apart from the main preferences so firewall() can list every saved origin just by
        // scanning all keys of this file.
        return a.getSharedPreferences("web_origin_permissions", Context.MODE_PRIVATE);
    }

    /**
     * Resolves one kind for one origin to 0 Ask, 1 Allow or 2 Block. Order: a global Block wins
     * over everything; an unparsable origin asks; an exact-origin record is used, clamped into
     * 0..2 (a stored 5 reads as 2); old host-only site records and everything else resolve to Ask.
     */
    int policy(String origin, int kind) {
        int global = a.sp.getInt("perm_" + PK[kind], 0);
        if (global == 2) return 2;             // global block is the only hard deny
        String normalized = WebOrigin.normalize(origin);
        if (normalized == null) return 0;
        String exactKey = normalized + "|" + PK[kind];
        if (originPrefs().contains(exactKey))
            return Math.max(0, Math.min(2, originPrefs().getInt(exactKey, 0)));
        // Legacy host-only records are not used; they ask again.
        JSONObject site = a.sites.optJSONObject(Uri2.host(normalized));
        if (site != null && site.has("perm_" + PK[kind]))
            return 0;
        // Global Allow is treated as Ask.
        return a.sp.getInt("perm_" + PK[kind], 0) == 2 ? 2 : 0;
    }

    /**
     * Uses the incognito flag of the current tab, not of the requesting tab, and skips saving when
     * the origin cannot be normalized.
     */
    void setSite(String origin, int kind, int val) {
        String normalized = WebOrigin.normalize(origin);
        if (normalized == null || a.tab().incognito) return;
        originPrefs().edit().putInt(normalized + "|" + PK[kind], val).apply();
    }

    // kinds: int[] of permission kinds to grant together (one OS-permission check).
    void ask(String origin, int[] kinds, boolean incognito, Valid valid, Result result) {
        // Every path ends in exactly one result.done call: early denial, block, cancel, Block
        // button, a thrown dialog error, or the OS answer inside go.
        if (WebOrigin.normalize(origin) == null || !valid.live()) { result.done(false); return; }
        boolean block = false, promptNeeded = false;
        // One blocked kind blocks the whole request and one Ask kind prompts for all of them; only
        // when every kind is Allow does it go straight to the OS check. In private mode saved
        // per-origin choices are ignored and only a global Block counts.
        for (int k : kinds) {
            int pol = incognito ? (a.sp.getInt("perm_" + PK[k], 0) == 2 ? 2 : 0) : policy(origin, k);
            if (pol == 2) block = true; else if (pol == 0) promptNeeded = true;
        }
        if (block) {
            if (!incognito) {
                try { EventLog.log(a, "permission", origin + " blocked", ""); } catch (Throwable ignored) {}
            }
            result.done(false);
            return;
        }
        // Shared by the direct path and both allow buttons; validity is re-checked both before and
        // after the OS prompt because the tab may close or navigate while a dialog is up.
        final Runnable go = () -> {
            if (!valid.live()) { result.done(false); return; }
            osPerms(kinds, ok -> {
                if (!incognito) {
                    try { EventLog.log(a, "permission", origin + (ok && valid.live() ? " allowed" : " blocked"), ""); } catch (Throwable ignored) {}
                }
                result.done(ok && valid.live());
            });
        };
        if (!promptNeeded) { go.run(); return; }
        StringBuilder names = new StringBuilder();
        // Joins names with " and ", so kinds {0,1} give "camera and microphone".
        for (int i = 0; i < kinds.length; i++)
            names.append(i > 0 ? " and " : "").append(PN[kinds[i]].toLowerCase());
        final String nm = names.toString();
        try {
            PlainPopupCard.present(a, a.ab(), origin + " wants to use your " + nm,
                "Allow this site to use your " + nm + "?")
                .setPositiveButton("Allow once", (d, w) -> go.run())
                .setNeutralButton(incognito ? "Allow once (private)" : "Always allow", (d, w) -> {
                    // Always allow saves Allow (1) for each kind of this exact origin, then still
                    // goes through the OS check; in private mode the same button only allows once.
                    if (valid.live() && !incognito) for (int k : kinds) setSite(origin, k, 1);
                    go.run();
                })
                .setNegativeButton("Block", (d, w) -> {
                    // Block saves 2 for each kind, so later requests from this origin are denied
                    // in policy() without a prompt.
                    if (valid.live() && !incognito) for (int k : kinds) setSite(origin, k, 2);
                    result.done(false);
                })
                .setOnCancelListener(d -> result.done(false))
                .show();
        } catch (Throwable t) { result.done(false); }
    }

    // OS runtime permission for all requested kinds (ONE request), then callback.
    void osPerms(int[] kinds, Result result) {
        // Builds one deduplicated list of Android permissions not yet held; kind 0 maps to camera,
        // 1 to audio recording and any other kind to both location permissions.
        ArrayList<String> need = new ArrayList<>();
        for (int k : kinds) {
            // Location asks for fine and coarse together.
            String[] ps = k == 0 ? new String[]{Manifest.permission.CAMERA}
                        : k == 1 ? new String[]{Manifest.permission.RECORD_AUDIO}
                        : new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
            for (String p : ps)
                if (a.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED && !need.contains(p)) need.add(p);
        }
        // Nothing missing means success right away, with no request code used and no OS prompt.
        if (need.isEmpty()) { result.done(true); return; }
        final int code = ++rc;
        pending.put(code, result::done);
        pend.put(code, new Runnable[]{null});
        // If the request itself throws, the pending entry is removed so a later onPerm with that
        // code is ignored and the caller is told denied.
        try { a.requestPermissions(need.toArray(new String[0]), code); }
        catch (Throwable t) { pending.remove(code); result.done(false); }
    }

    // App-level OS prompt result
    boolean onPerm(int code, int[] results) {
        // Returns false for codes this class did not issue, so the activity can pass the result
        // elsewhere.
        Result result = pending.remove(code);
        if (result == null) return false;
        // Success needs every requested permission granted; an empty result array counts as
        // denied.
        boolean all = results.length > 0;
        for (int r : results) if (r != PackageManager.PERMISSION_GRANTED) all = false;
        result.done(all);
        return true;
    }

    void cancel(PermissionRequest request) {
        // A weak set lets requests drop out once nothing else holds them; webPerm's validity check
        // reads this set so a canceled request is never granted.
        canceled.add(request);
    }

    // WebView camera/microphone request
    void webPerm(PermissionRequest request, MainActivity.Tab tab, WebView source) {
        // An origin that does not normalize becomes null, which makes ask deny at once.
        String origin = WebOrigin.normalize(request.getOrigin().toString());
        long epoch = tab.permissionEpoch;
        // The request stays valid only while the activity is running, the tab is still open, the
        // tab still shows the same WebView, its permission epoch is unchanged and WebView has not
        // canceled the request.
        Valid valid = () -> !a.isDestroyed() && !a.isFinishing() && a.tabs.contains(tab)
                && tab.wv == source && tab.permissionEpoch == epoch && !canceled.contains(request);
        ArrayList<Integer> kinds = new ArrayList<>();
        // Resources other than video and audio capture are ignored; if none of the requested ones
        // is recognized the request is denied outright.
        for (String res : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(res)) kinds.add(0);
            else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(res)) kinds.add(1);
        }
        if (kinds.isEmpty()) { try { request.deny(); } catch (Throwable ignored) {} return; }
        int[] ks = new int[kinds.size()];
        for (int i = 0; i < ks.length; i++) ks[i] = kinds.get(i);
        ask(origin, ks, tab.incognito, valid, ok -> {
            try {
                if (ok) {
                    ArrayList<String> gr = new ArrayList<>();
                    // Grants only the recognized resources, rebuilt from the kinds, so anything
                    // else asked for stays ungranted.
                    for (int k : ks) gr.add(k == 0 ? PermissionRequest.RESOURCE_VIDEO_CAPTURE : PermissionRequest.RESOURCE_AUDIO_CAPTURE);
                    request.grant(gr.toArray(new String[0]));
                } else request.deny();
            } catch (Throwable ignored) {}
        });
    }

    /**
     * Location requests use the same ask flow with kind 2; the policy check uses the normalized
     * origin while the callback is answered with the origin WebView gave.
     */
    void geo(String origin, GeolocationPermissions.Callback callback, MainActivity.Tab tab, WebView source) {
        String normalized = WebOrigin.normalize(origin);
        long epoch = tab.permissionEpoch;
        // Same validity rules as webPerm except there is no cancel tracking for geolocation
        // callbacks.
        Valid valid = () -> !a.isDestroyed() && !a.isFinishing() && a.tabs.contains(tab)
                && tab.wv == source && tab.permissionEpoch == epoch;
        ask(normalized, new int[]{2}, tab.incognito, valid, ok -> {
            try {
                // The last argument false asks WebView not to retain the decision, so each page
                // request comes back through ask and the policy store.
                callback.invoke(origin, ok, false);
            } catch (Throwable ignored) {}
        });
    }

    // Fingerprinting protection. A JS shim injected at document-start lowers the
    // entropy of the best-known script signals. HONEST limit: it is page-level
    // JavaScript, so a script that snapshots the value before or outside this
    // wrapper can still see the real one.
    String fpJs() {
        // Modes are cumulative: 1 adds the base spoofing, 2 adds canvas noise and languages, 3
        // adds the strict set; mode 0 returns null so no script is built.
        int m = a.sp.getInt("fpMode", 0);
        if (m == 0) return null;
        boolean balanced = m >= 2, strict = m >= 3;
        // Each API is wrapped individually: one unsupported API must not skip the rest.
        StringBuilder js = new StringBuilder("(function(){if(window.__ucfp)return;window.__ucfp=1;try{");
        // Helper: define a getter (no-op if the property cannot be redefined).
        js.append("var d=function(o,k,v){try{Object.defineProperty(o,k,{get:function(){return v},configurable:true})}catch(e){}};");
        // Generic CPU / memory (reduces hardware-class identification)
        js.append("d(navigator,'hardwareConcurrency',4);d(navigator,'deviceMemory',4);");
        // WebGL: hide the vendor/renderer strings
        js.append("try{var g1=WebGLRenderingContext.prototype.getParameter;"
            + "WebGLRenderingContext.prototype.getParameter=function(p){if(p===37445)return 'Google Inc.';"
            + "if(p===37446)return 'ANGLE (Generic)';return g1.call(this,p)};}catch(e){}");
        // Only the two listed parameter codes get fixed strings; every other parameter falls
        // through to the saved original getParameter.
        js.append("try{var g2=WebGL2RenderingContext.prototype.getParameter;"
            + "WebGL2RenderingContext.prototype.getParameter=function(p){if(p===37445)return 'Google Inc.';"
            + "if(p===37446)return 'ANGLE (Generic)';return g2.call(this,p)};}catch(e){}");
        // Noise is written into the canvas itself on each export, only for 2d contexts at least 2
        // by 2 pixels, and covers at most the first 16 pixels of row 0; k steps by 4 so only the
        // first byte of each pixel flips.
        if (balanced) {
            // Perturb canvas pixels before export by flipping the low bit of the
            // red bytes in the first row — enough to change a hash, invisible to the eye.
            js.append("try{var n=function(c){try{var x=c.getContext('2d');if(!x||c.width<2||c.height<2)return;"
                + "var i=x.getImageData(0,0,Math.min(c.width,16),1);"
                + "for(var k=0;k<i.data.length;k+=4){i.data[k]=i.data[k]^1}x.putImageData(i,0,0)}catch(e){}};"
                + "var td=HTMLCanvasElement.prototype.toDataURL;HTMLCanvasElement.prototype.toDataURL=function(){n(this);return td.apply(this,arguments)};"
                + "var tb=HTMLCanvasElement.prototype.toBlob;HTMLCanvasElement.prototype.toBlob=function(){n(this);return tb.apply(this,arguments)};}catch(e){}");
            // Replaces the reported language list with a fixed two-entry list regardless of the
            // device setting.
            js.append("d(navigator,'languages',['en-US','en']);");
        }
        // Audio noise adds 1e-7 to every 100th sample; image reads flip the low bit of every 64th
        // byte, which with 4 bytes per pixel is the first byte of every 16th pixel.
        if (strict) {
            // Strict: slightly perturb audio/pixel readbacks and hide plugins,
            // colour depth and platform. More likely to break niche site scripts.
            js.append("try{var cd=AudioBuffer.prototype.getChannelData;AudioBuffer.prototype.getChannelData=function(){var r=cd.apply(this,arguments);"
                + "for(var i=0;i<r.length;i+=100){r[i]=r[i]+1e-7}return r};}catch(e){}");
            // Each returned object is changed after the original call, so the canvas itself is
            // untouched and only the caller's copy differs.
            js.append("try{var gi=CanvasRenderingContext2D.prototype.getImageData;CanvasRenderingContext2D.prototype.getImageData=function(){var r=gi.apply(this,arguments);"
                + "for(var i=0;i<r.data.length;i+=64){r.data[i]=r.data[i]^1}return r};}catch(e){}");
            // Round text-measurement widths.
            js.append("try{var mt=CanvasRenderingContext2D.prototype.measureText;"
                + "CanvasRenderingContext2D.prototype.measureText=function(){var r=mt.apply(this,arguments);"
                + "var w=r.width;return new Proxy(r,{get:function(t,k){var v=t[k];return k==='width'?Math.round(w*10)/10:(typeof v==='function'?v.bind(t):v)}})};}catch(e){}");
            // Fixed values for plugins, colour depth and platform are set with the shared helper,
            // so any property that refuses redefinition is silently kept.
            js.append("d(navigator,'plugins',[]);d(screen,'colorDepth',24);"
                + "d(navigator,'platform','Linux armv8l');");
        }
        // The outer try closes the whole body, so any unexpected error stops the shim without
        // surfacing an exception to the page.
        js.append("}catch(e){}})()");
        return js.toString();
    }

    void fpDlg() {
        final String[] lv = {"Off", "Compatibility (light)", "Balanced", "Strict (may break some sites)"};
        // The stored mode is used directly as the checked index into the four labels, and the
        // chosen index is saved as the new mode.
        int m = a.sp.getInt("fpMode", 0);
        a.ab().setTitle("Anti-fingerprinting").setSingleChoiceItems(lv, m, (x, w) -> {
            // Only the mode is saved; pages already open keep whatever script they got, which the
            // toast tells the user.
            a.sp.edit().putInt("fpMode", w).apply(); x.dismiss();
            RabexToast.show(a, "Applies to pages you open next", Toast.LENGTH_SHORT);
        }).setNeutralButton("What it does", (x, w) -> PlainPopupCard.present(a, a.ab(), "Modes",
                "Compatibility: reports generic CPU, memory and graphics-card names.\n\n"
                + "Balanced: adds tiny noise to canvas images and generic languages.\n\n"
                + "Strict: also noise in audio and canvas reads, rounds text measuring, hides plugin list and device platform.\n\n"
                + "Limit: protection is injected as the page starts, so a script that runs before it can still read real values. "
                + "If a site breaks, choose Compatibility or Off, or turn it off for that site.")
                .setPositiveButton("OK", null).show()).show();
    }

    /**
     * Appends one row per protection with label, state and "got / max", and leaves the totals in
     * pts for center to read right after this call.
     */
    void score(ArrayList<String[]> out) {
        boolean adb = a.sp.getBoolean("adblock", true), trk = a.sp.getBoolean("trackers", true);
        boolean https = a.sp.getBoolean("httpsOnly", true), blocky = a.sp.getBoolean("block3p", false);
        int fp = a.sp.getInt("fpMode", 0);
        // [got, max]
        int[][] raw = {
            {adb ? 15 : 0, 15}, {trk ? 15 : 0, 15}, {https ? 15 : 0, 15},
            {blocky ? 10 : 0, 10}, {fp == 0 ? 0 : (fp == 1 ? 5 : (fp == 2 ? 10 : 15)), 15}
        };
        String[] labels = {"Ads blocked", "Trackers blocked", "HTTPS-only mode", "Third-party cookies blocked", "Fingerprinting protection"};
        String[] vals = {adb ? "On  (" + a.adsBlocked + " blocked this session)" : "Off",
            trk ? "On  (" + a.trackersBlocked + " blocked this session)" : "Off",
            https ? "On" : "Off", blocky ? "Blocked" : "Allowed",
            fp == 0 ? "Off" : new String[]{"", "Compatibility", "Balanced", "Strict"}[fp]};
        int got = 0, max = 0;
        for (int i = 0; i < 5; i++) { got += raw[i][0]; max += raw[i][1];
            out.add(new String[]{labels[i], vals[i], raw[i][0] + " / " + raw[i][1]}); }
        // Each global permission default adds up to 5 more, so the maximum is always 85. With
        // default settings (ads, trackers, HTTPS on, third-party cookies allowed, fingerprinting
        // off, all Ask) the total is 45 + 15 = 60.
        for (int k = 0; k < 3; k++) {
            int pol = a.sp.getInt("perm_" + PK[k], 0);
            int points = pol == 1 ? 0 : 5;        // Allow = 0 (excessive), Ask/Block = 5
            got += points; max += 5;
            out.add(new String[]{PN[k] + " access", "Default: " + POL[pol], points + " / 5"});
        }
        pts[0] = got; pts[1] = max;
    }
    int[] pts = new int[2];

    void center() {
        LinearLayout b = a.mbody();
        Dialog pg = a.mpage("Privacy Center", b);
        ArrayList<String[]> rows = new ArrayList<>();
        score(rows);
        // max is always 85, so the division is safe; the default 60 gives 60 * 100 / 85 = 70.6,
        // shown as 71.
        int pct = Math.round(pts[0] * 100f / pts[1]);
        // The heading colour picks one of three values by thresholds of 80 and 50.
        TextView title = a.tv("Privacy protection  " + pct + " / 100", 22, pct >= 80 ? 0xFF2DB34A : pct >= 50 ? 0xFFE0A100 : 0xFFE62117);
        title.setPadding(0, a.dp(12), 0, a.dp(2));
        b.addView(title);
        TextView note = a.tv("The score counts only the protections listed below, from your real settings. It is not a guarantee about any site.", 11.5f, a.cSub());
        note.setPadding(0, 0, a.dp(8), a.dp(6));
        b.addView(note);
        // Score rows are shown for reading only, so their tap action does nothing.
        for (String[] e : rows) b.addView(a.mrow(e[0], e[1] + "   " + e[2], () -> {}));
        // What is not available in this browser
        b.addView(a.msec("Not available in this browser"));
        b.addView(a.tv(
            "Notifications: sites can ask to send notifications. You choose per site - allow once, always, or block - and they show only while the page is open.\n"
            + "Sites do not get clipboard access through Android WebView the way the app's own features do. The app's clipboard features are listed above and can be turned off.", 12, a.cSub()));
        b.addView(a.msec("Controls"));
        b.addView(a.mrow("Permission firewall", "Camera, microphone, location", this::firewall));
        // The subtitle indexes the mode labels by the stored fpMode, matching the choices fpDlg
        // saves.
        b.addView(a.mrow("Anti-fingerprinting", new String[]{"Off", "Compatibility", "Balanced", "Strict"}[a.sp.getInt("fpMode", 0)], this::fpDlg));
        b.addView(a.mrow("Why was this blocked?", "Recent blocked requests", this::blocked));
        b.addView(a.mrow("Website memory", "Per-site settings you can edit", this::memory));
        b.addView(a.mrow("Ad, tracker, HTTPS and cookie settings", null, a::showPrivacy));
        pg.show();
    }

    void blocked() {
        ArrayList<String[]> snap;
        // Copies under the same lock logBlock uses, so the list shown and the entry looked up on
        // tap stay matched even if new blocks arrive.
        synchronized (log) { snap = new ArrayList<>(log); }
        if (snap.isEmpty()) { RabexToast.show(a, "Nothing blocked yet this session", Toast.LENGTH_SHORT); return; }
        String[] items = new String[snap.size()];
        // Each item shows the blocked host, then its category and the site it loaded on.
        for (int i = 0; i < items.length; i++) items[i] = snap.get(i)[1] + "\n" + snap.get(i)[2] + " on " + snap.get(i)[0];
        a.ab().setTitle("Recently blocked").setItems(items, (d, w) -> {
            String[] e = snap.get(w);
            // A "Tracker" category names the tracker list; every other category is described as
            // the ad list.
            PlainPopupCard.present(a, a.ab(), e[1], "Blocked because this address is in the built-in "
                    + (e[2].equals("Tracker") ? "tracker list" : "ad list")
                    + ", and it loaded on " + e[0] + " (a different site).\n\n"
                    + "If the page needs it to work, you can turn blocking off for " + e[0] + " only.")
                .setPositiveButton("Allow on " + e[0], (x, y) -> {
                    // Turns ad blocking off for the site the request loaded on, not for the
                    // blocked host, and the change shows after a reload.
                    a.siteSet(e[0], "adblock", false);
                    RabexToast.show(a, "Blocking off for " + e[0] + ". Reload the page.", Toast.LENGTH_LONG);
                }).setNegativeButton("Keep blocked", null).show();
        }).show();
    }

    void firewall() {
        LinearLayout b = a.mbody();
        Dialog pg = a.mpage("Permission firewall", b);
        TextView note = a.tv("Camera, microphone and location choices are saved for exact web origins (scheme, host and port). Legacy hostname grants now ask again. Global Allow is treated as Ask; Block still applies to every origin.", 12.5f, a.cSub());
        note.setPadding(0, a.dp(10), a.dp(8), a.dp(6));
        b.addView(note);
        for (int k = 0; k < 3; k++) {
            final int kind = k;
            b.addView(a.mrow(PN[k], POL[a.sp.getInt("perm_" + PK[k], 0)], () ->
                a.ab().setTitle(PN[kind]).setSingleChoiceItems(POL, a.sp.getInt("perm_" + PK[kind], 0), (d, w) -> {
                    // Saves the new global default, then closes both dialogs and rebuilds this
                    // page so the rows show the fresh values.
                    a.sp.edit().putInt("perm_" + PK[kind], w).apply(); d.dismiss(); pg.dismiss(); firewall();
                }).show()));
        }
        b.addView(a.msec("Saved origin choices"));
        TreeSet<String> origins = new TreeSet<>();
        // Keys have the form "origin|kind"; cutting at the last bar keeps origins that contain
        // bars, and the sorted set merges kinds, so camera and mic records of one origin give one
        // row.
        for (String key : originPrefs().getAll().keySet()) {
            int cut = key.lastIndexOf('|');
            // A key with no bar, or one starting with it, gives cut 0 or -1 and is skipped.
            if (cut > 0) origins.add(key.substring(0, cut));
        }
        for (String origin : origins)
            b.addView(a.mrow(origin, "Exact origin camera/microphone/location", () -> { pg.dismiss(); a.t12().perms(origin); }));
        b.addView(a.msec("Other controls"));
        b.addView(a.mrow("Pop-ups, JavaScript, images, desktop mode", "Per site in Website memory", this::memory));
        b.addView(a.mrow("Cookies", a.sp.getBoolean("block3p", false) ? "Third-party blocked" : "Allowed", a::showPrivacy));
        b.addView(a.mrow("Downloads", "Download manager settings", () -> a.dl().settings()));
        pg.show();
    }

    void memory() {
        LinearLayout b = a.mbody();
        Dialog pg = a.mpage("Website memory", b);
        // Site records are keyed by host; hosts are listed in sorted order and only non-empty
        // records get a row.
        JSONObject sites = a.sites;
        Iterator<String> it = sites.keys();
        ArrayList<String> hosts = new ArrayList<>();
        while (it.hasNext()) hosts.add(it.next());
        Collections.sort(hosts);
        TextView note = a.tv("Settings Rabex Browser remembers for each site. Tap a site to edit or reset it.", 12.5f, a.cSub());
        note.setPadding(0, a.dp(10), a.dp(8), a.dp(6)); b.addView(note);
        b.addView(a.mrow("Add current site", a.hostOf(a.tab().url == null ? "" : a.tab().url), () -> {
            // The host is read again at tap time, so it reflects the active tab then rather than
            // when the page was built.
            String h = a.hostOf(a.tab().url == null ? "" : a.tab().url);
            if (h.isEmpty()) RabexToast.show(a, "Open a website first", Toast.LENGTH_SHORT);
            else { pg.dismiss(); a.showSiteSettings(h); }
        }));
        int n = 0;
        for (String h : hosts) {
            JSONObject ob = sites.optJSONObject(h);
            if (ob == null || ob.length() == 0) continue;
            n++;
            final String host = h;
            b.addView(a.mrow(host, summary(ob), () -> a.ab().setTitle(host)
                .setItems(new String[]{"Edit settings", "Reset to defaults"}, (d, w) -> {
                    if (w == 0) { pg.dismiss(); a.showSiteSettings(host); }
                    else { a.siteReset(host); pg.dismiss(); memory(); }
                }).show()));
        }
        // n counts only rows actually added, so records that exist but are empty still give the
        // empty message.
        if (n == 0) b.addView(a.empty("No saved site settings yet"));
        pg.show();
    }

    /**
     * Turns a site record into a comma-separated line in the order the object yields its keys; for
     * example {"js":false,"perm_mic":2} gives "JavaScript: off, Microphone: Block".
     */
    String summary(JSONObject ob) {
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = ob.keys();
        while (it.hasNext()) {
            String k = it.next(); String v = ob.opt(k) + "";
            // Permission keys name the kind from the text after "perm_"; known setting keys get
            // friendly names and unknown keys are shown as they are.
            String name = k.startsWith("perm_") ? PN[Math.max(0, Arrays.asList(PK).indexOf(k.substring(5)))] :
                k.equals("adblock") ? "Ad block" : k.equals("js") ? "JavaScript" : k.equals("images") ? "Images" :
                k.equals("desktop") ? "Desktop" : k.equals("blockPopups") ? "Pop-up block" : k.equals("zoom") ? "Text size" :
                k.equals("autoReader") ? "Auto reader" : k.equals("autoDark") ? "Dark page" : k;
            // Permission values are clamped into 0..2 and shown as the policy name; true and false
            // become on and off, and other values show as their text.
            if (k.startsWith("perm_")) v = POL[Math.max(0, Math.min(2, ob.optInt(k)))];
            else if (v.equals("true")) v = "on"; else if (v.equals("false")) v = "off";
            if (sb.length() > 0) sb.append(", ");
            sb.append(name).append(": ").append(v);
        }
        return sb.toString();
    }

    /**
     * Small helper around Android's Uri so callers get a host string and never an exception.
     */
    static class Uri2 {
        // Host of a URL, or "" when there is none or it cannot be parsed.
        static String host(String url) {
            try {
                // Any parse exception, or a URL without a host, results in the empty string, which
                // callers use as a host value directly.
                String host = Uri.parse(url).getHost();
                return host != null ? host : "";
            } catch (Exception e) {
                return "";
            }
        }
    }
}
