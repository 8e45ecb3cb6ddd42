/*
 * Decides which keys of an imported backup may be restored and checks each imported value before
 * it is applied. restoreSkipped and knownKey filter keys, securityKey and securityLabel pick out
 * protection-related keys and name them, and displayVal turns raw values into short readable text.
 * The valid* methods and withinCap check value length, control characters and URL schemes.
 * siteKeyType gives the value type a per-site key must have. All members are static and keep no
 * state, so they can be called in any order.
 */
package com.privonex.ucturbo;

import java.util.Locale;
import java.util.Set;

/**
 * Restore policy for imported backups: which keys may be restored, labels for security-sensitive
 * keys, and size caps and validity checks for imported values.
 */
final class BackupRules {
    /**
     * Size caps are counts of Java chars (UTF-16 units), not bytes, for single fields, whole
     * values, scripts and entry counts.
     */
    static final int MAX_FIELD_CHARS = 8 * 1024;
    static final int MAX_VALUE_CHARS = 1024 * 1024;
    static final int MAX_SCRIPT_CHARS = 256 * 1024;
    static final int MAX_SCRIPT_ENTRIES = 5000;
    static final int MAX_COLLECTION_ENTRIES = 100000;

    /**
     * A null value always fails; at MAX_FIELD_CHARS, 8192 chars pass and 8193 fail.
     */
    static boolean withinCap(String value, int maxChars) {
        return value != null && value.length() <= maxChars;
    }

    /**
     * Only "updateUrl" is forbidden, and no flag can let it through.
     */
    static boolean restoreForbidden(String key) {
        return "updateUrl".equals(key);
    }

    static boolean restoreSkipped(String key, boolean includeScripts) {
        // A forbidden key is skipped in every case; "scripts" is skipped only when includeScripts
        // is false.
        return restoreForbidden(key) || ("scripts".equals(key) && !includeScripts);
    }

    static boolean securityKey(String key) {
        // Besides the listed setting names, "sites" and the three perm_ keys also count as
        // security keys.
        if (key == null) return false;
        return in(key, "httpsOnly", "js", "appLock", "lockBio", "secureWin",
                        "adblock", "block3p", "blockAllCookies", "blockPopups", "strictMixed",
                        "stripTrack", "dataSaver", "trackers", "shieldLevel", "shieldAllow",
                        "shieldBlock", "shieldResourceRules", "clipShield", "loginManagerEnabled",
                        "passwordAutofillTest")
                || "sites".equals(key) || permissionKey(key);
    }

    static String securityLabel(String key) {
        // A null key gets a generic label, and any key not listed below is returned unchanged as
        // its own label.
        if (key == null) return "Setting";
        if ("httpsOnly".equals(key)) return "HTTPS-only mode";
        if ("js".equals(key)) return "JavaScript";
        if ("appLock".equals(key)) return "App lock";
        if ("lockBio".equals(key)) return "Biometric lock";
        if ("secureWin".equals(key)) return "Secure window";
        if ("adblock".equals(key)) return "Ad blocking";
        if ("block3p".equals(key)) return "Third-party cookies";
        if ("blockAllCookies".equals(key)) return "All cookies";
        if ("blockPopups".equals(key)) return "Pop-ups";
        if ("strictMixed".equals(key)) return "Mixed content";
        if ("stripTrack".equals(key)) return "Tracking parameters";
        if ("dataSaver".equals(key)) return "Data saver";
        if ("trackers".equals(key)) return "Tracker blocking";
        if ("shieldLevel".equals(key)) return "Protection level";
        if ("shieldAllow".equals(key)) return "Domain allowlist";
        if ("shieldBlock".equals(key)) return "Domain blocklist";
        if ("shieldResourceRules".equals(key)) return "Resource rules";
        if ("clipShield".equals(key)) return "Clipboard protection";
        if ("loginManagerEnabled".equals(key)) return "Password autofill";
        if ("passwordAutofillTest".equals(key)) return "Password autofill test mode";
        if ("sites".equals(key)) return "Per-site settings";
        if ("perm_camera".equals(key)) return "Default camera access (all sites)";
        if ("perm_mic".equals(key)) return "Default microphone access (all sites)";
        if ("perm_loc".equals(key)) return "Default location access (all sites)";
        return key;
    }

    /** Human-readable form of a setting value. */
    static String displayVal(String key, String raw) {
        // Null is handled before the key checks, so a null key with a null value is safe; a null
        // key with a value falls through to the on/off rules.
        if (raw == null) return "not set (default)";
        if ("perm_camera".equals(key) || "perm_mic".equals(key) || "perm_loc".equals(key)) {
            String[] labels = {"Ask", "Allow", "Block"};
            // Codes are trimmed and mapped by index, e.g. perm_camera " 2 " gives "Block"; "3" or
            // "x" is out of range and returned raw.
            int value = parseInt(raw, -1);
            return value >= 0 && value <= 2 ? labels[value] : raw;
        }
        if ("shieldLevel".equals(key)) {
            String[] labels = {"Standard", "Strong", "Maximum"};
            int value = parseInt(raw, -1);
            return value >= 0 && value <= 2 ? labels[value] : raw;
        }
        if ("clipShield".equals(key)) {
            String[] labels = {"Off", "Mask", "Block"};
            int value = parseInt(raw, -1);
            return value >= 0 && value <= 2 ? labels[value] : raw;
        }
        if ("shieldAllow".equals(key) || "shieldBlock".equals(key)
                || "shieldResourceRules".equals(key) || "sites".equals(key)) {
            // These text values show only their length, e.g. a 120-char allowlist reads "text (120
            // chars)", so their contents are not displayed.
            return "text (" + raw.length() + " chars)";
        }
        // The match is case-sensitive, so "TRUE" is returned as is.
        if ("true".equals(raw)) return "on";
        if ("false".equals(raw)) return "off";
        return raw;
    }

    static int parseInt(String value, int fallback) {
        // Catching Exception also covers a null value, which throws on trim(), so null, "", and
        // "abc" all return fallback.
        try { return Integer.parseInt(value.trim()); } catch (Exception ignored) {}
        return fallback;
    }

    static boolean knownKey(String key, Set<String> allow) {
        // Null, empty and over-64-char keys are rejected before allow is read; allow itself must
        // not be null.
        if (key == null || key.isEmpty() || key.length() > 64) return false;
        // The allow set is checked first, so a key listed there passes even when its prefix's
        // suffix rules would reject it.
        if (allow.contains(key)) return true;
        if (permissionKey(key)) return true;
        // Any ev_ key passes, even "ev_" with nothing after it.
        if (key.startsWith("ev_")) return true;
        // matches() needs the whole key, so "d_12345678" passes and "d_1234567" or "d_123456789"
        // fail.
        if (key.matches("d_[0-9]{8}")) return true;
        if (key.startsWith("homeSec_")) {
            // The substring offsets equal the prefix lengths (8 for "homeSec_", 4 for "lab_" and
            // "kEx_", 5 for "auto_"), so only the exact suffixes listed pass.
            return in(key.substring(8), "continue", "downloads", "workspaces",
                    "recent", "missions", "goals");
        }
        if (key.startsWith("lab_")) {
            return in(key.substring(4), "commandCenter", "watchPage", "research");
        }
        if (key.startsWith("auto_")) {
            return in(key.substring(5), "CLOSE_TAB", "DOWNLOAD", "CREATE_NOTE",
                    "DARK_SITE", "SAVE_BOOKMARK", "CREATE_WORKSPACE", "WATCH_PAGE");
        }
        if (key.startsWith("kEx_")) {
            return in(key.substring(4), "Tab", "History", "Bookmark", "Note", "Workspace",
                    "Research", "Watched page", "Download");
        }
        // The length test needs at least one character after "tbVis_".
        if (key.startsWith("tbVis_")) return key.length() > 6;
        return false;
    }

    static boolean permissionKey(String key) {
        return "perm_camera".equals(key) || "perm_mic".equals(key) || "perm_loc".equals(key);
    }

    static boolean in(String value, String... values) {
        // Comparison is exact and case-sensitive; a null value returns false, but the candidates
        // must not be null.
        for (String candidate : values) if (candidate.equals(value)) return true;
        return false;
    }

    static boolean validHomepage(String value) {
        // Only length and C0 control/DEL characters are checked; unlike validRowUrl, any scheme or
        // none is accepted.
        if (value == null || value.isEmpty() || !withinCap(value, MAX_FIELD_CHARS)) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == 0x7f) return false;
        }
        return true;
    }

    static boolean validRowUrl(String value) {
        if (value == null || value.isEmpty() || !withinCap(value, MAX_FIELD_CHARS)) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == 0x7f) return false;
        }
        // The scheme is the text before the first colon, so ":x" (colon at index 0) and text with
        // no colon both fail.
        int colon = value.indexOf(':');
        if (colon <= 0) return false;
        String scheme = value.substring(0, colon).toLowerCase(Locale.US);
        return "http".equals(scheme) || "https".equals(scheme) || "content".equals(scheme)
                || "file".equals(scheme) || "app".equals(scheme) || "about".equals(scheme);
    }

    /** Loose host check: bounded length, no control characters and no slashes. */
    static boolean validHost(String value) {
        // 253 chars is the length cap; colons, spaces and dots are not checked, so "host:8080"
        // passes.
        if (value == null || value.isEmpty() || value.length() > 253) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == 0x7f || c == '/') return false;
        }
        return true;
    }

    static boolean validEngineName(String value) {
        // Names are limited to 60 chars with no control characters.
        if (value == null || value.isEmpty() || value.length() > 60) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == 0x7f) return false;
        }
        return true;
    }

    static boolean validEngineUrl(String value) {
        if (value == null || value.length() > 2048) return false;
        if (!value.matches("(?i)^https?://.*")) return false;
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c < 0x20 || c == 0x7f) return false;
        }
        return value.contains("%s");
    }

    /**
     * Returns the value type of a per-site key: b=boolean, i=integer, s=string, p=site permission;
     * null for keys that are not per-site settings.
     */
    static String siteKeyType(String key) {
        // "compatProfile" is tested before the null check; null then gives null rather than
        // throwing.
        if ("compatProfile".equals(key)) return "i";
        if (key == null) return null;
        if (permissionKey(key)) return "p";
        // Some keys, such as "js", "adblock" and "blockPopups", are both global security keys and
        // per-site boolean keys, while "shieldLevel" is an integer here.
        if (in(key, "adblock", "autoDark", "autoReader", "blockPopups", "blockedSite",
                "compatShims", "desktop", "images", "js", "noAutoplay", "scripts")) return "b";
        if (in(key, "zoom", "dlPerm", "shieldLevel", "uaMode")) return "i";
        if ("uaCustom".equals(key)) return "s";
        return null;
    }
}
