package com.privonex.ucturbo;

/** Whether a per-site choice captured for a tab's page may still be applied to it. */
final class SiteProfile {
    private SiteProfile() {}

    /**
     * True only while the activity is running, the tab is still open with a WebView, its
     * permissionEpoch is the captured one (no navigation since) and it still shows the captured
     * address.
     */
    static boolean live(MainActivity a, MainActivity.Tab tab, long epoch, String url) {
        return a != null && tab != null && url != null && !a.isFinishing() && !a.isDestroyed()
                && a.tabs.contains(tab) && tab.wv != null && tab.permissionEpoch == epoch && url.equals(tab.url);
    }
}
