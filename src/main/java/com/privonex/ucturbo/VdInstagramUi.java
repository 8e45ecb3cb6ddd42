/*
 * Recognises Instagram post, reel and TV pages and pulls the media links that the page already
 * holds in its embedded JSON, then routes them to a viewer. collect injects SCRIPT into the
 * WebView. The script returns a JSON array of items, each carrying HTTPS CDN options, and
 * DetectedMedia.parse turns it into items. An empty result falls back to VdMetadataUi.fallback, a
 * single item goes straight to show, and several items are offered in a list sheet first. show
 * sends photos to VdPhotoUi and everything else to owner.show.
 */
package com.privonex.ucturbo;

import android.webkit.WebView;

import java.net.URI;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONTokener;

final class VdInstagramUi {
  /**
   * The script answers '[]' unless the path holds a /p/, /reel/, /reels/ or /tv/ code and the host
   * is instagram.com or one of its subdomains. It reads at most 120 JSON script tags and stops
   * once 4,000,000 characters have been read in total. It skips any tag over 2,000,000 characters
   * or not containing the code. walk hands an object whose code or shortcode matches to media.
   * media takes image candidates when media_type is 1, otherwise video_versions or a lone
   * video_url. It keeps credential-free HTTPS links on the two CDN domains with a matching
   * extension, without duplicates, and recurses into carousel_media.
   */
  static final String SCRIPT =
      "(function(){\n"
          + "var m=location.pathname.match(/\\/(?:p|reels?|tv)\\/([A-Za-z0-9_-]+)/),out=[],seen=new Set(),nodes=0,budget=0,bytes=0;if(!m||!/(^|\\.)instagram\\.com$/i.test(location.hostname))return '[]';var code=m[1];\n"
          + "function safe(s,photo){if(typeof s!=='string'||s.length>8192)return '';try{var u=new URL(s);return u.protocol==='https:'&&!u.username&&!u.password&&(photo?/\\.(jpe?g|png|webp|heic|avif)$/i:/\\.mp4$/i).test(u.pathname)&&/(^|\\.)(cdninstagram\\.com|fbcdn\\.net)$/i.test(u.hostname)?u.href:''}catch(e){return ''}}\n"
          + "function media(v,depth){if(!v||typeof v!=='object'||depth>32||++nodes>80000||out.length>=40||seen.size>=40)return;var item={title:('Instagram '+code).slice(0,160),poster:'',options:[]};var photo=v.media_type===1,versions=photo&&v.image_versions2?v.image_versions2.candidates:v.video_versions;if(!photo&&!Array.isArray(versions)&&v.shortcode===code&&(v.is_video===true||v.__typename==='GraphVideo')&&typeof v.video_url==='string')versions=[{url:v.video_url}];if(Array.isArray(versions)){for(var q of versions.slice(0,40)){if(seen.size>=40)break;var u=safe(q&&q.url,photo);if(!u||seen.has(u)||budget+u.length+200>240000)continue;budget+=u.length+200;seen.add(u);item.options.push({url:u,mime:photo?'':'video/mp4',label:photo?'Page photo candidate; dimensions/format unverified':'Exposed Instagram page source; quality unverified',kind:photo?'image':'video',loaded:false});}}if(item.options.length)out.push(item);if(Array.isArray(v.carousel_media))for(var c of v.carousel_media.slice(0,40))media(c,depth+1);}\n"
          + "function walk(v,depth){if(!v||typeof v!=='object'||depth>32||++nodes>80000||out.length>=40)return;if(!Array.isArray(v)&&((v.code===code&&(!v.shortcode||v.shortcode===code))||(v.shortcode===code&&(!v.code||v.code===code)))){media(v,depth);return;}for(var k of Object.keys(v)){walk(v[k],depth+1);if(nodes>80000||out.length>=40)break;}}\n"
          + "for(var s of Array.from(document.querySelectorAll('script[type=\"application/json\"]')).slice(0,120)){var text=s.textContent||'';bytes+=text.length;if(bytes>4000000)break;if(text.length>2000000||!text.includes(code))continue;try{walk(JSON.parse(text),0)}catch(e){}}\n"
          + "return JSON.stringify(out);\n"
          + "})()\n";

  // Variant of SCRIPT that also reports why no media was found.
  static final String REPORT =
      SCRIPT
          .replace("nodes=0,budget=0,bytes=0;", "nodes=0,budget=0,bytes=0,matched=0,limited=false,invalid=false;")
          .replace(
              "if(!m||!/(^|\\.)instagram\\.com$/i.test(location.hostname))return '[]';",
              "if(!m||!/(^|\\.)instagram\\.com$/i.test(location.hostname))return JSON.stringify({items:[],state:'page'});")
          .replace("{media(v,depth);return;}", "{matched++;media(v,depth);return;}")
          .replace("if(bytes>4000000)break;", "if(bytes>4000000){limited=true;break;}")
          .replace(
              "if(text.length>2000000||!text.includes(code))continue;",
              "if(text.length>2000000){limited=true;continue;}if(!text.includes(code))continue;")
          .replace("try{walk(JSON.parse(text),0)}catch(e){}", "try{walk(JSON.parse(text),0)}catch(e){invalid=true;}")
          .replace(
              "return JSON.stringify(out);",
              "return JSON.stringify({items:out,state:out.length?'ready':(limited||nodes>80000)?'limit':matched?'unsupported':invalid?'parse':'absent'});");

  /**
   * Uses the same host rule as the script, so "instagram.com.example.org" fails because it neither
   * equals nor ends with ".instagram.com". Any exception, including a URI parse failure, yields
   * false.
   */
  static boolean matches(String url) {
    try {
      URI uri = new URI(url);
      String host = uri.getHost();
      return host != null
          && (host.equalsIgnoreCase("instagram.com")
              || host.toLowerCase(Locale.ROOT).endsWith(".instagram.com"))
          && uri.getPath().matches(".*?/(p|reel|reels|tv)/[A-Za-z0-9_-]+/?.*");
    } catch (Exception ignored) {
      return false;
    }
  }

  static void collect(
      MediaQualityUi owner,
      MainActivity.Tab token,
      WebView view,
      long generation,
      String pageUrl,
      String pageTitle,
      boolean privateMode) {
    MainActivity activity = owner.a;
    // Checked before injecting, so no script runs against a tab or page that has already been
    // replaced.
    if (!owner.current(token, view, generation, pageUrl)) return;
    view.evaluateJavascript(
        SCRIPT,
        value -> {
          // The evaluation result arrives asynchronously, so the tab, view, generation and URL are
          // re-verified and stale results are dropped silently.
          if (!owner.current(token, view, generation, pageUrl)) return;
          try {
            // A null or oversized result becomes a JSONException and ends in the catch below
            // rather than being parsed.
            if (value == null || value.length() > 650000) {
              throw new JSONException("Page source limit");
            }
            // evaluateJavascript returns the script's string result JSON-encoded.
            String encoded = new JSONTokener(value).nextValue().toString();
            List<DetectedMedia.Item> values = DetectedMedia.parse(encoded);
            // No matches is not treated as an error; the generic metadata path gets a chance
            // instead.
            if (values.isEmpty()) {
              VdMetadataUi.fallback(
                  owner, token, view, generation, pageUrl, pageTitle, privateMode);
              return;
            }
            if (values.size() == 1) {
              show(owner, values.get(0), token, view, generation, pageUrl, pageTitle, privateMode);
              return;
            }
            // Labels combine the title, the kind of the first option and a 1-based index, for
            // example "Instagram AbC12 - video 2".
            String[] labels = new String[values.size()];
            for (int index = 0; index < labels.length; index++) {
              labels[index] =
                  values.get(index).title
                      + " - "
                      + (values.get(index).options.get(0).kind.equals("image") ? "photo " : "video ")
                      + (index + 1);
            }
            activity.listSheet(
                "Instagram page media",
                "Only media supplied to this visible page. No hidden request or download queued.",
                labels,
                selected -> {
                  // The choice can come long after the sheet opened, so the page is checked again
                  // and a stale selection is reported through owner.stale().
                  if (owner.current(token, view, generation, pageUrl)) {
                    show(
                        owner,
                        values.get(selected),
                        token,
                        view,
                        generation,
                        pageUrl,
                        pageTitle,
                        privateMode);
                  } else {
                    owner.stale();
                  }
                });
          } catch (Exception ignored) {
            // Any failure here, parse errors included, shows a message and does not try the
            // metadata fallback.
            VdMetadataUi.empty(
                activity,
                "Instagram page media could not be read within supported limits. No download created.");
          }
        });
  }

  static void show(
      MediaQualityUi owner,
      DetectedMedia.Item item,
      MainActivity.Tab token,
      WebView view,
      long generation,
      String pageUrl,
      String pageTitle,
      boolean privateMode) {
    // The first option decides the viewer, so the item must hold at least one option.
    if (item.options.get(0).kind.equals("image")) {
      VdPhotoUi.show(owner, item, token, view, generation, pageUrl, pageTitle, privateMode);
    } else {
      owner.show(item, token, view, generation, pageUrl, pageTitle, privateMode);
    }
  }
}
