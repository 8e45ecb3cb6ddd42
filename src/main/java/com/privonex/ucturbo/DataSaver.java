/*
 * Keeps data-saving switches as JSON text in one private SharedPreferences file and applies them
 * to a WebView. GLOBAL holds one boolean per switch key, and SITES maps each host to its own
 * object of such booleans. Every read reparses the stored text, and site() uses the host's own
 * value before falling back to the global one. intercept swaps images for empty bodies,
 * applySettings sets the native image and gesture flags, and injectAutoplay runs page scripts.
 * strip and cleanUrl remove tracking query parameters, and two static atomic counters record
 * images skipped and links cleaned.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.net.URLDecoder;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

final class DataSaver {
    static final String GLOBAL = "ds2_global", SITES = "ds2_sites";
    static final String K_IMG = "img", K_AUTO = "auto", K_PRELOAD = "preload",
            K_BACKGROUND = "background", K_STRIP = "strip";
    /**
     * Static and in memory, so the counts cover only the current process; being atomic, increments
     * from any thread are kept.
     */
    static final AtomicInteger blockedImages = new AtomicInteger();
    static final AtomicInteger strippedLinks = new AtomicInteger();
    /**
     * The window.__rbxNoAuto flag makes a second injection do nothing. play() on a video is paused
     * and rejected with NotAllowedError unless a tap, click or key came within 1500 ms: a tap at
     * t=0 followed by play at t=1000 plays, but play at t=2000 is refused. A MutationObserver and
     * a capture-phase play listener strip autoplay and set preload to none on videos added or
     * changed later.
     */
    static final String AUTOPLAY_JS = "(function(){if(window.__rbxNoAuto)return;window.__rbxNoAuto=1;"
            + "var last=0;function g(){last=Date.now()}"
            + "['touchstart','pointerdown','mousedown','keydown','click'].forEach(function(e){addEventListener(e,g,true)});"
            + "var P=HTMLMediaElement.prototype.play;HTMLMediaElement.prototype.play=function(){"
            + "if(this.tagName==='VIDEO'&&Date.now()-last>1500){try{this.pause()}catch(e){}"
            + "return Promise.reject(new DOMException('Autoplay blocked by RABEX data saver','NotAllowedError'))}"
            + "return P.apply(this,arguments)};"
            + "function fix(v){if(v.tagName!=='VIDEO')return;if(v.autoplay)v.autoplay=false;"
            + "v.removeAttribute('autoplay');if(v.preload!=='none'&&!v.dataset.rbxP){v.dataset.rbxP=1;v.preload='none'}"
            + "if(!v.paused&&Date.now()-last>1500){try{v.pause()}catch(e){}}}"
            + "function scan(){document.querySelectorAll('video').forEach(fix)}scan();"
            + "new MutationObserver(scan).observe(document.documentElement,"
            + "{childList:true,subtree:true,attributes:true,attributeFilter:['autoplay']});"
            + "document.addEventListener('play',function(e){fix(e.target)},true);})()";
    /**
     * Has no install guard and no observer, so each run removes only the hint links and media
     * present at that moment.
     */
    static final String PRELOAD_JS = "(function(){"
            + "document.querySelectorAll('link[rel=prefetch],link[rel=preload],link[rel=preconnect],"
            + "link[rel=dns-prefetch]').forEach(function(n){n.remove()});"
            + "document.querySelectorAll('video,audio').forEach(function(n){n.preload='none'});"
            + "})()";
    /**
     * Pauses every video and audio element while the document is hidden, checking on each
     * visibility change and each play event.
     */
    static final String BACKGROUND_JS = "(function(){if(window.__rbxBackground)return;"
            + "window.__rbxBackground=1;function pause(){if(document.hidden)document.querySelectorAll("
            + "'video,audio').forEach(function(n){try{n.pause()}catch(e){}})}"
            + "document.addEventListener('visibilitychange',pause,true);"
            + "document.addEventListener('play',pause,true);pause();})()";
    /**
     * Entries are lowercase because isTracking lowercases names before lookup; utm_ names are
     * matched by prefix there instead.
     */
    static final Set<String> TRACKING = new HashSet<>(Arrays.asList(
            "fbclid", "gclid", "gclsrc", "dclid", "gbraid", "wbraid", "msclkid", "yclid",
            "twclid", "ttclid", "li_fat_id", "igshid", "igsh", "mc_eid", "mc_cid", "_hsenc", "_hsmi",
            "__hssc", "__hstc", "mkt_tok", "vero_id", "wickedid", "s_cid", "oly_enc_id", "oly_anon_id",
            "rb_clickid", "ref_src", "spm", "scid", "_openstat", "ml_subscriber", "ml_subscriber_hash"));

    static SharedPreferences sp(Context c) {
        return c.getSharedPreferences("uct", Context.MODE_PRIVATE);
    }

    /**
     * A missing or unparseable value yields an empty object, so a corrupt store reads as every
     * switch off. The next write then replaces it.
     */
    static JSONObject obj(Context c, String k) {
        try {
            return new JSONObject(sp(c).getString(k, "{}"));
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /* --- policy --- */
    static boolean global(Context c, String key) {
        return obj(c, GLOBAL).optBoolean(key, false);
    }

    /**
     * Rewrites the whole GLOBAL object. apply() writes to disk later, but the next read already
     * sees the change; a JSONException leaves it unsaved.
     */
    static void setGlobal(Context c, String key, boolean v) {
        try {
            sp(c).edit().putString(GLOBAL, obj(c, GLOBAL).put(key, v).toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Site choice, falling back to the all-sites default when the site has no stored answer.
     */
    static boolean site(Context c, String host, String key) {
        JSONObject ss = obj(c, SITES);
        // A null host is looked up as "". setSite never stores an empty host, so both cases fall
        // back to the global value.
        JSONObject o = ss.optJSONObject(host == null ? "" : host);
        return o != null && o.has(key) ? o.optBoolean(key) : global(c, key);
    }

    /**
     * Tells an explicit false apart from an inherited default, which site() cannot do.
     */
    static boolean hasSiteChoice(Context c, String host, String key) {
        JSONObject o = obj(c, SITES).optJSONObject(host == null ? "" : host);
        return o != null && o.has(key);
    }

    static void setSite(Context c, String host, String key, boolean v) {
        if (host == null || host.isEmpty()) return;
        try {
            JSONObject ss = obj(c, SITES);
            JSONObject o = ss.optJSONObject(host);
            if (o == null) o = new JSONObject();
            o.put(key, v);
            ss.put(host, o);
            // Caps the store near 512 hosts by removing at most one host per write: the first key
            // the iterator yields, skipped if it is the host just written.
            if (ss.length() > 512) {
                Iterator<String> it = ss.keys();
                if (it.hasNext()) {
                    String k = it.next();
                    if (!k.equals(host)) ss.remove(k);
                }
            }
            sp(c).edit().putString(SITES, ss.toString()).apply();
        } catch (JSONException ignored) {
        }
    }

    static void clearSite(Context c, String host, String key) {
        try {
            JSONObject ss = obj(c, SITES);
            JSONObject o = ss.optJSONObject(host);
            if (o == null) return;
            o.remove(key);
            // Dropping an emptied host keeps siteCount and hasSiteChoice from counting hosts that
            // no longer hold a choice.
            if (o.length() == 0) ss.remove(host);
            sp(c).edit().putString(SITES, ss.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    static int siteCount(Context c) {
        return obj(c, SITES).length();
    }

    static String host(String url) {
        String h = RequestClassifier.host(url == null ? "" : url);
        return h.startsWith("www.") ? h.substring(4) : h;
    }

    static boolean imagesBlocked(Context c, String pageUrl) {
        return site(c, host(pageUrl), K_IMG);
    }

    static boolean autoplayBlocked(Context c, String pageUrl) {
        return site(c, host(pageUrl), K_AUTO);
    }

    static boolean stripEnabled(Context c) {
        return global(c, K_STRIP);
    }

    /* --- interception hooks --- */
    /** Block images on disallowed sites by returning an empty resource. */
    static WebResourceResponse intercept(Context c, WebResourceRequest req, String pageUrl) {
        // Returning null lets the WebView load the request normally. Main-frame documents are
        // never blocked, and data: and blob: URLs are skipped because they cause no download.
        if (req == null || req.isForMainFrame()) return null;
        if (!imagesBlocked(c, pageUrl)) return null;
        String url = req.getUrl().toString();
        if (url.startsWith("data:") || url.startsWith("blob:")) return null;
        if (!"image".equals(
                ResourceRules.type(url, req.getRequestHeaders()))) return null;
        blockedImages.incrementAndGet();
        // The empty body is declared as image/gif, so the page gets an answer without any bytes
        // being fetched.
        return new WebResourceResponse("image/gif", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    /** Sync the native image and media-gesture switches with the site policy. */
    static void applySettings(Context context, WebView webView, String pageUrl) {
        if (webView == null) {
            return;
        }
        WebSettings webSettings = webView.getSettings();
        // Only a MainActivity gets the full combined policy. Any other context can only switch
        // images off and never touches the gesture rule.
        if (context instanceof MainActivity) {
            MainActivity activity = (MainActivity) context;
            String key = activity.hostOf(pageUrl);
            boolean metered = false;
            try {
                // If the connectivity query fails, the network counts as unmetered, so data-saver
                // mode alone then does not block images.
                metered = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                        .isActiveNetworkMetered();
            } catch (Exception ignored) {
            }
            // Example: site "images" on, dataSaver on, unmetered, no DataSaver block gives true &&
            // (false || true) && true, so images load.
            boolean images = DataSaverPolicy.images(
                    activity.siteBool(key, "images", activity.sp.getBoolean("images", true)),
                    activity.sp.getBoolean("dataSaver", false), metered, imagesBlocked(context, pageUrl));
            webSettings.setLoadsImagesAutomatically(images);
            // Both image switches are set from one value so they cannot disagree.
            webSettings.setBlockNetworkImage(!images);
            webSettings.setMediaPlaybackRequiresUserGesture(DataSaverPolicy.gesture(
                    autoplayBlocked(context, pageUrl), activity.sp.getBoolean("dataSaver", false),
                    activity.siteBool(key, "noAutoplay", activity.sp.getBoolean("noAutoplay", false))));
        } else if (imagesBlocked(context, pageUrl)) {
            webSettings.setLoadsImagesAutomatically(false);
            webSettings.setBlockNetworkImage(true);
        }
    }

    /** Inject the autoplay, preload and background-media scripts the site policy asks for. */
    static void injectAutoplay(Context c, WebView w, String pageUrl) {
        if (w == null) return;
        // The scripts are checked and run independently. Repeated calls are harmless for the
        // autoplay and background scripts because of their window flags.
        if (autoplayBlocked(c, pageUrl)) {
            w.evaluateJavascript(AUTOPLAY_JS, null);
        }
        if (site(c, host(pageUrl), K_PRELOAD)) {
            w.evaluateJavascript(PRELOAD_JS, null);
        }
        if (site(c, host(pageUrl), K_BACKGROUND)) {
            w.evaluateJavascript(BACKGROUND_JS, null);
        }
    }

    /* --- tracking links --- */
    static boolean isTracking(String name) {
        // Locale.ROOT keeps the lowercasing the same on every device locale, so matching ignores
        // case.
        String n = name.toLowerCase(Locale.ROOT);
        return n.startsWith("utm_") || TRACKING.contains(n);
    }

    /** Remove tracking parameters from a URL, or return it unchanged. */
    static String strip(String url) {
        if (url == null || (!url.startsWith("http://") && !url.startsWith("https://"))) return url;
        // The fragment is split off first, so a '?' inside it is never read as a query, and it is
        // put back unchanged.
        int hash = url.indexOf('#');
        String frag = hash >= 0 ? url.substring(hash) : "";
        String base = hash >= 0 ? url.substring(0, hash) : url;
        int q = base.indexOf('?');
        if (q < 0 || q == base.length() - 1) return url;
        String path = base.substring(0, q), qs = base.substring(q + 1);
        StringBuilder keep = new StringBuilder();
        boolean removed = false;
        // The -1 limit keeps empty pieces, which are then skipped. Only names are decoded, and
        // only for the comparison. Kept pairs are copied in their original encoding, and a name
        // that fails to decode is compared raw.
        for (String p : qs.split("&", -1)) {
            if (p.isEmpty()) continue;
            int eq = p.indexOf('=');
            String name = eq >= 0 ? p.substring(0, eq) : p;
            try {
                name = URLDecoder.decode(name, "UTF-8");
            } catch (Exception ignored) {
            }
            if (isTracking(name)) {
                removed = true;
                continue;
            }
            if (keep.length() > 0) keep.append('&');
            keep.append(p);
        }
        // If nothing was removed, the original is returned byte for byte, including stray '&'
        // separators.
        if (!removed) return url;
        return path + (keep.length() > 0 ? "?" + keep : "") + frag;
    }

    /** Clean a URL, counting it. Returns null when nothing changed. */
    static String cleanUrl(Context c, String url) {
        // Null means the caller should keep the URL as it is: stripping is off, nothing changed,
        // or the input was null.
        if (!stripEnabled(c)) return null;
        String clean = strip(url);
        if (clean == null || clean.equals(url)) return null;
        strippedLinks.incrementAndGet();
        return clean;
    }

}
