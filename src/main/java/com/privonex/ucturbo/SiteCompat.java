/*
 * Holds per-host compatibility settings in the activity's site map: a compatibility profile, a
 * user-agent mode with an optional custom string, and a shim switch. The dialogs write these
 * values through siteSet, and userAgent and shimsOn read them back. scriptFor joins the shim asset
 * script, which base loads once and caches, with a JSON config that configJson derives from the
 * WebView's current user agent. The result is for http(s) pages.
 */
package com.privonex.ucturbo;

import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/** Per-site compatibility controls: profile, user agent and compatibility shims. */
final class SiteCompat {
    final MainActivity activity;
    SiteCompat(MainActivity activity) { this.activity = activity; }

    int profile(String host) { return CompatPolicy.valid(activity.siteInt(host, "compatProfile", 0)); }

    void profileDialog(String host) {
        // The dialog is not shown while a private world or incognito tab is active, the lock is
        // showing or motion is paused.
        if (activity.privateWorldActive || activity.tab().incognito || activity.lockShowing || activity.motionPaused) { return; }
        MainActivity.Tab owner = activity.tab();
        // Captures the tab, its permission epoch and its URL when the dialog opens; the click
        // handler passes them to SiteProfile.live and writes nothing when that returns false.
        long ownerToken = owner.permissionEpoch;
        String ownerUrl = owner.url;
        if (!host.equals(activity.hostOf(ownerUrl))) { return; }
        activity.abItems("Compatibility profile: " + host,
            "Default retains current site settings. Balanced disables compatibility shims and requires tap-to-play. Compatibility and Legacy keep explicit user-agent/shim settings; no security relaxation or legacy TLS. Existing JavaScript, cookies, storage, pop-up, mixed-content and permission rules remain in force. Change may reload this site.")
            .setSingleChoiceItems(CompatPolicy.NAMES, profile(host), (d, value) -> {
                if (!SiteProfile.live(activity, owner, ownerToken, ownerUrl)) { return; }
                activity.siteSet(host, "compatProfile", value);
                // After the profile is stored, applySiteEverywhere runs for the host, and the
                // owning tab reloads if it still has a WebView.
                activity.applySiteEverywhere(host);
                if (owner.wv != null) { owner.wv.reload(); }
                d.dismiss();
            }).setNegativeButton("Cancel", null).show();
    }

    static final String[] MODES = {"Default", "Chrome mobile", "Chrome desktop", "Safari iPhone", "Custom"};
    static final String CHROME_MOBILE = "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36";
    static final String CHROME_DESKTOP = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Safari/537.36";
    static final String SAFARI_IPHONE = "Mozilla/5.0 (iPhone; CPU iPhone OS 18_1 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/18.1 Mobile/15E148 Safari/604.1";

    int mode(String host) { return activity.siteInt(host, "uaMode", 0); }

    /**
     * Modes 1 to 3 return fixed strings. Mode 4 returns the trimmed stored custom string, falling
     * back to the default when that string is missing, blank or over 300 characters. Any other
     * mode value returns the default.
     */
    String userAgent(String host, boolean privateWorld, String defaultUserAgent) {
        switch (mode(host)) {
            case 1: return CHROME_MOBILE;
            case 2: return CHROME_DESKTOP;
            case 3: return SAFARI_IPHONE;
            case 4: { JSONObject o = activity.sites.optJSONObject(host); String custom = o == null ? "" : o.optString("uaCustom", "").trim(); return custom.isEmpty() || custom.length() > 300 ? defaultUserAgent : custom; }
            default: return defaultUserAgent;
        }
    }

    /**
     * The site's compatShims flag falls back to the global compatShims preference, which defaults
     * to true; CompatPolicy.shims then combines it with the profile.
     */
    boolean shimsOn(String host) { return CompatPolicy.shims(profile(host), activity.siteBool(host, "compatShims", activity.sp.getBoolean("compatShims", true))); }

    /** Shim script plus UA config for http(s) pages whose host has shims enabled; null otherwise. */
    String scriptFor(WebView view, String url) {
        if (view == null || url == null || !url.startsWith("http")) { return null; }
        String host = activity.hostOf(url);
        if (host.isEmpty() || !shimsOn(host)) { return null; }
        String userAgent = view.getSettings().getUserAgentString();
        if (userAgent == null) { userAgent = ""; }
        // The config call is guarded, so it runs only if the shim script defined
        // window.__rabexCompatConfig; an empty base() leaves just the guarded call.
        return base() + "\nwindow.__rabexCompatConfig&&window.__rabexCompatConfig(" + configJson(userAgent) + ");";
    }

    /** Builds the shim config (mobile/desktop and Chrome client-hint brands) from a user agent string. */
    static String configJson(String userAgent) {
        // Example: the Chrome desktop string has no Mobile, iPhone or iPad, so mobile is false;
        // the Safari iPhone string contains Version/, so chrome is false and defined ends up
        // false.
        boolean mobile = userAgent.contains("Mobile") || userAgent.contains("iPhone") || userAgent.contains("iPad");
        boolean chrome = userAgent.contains("Chrome/") && !userAgent.contains("Version/");
        JSONObject o = new JSONObject();
        try {
            o.put("desktop", !mobile).put("mobile", mobile);
            if (chrome) {
                String full = "131.0.0.0", major = "131";
                int slash = userAgent.indexOf("Chrome/");
                if (slash >= 0) {
                    String value = userAgent.substring(slash + 7);
                    int end = value.indexOf(' ');
                    if (end > 0) { value = value.substring(0, end); }
                    if (!value.isEmpty()) { full = value; }
                    int dot = value.indexOf('.');
                    major = dot > 0 ? value.substring(0, dot) : value.isEmpty() ? major : value;
                }
                JSONArray brands = new JSONArray();
                brands.put(new JSONObject().put("brand", "Chromium").put("version", major));
                brands.put(new JSONObject().put("brand", "Google Chrome").put("version", major));
                brands.put(new JSONObject().put("brand", "Not?A_Brand").put("version", "99"));
                o.put("defined", true).put("brands", brands).put("fullVersion", full).put("platform", mobile ? "Android" : "Windows");
            } else {
                o.put("defined", false);
            }
        } catch (Exception ignored) { }
        return o.toString();
    }

    /**
     * Shim script text, read once; after a failed read it stays empty, so the asset is not read
     * again.
     */
    String cached;
    String base() {
        if (cached == null) {
            try {
                InputStream in = activity.getAssets().open("js/compat-shims.js");
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192]; int n;
                while ((n = in.read(buffer)) != -1) { out.write(buffer, 0, n); }
                in.close();
                cached = new String(out.toByteArray(), StandardCharsets.UTF_8);
            } catch (Exception ignored) { cached = ""; }
        }
        return cached;
    }

    void uaDialog(String host, Runnable afterChange) {
        activity.newAb().setTitle("User agent - " + host)
            .setSingleChoiceItems(MODES, mode(host), (d, which) -> {
                d.dismiss();
                // Custom mode is saved only by the follow-up dialog after validation, so
                // cancelling that dialog leaves the previous mode.
                if (which == 4) { customDialog(host, afterChange); return; }
                activity.siteSet(host, "uaMode", which);
                if (afterChange != null) { afterChange.run(); }
            }).setNegativeButton("Cancel", null).show();
    }

    void customDialog(String host, Runnable afterChange) {
        final EditText input = new EditText(activity);
        input.setHint("Mozilla/5.0 ..."); input.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(16));
        JSONObject o = activity.sites.optJSONObject(host);
        input.setText(o == null ? "" : o.optString("uaCustom", ""));
        activity.newAb().setTitle("Custom user agent - " + host).setView(input)
            .setPositiveButton("Save", (d, which) -> {
                String value = input.getText().toString().trim();
                // This is the same 300-character limit that userAgent checks when it reads the
                // value.
                if (value.isEmpty() || value.length() > 300) { RabexToast.show(activity, "Enter a user agent (up to 300 characters)", Toast.LENGTH_LONG); return; }
                // uaMode is set to 4 together with the text so that userAgent picks the custom
                // string.
                activity.siteSet(host, "uaMode", 4);
                activity.siteSet(host, "uaCustom", value);
                if (afterChange != null) { afterChange.run(); }
            }).setNegativeButton("Cancel", null).show();
    }
}
