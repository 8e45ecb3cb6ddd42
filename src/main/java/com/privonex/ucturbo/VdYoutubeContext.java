/*
 * Decides whether a YouTube source request may proceed, answering with a short reason code where
 * the empty string means allowed. entry checks activity-wide state. preflight adds the site
 * permission setting, connectivity and network policy. reason also requires that the same tab,
 * WebView and media context are still current. prepare may create a WebView for the current tab
 * and records it as owned, so release destroys only that view.
 */
package com.privonex.ucturbo;

import android.webkit.WebView;

import java.util.function.BooleanSupplier;

final class VdYoutubeContext {

    final MainActivity activity;
    final MainActivity.Tab tab;
    WebView owned;
    String block;

    static String entry(MainActivity a) {
        // Checks run in a fixed order and the first match wins, so a finishing activity reports
        // "closed" even while it is also locked.
        if (a.isFinishing() || a.isDestroyed()) return "closed";
        if (a.motionPaused) return "foreground";
        if (a.lockShowing) return "locked";
        if (a.privateWorldActive) return "private";
        if (a.tabs.isEmpty()) return "tab";
        MainActivity.Tab q = a.tab();
        return q.incognito || q.privateWorld
                ? "private" : q.localDocument ? "document" : "";
    }

    VdYoutubeContext(MainActivity a) {
        activity = a;
        // Left null when there are no tabs; entry then returns "tab", so prepare returns before
        // dereferencing it.
        tab = a.tabs.isEmpty() ? null : a.tab();
        block = entry(a);
    }

    void prepare(MainActivity a) {
        if (!block.isEmpty()) return;
        // A tab that already has a view is used as is; owned stays null, so release leaves that
        // view alone.
        if (tab.wv != null) return;
        // Only a url that is exactly the empty string gets a new view; a null or non-empty url
        // counts as a missing anchor.
        if (tab.url == null || !tab.url.isEmpty()) {
            block = "anchor";
            return;
        }
        WebView w = null;
        try {
            w = a.makeWebView(tab, true);
            w.getSettings().setMediaPlaybackRequiresUserGesture(true);
            tab.wv = w;
            owned = w;
        } catch (RuntimeException ignored) {
            // If the view was created but a later step threw, it is destroyed rather than left
            // half set up.
            if (w != null) {
                try {
                    w.destroy();
                } catch (RuntimeException cleanup) {
                }
            }
            block = "anchor";
        }
    }

    void release() {
        WebView w = owned;
        // Clearing owned first makes a second release a no-op.
        owned = null;
        if (w == null) return;
        // The view is destroyed only while the tab is still open, still holds this exact view and
        // still has an empty url; otherwise it is in use and kept.
        if (!activity.tabs.contains(tab) || tab.wv != w
                || !"".equals(tab.url)) return;
        tab.wv = null;
        try {
            w.stopLoading();
        } catch (RuntimeException ignored) {
        }
        try {
            w.destroy();
        } catch (RuntimeException ignored) {
        }
    }

    static String preflight(MainActivity a,
                            BooleanSupplier alive, String raw,
                            DlCore.Item policy) {
        if (!alive.getAsBoolean()) return "closed";
        String reason = entry(a);
        if (!reason.isEmpty()) return reason;
        if (a.t9().blocked(raw)
                || a.siteInt("youtube.com", "dlPerm", 1) == 2
                || a.siteInt("www.youtube.com", "dlPerm", 1) == 2) {
            return "permission";
        }
        if (!a.dl().e.online()) return "offline";
        return a.dl().e.networkBlock(policy).isEmpty() ? "" : "network-policy";
    }

    static String reason(MainActivity a, MainActivity.Tab tab, WebView wv,
                         long epoch, String page, String raw,
                         BooleanSupplier alive, boolean ended,
                         DlCore.Item policy) {
        if (ended || !alive.getAsBoolean()) return "closed";
        String reason = entry(a);
        if (!reason.isEmpty()) return reason;
        if (tab == null || !a.tabs.contains(tab) || a.tab() != tab) {
            return "tab";
        }
        if (wv == null || tab.wv != wv) return "anchor";
        if (!a.mediaQuality().current(tab, wv, epoch, page)) return "context";
        if (a.t9().blocked(raw)
                || a.siteInt("youtube.com", "dlPerm", 1) == 2
                || a.siteInt("www.youtube.com", "dlPerm", 1) == 2) {
            return "permission";
        }
        if (!a.dl().e.online()) return "offline";
        return a.dl().e.networkBlock(policy).isEmpty()
                ? "" : "network-policy";
    }

    static String message(String reason) {
        // matches tests the whole string, so null or any unknown code falls back to "context";
        // "offline" gives "Source unavailable (offline). Nothing downloaded."
        if (reason == null || !reason.matches(
                "closed|foreground|locked|private|tab|document|anchor|"
                + "context|permission|offline|network-policy")) {
            reason = "context";
        }
        return "Source unavailable (" + reason + "). Nothing downloaded.";
    }
}
