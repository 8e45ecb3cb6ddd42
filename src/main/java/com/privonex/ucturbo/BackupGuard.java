/*
 * Checks backup entries, each a key mapped to an object holding a type tag "t" and a value "v",
 * before they are applied, and describes how security settings would change. validate compares the
 * tag with the type that declaredType gives the key, from the DECLARED table or from name-family
 * rules. It then checks the value's shape and ranges and its compatibility with the current local
 * value, and walks string values that carry JSON through helper checkers that throw on the first
 * problem. normalizeEntry retags plain-text entries for keys declared as string sets, and
 * additiveSitesMerge adds remote per-site settings without overwriting local ones.
 * securityChangeRows and securityChangeRow turn a backup value and the current value into display
 * rows for a change preview.
 */
package com.privonex.ucturbo;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackupGuard {
    /**
     * Upper bound on the number of elements in an "ss" string-set value; validate rejects a longer
     * array before checking any element.
     */
    static final int MAX_SET_ENTRIES = 10000;
    /**
     * Keys whose text value must parse as a JSON array; validate hands each one to collection,
     * which applies that key's per-row rules.
     */
    static final String[] ARRAYS = {"bookmarks", "history", "reading", "notes", "workspaces", "research", "watches",
            "scripts", "dial", "autolog", "clipH", "downloads", "engines", "evlog", "goals", "memHidden", "pbm", "pls",
            "pmem", "pwas", "wh"};

    /**
     * Security keys holding newline-separated text; securityChangeRows compares them line by line
     * instead of as one value.
     */
    static boolean lineListSecurity(String key) {
        return "shieldAllow".equals(key) || "shieldBlock".equals(key) || "shieldResourceRules".equals(key);
    }

/**
 * Per-site keys that count as security-relevant; securityChangeRows ignores every other site key
 * in its diff.
 */
static boolean siteSecurityKey(String k) {
        return BackupRules.in(k, "adblock","blockPopups","js","shieldLevel","scripts","dlPerm");
    }

    /**
     * Formats a value so that whole numbers compare equal whatever their stored type: 2, 2L and
     * 2.0 all give "2", while 2.5 stays "2.5". The 9e15 bound keeps the long cast below 2^53,
     * where every integer is exact. Non-numbers go through String.valueOf, so Boolean true becomes
     * "true".
     */
    static String numStr(Object o) {
        if (o instanceof Number) {
            double d = ((Number) o).doubleValue();
            if (d == Math.rint(d) && Math.abs(d) < 9e15) return String.valueOf((long) d);
        }
        return String.valueOf(o);
    }

    /**
     * Splits on "\n", trims each piece, and drops blanks and repeats while keeping first-seen
     * order; for example "a\n\n b \na" gives [a, b]. Trimming also strips a trailing "\r", so CRLF
     * text splits the same way.
     */
    static java.util.LinkedHashSet<String> lines(String s) {
        java.util.LinkedHashSet<String> out = new java.util.LinkedHashSet<>();
        for (String ln : s.split("\n")) { ln = ln.trim(); if (!ln.isEmpty()) out.add(ln); }
        return out;
    }

    /**
     * User-facing name for a site security key; any other key is shown as-is.
     */
    static String siteLabel(String k) {
        if ("js".equals(k)) return "JavaScript";
        if ("adblock".equals(k)) return "Ad blocking";
        if ("blockPopups".equals(k)) return "Pop-ups";
        if ("shieldLevel".equals(k)) return "Protection level";
        if ("scripts".equals(k)) return "Site scripts";
        if ("dlPerm".equals(k)) return "Downloads";
        return k;
    }

    /**
     * shieldLevel and dlPerm store an index from 0 to 2 that is mapped to a word: "1" shows as
     * "Strong" for shieldLevel and as "Allow" for dlPerm. Text that doesn't parse (fallback -1) or
     * lies out of range is shown raw. "true" and "false" become on and off.
     */
    static String siteVal(String k, String v) {
        if ("shieldLevel".equals(k)) { String[] L={"Standard","Strong","Maximum"}; int i=BackupRules.parseInt(v,-1); return (i>=0&&i<=2)?L[i]:v; }
        if ("dlPerm".equals(k)) { String[] L={"Ask","Allow","Block"}; int i=BackupRules.parseInt(v,-1); return (i>=0&&i<=2)?L[i]:v; }
        return "true".equals(v)?"on":"false".equals(v)?"off":v;
    }

    // Rows: key, host, site key, new value, label, current display, new display.
    static java.util.List<String[]> securityChangeRows(String key, JSONObject se, Object cur) throws Exception {
        // Rows use a seven-column layout, and an empty list means no visible change or not a
        // security key. There are three paths: line lists give one row per added or removed line,
        // "sites" gives one row per differing host setting, and any other security key gives at
        // most one row.
        java.util.List<String[]> out = new java.util.ArrayList<>();
        if (!BackupRules.securityKey(key)) return out;
        String newV = se.optString("v");
        // For example, current "a\nb" and new "b\nc" give an addition row "+ c" and then a removal
        // row for "a". Column 3 holds the single line, not the whole value, and the host and
        // site-key columns stay empty.
        if (lineListSecurity(key)) {
            // A null current value counts as empty text, so every line in the backup is reported
            // as added.
            String cs = (cur == null) ? "" : String.valueOf(cur);
            if (cs.equals(newV)) return out;
            java.util.LinkedHashSet<String> curL = lines(cs), newL = lines(newV);
            for (String ln : newL) if (!curL.contains(ln))
                out.add(new String[]{key,"","",ln, BackupRules.securityLabel(key),"(absent)","+ "+ln});
            for (String ln : curL) if (!newL.contains(ln))
                out.add(new String[]{key,"","",ln, BackupRules.securityLabel(key), ln,"(removed)"});
            return out;
        }
        // Both values are JSON objects mapping a host to its settings. Only hosts and keys present
        // in the backup are walked, so settings that exist only locally produce no rows. Text that
        // doesn't parse throws out of this method.
        if ("sites".equals(key)) {
            org.json.JSONObject newSites = new org.json.JSONObject(se.optString("v"));
            org.json.JSONObject curSites = (cur == null) ? new org.json.JSONObject() : new org.json.JSONObject(String.valueOf(cur));
            java.util.Iterator<String> hosts = newSites.keys();
            while (hosts.hasNext()) {
                String host = hosts.next();
                org.json.JSONObject ns = newSites.optJSONObject(host);
                // A host whose backup entry is not an object is skipped instead of failing the
                // whole preview.
                if (ns == null) continue;
                org.json.JSONObject cs = curSites.optJSONObject(host);
                java.util.Iterator<String> ks = ns.keys();
                while (ks.hasNext()) {
                    String k = ks.next();
                    if (!siteSecurityKey(k)) continue;
                    String nv = numStr(ns.get(k));
                    Object cv = (cs == null) ? null : cs.opt(k);
                    // Comparing through numStr makes a stored 1 and an incoming 1.0 count as
                    // equal. A key missing locally always produces a row.
                    if (cv != null && java.util.Objects.equals(numStr(cv), nv)) continue;
                    String label = host + " - " + siteLabel(k);
                    String curD = (cv == null) ? "not set (default)" : siteVal(k, numStr(cv));
                    out.add(new String[]{key, host, k, nv, label, curD, siteVal(k, nv)});
                }
            }
            return out;
        }
        // Reuses the single-value comparison, then moves its label and its two display strings
        // into the seven-column layout with empty host and site-key columns.
        String[] r = securityChangeRow(key, se, cur);
        if (r != null) out.add(new String[]{key, "", "", se.optString("v"), r[3], r[4], r[5]});
        return out;
    }

    /**
     * Returns six columns (key, type tag, new value, label, current display, new display), or null
     * when the key is not a security key or the value is unchanged. The comparison uses string
     * forms, so a stored Integer 1 equals "1". A missing current value always counts as a change.
     */
    static String[] securityChangeRow(String key, JSONObject se, Object cur) {
        if (!BackupRules.securityKey(key)) return null;
        String newV = se.optString("v");
        if (cur == null || !java.util.Objects.equals(newV, String.valueOf(cur))) {
            return new String[]{key, se.optString("t"), newV, BackupRules.securityLabel(key),
                    BackupRules.displayVal(key, cur == null ? null : String.valueOf(cur)), BackupRules.displayVal(key, newV)};
        }
        return null;
    }
    /**
     * First requires a whole number within int range, which also guarantees that the cast below is
     * safe, then requires exact membership; for example dlMaxConn 3 fails with "Unsupported
     * setting value".
     */
    static void oneOf(Object v, int[] allowed) throws Exception {
        boundedInteger(v, Integer.MIN_VALUE, Integer.MAX_VALUE);
        for (int a : allowed)
            if (((Number) v).intValue() == a) return;
        throw new Exception("Unsupported setting value");
    }

    /**
     * Exact match against prefix plus each suffix: "lab_research" matches, while "lab_researchX"
     * does not.
     */
    static boolean family(String k, String p, String[] ks) {
        for (String x : ks) if (k.equals(p + x)) return true;
        return false;
    }

    /**
     * Site permission keys; declaredType types them as "i" and validate limits them to 0..2.
     */
    static boolean permission(String k) {
        return "perm_camera".equals(k) || "perm_mic".equals(k) || "perm_loc".equals(k);
    }

    /**
     * Explicit key-to-tag table filled by the static initializer. The tags are s (text), i (int),
     * l (long), f (float), b (boolean) and ss (string set), and the table is consulted before any
     * name-family rule.
     */
    static final Map<String, String> DECLARED = new HashMap<>();

    /**
     * An explicit table entry wins over the family rules. A null result marks an unknown key,
     * which validate accepts with any known tag. For example "d_12345678" gives "l", "d_1234"
     * gives null, and "tbVis_" alone gives null because a suffix is required.
     */
    static String declaredType(String k) {
        String s = DECLARED.get(k);
        if (s != null) return s;
        if (permission(k)) return "i";
        if (family(k, "homeSec_", new String[]{"continue", "downloads", "workspaces", "recent", "missions", "goals"}))
            return "b";
        if (family(k, "lab_", new String[]{"commandCenter", "watchPage", "research"})) return "b";
        if (family(k, "auto_", new String[]{"CLOSE_TAB", "DOWNLOAD", "CREATE_NOTE", "DARK_SITE", "SAVE_BOOKMARK", "CREATE_WORKSPACE", "WATCH_PAGE"}))
            return "b";
        if (family(k, "kEx_", new String[]{"Tab", "History", "Bookmark", "Note", "Workspace", "Research", "Watched page", "Download"}))
            return "b";
        if (k.startsWith("ev_")) return "i";
        if (k.matches("d_[0-9]{8}")) return "l";
        if (k.startsWith("tbVis_") && k.length() > 6) return "b";
        return null;
    }

    static {
        DECLARED.put("ws2Sessions", "s"); DECLARED.put("ws2Active", "s"); DECLARED.put("ws2Schema", "i");
        DECLARED.put("kEx_Mission", "b"); DECLARED.put("ds2_global", "s"); DECLARED.put("ds2_sites", "s");
        DECLARED.put("netAdaptive", "b"); DECLARED.put("netAdaptiveImages", "b"); DECLARED.put("dlBandwidthWindow", "b");
        DECLARED.put("dlWindowStart", "i"); DECLARED.put("dlWindowEnd", "i"); DECLARED.put("dlWindowKBs", "i");
        DECLARED.put("betaUpdateExplained", "b"); DECLARED.put("onlineSuggestions", "b"); DECLARED.put("adblock", "b");
        DECLARED.put("appLock", "b"); DECLARED.put("autoBattery", "b"); DECLARED.put("autoCharge", "b"); DECLARED.put("autoHideBottom", "b");
        DECLARED.put("autoHideTop", "b"); DECLARED.put("autoLowStorage", "b"); DECLARED.put("autoMobilePause", "b");
        DECLARED.put("autoNight", "b"); DECLARED.put("autoRetry", "b"); DECLARED.put("autoUpd", "b"); DECLARED.put("autoWifi", "b");
        DECLARED.put("autolog", "s"); DECLARED.put("barSize", "i"); DECLARED.put("block3p", "b"); DECLARED.put("blockAllCookies", "b");
        DECLARED.put("blockPopups", "b"); DECLARED.put("bookmarks", "s"); DECLARED.put("clearExit", "b"); DECLARED.put("clipH", "s");
        DECLARED.put("clipHLast", "s"); DECLARED.put("clipHist", "b"); DECLARED.put("clipLast", "s"); DECLARED.put("clipWatch", "b");
        DECLARED.put("crashAt", "l"); DECLARED.put("crashCount", "i"); DECLARED.put("crashLoop", "i"); DECLARED.put("crashlog", "s");
        DECLARED.put("curTab", "i"); DECLARED.put("dataSaver", "b"); DECLARED.put("desktop", "b"); DECLARED.put("dial", "s");
        DECLARED.put("dialCols", "i"); DECLARED.put("dialInit", "b"); DECLARED.put("dlBatteryMin", "i"); DECLARED.put("dlLimitKBs", "i");
        DECLARED.put("dlMaxActive", "i"); DECLARED.put("dlMaxConn", "i"); DECLARED.put("dlNotif", "b");
        DECLARED.put("dlPauseMobile", "b"); DECLARED.put("downloads", "s"); DECLARED.put("engine", "s"); DECLARED.put("engines", "s");
        DECLARED.put("ev_neterr", "i"); DECLARED.put("ev_render", "i"); DECLARED.put("evlog", "s"); DECLARED.put("fpMode", "i");
        DECLARED.put("fullscreen", "b"); DECLARED.put("gBri", "b"); DECLARED.put("gDouble", "b"); DECLARED.put("gLong", "b");
        DECLARED.put("gSeek", "b"); DECLARED.put("gVol", "b"); DECLARED.put("gcolors", "s"); DECLARED.put("gestures", "b");
        DECLARED.put("gloss", "i"); DECLARED.put("goals", "s"); DECLARED.put("haptics", "b"); DECLARED.put("hibMin", "i");
        DECLARED.put("history", "s"); DECLARED.put("homeCtx", "b"); DECLARED.put("homeOrder", "s"); DECLARED.put("homeTitle", "b");
        DECLARED.put("homepage", "s"); DECLARED.put("httpsOnly", "b"); DECLARED.put("images", "b"); DECLARED.put("incogKb", "b");
        DECLARED.put("insSince", "l"); DECLARED.put("ins_ads", "l"); DECLARED.put("ins_ms", "l"); DECLARED.put("ins_pages", "l");
        DECLARED.put("ins_trk", "l"); DECLARED.put("insights", "b"); DECLARED.put("introVc", "i"); DECLARED.put("js", "b");
        DECLARED.put("kIndexOn", "b"); DECLARED.put("lang", "s"); DECLARED.put("lockBio", "b"); DECLARED.put("loopSafe", "b");
        DECLARED.put("mediaFab", "b"); DECLARED.put("memHidden", "s"); DECLARED.put("memOn", "b"); DECLARED.put("nightFrom", "i");
        DECLARED.put("nightTo", "i"); DECLARED.put("noAutoplay", "b"); DECLARED.put("noSplash", "b");
        DECLARED.put("notes", "s"); DECLARED.put("notifAsked", "b"); DECLARED.put("parallax", "b"); DECLARED.put("pbm", "s");
        DECLARED.put("plAutoPip", "b"); DECLARED.put("plBg", "b"); DECLARED.put("plBoost", "f"); DECLARED.put("plOpening", "b");
        DECLARED.put("plRepeat", "i"); DECLARED.put("plSafe", "b"); DECLARED.put("plSeek", "i"); DECLARED.put("plShuffle", "b");
        DECLARED.put("plSpeed", "f"); DECLARED.put("pl_last", "l"); DECLARED.put("pl_n", "i"); DECLARED.put("pl_sum", "l");
        DECLARED.put("pls", "s"); DECLARED.put("pmOn", "b"); DECLARED.put("pmem", "s"); DECLARED.put("pullRefresh", "b");
        DECLARED.put("pwas", "s"); DECLARED.put("reading", "s"); DECLARED.put("reduceAnim", "b"); DECLARED.put("research", "s");
        DECLARED.put("rx", "l"); DECLARED.put("safeMode", "b"); DECLARED.put("gHintSeen", "b");
        DECLARED.put("safeSessionHeld","b"); DECLARED.put("safeTabOriginalCur","i"); DECLARED.put("safeTabsOriginal","s");
        DECLARED.put("saveHistory", "b"); DECLARED.put("scripts", "s"); DECLARED.put("secureWin", "b"); DECLARED.put("shakeReport", "b");
        DECLARED.put("sites", "s"); DECLARED.put("startAt", "l"); DECLARED.put("strictMixed", "b"); DECLARED.put("stripTrack", "b");
        DECLARED.put("subBg", "i"); DECLARED.put("subCol", "i"); DECLARED.put("subPos", "i"); DECLARED.put("subSize", "i");
        DECLARED.put("tabs", "s"); DECLARED.put("textZoom", "i"); DECLARED.put("tgroups", "s"); DECLARED.put("theme", "i"); DECLARED.put("toolsSeen", "b"); DECLARED.put("trackers", "b");
        DECLARED.put("tx", "l"); DECLARED.put("updAt", "l"); DECLARED.put("updateUrl", "s"); DECLARED.put("vBio", "b");
        DECLARED.put("vPinH", "s"); DECLARED.put("vPinS", "s"); DECLARED.put("waTree", "s"); DECLARED.put("wall", "i");
        DECLARED.put("wallColor", "i"); DECLARED.put("watches", "s"); DECLARED.put("welcomed", "b"); DECLARED.put("wh", "s");
        DECLARED.put("wifiOnly", "b"); DECLARED.put("workspaces", "s");
        DECLARED.put("clipShield","i"); DECLARED.put("compatShims","b"); DECLARED.put("loginManagerEnabled","b");
        DECLARED.put("shieldAllow","s"); DECLARED.put("shieldBlock","s"); DECLARED.put("shieldLevel","i");
        DECLARED.put("shieldResourceRules","s"); DECLARED.put("siteNotify","b"); DECLARED.put("rabexColor","i");
        DECLARED.put("plAspect","i"); DECLARED.put("plHideMs","i"); DECLARED.put("plResume","b");
        DECLARED.put("onboarded","b"); DECLARED.put("nsaEvidenceEnabled","b"); DECLARED.put("dlNetworkChoice","i");
        DECLARED.put("filterAutoCheck","l"); DECLARED.put("homeContinueOptInV2","b"); DECLARED.put("mediaLibraryAudio","b");
        DECLARED.put("myVideosViewMode","i"); DECLARED.put("passwordAutofillTest","i"); DECLARED.put("passwordCrashOff201","b");
        DECLARED.put("ytTestConsentV2","b"); DECLARED.put("whatsNewSeenContent","s");
        // These two are the only keys declared "ss", so normalizeEntry and the current-type
        // exception in validate apply to just them.
        DECLARED.put("ux_discovered", "ss"); DECLARED.put("ux_dismissed", "ss");
    }

    /**
     * The order of checks matters: declared type, known tag, shape per tag, integer and float
     * integrity, key-specific ranges, compatibility with the current local value, then deep checks
     * of JSON carried in text. Later steps cast v on the strength of earlier ones. The method
     * throws an Exception naming the first failure and returns normally when the entry is
     * acceptable.
     */
    static void validate(String k, JSONObject o, Object current) throws Exception {
        String t = o.getString("t");
        Object v = o.get("v");
        String declared = declaredType(k);
        // Skipped for undeclared keys, whose tag only has to be one of the six known ones.
        if (declared != null && !declared.equals(t)) throw new Exception("Declared key type mismatch");
        if (!"s".equals(t) && !"i".equals(t) && !"l".equals(t) && !"f".equals(t)
                && !"b".equals(t) && !"ss".equals(t)) throw new Exception("Unknown type");
        // A string set arrives as JSON array text, not as a JSON array. The count is capped before
        // every element is required to be a string and checked against an 8192 cap.
        if ("ss".equals(t)) {
            if (!(v instanceof String)) throw new Exception("Expected string-set text");
            JSONArray ssa = new JSONArray((String) v);
            if (ssa.length() > MAX_SET_ENTRIES) throw new Exception("Too many set entries");
            strings(ssa);
            // Per-entry cap too; MAX_SET_ENTRIES already bounds the count.
            for (int i = 0; i < ssa.length(); i++) {
                if (!BackupRules.withinCap(ssa.getString(i), 8192))
                    throw new Exception("Field too large");
            }
        }
        if ("s".equals(t) && !(v instanceof String)) throw new Exception("Expected text");
        if ("b".equals(t) && !(v instanceof Boolean)) throw new Exception("Expected boolean");
        if (("i".equals(t) || "l".equals(t) || "f".equals(t)) && !(v instanceof Number))
            throw new Exception("Expected number");
        // Whole numbers only: 3.5 fails for both tags, and 3e9 fails as "i" because it exceeds
        // Integer.MAX_VALUE but passes as "l".
        if ("i".equals(t) || "l".equals(t)) {
            double n = ((Number) v).doubleValue();
            if (Double.isInfinite(n) || Double.isNaN(n) || n != Math.rint(n)
                    || "i".equals(t) && (n < Integer.MIN_VALUE || n > Integer.MAX_VALUE))
                throw new Exception("Invalid integer");
        }
        if ("f".equals(t)) {
            double n = ((Number) v).doubleValue();
            // A finite double can be far outside float range (e.g. 1e308);
            // .floatValue() would silently become Infinity. Bound to Float.MAX_VALUE.
            if (Double.isInfinite(n) || Double.isNaN(n) || Math.abs(n) > Float.MAX_VALUE)
                throw new Exception("Invalid float");
        }
        // Key-specific ranges run whatever the tag is; boundedInteger and oneOf require a Number
        // themselves, so a mistyped value still fails here.
        if (permission(k)) boundedInteger(v, 0, 2);
        if ("fpMode".equals(k)) boundedInteger(v, 0, 3);
        if ("plRepeat".equals(k) || "subPos".equals(k) || "subBg".equals(k)) boundedInteger(v, 0, 2);
        if ("subCol".equals(k)) boundedInteger(v, 0, 3);
        // Minutes of the day, from 0 to 1439 (24 × 60 − 1).
        if ("dlWindowStart".equals(k) || "dlWindowEnd".equals(k)) boundedInteger(v, 0, 1439);
        if ("dlWindowKBs".equals(k)) oneOf(v, new int[]{128, 512, 1024, 2048});
        if ("dlMaxConn".equals(k)) oneOf(v, new int[]{1, 2, 4, 8, 16});
        if ("dlMaxActive".equals(k)) oneOf(v, new int[]{1, 2, 3, 5, 8, 10, 15});
        // Wallpaper accepts 0 through 41 plus the few larger ids listed.
        if ("wall".equals(k)) oneOf(v, new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
                15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31,
                32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 99, 101, 102, 103});
        // Reject incompatible changes against the current local value when available.
        if (current != null) {
            // Maps the local Java type to a tag, and anything unrecognised counts as "s". The one
            // allowed mismatch lets a key declared "ss" whose local copy is still plain text take
            // an incoming "ss" value.
            String ct = current instanceof Boolean ? "b" : current instanceof Integer ? "i"
                    : (current instanceof Long ? "l"
                            : current instanceof Float ? "f" : current instanceof java.util.Set ? "ss" : "s");
            if (!ct.equals(t) && !("ss".equals(t) && "s".equals(ct) && "ss".equals(declared)))
                throw new Exception("Current type mismatch");
        }
        // Ranges: theme 0..2, barSize 0..1, dialCols 3..6, textZoom 50..200, nightFrom and nightTo
        // 0..1439. getInt is reached only after the value was proven to be a whole number in int
        // range.
        if ("theme".equals(k) || "barSize".equals(k) || "dialCols".equals(k) || "textZoom".equals(k) || "nightFrom".equals(k) || "nightTo".equals(k)) {
            if (!"i".equals(t)) throw new Exception("Expected setting integer");
            int value = o.getInt("v"), min = "dialCols".equals(k) ? 3 : "textZoom".equals(k) ? 50 : 0;
            int max = "theme".equals(k) ? 2 : "barSize".equals(k) ? 1 : "dialCols".equals(k) ? 6 : "textZoom".equals(k) ? 200 : 1439;
            if (value < min || value > max) throw new Exception("Setting out of range");
        }
        // Text is size-capped (1048576, or 2097152 for ws2Sessions) before any JSON parsing of it
        // below.
        if ("s".equals(t)) {
            String s = (String) v;
            // Per-value cap with a larger allowance for ws2Sessions.
            if (!BackupRules.withinCap(s, "ws2Sessions".equals(k) ? 2097152 : 1048576))
                throw new Exception("Value too large");
            // An empty homepage is allowed; any other value must pass BackupRules.validHomepage.
            if ("homepage".equals(k) && !s.isEmpty() && !BackupRules.validHomepage(s)) throw new Exception("Invalid homepage");
            if ("engine".equals(k) && !BackupRules.validEngineName(s)) throw new Exception("Invalid search engine name");
            // The JSONArray constructor throws on text that is not an array, so each listed key
            // must hold array text even before its per-row rules run.
            for (String key : ARRAYS) {
                if (key.equals(k)) collection(key, new JSONArray(s));
            }
            if ("ws2Sessions".equals(k)) JsonBoundary.array(s); if ("research".equals(k)) research(new JSONArray(s));
            if ("workspaces".equals(k)) workspaces(new JSONArray(s));
            // Tab groups map a group name to an array of link rows; a value that is not an array
            // fails through array().
            if ("tgroups".equals(k)) {
                JSONObject groups = new JSONObject(s);
                java.util.Iterator<String> it = groups.keys();
                while (it.hasNext()) linkRows(array(groups, it.next()));
            }
            // Each group colour must be a whole number from 0 to 6.
            if ("gcolors".equals(k)) {
                JSONObject colors = new JSONObject(s);
                java.util.Iterator<String> it = colors.keys();
                while (it.hasNext()) boundedInteger(colors.get(it.next()), 0, 6);
            }
            // Each host must map to an object, and every key inside must pass siteSetting, so one
            // unknown site key rejects the whole sites value.
            if ("sites".equals(k)) {
                JSONObject sites = new JSONObject(s);
                java.util.Iterator<String> hosts = sites.keys();
                while (hosts.hasNext()) {
                Object siteValue = sites.get(hosts.next());
                    if (!(siteValue instanceof JSONObject)) throw new Exception("Expected site settings");
                    JSONObject site = (JSONObject) siteValue;
                    java.util.Iterator<String> keys = site.keys();
                    while (keys.hasNext()) { String key = keys.next(); siteSetting(key, site.get(key)); }
                }
            }
        }
    }

    /**
     * Applies only to keys declared "ss": an "s" entry whose text parses as a JSON array is
     * retagged "ss" in place, which lets validate's declared-type check accept it. Returns false
     * only when that text does not parse; every other key or tag passes unchanged.
     */
    static boolean normalizeEntry(String key, JSONObject o) {
        try {
            if (!"ss".equals(declaredType(key))) return true;
            if ("ss".equals(o.optString("t"))) return true;
            if ("s".equals(o.optString("t"))) {
                new JSONArray(o.optString("v")); o.put("t", "ss"); return true;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Works on a deep copy of local made by a toString round trip, so the caller's object is not
     * modified. A remote host missing locally, or whose local entry is not an object, is copied
     * whole. For a host present on both sides only keys absent locally are added, so local values
     * win. Example: local {a:{js:false}} and remote {a:{js:true,zoom:120}} give
     * {a:{js:false,zoom:120}}.
     */
    static JSONObject additiveSitesMerge(JSONObject local, JSONObject remote) throws Exception {
        JSONObject merged = new JSONObject(local.toString());
        java.util.Iterator<String> hosts = remote.keys();
        while (hosts.hasNext()) {
            String host = hosts.next();
            JSONObject add = remote.optJSONObject(host); if (add == null) continue;
            JSONObject have = merged.optJSONObject(host);
            if (have == null) { merged.put(host, new JSONObject(add.toString())); continue; }
            java.util.Iterator<String> keys = add.keys();
            while (keys.hasNext()) { String k = keys.next(); if (!have.has(k)) have.put(k, add.get(k)); }
        }
        return merged;
    }

    /**
     * The field is required because get throws when the key is missing; a value present but not a
     * String throws with the field named.
     */
    static void text(JSONObject o, String k) throws Exception {
        if (!(o.get(k) instanceof String)) throw new Exception("Expected text field " + k);
    }

    /**
     * "t" may be absent, but when present it must be a non-negative whole number; 1.5, -1 and a
     * string all fail.
     */
    static void optionalTime(JSONObject o) throws Exception {
        if (o.has("t") && !(o.get("t") instanceof Number && ((Number) o.get("t")).doubleValue() == Math.rint(((Number) o.get("t")).doubleValue())
                && ((Number) o.get("t")).doubleValue() >= 0)) throw new Exception("Invalid time");
    }

    /**
     * Typed element access that turns a non-object entry into a readable failure; an index out of
     * range throws from get.
     */
    static JSONObject object(JSONArray a, int i) throws Exception {
        Object v = a.get(i); if (!(v instanceof JSONObject)) throw new Exception("Expected object entry"); return (JSONObject) v;
    }

    /**
     * Typed field access; a missing key throws from get and a value that is not an array throws
     * with the key named.
     */
    static JSONArray array(JSONObject o, String k) throws Exception {
        Object v = o.get(k); if (!(v instanceof JSONArray)) throw new Exception("Missing or wrong array " + k); return (JSONArray) v;
    }

    /**
     * Each topic needs "topic" text and the three arrays. Rows in sources and quotes need a valid
     * url and an optional title capped at 8192. Rows in quotes and notes need "text", and every
     * row and entry may carry an optional time.
     */
    static void research(JSONArray a) throws Exception {
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = object(a, i); text(o, "topic"); optionalTime(o);
            for (String field : new String[]{"sources", "quotes", "notes"}) {
                JSONArray rows = array(o, field);
                for (int p = 0; p < rows.length(); p++) {
                    JSONObject r = object(rows, p); optionalTime(r);
                    if (!"notes".equals(field)) {
                        text(r, "url"); if (!BackupRules.validRowUrl(r.getString("url"))) throw new Exception("Invalid page address"); if (r.has("title")) { text(r, "title"); if (!BackupRules.withinCap(r.getString("title"), 8192)) throw new Exception("Field too large"); }
                    }
                    if (!"sources".equals(field)) text(r, "text");
                }
            }
        }
    }

    /**
     * At most 100000 workspaces, each with a name capped at 8192 and a tabs array whose rows need
     * a valid url and an optional capped title.
     */
    static void workspaces(JSONArray a) throws Exception {
        if (a.length() > 100000) throw new Exception("Too many entries");
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = object(a, i); text(o, "name"); if (!BackupRules.withinCap(o.getString("name"), 8192)) throw new Exception("Field too large");
            JSONArray tabs = array(o, "tabs");
            for (int p = 0; p < tabs.length(); p++) {
                JSONObject t = object(tabs, p); text(t, "url"); if (!BackupRules.validRowUrl(t.getString("url"))) throw new Exception("Invalid page address"); if (t.has("title")) { text(t, "title"); if (!BackupRules.withinCap(t.getString("title"), 8192)) throw new Exception("Field too large"); }
            }
        }
    }

    /**
     * Every element must be a String; an empty array passes.
     */
    static void strings(JSONArray a) throws Exception {
        for (int i = 0; i < a.length(); i++) {
            if (!(a.get(i) instanceof String)) throw new Exception("Expected string list");
        }
    }

    /**
     * Rows need a valid url, an optional title capped at 8192 and an optional time.
     */
    static void linkRows(JSONArray a) throws Exception {
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = object(a, i);
            text(o, "url");
            if (!BackupRules.validRowUrl(o.getString("url"))) throw new Exception("Invalid page address");
            if (o.has("title")) { text(o, "title"); if (!BackupRules.withinCap(o.getString("title"), 8192)) throw new Exception("Field too large"); }
            optionalTime(o);
        }
    }
    /**
     * The count cap is checked first, and memHidden is only a list of strings. Each other key adds
     * its own row rules, and keys not named below only require every row to be an object.
     */
    static void collection(String k, JSONArray a) throws Exception {
        if (a.length() > 100000) throw new Exception("Too many entries");
        if ("memHidden".equals(k)) { strings(a); return; }
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = object(a, i);
            if ("bookmarks".equals(k) || "history".equals(k) || "reading".equals(k)
                    || "dial".equals(k) || "watches".equals(k) || "pwas".equals(k)) {
                text(o, "url"); if (!BackupRules.validRowUrl(o.getString("url"))) throw new Exception("Invalid page address");
                if (o.has("title")) { text(o, "title"); if (!BackupRules.withinCap(o.getString("title"), 8192)) throw new Exception("Field too large"); }
                optionalTime(o);
            }
            if ("reading".equals(k) && o.has("file")) text(o, "file");
            if ("notes".equals(k)) { text(o, "text"); if (o.has("title")) text(o, "title"); optionalTime(o); }
            if ("scripts".equals(k)) {
                // Checked inside the loop, so an empty scripts array passes and any array longer
                // than 5000 fails on its first row.
                if (a.length() > 5000) throw new Exception("Too many site scripts");
                text(o, "host"); text(o, "js"); String host = o.getString("host"), js = o.getString("js"); if (!BackupRules.validHost(host)) throw new Exception("Invalid script host");
                // A script body must be non-empty and at most 262144 long, and "on" is optional
                // but must be a boolean.
                if (js.isEmpty() || !BackupRules.withinCap(js, 262144)) throw new Exception("Invalid script body");
                if (o.has("on") && !(o.get("on") instanceof Boolean)) throw new Exception("Invalid script switch");
            }
            if ("watches".equals(k)) {
                JSONArray lines = array(o, "lines"); strings(lines);
                for (String f : new String[]{"changed", "paused"}) if (o.has(f) && !(o.get(f) instanceof Boolean)) throw new Exception("Invalid watch switch");
                // "diff" is optional, but when present it must be an object with both "added" and
                // "removed" string arrays; getJSONObject throws otherwise.
                if (o.has("diff")) { JSONObject d = o.getJSONObject("diff"); strings(array(d, "added")); strings(array(d, "removed")); }
            }
            if ("pls".equals(k)) {
                text(o, "name");
                JSONArray items = array(o, "items");
                for (int p = 0; p < items.length(); p++) { JSONObject item = object(items, p); text(item, "uri"); text(item, "name"); }
            }
            if ("engines".equals(k)) { text(o, "name"); text(o, "url"); if (!BackupRules.validEngineName(o.getString("name"))) throw new Exception("Invalid engine name"); if (!BackupRules.validEngineUrl(o.getString("url"))) throw new Exception("Invalid engine address"); if (o.has("key") && !BackupRules.withinCap(o.optString("key"), 8192)) throw new Exception("Field too large"); }
            if ("pmem".equals(k)) { text(o, "k"); text(o, "v"); }
            if ("goals".equals(k)) {
                text(o, "name");
                JSONArray steps = array(o, "steps");
                // Each goal step needs "t" text and a boolean "d".
                for (int p = 0; p < steps.length(); p++) { JSONObject step = object(steps, p); text(step, "t"); if (!(step.get("d") instanceof Boolean)) throw new Exception("Invalid goal step"); }
            }
        }
    }

    /**
     * The type comes from BackupRules.siteKeyType, and an unknown key is rejected. "p" keys take
     * 0..2, "b" a Boolean and "s" text capped at 300. All others are whole numbers with
     * compatProfile 0..3, zoom 50..200, uaMode 0..4, and 0..2 otherwise.
     */
    static void siteSetting(String k, Object v) throws Exception {
        String t = BackupRules.siteKeyType(k);
        if (t == null) throw new Exception("Unknown site setting");
        if ("p".equals(t)) { boundedInteger(v, 0, 2); return; }
        if ("b".equals(t)) { if (!(v instanceof Boolean)) throw new Exception("Invalid site boolean"); return; }
        if ("s".equals(t)) { if (!(v instanceof String) || !BackupRules.withinCap((String) v, 300)) throw new Exception("Invalid site text"); return; }
        int max = "compatProfile".equals(k) ? 3 : "zoom".equals(k) ? 200 : "uaMode".equals(k) ? 4 : 2;
        int min = "zoom".equals(k) ? 50 : 0;
        if (!(v instanceof Number) || ((Number) v).doubleValue() != Math.rint(((Number) v).doubleValue())
                || ((Number) v).doubleValue() < min || ((Number) v).doubleValue() > max) throw new Exception("Invalid site integer");
    }
    /**
     * Requires a Number holding a whole value within [min, max]: with bounds 0..2, 1.0 passes
     * while 1.5, 3 and NaN fail. The bounds are inclusive.
     */
    static void boundedInteger(Object v, int min, int max) throws Exception {
        if (!(v instanceof Number)) throw new Exception("Expected integer");
        double n = ((Number) v).doubleValue();
        if (Double.isNaN(n) || Double.isInfinite(n) || n != Math.rint(n)
                || n < min || n > max) throw new Exception("Integer out of range");
    }
}
