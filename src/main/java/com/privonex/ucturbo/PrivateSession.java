/*
 * Manages private WebView profiles. attach puts tabs into one shared per-session profile named
 * PREFIX plus a random UUID, created on first use, while attachWorld binds views to one fixed
 * profile that finish does not touch. Views that cannot be isolated go into blocked, and
 * description reports which state applies. finish wipes and deletes the session profile, and the
 * next attach starts a new one; sweep removes session profiles left from earlier runs. Failed
 * deletions set cleanupPending.
 */
package com.privonex.ucturbo;

import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebView;

import androidx.webkit.Profile;
import androidx.webkit.ProfileStore;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/** Private WebView profile session shared by private tabs. finish() clears the profile's cookies,
 * web storage and geolocation permissions, then deletes the profile. */
final class PrivateSession {
    static final String PREFIX = "rabex_private_session_";
    private static final String IDENTITY_PROFILE = "rabex_private_world_v1";
    /**
     * Weak keys let closed views drop out once they are collected; the synchronized wrappers guard
     * access from several threads.
     */
    final Map<WebView, String> views = Collections.synchronizedMap(new WeakHashMap<>());
    final Set<WebView> blocked = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));
    String active;
    boolean swept;
    boolean cleanupPending;

    boolean supported() {
        try {
            // Catches Throwable so a WebView provider that cannot answer counts as unsupported
            // instead of crashing.
            return WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE);
        } catch (Throwable e) {
            return false;
        }
    }

    void sweep() {
        // Runs at most once per instance, and attach calls it before the first session name
        // exists, so it does not delete the current session's profile.
        if (swept || !supported()) return;
        swept = true;
        try {
            ProfileStore store = ProfileStore.getInstance();
            for (String name : store.getAllProfileNames()) {
                // Only PREFIX plus a 36-character UUID matches, so the fixed world profile is
                // never swept.
                if (name.matches(PREFIX + "[0-9a-fA-F-]{36}")) {
                    try {
                        store.deleteProfile(name);
                    } catch (RuntimeException e) {
                        cleanupPending = true;
                    }
                }
            }
        } catch (RuntimeException e) {
            cleanupPending = true;
        }
    }

    /** Attaches the view to the fixed private world profile; on failure the view is marked blocked. */
    boolean attachWorld(WebView view) {
        if (supported()) {
            try {
                WebViewCompat.setProfile(view, IDENTITY_PROFILE);
                views.put(view, IDENTITY_PROFILE);
                return true;
            } catch (RuntimeException ignored) {
            }
        }
        blocked.add(view);
        return false;
    }

    boolean attach(WebView view) {
        if (supported()) {
            sweep();
            try {
                // Every view attached before finish shares this one profile.
                if (active == null) active = PREFIX + UUID.randomUUID().toString();
                WebViewCompat.setProfile(view, active);
                views.put(view, active);
                return true;
            } catch (RuntimeException ignored) {
            }
        }
        blocked.add(view);
        return false;
    }

    static CookieManager cookies(WebView view) {
        // Without profile support this falls back to the app-wide default cookie store.
        return WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
                ? WebViewCompat.getProfile(view).getCookieManager() : CookieManager.getInstance();
    }

    static WebStorage storage(WebView view) {
        return WebViewFeature.isFeatureSupported(WebViewFeature.MULTI_PROFILE)
                ? WebViewCompat.getProfile(view).getWebStorage() : WebStorage.getInstance();
    }

    void finish() {
        String name = active;
        // Cleared first, so a later attach starts a fresh profile even if the deletion below
        // fails.
        active = null;
        if (name == null) return;
        try {
            Profile profile = ProfileStore.getInstance().getProfile(name);
            if (profile != null) {
                profile.getCookieManager().removeAllCookies(null);
                profile.getWebStorage().deleteAllData();
                profile.getGeolocationPermissions().clearAll();
            }
            ProfileStore.getInstance().deleteProfile(name);
        } catch (RuntimeException e) {
            cleanupPending = true;
        }
    }

    void destroy(WebView view) {
        blocked.remove(view);
        // Views that were only blocked get no cleanup; the stop and clear calls run for isolated
        // views, and their failures are ignored.
        if (views.remove(view) == null) return;
        try {
            view.stopLoading();
            view.clearHistory();
            view.clearFormData();
        } catch (RuntimeException ignored) {
        }
    }

    boolean blocked(WebView view) { return blocked.contains(view); }
    boolean isolated(WebView view) { return views.containsKey(view); }

    String description() {
        // A blocked view takes precedence over the support message.
        if (!blocked.isEmpty()) {
            return "Profile isolation could not start for a private tab. Its network loads are blocked and JavaScript/site storage are disabled, rather than using normal session data. Close private tabs and update/restart Android System WebView. No anonymity or disk-wipe guarantee.";
        }
        return supported()
                ? "Separate private WebView profile: cookies, site storage, IndexedDB, service workers and cache do not use the normal profile. Closing all private tabs ends this session. Cookie/storage cleanup is requested at session end. Profile and disk cleanup can finish asynchronously or require the next cold start; no instant secure disk erase is promised."
                : "Private network browsing is unavailable: this installed WebView does not support separate profiles. Update Android System WebView to a supported version. Normal browsing still works. No shared-profile private browsing is used.";
    }
}
