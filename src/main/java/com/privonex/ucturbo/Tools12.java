/*
 * Handles clearing browsing data and editing per-site permissions. clearCenter offers a quick
 * clean with fixed categories or an advanced multi-choice list. Both pass a nine-flag array to
 * run(), whose index order matches the advanced labels. perms() draws a page for one origin, and
 * each change dismisses and rebuilds it, so the values shown are read fresh. downloadGate reads
 * the same per-host dlPerm value that the Downloads row writes, and both default to Allow.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.WebStorage;
import android.webkit.WebViewDatabase;
import android.widget.LinearLayout;
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tools12 {
    final MainActivity activity;
    Tools12(MainActivity a) { activity = a; }

    // ===== Clear Browsing Data, Site Permissions =====
    void clearCenter() {
        // In private mode the menu is refused with an explanation instead of opening.
        if (activity.privateWorldActive) {
            activity.unavailableFeature("Clear normal data",
                "Return to Normal Mode before clearing normal data.");
            return;
        }
        activity.ab().setTitle("Clear browsing data")
          .setItems(new String[]{"Quick clean (history, cookies, cache, closed tabs)","Advanced (choose categories)"}, (x,w)->{
            if (w == 0) quick(); else advanced(); })
          .setNegativeButton("Cancel", null).show();
    }

    void quick() {
        PlainPopupCard.present(activity, activity.ab(), "Quick clean",
            "Clears browsing history, cookies and site data, cache and the recently closed list. Your bookmarks, downloaded files and saved settings stay.")
          .setPositiveButton("Clear", (x,w)->run(new boolean[]{true,true,true,true,false,false,false,true,false}))
          .setNegativeButton("Cancel", null).show();
    }

    void advanced() {
        // items: history, cookies, site data, cache, downloads list, form data, clipboard, closed tabs, site perms
        String[] it = {"Browsing history","Cookies","Site data (storage, IndexedDB)","Cache (images and files)",
            "Download list (files stay on phone)","Form data","Clipboard","Recently closed tabs","Site permissions and per-site settings"};
        // ch holds both the defaults and the live choices: the listener writes each toggle into
        // it, and Clear passes that same array to run.
        boolean[] ch = {true,true,true,true,false,false,false,true,false};
        activity.ab().setTitle("Advanced clean").setMultiChoiceItems(it, ch, (x,w,c)->ch[w]=c)
          .setPositiveButton("Clear", (x,w)->run(ch)).setNegativeButton("Cancel", null).show();
    }

    void run(boolean[] ch) {
        if (activity.privateWorldActive) return; // re-check at execution time
        // n counts the categories handled, not the items removed, and the final toast reports it.
        int n = 0;
        // History clears the stored list, the history kind in KnowledgeDb and each tab's
        // back-forward list. Failures in the last two are ignored, and the category still counts.
        if (ch[0]) { activity.save("history", new JSONArray());
            try { KnowledgeDb.get(activity).clearKind(KnowledgeDb.KIND_HISTORY); } catch (RuntimeException ignored) {}
            for (MainActivity.Tab t : activity.tabs) if (t.wv != null) try { t.wv.clearHistory(); } catch (Throwable ig) {} n++; }
        // removeAllCookies gets no callback, and flush then writes the cookie store to disk.
        if (ch[1]) { CookieManager.getInstance().removeAllCookies(null); CookieManager.getInstance().flush(); n++; }
        if (ch[2]) { WebStorage.getInstance().deleteAllData(); n++; }
        if (ch[3]) { activity.clearSiteIcons();
            for (MainActivity.Tab t : activity.tabs) if (t.wv != null) t.wv.clearCache(true); n++; }
        if (ch[4]) { activity.save("downloads", new JSONArray()); n++; }
        if (ch[5]) { try { WebViewDatabase.getInstance(activity).clearFormData(); } catch (Throwable ig) {}
            for (MainActivity.Tab t : activity.tabs) if (t.wv != null) t.wv.clearFormData(); n++; }
        if (ch[6]) { try { ClipboardManager cb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // API 28 and higher clears the primary clip; older versions replace it with empty
            // plain text. Unlike the other categories, n grows only if this does not throw.
            if (Build.VERSION.SDK_INT >= 28) cb.clearPrimaryClip(); else cb.setPrimaryClip(ClipData.newPlainText("","")); n++; } catch (Throwable ig) {} }
        if (ch[7]) { activity.save("closedTabs", new JSONArray()); n++; }
        // Resets both the in-memory sites object and the persisted "sites" preference, which also
        // clears the blockedSite flags read by the security center, then reapplies settings to all
        // tabs.
        if (ch[8]) { activity.sites = new JSONObject(); activity.sp.edit().putString("sites", "{}").apply(); activity.applySettingsAll(); n++; }
        RabexToast.show(activity, n == 0 ? "Nothing selected" : ("Cleared " + n + " categories"), Toast.LENGTH_SHORT);
    }

    // Labels for the three policy values: 0 Ask, 1 Allow, 2 Block.
    static final String[] ST = {"Ask","Allow","Block"};

    void sitePerms() {
        MainActivity.Tab t = activity.tab();
        // Prefers the WebView's live URL and falls back to the tab's stored url. Anything not
        // starting with "http", which also covers https, is rejected.
        String url = t.wv != null && t.wv.getUrl() != null ? t.wv.getUrl() : t.url;
        if (url == null || !url.startsWith("http")) { RabexToast.show(activity, "Open a web page first", Toast.LENGTH_SHORT); return; }
        perms(WebOrigin.normalize(url));
    }
    void perms(String origin) {
        if (origin == null) return;
        // Sensitive permissions are keyed by the exact origin, while the behavior rows below are
        // keyed by the host h taken from it.
        String h = activity.hostOf(origin);
        LinearLayout page = activity.mbody();
        Dialog d = activity.mpage("Permissions: " + origin, page);
        page.addView(activity.tv("Sensitive permissions apply to this exact origin: " + origin + " only. Android's own app permissions still apply on top.", 13, activity.cSub()));
        // Sensitive privacy permissions, exact origins. 0 Ask, 1 Allow, 2 Block.
        for (int p = 0; p < 3; p++) {
            // pp is an effectively final copy of the loop index for the lambdas.
            final int pp = p;
            // policy is expected to return 0 to 2, since its result indexes ST.
            page.addView(activity.mrow(Privacy.PN[p], ST[activity.pv().policy(origin, p)], () ->
              activity.ab().setTitle(Privacy.PN[pp]).setItems(ST, (x, w) -> {
                // Each choice dismisses the page and rebuilds it, so the rows show the stored
                // value.
                activity.pv().setSite(origin, pp, w); d.dismiss(); perms(origin); }).show()));
        }
        // Ordinary behavior settings, stored per host.
        int dl = activity.siteInt(h, "dlPerm", 1);
        page.addView(activity.mrow("Downloads", ST[dl], () ->
          activity.ab().setTitle("Downloads").setItems(ST, (x, w) -> {
            activity.siteSet(h, "dlPerm", w); d.dismiss(); perms(origin); }).show()));
        // With no site value, the global blockPopups preference is used, and it defaults to true.
        boolean popB = activity.siteBool(h, "blockPopups", activity.sp.getBoolean("blockPopups", true));
        page.addView(activity.mrow("Pop-ups", popB ? "Block" : "Allow", () ->
          activity.ab().setTitle("Pop-ups").setItems(new String[]{"Block","Allow"}, (x, w) -> {
            // Item 0 is Block, so w == 0 stores true.
            activity.siteSet(h,"blockPopups", w == 0); d.dismiss(); perms(origin); }).show()));
        // The stored key is noAutoplay, so auto is its inverse. The global default of false means
        // autoplay is allowed.
        boolean auto = !activity.siteBool(h, "noAutoplay", activity.sp.getBoolean("noAutoplay", false));
        page.addView(activity.mrow("Autoplay", auto ? "Allow" : "Block", () ->
          activity.ab().setTitle("Autoplay of media").setItems(new String[]{"Block (tap to play)","Allow"}, (x, w) -> {
            // applySettingsAll makes open tabs pick up the autoplay change.
            activity.siteSet(h,"noAutoplay", w == 0); activity.applySettingsAll(); d.dismiss(); perms(origin); }).show()));
        // Notification settings open only outside private, incognito, locked or paused states.
        page.addView(activity.mrow("Notifications", "Live-page notifications only; no server push", () -> {
            // In any of these states the tap does nothing and shows no message.
            if (!activity.privateWorldActive && !activity.tab().incognito && !activity.lockShowing && !activity.motionPaused) {
                activity.siteNotify().showSettings();
            }
        }));
        page.addView(activity.mrow("Reset all for this site", null, () ->
          PlainPopupCard.present(activity, activity.ab(), "", "Remove every custom setting and permission for " + h + "?")
            .setPositiveButton("Reset", (x, w) -> {
                activity.siteReset(h);
                // After the host settings are cleared, each of the three sensitive permissions for
                // the origin goes back to 0 (Ask).
                for (int p = 0; p < 3; p++) activity.pv().setSite(origin, p, 0);
                activity.applySettingsAll(); d.dismiss(); perms(origin); })
            .setNegativeButton("Cancel", null).show()));
        d.show();
    }

    // Centralized gate for downloads. Ask = prompt; Allow = save; Block = stopped.
    boolean downloadGate(Runnable proceed) {
        MainActivity.Tab t = activity.tab();
        String url = t == null ? null : t.url;
        if (url == null || !url.startsWith("http")) return true; // nothing to scope; allow
        String h = activity.hostOf(url);
        int pol = activity.siteInt(h, "dlPerm", 1); // 0 Ask, 1 Allow, 2 Block
        if (pol == 1) return true;
        // Block shows a toast and returns false; proceed never runs.
        if (pol == 2) { RabexToast.show(activity, "Downloads are blocked for " + h + ". Change it in Site permissions.", Toast.LENGTH_LONG); return false; }
        // Ask shows a prompt and returns false at once, so the caller must not start the download
        // itself; it runs only through proceed. Always allow stores 1, so later calls for this
        // host return true directly.
        PlainPopupCard.present(activity, activity.ab(), "Download from " + h + "?", "")
          .setPositiveButton("Download", (x, w) -> proceed.run())
          .setNeutralButton("Always allow", (x, w) -> { activity.siteSet(h, "dlPerm", 1); proceed.run(); })
          .setNegativeButton("Cancel", null).show();
        return false;
    }
}
