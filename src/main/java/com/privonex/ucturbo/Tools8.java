/*
 * Adds browser features to the activity it is built with. It keeps an editable list of search
 * engines with shortcut words, and uses that list to turn address-bar text into a search URL. It
 * handles "@" commands, shows a back/forward picker for the current tab, and offers cookie and
 * site-storage managers. The engine list is stored under "engines" and the default engine lives in
 * the "engine" preference. Every manager dialog rebuilds itself after a change by dismissing and
 * calling its own builder again. The cookie and storage screens collect hosts from open tabs and
 * history, then ask CookieManager about each host.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebStorage;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tools8 {
    /**
     * Every dialog, preference, stored array and tab lookup in this class goes through this
     * activity.
     */
    final MainActivity a;
    Tools8(MainActivity a) { this.a = a; }

    /* ===== Search engines ===== */

    JSONArray engines() {
        // A stored non-empty list is returned as is; only an empty one is seeded with the five
        // defaults below.
        JSONArray ar = a.arr("engines");
        if (ar.length() > 0) return ar;
        try {
            String[][] defs = {
                {"Google", "https://www.google.com/search?q=%s", "g"},
                {"Bing", "https://www.bing.com/search?q=%s", "b"},
                {"DuckDuckGo", "https://duckduckgo.com/?q=%s", "ddg"},
                {"Brave Search", "https://search.brave.com/search?q=%s", "br"},
                {"Ecosia", "https://www.ecosia.org/search?q=%s", "e"}};
            // JSONObject.put can throw, so the loop is in the try; on a failure the partly filled
            // array is still returned and is not saved.
            for (String[] d : defs) ar.put(new JSONObject().put("name", d[0]).put("url", d[1]).put("key", d[2]));
            a.save("engines", ar);
        } catch (Exception e) {}
        return ar;
    }

    /**
     * The preference may hold one of three lowercase keys, "google", "bing" or "ddg", which map to
     * display names. Any other value is returned unchanged as an engine name, which is the form
     * "Set as default" writes. For example "ddg" gives "DuckDuckGo" and "Ecosia" stays "Ecosia".
     */
    String defName() {
        String key = a.sp.getString("engine", "google");
        return key.equals("google") ? "Google" : key.equals("bing") ? "Bing" : key.equals("ddg") ? "DuckDuckGo" : key;
    }

    String searchUrl(String q) {
        JSONArray ar = engines();
        String lq = q.toLowerCase();
        int sp = q.indexOf(' ');
        if (sp > 0) {
            String key = lq.substring(0, sp);
            for (int i = 0; i < ar.length(); i++) {
                JSONObject e = ar.optJSONObject(i);
                if (e != null && !e.optString("key").isEmpty() && e.optString("key").equalsIgnoreCase(key)) {
                    // Only the words after the shortcut are encoded, and every %s in the template
                    // is replaced with them.
                    return e.optString("url").replace("%s", Uri.encode(q.substring(sp + 1).trim()));
                }
            }
        }
        // Without a matching shortcut, the whole query goes to the engine whose name equals the
        // default. If no listed engine has that name, the method returns null.
        String def = defName();
        for (int i = 0; i < ar.length(); i++) {
            JSONObject e = ar.optJSONObject(i);
            if (e != null && e.optString("name").equals(def)) return e.optString("url").replace("%s", Uri.encode(q));
        }
        return null;
    }

    /**
     * Each row captures its index and the default name as they were when the page was built. That
     * is why every action dismisses the page and builds it again, so indexes and the "(default)"
     * label stay correct.
     */
    void engineMgr() {
        LinearLayout b = a.mbody();
        Dialog d = a.mpage("Search engines", b);
        JSONArray ar = engines();
        String def = defName();
        TextView hint = a.tv("Tap an engine to make it default, edit or remove it. A shortcut lets you type e.g. \"ddg privacy\" in the address bar to search with that engine once.", 12.5f, a.cSub());
        hint.setPadding(0, a.dp(10), a.dp(8), a.dp(6));
        b.addView(hint);
        b.addView(a.mrow("Add search engine", "Use %s where the search words go", () -> edit(-1, d)));
        for (int i = 0; i < ar.length(); i++) {
            JSONObject e = ar.optJSONObject(i);
            if (e == null) continue;
            final int i2 = i;
            b.addView(a.mrow(e.optString("name") + (e.optString("name").equals(def) ? "  (default)" : ""),
                e.optString("key").isEmpty() ? "no shortcut" : "shortcut: " + e.optString("key"),
                () -> a.ab().setTitle(e.optString("name")).setItems(new String[]{"Set as default", "Edit", "Remove"}, (x, w) -> {
                    // The engine name is stored, not its shortcut, and defName passes it through
                    // unchanged.
                    if (w == 0) a.sp.edit().putString("engine", e.optString("name")).apply();
                    else if (w == 1) { edit(i2, d); return; }
                    else {
                        // Removing the default is refused so that the default name still matches a
                        // listed engine.
                        if (e.optString("name").equals(def)) { RabexToast.show(a, "Pick another default first", Toast.LENGTH_SHORT); return; }
                        JSONArray na = new JSONArray();
                        // The kept entries are copied into a new array with index i2 left out, and
                        // that array replaces the stored list.
                        for (int j = 0; j < engines().length(); j++) if (j != i2) na.put(engines().optJSONObject(j));
                        a.save("engines", na);
                    }
                    // The Edit branch returns before this point because edit dismisses and
                    // rebuilds the page itself after a save.
                    d.dismiss(); engineMgr();
                }).show()));
        }
        d.show();
    }

    /**
     * An index of -1 adds a new engine; any other index edits that entry, and its current values
     * fill the fields.
     */
    void edit(int i, Dialog d) {
        JSONObject e = i >= 0 ? engines().optJSONObject(i) : new JSONObject();
        LinearLayout b = new LinearLayout(a); b.setOrientation(LinearLayout.VERTICAL);
        b.setPadding(a.dp(20), a.dp(8), a.dp(20), 0);
        EditText nm = new EditText(a), url = new EditText(a), ky = new EditText(a);
        nm.setHint("Name"); url.setHint("https://example.com/search?q=%s"); ky.setHint("Shortcut (optional, e.g. ex)");
        nm.setText(e.optString("name")); url.setText(e.optString("url")); ky.setText(e.optString("key"));
        nm.setSingleLine(true); url.setSingleLine(true); ky.setSingleLine(true);
        b.addView(nm); b.addView(url); b.addView(ky);
        a.ab().setTitle(i >= 0 ? "Edit engine" : "Add engine").setView(b).setPositiveButton("Save", (x, w) -> {
            // Spaces are removed from the shortcut because searchUrl cuts the key at the first
            // space, so a key with a space could never match.
            String nv = nm.getText().toString().trim(), uv = url.getText().toString().trim(), kv = ky.getText().toString().trim().replace(" ", "");
            if (nv.isEmpty() || !uv.contains("%s") || !uv.matches("(?i)^https?://.*")) {
                RabexToast.show(a, "Needs a name and an http(s) address containing %s", Toast.LENGTH_LONG); return; }
            try {
                JSONArray ar = engines(); String old = e.optString("name");
                JSONObject ne = new JSONObject().put("name", nv).put("url", uv).put("key", kv);
                // An edit replaces the entry in place. If the old name was the default, the
                // preference moves to the new name so the default follows a rename.
                if (i >= 0) { ar.put(i, ne); if (old.equals(defName())) a.sp.edit().putString("engine", nv).apply(); } else ar.put(ne);
                a.save("engines", ar);
            } catch (Exception ex) {}
            // d is the engine manager page, which is rebuilt so the list shows the saved change.
            d.dismiss(); engineMgr();
        }).setNegativeButton("Cancel", null).show();
    }

    /* ===== @ commands ===== */

    boolean command(String q) {
        String t = q.trim();
        if (!t.startsWith("@")) return false;
        int sp = t.indexOf(' ');
        // The command name is the first word, lowercased, with the "@" removed. For "@History
        // samsung", name is "history" and rest is "samsung".
        String name = (sp < 0 ? t : t.substring(0, sp)).toLowerCase().substring(1);
        String rest = sp < 0 ? "" : t.substring(sp + 1).trim();
        List<String> cats = Arrays.asList("history", "bookmarks", "downloads", "tabs", "videos", "files", "notes");
        // The seven list names are passed on with the rest of the text as the search terms.
        if (cats.contains(name)) { a.tl().search(name, rest); return true; }
        if (name.equals("settings")) { a.showSettings(); return true; }
        if (name.equals("ai")) {
            PlainPopupCard.present(a, a.ab(), "@ai",
                "The AI assistant is not set up in this build yet, so there is nothing to ask.")
                .setPositiveButton("OK", null).show();
            return true;
        }
        PlainPopupCard.present(a, a.ab(), "Unknown command",
            "Commands: @history @bookmarks @downloads @tabs @videos @files @notes @settings\n"
            + "Example: @history samsung").setPositiveButton("OK", null).show();
        return true;
    }

    /* ===== Per-tab navigation history ===== */

    void navHistory() {
        MainActivity.Tab t = a.tab();
        if (t.wv == null) { RabexToast.show(a, "Open a page first", Toast.LENGTH_SHORT); return; }
        // The list is read from a copy of the tab's history. The tap handler below also reads the
        // current index from this copy.
        WebBackForwardList bl = t.wv.copyBackForwardList();
        // A size of 1 means the list holds only the page being shown.
        if (bl.getSize() <= 1) { RabexToast.show(a, "No other pages in this tab's history", Toast.LENGTH_SHORT); return; }
        int cur = bl.getCurrentIndex(), n = bl.getSize();
        String[] items = new String[n];
        for (int i = 0; i < n; i++) {
            // Rows are listed newest first, so row i shows entry n-1-i, and the current entry is
            // marked with a bullet.
            WebHistoryItem it = bl.getItemAtIndex(n - 1 - i);
            String ti = it.getTitle() != null && !it.getTitle().isEmpty() ? it.getTitle() : a.hostOf(it.getUrl());
            items[i] = (n - 1 - i == cur ? "● " : "") + ti + "\n" + a.hostOf(it.getUrl());
        }
        a.ab().setTitle("Back / forward history").setItems(items, (x, w) -> {
            // The tapped row is mapped back to a history index and turned into a relative step.
            // With n=4 and the current index at 1, tapping row 0 gives index 3 and a step of +2.
            int idx = n - 1 - w, delta = idx - bl.getCurrentIndex();
            if (delta != 0 && t.wv.canGoBackOrForward(delta)) t.wv.goBackOrForward(delta);
        }).show();
    }

    /* ===== Cookies ===== */

    List<String> hosts() {
        // The insertion-ordered set drops duplicate hosts. Hosts from open non-incognito tabs come
        // first, then history hosts from newest to oldest.
        LinkedHashSet<String> s = new LinkedHashSet<>();
        for (MainActivity.Tab t : a.tabs) if (!t.incognito && t.url != null && t.url.startsWith("http")) s.add(a.hostOf(t.url));
        JSONArray h = a.arr("history");
        // History is read only while the set holds fewer than 60 hosts. If the tabs alone reach
        // 60, no history host is added.
        for (int i = h.length() - 1; i >= 0 && s.size() < 60; i--) {
            JSONObject o = h.optJSONObject(i);
            if (o != null && o.optString("url").startsWith("http")) s.add(a.hostOf(o.optString("url")));
        }
        return new ArrayList<>(s);
    }

    int cookieCount(String host) {
        HashSet<String> names = new HashSet<>();
        // CookieManager returns only the cookies that apply to the given URL, so three URL forms
        // of the host are asked.
        for (String u : new String[]{"https://" + host, "https://www." + host, "http://" + host}) {
            String c = CookieManager.getInstance().getCookie(u);
            if (c != null) for (String part : c.split(";")) {
                // The cookie name is the text before the first "=". Collecting names in a set
                // counts a cookie seen through more than one URL form only once, so "x=1; y=2"
                // counts as 2.
                String n = part.trim().split("=")[0];
                if (!n.isEmpty()) names.add(n);
            }
        }
        return names.size();
    }

    void clearCookies(String host) {
        CookieManager cm = CookieManager.getInstance();
        for (String u : new String[]{"https://" + host, "https://www." + host, "http://" + host}) {
            String c = cm.getCookie(u);
            if (c == null) continue;
            for (String part : c.split(";")) {
                String n = part.trim().split("=")[0];
                if (n.isEmpty()) continue;
                // Writing an empty value with Max-Age=0 expires a cookie only when its name,
                // domain and path match. So each name is written with no Domain, which covers
                // host-only cookies, and with three Domain forms, all with Path=/.
                for (String dom : new String[]{"", "; Domain=" + host, "; Domain=." + host, "; Domain=www." + host})
                    cm.setCookie(u, n + "=; Max-Age=0; Path=/" + dom);
            }
        }
        // Flushing writes the removals to storage.
        cm.flush();
    }

    void cookies() {
        // In Private Mode this screen is not opened for normal cookies.
        if (a.privateWorldActive) {
            a.unavailableFeature("Normal cookies",
                "Normal cookie manager is not opened from Private Mode. Use the current site inspector for its private profile.");
            return;
        }
        LinearLayout b = a.mbody();
        Dialog d = a.mpage("Cookies", b);
        b.addView(a.ptog("Block third-party cookies", "Always on in incognito tabs", "block3p", false));
        b.addView(a.mtog("Block all cookies", "Sites cannot save logins or settings. Many sites will stop working.",
            a.sp.getBoolean("blockAllCookies", false), (x, on) -> {
                a.sp.edit().putBoolean("blockAllCookies", on).apply();
                // The toggle takes effect at once for the whole CookieManager, and the choice is
                // also saved in the preference.
                CookieManager.getInstance().setAcceptCookie(!on);
            }));
        b.addView(a.mrow("Clear all cookies", null, () -> PlainPopupCard.present(a, a.ab(), "Clear all cookies?",
            "You will be signed out of websites. Bookmarks and downloads are not touched.")
            .setPositiveButton("Clear", (x, w) -> {
                // removeAllCookies with a null callback does not wait for the removal. The page is
                // then flushed and rebuilt with the counts as they now are.
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
                RabexToast.show(a, "Cookies cleared", Toast.LENGTH_SHORT); d.dismiss(); cookies();
            }).setNegativeButton("Cancel", null).show()));
        b.addView(a.msec("Sites (from open tabs and history)"));
        TextView hint = a.tv("Only the number of cookies is shown. Cookie values are never displayed.", 11.5f, a.cSub());
        b.addView(hint);
        for (String host : hosts()) {
            int n = cookieCount(host);
            // Hosts that have no cookies are left off the list.
            if (n == 0) continue;
            b.addView(a.mrow(host, n + " cookie" + (n == 1 ? "" : "s"), () -> a.ab().setTitle(host).setItems(
                new String[]{"Clear cookies for this site", "Site settings"}, (x, w) -> {
                    // After a site's cookies are cleared, the page is rebuilt so its count is read
                    // again.
                    if (w == 0) { clearCookies(host); d.dismiss(); cookies(); }
                    else a.showSiteSettings(host);
                }).show()));
        }
        d.show();
    }

    /* ===== Site storage ===== */

    void storage() {
        if (a.privateWorldActive) {
            a.unavailableFeature("Normal site storage",
                "Normal storage manager is not opened from Private Mode. Use the current site inspector for its private profile.");
            return;
        }
        LinearLayout b = a.mbody();
        Dialog d = a.mpage("Site storage", b);
        TextView intro = a.tv("Clearing a site removes its cookies, local storage and IndexedDB. Downloads and bookmarks are never touched. The page cache cannot be cleared per site; use Storage and cleanup for that.", 12, a.cSub());
        intro.setPadding(0, a.dp(10), a.dp(8), a.dp(8)); b.addView(intro);
        LinearLayout list = new LinearLayout(a); list.setOrientation(LinearLayout.VERTICAL); b.addView(list);
        // The page is shown before the origins arrive, and the list is filled in later.
        d.show();
        try {
            // getOrigins answers through a callback, and the list is filled on the UI thread. If
            // the call throws, fill runs with null, so only hosts with cookies are listed.
            WebStorage.getInstance().getOrigins(origins -> a.runOnUiThread(() -> fill(list, origins, d)));
        } catch (Throwable t) { fill(list, null, d); }
    }

    /**
     * The origins map is read as WebStorage.Origin values, keyed so that each origin string points
     * to its usage and quota in bytes. Any entry that cannot be read is skipped.
     */
    void fill(LinearLayout list, Map origins, Dialog d) {
        list.removeAllViews();
        HashMap<String, long[]> usage = new HashMap<>();
        if (origins != null) for (Object k : origins.keySet()) {
            try {
                WebStorage.Origin o = (WebStorage.Origin) origins.get(k);
                usage.put(o.getOrigin(), new long[]{o.getUsage(), o.getQuota()});
            } catch (Throwable ig) {}
        }
        LinkedHashSet<String> sites = new LinkedHashSet<>(usage.keySet());
        for (String h : hosts()) if (cookieCount(h) > 0) sites.add("https://" + h);
        if (sites.isEmpty()) { list.addView(a.empty("No site data found")); return; }
        for (String origin : sites) {
            String host = a.hostOf(origin);
            long[] u = usage.get(origin);
            int cc = cookieCount(host);
            String info = (cc > 0 ? cc + " cookies" : "no cookies")
                + (u != null ? "  -  " + DlEngine.size(u[0]) + " stored" : "");
            list.addView(a.mrow(host, info, () -> a.ab().setTitle(host).setItems(
                new String[]{"Clear site data", "Site settings"}, (x, w) -> {
                    if (w == 0) {
                        clearCookies(host);
                        // A site's data is cleared by removing its cookies and deleting the exact
                        // origin string. storage() then queries everything again.
                        try { WebStorage.getInstance().deleteOrigin(origin); } catch (Throwable t) {}
                        RabexToast.show(a, "Cleared data for " + host, Toast.LENGTH_SHORT); d.dismiss(); storage();
                    } else a.showSiteSettings(host);
                }).show()));
        }
    }
}
