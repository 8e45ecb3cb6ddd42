/*
 * File access is allowed only with tor off, and top-level data: URLs are blocked only with tor on.
 */
package com.privonex.ucturbo;

/** Security predicates for WebView configuration. */
final class WebViewSecurityPolicy {
    static boolean allowFileAccess(boolean tor) { return !tor; }

    static boolean blockTopLevelData(String url, boolean tor) {
        return tor && url != null && url.startsWith("data:");
    }
}
