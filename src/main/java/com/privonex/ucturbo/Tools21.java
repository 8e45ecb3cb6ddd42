/*
 * Provides several browser tools that run through the owning MainActivity: handling text shared
 * into the app, an opt-in clipboard history, a site-data inspector for the current tab, a
 * back/forward history picker, image sharing and a permission audit. Clipboard history is a JSON
 * array saved under "clipH", with the newest entry first. capture() adds to it, prune() drops
 * expired items, and the history screen and entry actions read and edit it. The lastCaptured field
 * is shared by capture, "Copy again" and "Clear all". Most screens refresh by dismissing their
 * dialog and calling their own method again.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Tools21 {
    static final java.util.regex.Pattern URL = java.util.regex.Pattern.compile("(https?://[^\\s<>\"']+)", java.util.regex.Pattern.CASE_INSENSITIVE);
    /**
     * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms, one week.
     */
    static final long KEEP = 7L * 24 * 60 * 60 * 1000;
    /**
     * Text most recently stored or copied by this tool. capture() skips a clip equal to it, so
     * repeated focus events do not keep re-adding the same text. The empty start value never
     * matches, because capture rejects empty text first.
     */
    String lastCaptured = "";
    /**
     * Every tool reads tabs, preferences, storage and dialog builders through this activity.
     */
    final MainActivity activity;
    Tools21(MainActivity activity) { this.activity = activity; }
    void toast(String message) { RabexToast.show(activity, message, Toast.LENGTH_SHORT); }
    /**
     * Takes EXTRA_TEXT, or else the text of the first ClipData item. labels and actions are filled
     * in step, so the tapped index w picks the matching runnable.
     */
    void receiveShare(Intent intent) {
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        if (text == null && intent.getClipData() != null
                && intent.getClipData().getItemCount() > 0) {
            text = intent.getClipData().getItemAt(0).getText();
        }
        final String sharedText = SharedText.bounded(text);
        // Bounded text that comes back empty ends with a toast and no dialog.
        if (sharedText.isEmpty()) { toast("Nothing usable was shared"); return; }
        String url = SharedText.url(sharedText);
        final boolean hasUrl = url != null && !url.isEmpty();
        final String finalUrl = url;
        // When a URL was found, the dialog message and Copy use only that URL. Search always uses
        // the full shared text.
        final String shared = hasUrl ? finalUrl : sharedText;
        java.util.ArrayList<String> labels = new java.util.ArrayList<>();
        final java.util.ArrayList<Runnable> actions = new java.util.ArrayList<>();
        if (hasUrl) {
            labels.add("Open in current tab"); actions.add(() -> activity.openUrl(finalUrl));
            labels.add("Open in new tab"); actions.add(() -> activity.openExternalUrl(finalUrl));
            // newTab(true) runs first so the following openUrl, the same call the current-tab
            // option uses, loads into the new incognito tab.
            labels.add("Open in new incognito tab"); actions.add(() -> { activity.newTab(true); activity.openUrl(finalUrl); });
        }
        labels.add("Search for this text");
        // The search opens in a new non-incognito tab.
        actions.add(() -> { activity.newTab(false);
            // Bound the search query to 300 characters.
            activity.openUrl(activity.searchUrl(sharedText.length() > 300 ? sharedText.substring(0, 300) : sharedText)); });
        labels.add("Copy");
        final String copyText = shared;
        actions.add(() -> { ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("shared", copyText)); toast("Copied"); });
        // The message shows at most 200 characters plus "..."; a 250-character URL shows its first
        // 200.
        activity.abItems("Shared with Rabex Browser", shared.length() > 200 ? shared.substring(0, 200) + "..." : shared)
                .setItems(labels.toArray(new String[0]), (d, w) -> {
                    // A failing action becomes a toast instead of escaping the click listener.
                    try { actions.get(w).run(); } catch (Throwable e) { toast("Could not open that"); }
                }).setNegativeButton("Cancel", null).show();
    }
    /**
     * True only when no private world, incognito current tab, lock screen or motion pause is
     * active. Every clipboard entry point checks this.
     */
    boolean normal() { return !activity.privateWorldActive && !activity.tab().incognito && !activity.lockShowing && !activity.motionPaused; }
    /**
     * Opt-in flag, false when never set.
     */
    boolean on() { return activity.sp.getBoolean("clipHist", false); }

    void capture() {
        // Normal-world only. Opt-in, stays on the device, kept for 7 days. Capture reads the clipboard only
        // when one of our screens is the focused window.
        if (!on() || !normal() || !activity.hasWindowFocus()) return;
        // Re-checks the current tab for incognito with a null guard. Any exception in this block
        // is swallowed.
        try { MainActivity.Tab tab = activity.tab(); if (tab != null && tab.incognito) return;
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) return;
            // Clips whose description carries the IS_SENSITIVE extra set to true are never stored.
            if (clip.getDescription() != null && clip.getDescription().getExtras() != null
                    && clip.getDescription().getExtras().getBoolean("android.content.extra.IS_SENSITIVE", false)) return;
            String s = clip.getItemAt(0).getText().toString().trim();
            // Rejects text that is empty after trimming, longer than 2000 characters, flagged by
            // ClipboardPolicy.sensitive or by t17().sensitive, or equal to lastCaptured.
            if (s.isEmpty() || s.length() > 2000 || ClipboardPolicy.sensitive(s) || activity.t17().sensitive(s) || s.equals(lastCaptured)) return;
            lastCaptured = s;
            JSONArray cleaned = prune(); JSONArray a = new JSONArray();
            // Fields: s is the text, t the capture time in ms, u whether the whole text is a URL.
            a.put(new JSONObject().put("s", s).put("t", System.currentTimeMillis()).put("u", URL.matcher(s).matches()));
            // The new entry goes first, then surviving entries follow in order, minus any with the
            // same text, until the array holds 50. With 50 stored entries, adding one keeps 49 old
            // ones and drops the oldest. Re-copying an older text moves it to the top.
            for (int i = 0; i < cleaned.length() && a.length() < 50; i++) { JSONObject old = cleaned.optJSONObject(i); if (old != null && !old.optString("s").equals(s)) a.put(old); }
            activity.save("clipH", a);
        } catch (Throwable ignored) { /* on failure nothing is saved */ }
    }
    /**
     * Keeps only entries that are JSON objects and not expired by ClipboardPolicy.expired(t, now);
     * a missing t reads as 0. The array is rewritten only when something was removed.
     */
    JSONArray prune() {
        JSONArray old = activity.arr("clipH"); JSONArray kept = new JSONArray();
        long now = System.currentTimeMillis();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            if (item != null && !ClipboardPolicy.expired(item.optLong("t"), now)) kept.put(item);
        }
        if (kept.length() != old.length()) activity.save("clipH", kept);
        return kept;
    }
    /**
     * Opens with no type filter and no search.
     */
    void clipboard() { clipboard(0, ""); }

    /**
     * filter 0 shows all, 1 links, 2 text; needle is a lowercase substring to match, and empty
     * means no search. Each change of filter or search rebuilds the whole page.
     */
    void clipboard(int filter, String needle) {
        if (!normal()) { activity.unavailableFeature("Normal clipboard history", "Return to Normal Mode to use this normal-world tool."); return; }
        LinearLayout c = activity.mbody();
        Dialog dialog = activity.mpage("Clipboard history", c);
        c.addView(activity.tv("Stored only on this phone, for 7 days. Android lets an app read the clipboard only while "
                + "it is open, so only things copied while Rabex Browser was in front or just before you came back are "
                + "saved. Clipboard history is not saved from incognito tabs. Known password/code/card-like text is "
                + "skipped; unmarked secrets may not be detected. Android can show a clipboard-access notice.", 13, activity.cSub()));
        // The new setting is stored only while still in normal mode.
        c.addView(activity.mtog("Save clipboard history", "Off by default", on(), (b, v) -> {
            if (normal()) activity.sp.edit().putBoolean("clipHist", v).apply();
        }));
        String[] types = {"All", "Links", "Text"};
        // Picking an option dismisses this page and reopens it. Indices 0 to 2 become the filter
        // and keep the search. Index 3 prompts for a search that keeps the current filter,
        // lowercased with Locale.ROOT to match the comparison below; an empty answer clears the
        // search.
        c.addView(activity.mrow("Show: " + types[filter], needle.isEmpty() ? "Tap to change filter" : "Search: " + needle, () ->
                activity.ab().setItems(new String[]{"All", "Links", "Text", "Search..."}, (d, w) -> {
                    dialog.dismiss();
                    if (w == 3) { final EditText input = new EditText(activity);
                        activity.ab().setTitle("Search clipboard").setView(input)
                                .setPositiveButton("Search", (a, b) -> clipboard(filter, input.getText().toString().trim().toLowerCase(Locale.ROOT))).show(); }
                    else clipboard(w, needle);
                }).show()));
        // Pruning on open removes expired entries from storage before they can be listed.
        JSONArray old = prune(); int shown = 0;
        for (int i = 0; i < old.length(); i++) {
            JSONObject entry = old.optJSONObject(i); if (entry == null) continue;
            String text = entry.optString("s"); boolean link = entry.optBoolean("u");
            // Type filtering uses the stored u flag, not a fresh URL check.
            if (filter == 1 && !link) continue; if (filter == 2 && link) continue;
            if (!needle.isEmpty() && !text.toLowerCase(Locale.ROOT).contains(needle)) continue;
            // Titles longer than 80 characters are cut to 80 plus "...". The subtitle shows the
            // type and the time from t13().when.
            shown++; c.addView(activity.mrow(text.length() > 80 ? text.substring(0, 80) + "..." : text,
                    (link ? "Link" : "Text") + "  " + activity.t13().when(entry.optLong("t")),
                    () -> showEntryActions(link, dialog, text, filter, needle)));
        }
        // Also shown when the filter or search hides every entry.
        if (shown == 0) c.addView(activity.tv(on() ? "Nothing here yet." : "Turn on history above to start saving.", 13.5f, activity.cSub()));
        // Clearing empties the array, removes the "clipHLast" preference and resets lastCaptured.
        // It then reopens the page with no filter. The normal-mode check runs again because the
        // mode can change while the confirmation is open.
        c.addView(activity.mrow("Clear all", "Includes legacy last-captured duplicate marker", () -> PlainPopupCard.present(activity, activity.ab(), "Clear clipboard history?", "")
                .setPositiveButton("Clear", (d, w) -> {
                    if (!normal()) return;
                    activity.save("clipH", new JSONArray());
                    activity.sp.edit().remove("clipHLast").apply();
                    lastCaptured = ""; dialog.dismiss(); clipboard();
                }).setNegativeButton("Cancel", null).show()));
        dialog.show();
    }
    /**
     * Normal mode is checked both when the menu opens and when an item is picked.
     */
    void showEntryActions(boolean link, Dialog dialog, String text, int filter, String needle) {
        if (!normal()) return;
        activity.ab().setItems(new String[]{link ? "Open" : "Search", "Paste into address bar", "Copy again", "Delete"}, (d, w) -> {
            if (!normal()) return;
            // Opens in a new normal tab. A link loads directly; plain text goes through searchUrl.
            if (w == 0) { dialog.dismiss(); activity.newTab(false); activity.openUrl(!link ? activity.searchUrl(text) : text); }
            else if (w == 1) { dialog.dismiss(); EditText target = activity.homeSearch != null && activity.homeSearch.isShown() ? activity.homeSearch : activity.urlEdit;
                if (target != null) { target.setText(text); target.requestFocus(); target.selectAll(); } }
            else if (w == 2) { ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText("uct", text)); lastCaptured = text; toast("Copied"); }
            else { PlainPopupCard.present(activity, RabexFooter.builder(activity, activity.dark() ? R.style.UcDlgD : R.style.UcDlgL), "Delete this clipboard entry?", text)
                    .setPositiveButton("Delete", (dialog2, which2) -> { if (!normal()) return; try {
                        // Drops every entry whose text equals this one; capture keeps texts
                        // unique. Errors are ignored, and the list reopens with the same filter
                        // and search either way.
                        JSONArray old = activity.arr("clipH"); JSONArray kept = new JSONArray();
                        for (int i = 0; i < old.length(); i++) if (!old.optJSONObject(i).optString("s").equals(text)) kept.put(old.optJSONObject(i));
                        activity.save("clipH", kept); } catch (Exception e) { }
                    dialog.dismiss(); clipboard(filter, needle); }).setNegativeButton("Cancel", null).show(); }
        }).show();
    }

    // Site-data inspector
    void inspector() {
        // Prefers the WebView's live URL and falls back to the tab's stored url.
        MainActivity.Tab tab = activity.tab(); String current = tab == null ? null : (tab.wv != null && tab.wv.getUrl() != null ? tab.wv.getUrl() : tab.url);
        // The "http" prefix check also accepts https.
        if (tab == null || tab.wv == null || current == null || !current.startsWith("http")) { toast("Open a web page first"); return; }
        final String host = activity.hostOf(current), origin = current.replaceFirst("^(https?://[^/]+).*$", "$1");
        LinearLayout c = activity.mbody(); Dialog dialog = activity.mpage("Site data: " + host, c);
        c.addView(activity.tv("Only what Android WebView exposes is shown. Sizes are approximate (characters stored, "
                + "not bytes on disk). Site actions use this tab's WebView profile.", 13, activity.cSub()));
        // A failed cookie read leaves the empty string, so the count becomes 0.
        String cookies = ""; try { cookies = PrivateSession.cookies(tab.wv).getCookie(current); } catch (Throwable e) { }
        // Counts ';'-separated parts: "a=1; b=2" gives 2.
        int count = cookies == null || cookies.isEmpty() ? 0 : cookies.split(";").length;
        c.addView(activity.mrow("Cookies", count + " readable by scripts and requests (" + (cookies == null ? 0 : cookies.length()) + " characters). Cookies marked HttpOnly are not listed.", null));
        final TextView local = activity.tv("Local storage: reading...", 14, activity.cText());
        final TextView session = activity.tv("Session storage: reading...", 14, activity.cText());
        final TextView indexed = activity.tv("IndexedDB: reading...", 14, activity.cText());
        final TextView caches = activity.tv("Cache storage and service workers: reading...", 14, activity.cText());
        for (TextView v : new TextView[]{local, session, indexed, caches}) { v.setPadding(activity.dp(4), activity.dp(10), 0, activity.dp(2)); c.addView(v); }
        // The script sums key and value lengths for local and session storage, and sets le or se
        // when access throws. It also starts async IndexedDB, cache and service-worker queries and
        // parks their results on window globals. __uctI holds names joined by '|' then '#' and the
        // count, '?' on failure and '-' when unsupported; __uctC and __uctW hold counts, -1 on
        // failure and -2 when unsupported. Only the storage results come back now.
        tab.wv.evaluateJavascript("(function(){var r={};try{var s=0;for(var i=0;i<localStorage.length;i++){var k=localStorage.key(i);s+=k.length+(localStorage.getItem(k)||'').length;}r.ln=localStorage.length;r.ls=s;}catch(e){r.le=1}try{var s2=0;for(var i=0;i<sessionStorage.length;i++){var k=sessionStorage.key(i);s2+=k.length+(sessionStorage.getItem(k)||'').length;}r.sn=sessionStorage.length;r.ss=s2;}catch(e){r.se=1}window.__uct=JSON.stringify({});if(window.indexedDB&&indexedDB.databases){indexedDB.databases().then(function(d){window.__uctI=d.map(function(x){return x.name}).join('|')+'#'+d.length}).catch(function(){window.__uctI='?'})}else{window.__uctI='-'}if(window.caches){caches.keys().then(function(k){window.__uctC=k.length}).catch(function(){window.__uctC=-1})}else{window.__uctC=-2}if(navigator.serviceWorker){navigator.serviceWorker.getRegistrations().then(function(g){window.__uctW=g.length}).catch(function(){window.__uctW=-1})}else{window.__uctW=-2}return JSON.stringify(r)})()", value -> {
            // The callback value is the JSON encoding of the returned string, so it is unwrapped
            // once by the tokener and then parsed as an object. A null value becomes "null", which
            // fails object parsing and lands in the catch.
            try { JSONObject o = new JSONObject(new JSONTokener(value == null ? "null" : value).nextValue().toString());
                local.setText(o.has("le") ? "Local storage: not accessible on this page" : "Local storage: " + o.optInt("ln") + " items, about " + o.optInt("ls") + " characters");
                session.setText(o.has("se") ? "Session storage: not accessible on this page" : "Session storage: " + o.optInt("sn") + " items, about " + o.optInt("ss") + " characters"); }
            catch (Throwable e) { local.setText("Local storage: could not be read"); session.setText("Session storage: could not be read"); }
        });
        // Re-reads the globals after 900 ms to give the promises time to settle. An unsettled
        // value is undefined, which JSON.stringify writes as null inside the array, and the checks
        // below then show "could not be read" or "not exposed".
        activity.ui.postDelayed(() -> tab.wv.evaluateJavascript("(function(){return JSON.stringify([window.__uctI,window.__uctC,window.__uctW])})()", value -> {
            try { JSONArray parts = new JSONArray(new JSONTokener(value).nextValue().toString()); String indexDb = parts.optString(0, ""), cache = parts.optString(1, ""), workers = parts.optString(2, "");
                // "a|b#2" shows "IndexedDB: 2 database(s): a, b". "#0" shows "0 database(s)" with
                // no list, because indexOf('#') is 0.
                indexed.setText(indexDb.equals("-") ? "IndexedDB: not exposed by this page/WebView" : indexDb.equals("?") || indexDb.isEmpty() || indexDb.equals("null") ? "IndexedDB: could not be read" : "IndexedDB: " + indexDb.substring(indexDb.lastIndexOf('#') + 1) + " database(s)" + (indexDb.indexOf('#') > 0 && indexDb.indexOf('#') < indexDb.length() ? ": " + indexDb.substring(0, indexDb.lastIndexOf('#')).replace("|", ", ") : ""));
                // Both -1 (failure) and -2 (unsupported) are shown as not exposed.
                caches.setText("Cache storage: " + (cache.equals("-2") || cache.equals("-1") || cache.isEmpty() || cache.equals("null") ? "not exposed" : cache + " cache(s)") + ". Service workers: " + (workers.equals("-2") || workers.equals("-1") || workers.isEmpty() || workers.equals("null") ? "not exposed" : workers + " service worker(s)") + "."); }
            catch (Throwable e) { indexed.setText("IndexedDB: could not be read"); caches.setText("Cache storage: could not be read"); }
        }), 900);
        c.addView(activity.msec("Clear"));
        c.addView(activity.mrow("Clear cookies for " + host, null, () -> confirm("Delete this site's cookies? You may be signed out.", () -> { try {
            CookieManager cookieManager = PrivateSession.cookies(tab.wv); String value = cookieManager.getCookie(current);
            // Each cookie name is expired twice with Path=/, once host-only and once with
            // Domain=host. "sid=x; theme=d" expires sid and theme. flush() then persists the
            // change.
            if (value != null) for (String part : value.split(";")) { String name = part.trim().split("=")[0]; cookieManager.setCookie(current, name + "=; Max-Age=0; Path=/"); cookieManager.setCookie(current, name + "=; Max-Age=0; Path=/; Domain=" + host); }
            cookieManager.flush(); toast("Cookies cleared"); } catch (Throwable e) { toast("Could not clear cookies"); } })));
        // The toast depends only on whether the returned value contains "ok".
        c.addView(activity.mrow("Clear local and session storage", null, () -> confirm("Delete this site's local and session storage? Saved site settings may reset.", () -> tab.wv.evaluateJavascript("try{localStorage.clear();sessionStorage.clear();'ok'}catch(e){'fail'}", result -> toast(result != null && result.contains("ok") ? "Storage cleared" : "Could not clear storage")))));
        c.addView(activity.mrow("Clear IndexedDB, caches and service workers", null, () -> confirm("Delete this site's IndexedDB, cache storage and service workers?", () -> {
            // Deletions start inside the page without waiting, and there is no callback, so the
            // toast only says the request was sent.
            tab.wv.evaluateJavascript("(function(){try{if(indexedDB.databases)indexedDB.databases().then(function(d){d.forEach(function(x){indexedDB.deleteDatabase(x.name)})});if(window.caches)caches.keys().then(function(k){k.forEach(function(n){caches.delete(n)})});if(navigator.serviceWorker)navigator.serviceWorker.getRegistrations().then(function(g){g.forEach(function(r){r.unregister()})})}catch(e){}return 'ok'})()", null);
            toast("Requested. Reopen this screen to check.");
        })));
        // Each step has its own try, so a failure in clearing by host still lets the delete by
        // origin run.
        c.addView(activity.mrow("Clear everything for this site", "Cookies and all WebView storage for " + origin, () -> confirm("Delete all data this site stored in Rabex Browser? You may be signed out.", () -> {
            try { new BrowserEngine.WebViewEngine(tab.wv).clearSiteData(host); } catch (Throwable ignored) { }
            try { PrivateSession.storage(tab.wv).deleteOrigin(origin); } catch (Throwable ignored) { }
            toast("Cleared. Reload the page.");
        })));
        dialog.show();
    }
    /**
     * The action runs only when Delete is pressed.
     */
    void confirm(String body, Runnable action) { PlainPopupCard.present(activity, activity.ab(), "Are you sure?", body).setPositiveButton("Delete", (dialog, which) -> action.run()).setNegativeButton("Cancel", null).show(); }
    /**
     * mode 0 lists the whole history, 1 only entries before the current index, 2 only entries
     * after it. Entries are listed from the highest index down, and the current one is marked "●".
     */
    void navList(int mode) {
        MainActivity.Tab tab = activity.tab(); if (tab == null || tab.wv == null) { toast("Open a page first"); return; }
        android.webkit.WebBackForwardList history = tab.wv.copyBackForwardList(); int current = history.getCurrentIndex(), size = history.getSize();
        java.util.ArrayList<String> labels = new java.util.ArrayList<>(); final java.util.ArrayList<Integer> targets = new java.util.ArrayList<>();
        for (int i = size - 1; i >= 0; i--) { if ((mode == 1 && i >= current) || (mode == 2 && i <= current)) continue; android.webkit.WebHistoryItem item = history.getItemAtIndex(i); if (item == null) continue;
            // Falls back to the host when the title is missing or empty.
            String title = item.getTitle() != null && !item.getTitle().isEmpty() ? item.getTitle() : activity.hostOf(item.getUrl());
            labels.add((i == current ? "● " : "") + title + "\n" + item.getUrl()); targets.add(i); }
        // In mode 0 a list holding only the current page counts as empty.
        if (labels.isEmpty() || (labels.size() == 1 && mode == 0)) { toast(mode == 2 ? "No forward pages in this tab" : "No other pages in this tab's history"); return; }
        // Navigation uses a relative offset: current 4 and target 1 give delta -3. It is applied
        // only when the WebView confirms that step is possible.
        activity.ab().setTitle(mode == 2 ? "Forward pages" : mode == 1 ? "Back pages" : "Back / forward history").setItems(labels.toArray(new String[0]), (d, w) -> { int delta = targets.get(w) - current; if (delta != 0 && tab.wv.canGoBackOrForward(delta)) tab.wv.goBackOrForward(delta); }).show();
    }

    // Image helpers
    void shareImageUrl(String u) { activity.shareText("Image", u); }
    /**
     * Shows the host and full address, with a Copy button.
     */
    void imageAddress(String u) { PlainPopupCard.present(activity, activity.ab(), "Image address", "Site: " + activity.hostOf(u) + "\n\n" + u).setPositiveButton("Close", null).setNeutralButton("Copy", (d, w) -> { ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("url", u)); toast("Copied"); }).show(); }
    /**
     * Downloads on a background thread, sending the given user agent, a Referer only when it
     * starts with "http", and the cookie from SessionRequest. The connect timeout is 10 s and the
     * read timeout 15 s.
     */
    void shareImage(String url, String ua, String referer) {
        toast("Preparing image...");
        SessionRequest http = new SessionRequest(activity);
        new Thread(() -> { try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(url).openConnection(); c.setConnectTimeout(10000); c.setReadTimeout(15000);
            if (ua != null) c.setRequestProperty("User-Agent", ua);
            if (referer != null && referer.startsWith("http")) c.setRequestProperty("Referer", referer);
            String sessionCookie = http.cookie(url); if (sessionCookie != null) c.setRequestProperty("Cookie", sessionCookie);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // Stops with an error once the running total exceeds 20 × 1024 × 1024 = 20,971,520
            // bytes, before that chunk is written.
            try (java.io.InputStream in = c.getInputStream()) { byte[] buf = new byte[8192]; int n, tot = 0; while ((n = in.read(buf)) > 0) { tot += n; if (tot > 20 * 1024 * 1024) throw new Exception("too big"); out.write(buf, 0, n); } }
            finally { c.disconnect(); }
            final Bitmap bmp = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
            // A null bitmap means the bytes could not be decoded, which lands in the outer catch.
            if (bmp == null) throw new Exception("not an image");
            activity.runOnUiThread(() -> { try {
                // insertImage writes the bitmap to the shared image store and returns a content
                // URI string, or null on failure; the share Intent uses that URI.
                String saved = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bmp, "Rabex Browser image", null);
                if (saved == null) { toast("Could not prepare image"); return; }
                Intent send = new Intent(Intent.ACTION_SEND); send.setType("image/*"); send.putExtra(Intent.EXTRA_STREAM, Uri.parse(saved));
                send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); activity.startActivity(Intent.createChooser(send, "Share image"));
            } catch (Throwable t) { toast("Could not share image"); } });
        } catch (Throwable t) { activity.runOnUiThread(() -> toast("Could not load this image (site may block it)")); } }).start();
    }

    // Permission audit
    void permAudit() {
        LinearLayout c = activity.mbody(); Dialog d = activity.mpage("Permission audit", c);
        c.addView(activity.tv("Per-site choices Rabex Browser stores for camera, microphone and location, plus what Android "
                + "itself allows the app. Website notification choices appear below.", 13, activity.cSub()));
        c.addView(activity.msec("Android app permissions"));
        // Checks three app-level permissions; location uses the fine-location permission only.
        String[][] sys = {{"Camera", android.Manifest.permission.CAMERA}, {"Microphone", android.Manifest.permission.RECORD_AUDIO}, {"Location", android.Manifest.permission.ACCESS_FINE_LOCATION}};
        for (String[] s : sys) c.addView(activity.mrow(s[0], activity.checkSelfPermission(s[1]) == PackageManager.PERMISSION_GRANTED ? "Allowed in Android settings" : "Not allowed in Android settings (sites cannot use it)", null));
        // If NotificationManager fails, the notifications row is skipped.
        try { boolean notifs = ((android.app.NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).areNotificationsEnabled();
            c.addView(activity.mrow("Notifications", notifs ? "Allowed for app notifications (downloads). Websites cannot send push notifications here." : "Blocked in Android settings", null)); } catch (Throwable ignored) { }
        c.addView(activity.mrow("Open Android app settings", "Change or revoke app-level permissions", () -> {
            try { activity.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()))); } catch (Throwable e) { toast("Could not open settings"); }
        }));
        c.addView(activity.msec("Sites with a saved choice"));
        java.util.ArrayList<String> sites = new java.util.ArrayList<>();
        // Each key is cut at its last '|' and the part before it is the site. Keys with no '|', or
        // one only at the start, are skipped. Sites are de-duplicated and then sorted: "s|1" and
        // "s|2" give one row "s".
        for (String key : activity.pv().originPrefs().getAll().keySet()) { int i = key.lastIndexOf('|'); if (i > 0 && !sites.contains(key.substring(0, i))) sites.add(key.substring(0, i)); }
        java.util.Collections.sort(sites);
        for (String site : sites) {
            StringBuilder summary = new StringBuilder();
            // For i = 0 to 2, appends Privacy.PN[i], ": " and Privacy.POL indexed by the site's
            // policy, with three spaces between items.
            for (int i = 0; i < 3; i++) { int s = activity.pv().policy(site, i); summary.append(Privacy.PN[i]).append(": ").append(Privacy.POL[s]).append(i < 2 ? "   " : ""); }
            c.addView(activity.mrow(site, summary.toString(), () -> activity.ab().setTitle(site).setItems(new String[]{"Reset all to default (Ask)", "Edit"}, (dialog, which) -> {
                // 0 is the default "Ask" choice
                if (which == 0) { for (int i = 0; i < 3; i++) activity.pv().setSite(site, i, 0); toast("Reset. This site will ask again."); d.dismiss(); permAudit(); }
                else { d.dismiss(); activity.t12().perms(site); }
            }).show()));
        }
        if (sites.isEmpty()) c.addView(activity.tv("No site has a saved camera, microphone or location choice.", 13.5f, activity.cSub()));
        c.addView(activity.msec("Website notifications"));
        // One saved choice reads "1 site", any other count "sites".
        int notifyCount = activity.siteNotify().store.all().size();
        c.addView(activity.mrow("Website notification choices",
                notifyCount == 0 ? "No saved website notification choice"
                        : notifyCount + (notifyCount == 1 ? " site" : " sites") + " with a saved allow/block - tap to review or revoke",
            () -> { d.dismiss(); activity.siteNotify().showSettings(); }));
        d.show();
    }

}
