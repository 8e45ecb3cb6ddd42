/*
 * Maps crash, stage and event identifiers to a small fixed set of report codes, sending
 * unrecognized values to a generic code; eventKey likewise collapses unknown keys to "other".
 */
package com.privonex.ucturbo;

final class SafeReport {
    static String crash(boolean privatePlayback) { return privatePlayback ? "RABEX_PRIVATE_PLAYBACK_STOPPED" : "RABEX_APP_STOPPED"; }
    static String stage(String id) { return "welcome".equals(id) ? "RABEX_WELCOME_ERROR" : "intro".equals(id) ? "RABEX_INTRO_ERROR" : "RABEX_APP_ERROR"; }
    static String event(String key) {
        if ("render".equals(key)) return "RABEX_RENDER_EVENT";
        if ("neterr".equals(key)) return "RABEX_NETWORK_ERROR";
        if ("blocked-scheme".equals(key)) return "RABEX_SCHEME_BLOCKED";
        return "RABEX_EVENT";
    }
    static String eventKey(String key) {
        return "render".equals(key) || "neterr".equals(key) || "blocked-scheme".equals(key) ? key : "other";
    }
}
