/*
 * Keeps main-frame navigation in the embed WebView on https URLs whose host is the app package
 * name, which is the origin the activity uses as base URL for its player page. It reports
 * main-frame load failures and blocked navigations in the activity's status text.
 */
package com.privonex.ucturbo;

import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class EmbedWebViewClient extends WebViewClient {
            private final YouTubeEmbedActivity activity;
            EmbedWebViewClient(YouTubeEmbedActivity a) {
                activity = a;
            }
            @Override public void onReceivedError(WebView w, WebResourceRequest r, WebResourceError e) {
                // Subresource failures are ignored, so only a failed page load changes the status.
                if (r.isForMainFrame()) activity.state.setText("YouTube player unavailable. Use Open YouTube.");
            }
            @Override public boolean shouldOverrideUrlLoading(WebView w, WebResourceRequest r) {
                // Subframe navigations, such as the YouTube iframe, are never intercepted here.
                if (!r.isForMainFrame()) return false; Uri u = r.getUrl();
                boolean allowed = "https".equals(u.getScheme()) && ("com.privonex.ucturbo".equals(u.getHost()));
                // Returning true cancels the load, so blocked URLs do not open in the WebView or
                // elsewhere.
                if (!allowed) activity.state.setText("Use Open YouTube for external pages."); return !allowed;
            }
        }
