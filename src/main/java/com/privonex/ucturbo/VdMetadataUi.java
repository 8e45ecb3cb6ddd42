/*
 * Looks for video links in the current page's public metadata and offers them in a chooser.
 * fallback first rules out private and restricted cases. It then runs SCRIPT in the WebView,
 * unwraps and parses the returned JSON into DetectedMedia items, lists them, and hands the pick to
 * MediaQualityUi.show. Both the script result and the later pick are dropped unless ui.current
 * still matches the tab, view, g and url captured at the call.
 */
package com.privonex.ucturbo;

import android.webkit.WebView;

import java.util.List;

import org.json.JSONException;
import org.json.JSONTokener;

final class VdMetadataUi {
    /**
     * Gathers at most 40 distinct http(s) URLs that carry no credentials and are at most 8192
     * chars long. It reads them from og:video meta tags and from JSON-LD VideoObject entries,
     * scanning up to 6 ld+json scripts of at most 60000 chars each, 6 levels deep and 40 entries
     * per level; each URL becomes one unverified option.
     */
    static final String SCRIPT = "(function(){var out=[],seen=new Set();function add(s,t,p,m){if(typeof s!=='string'||!s.trim())return;try{var u=new URL(s,document.baseURI);if(!/^https?:$/.test(u.protocol)||u.username||u.password||seen.has(u.href)||u.href.length>8192||out.length>=40)return;seen.add(u.href);out.push({title:(t||document.title||'Page media').slice(0,160),poster:(p||'').slice(0,4096),options:[{url:u.href,mime:'',label:'Page metadata, unverified',kind:'video',loaded:false}]})}catch(e){}}function meta(k){var x=document.querySelector('meta[property=\"'+k+'\"],meta[name=\"'+k+'\"]');return x?x.content:''}var title=meta('og:title')||document.title,poster=meta('og:image');add(meta('og:video:secure_url')||meta('og:video:url')||meta('og:video'),title,poster,meta('og:video:type'));function walk(v,depth){if(!v||depth>6)return;if(Array.isArray(v)){v.slice(0,40).forEach(function(x){walk(x,depth+1)});return}if(typeof v!=='object')return;var typ=v['@type'];if(typ==='VideoObject'||(Array.isArray(typ)&&typ.indexOf('VideoObject')>=0))add(v.contentUrl,v.name,Array.isArray(v.thumbnailUrl)?v.thumbnailUrl[0]:v.thumbnailUrl,'');Object.keys(v).slice(0,40).forEach(function(k){if(k!=='contentUrl')walk(v[k],depth+1)})}Array.prototype.slice.call(document.querySelectorAll('script[type=\"application/ld+json\"]'),0,6).forEach(function(s){if(s.textContent.length>60000)return;try{walk(JSON.parse(s.textContent),0)}catch(e){}});return JSON.stringify(out)})()";
    static void fallback(MediaQualityUi ui, MainActivity.Tab t, WebView w, long g,
                         String u, String o, boolean priv) {
        MainActivity a = ui.a;
        // Nothing runs in the page in these cases; only the info sheet is shown.
        if (priv || a.privateWorldActive || PlayerDownloadBridge.restricted(u)) {
            empty(a, "This source needs a dedicated authorized resolver. No media was detected.");
            return;
        }
        w.evaluateJavascript(SCRIPT, v -> {
            if (!ui.current(t, w, g, u)) return;
            try {
                // A null or oversized result falls into the catch below, so the user sees the same
                // read-failure sheet.
                if (v == null || v.length() > 650_000) throw new JSONException("Metadata limit");
                List<DetectedMedia.Item> items =
                        DetectedMedia.parse(new JSONTokener(v).nextValue().toString());
                if (items.isEmpty()) {
                    empty(a, "No supported HTTP media source was exposed by the page or its public metadata. Blob, protected, embedded-frame or login-restricted media are not bypassed.");
                    return;
                }
                String[] labels = new String[items.size()];
                for (int i = 0; i < labels.length; i++)
                    labels[i] = items.get(i).title + " (page metadata)";
                a.listSheet("Media from page metadata",
                        "Candidates are not verified streams until analysis. No request or download is queued by detection.",
                        labels, i -> {
                            // The sheet is answered later, so the match is checked again before
                            // any options are shown.
                            if (ui.current(t, w, g, u)) ui.show(items.get(i), t, w, g, u, o, priv);
                            else ui.stale();
                        });
            } catch (Exception ex) {
                empty(a, "Page metadata could not be read within supported limits. No download was created.");
            }
        });
    }
    static void empty(MainActivity a, String text) {
        a.infoSheet("play", 0xFF0878FF, "Video Downloader", text);
    }
}
