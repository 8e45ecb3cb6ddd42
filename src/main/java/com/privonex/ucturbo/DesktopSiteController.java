/*
 * Keeps per-WebView desktop-mode state: the captured user-agent metadata, the registered
 * document-start script, and the last host and desktop flag. apply switches a WebView between its
 * captured mobile metadata and a desktop variant and registers the host-specific script; finished
 * runs the script, or stops it, on a loaded page. The map holds its keys weakly, so an entry goes
 * once its WebView is no longer otherwise reachable.
 */
package com.privonex.ucturbo;

import android.webkit.WebView;

import androidx.webkit.ScriptHandler;
import androidx.webkit.UserAgentMetadata;

import java.util.Collections;
import java.util.WeakHashMap;

/** Owns desktop state and its document-start script per WebView. */
final class DesktopSiteController {
    private final String template;
    private final WeakHashMap<WebView, State> states =
            new WeakHashMap<>();

    DesktopSiteController(String script) { template = script; }

    void apply(WebView view, String host, boolean enabled) {
        // The first call for a WebView captures its current metadata as the mobile baseline when
        // the feature is supported.
        State state = states.get(view);
        if (state == null) {
            state = new State();
            states.put(view, state);
            try {
                if (androidx.webkit.WebViewFeature.isFeatureSupported(
                        androidx.webkit.WebViewFeature.USER_AGENT_METADATA)) {
                    state.mobile = androidx.webkit.WebSettingsCompat
                            .getUserAgentMetadata(view.getSettings());
                }
            } catch (RuntimeException ignored) {}
        }
        // Unchanged flag and host make the call a no-op, as does a first call with desktop off and
        // an empty host.
        if (state.desktop == enabled && state.host.equals(host)) return;
        // The old script is removed first, so at most one stays registered per WebView.
        if (state.script != null) { state.script.remove(); state.script = null; }
        state.host = host;
        state.desktop = enabled;
        try {
            // Without captured metadata the user agent is left unchanged.
            if (state.mobile != null)
                androidx.webkit.WebSettingsCompat.setUserAgentMetadata(
                        view.getSettings(), enabled
                                ? new androidx.webkit.UserAgentMetadata.Builder(state.mobile)
                                .setPlatform("Linux").setPlatformVersion("")
                                .setArchitecture("x86").setBitness(64)
                                .setModel("").setMobile(false).setWow64(false).build()
                                : state.mobile);
        } catch (RuntimeException ignored) {}
        if (enabled && !host.isEmpty()) {
            try {
                if (androidx.webkit.WebViewFeature.isFeatureSupported(
                        androidx.webkit.WebViewFeature.DOCUMENT_START_SCRIPT))
                    state.script = androidx.webkit.WebViewCompat.addDocumentStartJavaScript(
                            view, script(host), Collections.singleton("*"));
            } catch (RuntimeException ignored) {}
        }
        view.setInitialScale(0);
    }

    String script(String host) {
        // JSONObject.quote makes the host a quoted, escaped string literal, so a quote in the host
        // cannot end the string.
        return template.replace("%HOST%", org.json.JSONObject.quote(host));
    }

    void finished(WebView view, String host, boolean enabled) {
        // Runs the script directly in the loaded page, which also covers WebViews without
        // document-start support; otherwise stops the viewport helper only if it exists.
        if (enabled && !host.isEmpty()) view.evaluateJavascript(script(host), null);
        else view.evaluateJavascript(
                "if(window.__rabexDesktopViewport)window.__rabexDesktopViewport.stop();", null);
    }

    static final class State {
        UserAgentMetadata mobile;
        ScriptHandler script;
        boolean desktop;
        String host = "";
    }
}
