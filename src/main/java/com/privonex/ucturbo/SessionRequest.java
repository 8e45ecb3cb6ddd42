/*
 * Captures, from the current tab at construction, whether it is private, its user agent and its
 * URL as referer. cookie returns WebView cookies for a URL unless the source was private.
 */
package com.privonex.ucturbo;

import android.webkit.CookieManager;

final class SessionRequest {
    final boolean privateSource;
    final String ua, referer;

    SessionRequest(MainActivity a) {
        MainActivity.Tab source = a.tab();
        privateSource = source.incognito;
        ua = source.wv == null ? a.mobileUA : source.wv.getSettings().getUserAgentString();
        referer = source.url == null ? "" : source.url;
    }

    String cookie(String url) {
        if (privateSource) return null;
        try { return CookieManager.getInstance().getCookie(url); }
        catch (Throwable ignored) { return null; }
    }
}
