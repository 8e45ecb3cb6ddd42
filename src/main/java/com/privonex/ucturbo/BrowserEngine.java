/*
 * Abstracts browser operations so callers can navigate, run scripts, capture and inspect a page
 * without touching WebView directly, and the nested WebViewEngine forwards each call to the single
 * WebView it receives at construction. Navigation methods report whether a step happened, while
 * script results and page metadata arrive later through ValueCallback. clearSiteData works on the
 * cookie store that PrivateSession returns for that WebView.
 */
package com.privonex.ucturbo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONObject;
import org.json.JSONTokener;

public interface BrowserEngine {
  void loadUrl(String url);
  boolean goBack();
  boolean goForward();
  void reload();
  void stopLoading();
  void evaluateJavaScript(String script, ValueCallback<String> callback);
  String getCurrentUrl();
  String getPageTitle();
  Bitmap capturePage();
  void findText(String query);
  void setZoom(int textZoom);
  void setUserAgent(String userAgent);
  /** Expires the cookies stored for https://host in the active session. */
  void clearSiteData(String host);
  /** Collects page metadata as a JSON object; empty if it cannot be read. */
  void getPageMetadata(ValueCallback<JSONObject> callback);

  /** Adapter over Android WebView. */
  class WebViewEngine implements BrowserEngine {
    final WebView webView;

    public WebViewEngine(WebView webView) { this.webView = webView; }

    @Override public void loadUrl(String url) { webView.loadUrl(url); }
    /**
     * Returns false without side effects when there is no history entry, so the caller can tell
     * whether navigation actually happened.
     */
    @Override public boolean goBack() {
      if (webView.canGoBack()) { webView.goBack(); return true; }
      return false;
    }
    @Override public boolean goForward() {
      if (webView.canGoForward()) { webView.goForward(); return true; }
      return false;
    }
    @Override public void reload() { webView.reload(); }
    @Override public void stopLoading() { webView.stopLoading(); }
    @Override public void evaluateJavaScript(
        String script, ValueCallback<String> callback) {
      webView.evaluateJavascript(script, callback);
    }
    @Override public String getCurrentUrl() { return webView.getUrl(); }
    @Override public String getPageTitle() { return webView.getTitle(); }

    @Override public Bitmap capturePage() {
      // A view that has not been laid out yet has zero width or height, and Bitmap.createBitmap
      // rejects zero dimensions, so null is returned instead.
      if (webView.getWidth() <= 0 || webView.getHeight() <= 0) return null;
      Bitmap bitmap = Bitmap.createBitmap(
          webView.getWidth(), webView.getHeight(),
          Bitmap.Config.ARGB_8888);
      // Draws only the view's current on-screen area, so the capture has the view's size, not the
      // full scrollable page.
      webView.draw(new Canvas(bitmap));
      return bitmap;
    }

    @Override public void findText(String query) {
      // Matches are highlighted asynchronously and no match count is returned from this call.
      webView.findAllAsync(query);
    }

    @Override public void setZoom(int textZoom) {
      // Text zoom is a percentage, so 100 keeps text at its normal size and 150 enlarges it by
      // half.
      webView.getSettings().setTextZoom(textZoom);
    }

    @Override public void setUserAgent(String userAgent) {
      webView.getSettings().setUserAgentString(userAgent);
    }

    @Override public void clearSiteData(String host) {
      CookieManager cookies =
          PrivateSession.cookies(webView);
      // Only cookies readable by the https origin of the host are looked up and expired.
      String origin = "https://" + host;
      String cookie = cookies.getCookie(origin);
      if (cookie != null) {
        // A cookie string such as "a=1; b=2" splits into "a=1" and " b=2", and the names "a" and
        // "b" are each rewritten with an empty value and Max-Age=0 so the store drops them.
        for (String pair : cookie.split(";")) {
          cookies.setCookie(origin,
              pair.split("=")[0].trim() + "=; Max-Age=0");
        }
      }
      // flush writes the expirations to persistent storage rather than leaving them only in
      // memory.
      cookies.flush();
    }

    // Reads meta tags, JSON-LD blocks and the visible text length from the
    // rendered page.
    static final String META =
        "(function(){function m(n){var e=document.querySelector("
        + "'meta[name=\"'+n+'\"],meta[property=\"'+n+'\"]');"
        + "return e?e.content:''}"
        + "var ld=[];document.querySelectorAll('script[type=\"application/"
        + "ld+json\"]').forEach(function(s){if(ld.length<6&&"
        + "s.textContent.length<60000)ld.push(s.textContent)});"
        + "var l=document.querySelector('link[rel=canonical]');"
        + "return JSON.stringify({title:document.title,"
        + "desc:m('description')||m('og:description'),"
        + "site:m('og:site_name'),image:m('og:image'),"
        + "lang:document.documentElement.lang||'',"
        + "canonical:l?l.href:'',ogType:m('og:type'),"
        + "price:m('product:price:amount')||m('og:price:amount'),"
        + "currency:m('product:price:currency')||"
        + "m('og:price:currency'),ld:ld,"
        + "len:(document.body?document.body.innerText.length:0)})})()";

    @Override public void getPageMetadata(
        ValueCallback<JSONObject> callback) {
      // The script keeps at most 6 JSON-LD blocks, each under 60000 characters, which bounds the
      // size of the string passed back to the callback.
      webView.evaluateJavascript(META, value -> {
        JSONObject data = new JSONObject();
        // Any failure, including a null result or a value that is not an object, leaves data as
        // the empty object, so the callback is still invoked exactly once.
        try {
          String raw = value == null ? "" : value;
          // evaluateJavascript returns the result JSON-encoded, so the string made by
          // JSON.stringify arrives wrapped in quotes with escaped inner quotes, and the tokenizer
          // unwraps it to plain object text before parsing.
          if (raw.length() > 1 && raw.startsWith("\"")) {
            raw = new JSONTokener(raw).nextValue().toString();
          }
          data = new JSONObject(raw);
        } catch (Exception ignored) {}
        callback.onReceiveValue(data);
      });
    }
  }
}
