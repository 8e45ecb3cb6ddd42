package com.privonex.ucturbo;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sheet that lists every site with cookies or local storage and lets the user remove one
 * site's data without touching anything else.
 */
final class SiteStorageSheet {
    /** One row: stored origins, usage and cookies for a normalized host. */
    static final class Row {
        /**
         * Normalized host from key; used as the grouping key and as the card title.
         */
        String host;
        /**
         * Sum of getUsage over every origin that maps to this host, with negative values counted
         * as zero.
         */
        long usage;
        /**
         * Raw origin strings exactly as WebStorage reported them; clearSite passes them to
         * deleteOrigin.
         */
        ArrayList<String> origins = new ArrayList<String>();
        /**
         * Number of ";"-separated pairs in the cookie header, e.g. "a=1; b=2" gives 2.
         */
        int cookies;
        /**
         * Character length of the cookie header, which is why the summary calls cookie sizes
         * estimates.
         */
        long cookieBytes;
    }

    /**
     * Receives the sorted rows; load calls it at most once.
     */
    interface Done { void on(List<Row> rows); }

    static void show(final MainActivity activity, final Collection<String> quickSites, final Runnable onDone) {
        // Private Mode returns here, before any dialog is built.
        if (activity.privateWorldActive) {
            activity.unavailableFeature("Site storage",
                    "The site storage manager works on the normal profile and is not opened from Private Mode.");
            return;
        }
        final LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        final RabexMenuDialog dialog = dialog(activity, "Site storage", body);
        TextView note = activity.tv("Clearing a site removes its cookies and local data (you may be "
                + "signed out). Downloads, bookmarks and history are never touched. The page cache "
                + "cannot be cleared per site.", 12, activity.cSub());
        note.setPadding(activity.dp(4), 0, activity.dp(4), activity.dp(8));
        body.addView(note);
        final LinearLayout listArea = new LinearLayout(activity);
        listArea.setOrientation(LinearLayout.VERTICAL);
        listArea.addView(activity.tv("Reading storage...", 13, activity.cSub()));
        body.addView(listArea);
        // The dialog is shown before loading starts, so "Reading storage..." stays visible while
        // origins are fetched.
        dialog.show();
        load(activity, quickSites, new Done() {
            public void on(List<Row> rows) {
                // Rows can arrive after the user has closed the sheet; in that case the list is
                // not filled.
                if (!dialog.isShowing()) return;
                fill(activity, listArea, rows, quickSites, onDone);
            }
        });
    }

    /** Collect per-origin usage, then hand the ready rows to done exactly once. */
    static void load(final MainActivity activity, final Collection<String> quickSites, final Done done) {
        // Single-element arrays let the anonymous classes share mutable state; delivered stops the
        // origins callback and the delayed fallback from both delivering.
        final boolean[] delivered = new boolean[1];
        // Stays null if the 2.5 s fallback runs first, and then build works from quick sites and
        // cookies only.
        final Map[] originMap = new Map[1];
        final Runnable deliver = new Runnable() {
            public void run() {
                if (delivered[0]) return;
                delivered[0] = true;
                done.on(build(originMap[0], quickSites));
            }
        };
        try {
            android.webkit.WebStorage.getInstance().getOrigins(new android.webkit.ValueCallback<Map>() {
                public void onReceiveValue(final Map value) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            // The map is stored and delivered inside the same UI-thread runnable,
                            // so the write happens before build reads it.
                            originMap[0] = value;
                            deliver.run();
                        }
                    });
                }
            });
            // If the origins callback is slow or never comes, still show cookie-only rows.
            activity.ui.postDelayed(deliver, 2500);
        } catch (Throwable ignored) {
            // If WebStorage or posting throws, rows are built at once without origins.
            deliver.run();
        }
    }

    static String key(String host) {
        if (host == null) return "";
        host = host.toLowerCase(java.util.Locale.ROOT);
        if (host.startsWith("www.")) host = host.substring(4);
        return host;
    }

    static List<Row> build(Map origins, Collection<String> quickSites) {
        // Insertion order is origins first, then quick sites; the final sort replaces it.
        LinkedHashMap<String, Row> byHost = new LinkedHashMap<String, Row>();
        if (origins != null) {
            for (Object k : origins.keySet()) {
                try {
                    // An entry that fails the cast or host parsing is skipped by the catch below
                    // rather than aborting the whole list.
                    android.webkit.WebStorage.Origin o = (android.webkit.WebStorage.Origin) origins.get(k);
                    String raw = o.getOrigin();
                    String h = key(RequestClassifier.host(raw));
                    if (h.isEmpty()) continue;
                    Row row = byHost.get(h);
                    if (row == null) { row = new Row(); row.host = h; byHost.put(h, row); }
                    row.usage += Math.max(0L, o.getUsage());
                    row.origins.add(raw);
                } catch (Throwable ignored) {}
            }
        }
        if (quickSites != null) for (String site : quickSites) {
            // Entries containing "/" are treated as URLs and reduced to their host; entries
            // without "/" are used as hosts directly.
            String h = key(site == null ? "" : (site.contains("/") ? RequestClassifier.host(site) : site));
            // A host that is already present is skipped, so a quick site never duplicates or
            // resets a storage row.
            if (h.isEmpty() || byHost.containsKey(h)) continue;
            Row row = new Row(); row.host = h; byHost.put(h, row);
        }
        CookieManager cm = CookieManager.getInstance();
        ArrayList<Row> rows = new ArrayList<Row>();
        for (Row row : byHost.values()) {
            // Cookies are read for the bare host's https URL and, if that gives none, for its www
            // form; clearSite expires the same two forms.
            String cookie = cm.getCookie("https://" + row.host);
            if (cookie == null || cookie.isEmpty()) cookie = cm.getCookie("https://www." + row.host);
            if (cookie != null && !cookie.isEmpty()) {
                row.cookies = cookie.split(";").length;
                row.cookieBytes = cookie.length();
            }
            // Hosts with neither storage nor cookies, such as quick sites with nothing stored, are
            // dropped.
            if (row.usage > 0 || row.cookies > 0) rows.add(row);
        }
        Collections.sort(rows, new java.util.Comparator<Row>() {
            public int compare(Row left, Row right) {
                // Descending by usage plus cookie bytes, so a row with 3000 + 4000 = 7000 sorts
                // ahead of one with 5000 + 200 = 5200.
                return Long.compare(right.usage + right.cookieBytes, left.usage + left.cookieBytes);
            }
        });
        return rows;
    }

    static void fill(final MainActivity activity, final LinearLayout listArea, List<Row> rows,
            final Collection<String> quickSites, final Runnable onDone) {
        // Removes the "Reading storage..." placeholder before the results are added.
        listArea.removeAllViews();
        if (rows.isEmpty()) {
            listArea.addView(activity.tv("No site data found.", 14, activity.cText()));
            return;
        }
        long total = 0;
        // Same sum the sort uses, formatted through DlEngine.size for the header.
        for (Row row : rows) total += row.usage + row.cookieBytes;
        TextView summary = activity.tv(rows.size() + " sites  -  " + DlEngine.size(total)
                + " (cookies sizes are estimates)", 12, PopupGlass.accent(activity));
        summary.setTypeface(Typeface.DEFAULT_BOLD);
        summary.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(6));
        listArea.addView(summary);
        for (final Row row : rows) listArea.addView(rowView(activity, listArea, row, quickSites, onDone));
    }

    static View rowView(final MainActivity activity, final LinearLayout listArea, final Row row,
            final Collection<String> quickSites, final Runnable onDone) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(activity.dp(4), activity.dp(6), activity.dp(4), activity.dp(6));
        card.addView(activity.tv(row.host, 15, activity.cText()));
        String detail = (row.usage > 0 ? DlEngine.size(row.usage) + " stored" : "no local storage")
                + "  -  " + (row.cookies > 0 ? row.cookies + (row.cookies == 1 ? " cookie" : " cookies")
                : "no cookies");
        card.addView(activity.tv(detail, 11, activity.cSub()));
        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        // The actions start hidden; a first tap on the card reveals them, so clearing takes two
        // taps.
        actions.setVisibility(View.GONE);
        // Red warning text, in a lighter shade when the dark theme is active.
        TextView clearBtn = activity.tv("Clear data for this site", 13, activity.dark() ? 0xffffb4ab : 0xffb33149);
        clearBtn.setTypeface(Typeface.DEFAULT_BOLD);
        clearBtn.setPadding(0, activity.dp(10), activity.dp(24), activity.dp(6));
        clearBtn.setClickable(true); TapFeedback.apply(clearBtn);
        TextView cancel = activity.tv("Cancel", 13, activity.cSub());
        cancel.setPadding(0, activity.dp(10), 0, activity.dp(6));
        cancel.setClickable(true); TapFeedback.apply(cancel);
        actions.addView(clearBtn); actions.addView(cancel);
        card.addView(actions);
        card.setClickable(true);
        card.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            actions.setVisibility(actions.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        }});
        TapFeedback.apply(card);
        cancel.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            actions.setVisibility(View.GONE);
        }});
        clearBtn.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // Clears synchronously on the click, then removes this card from the list.
            clearSite(row);
            RabexToast.show(activity, "Cleared " + row.host, Toast.LENGTH_SHORT);
            listArea.removeView(card);
            // onDone runs after each site that is cleared, not when the sheet is merely dismissed.
            if (onDone != null) onDone.run();
        }});
        return card;
    }

    /** Remove cookies and local storage for one site. Never touches other sites. */
    static void clearSite(Row row) { clearSite(row.host, row.origins); }

    /**
     * origins may be null; the generated https, http and www variants are deleted in any case.
     */
    static void clearSite(String host, Collection<String> origins) {
        CookieManager cm = CookieManager.getInstance();
        String[] hosts = { host, "www." + host };
        for (String h : hosts) {
            String url = "https://" + h;
            String cookies = cm.getCookie(url);
            if (cookies == null) continue;
            for (String pair : cookies.split(";")) {
                int eq = pair.indexOf('=');
                // Only the cookie name is needed; a pair without "=" is taken whole as the name.
                String name = (eq < 0 ? pair : pair.substring(0, eq)).trim();
                if (name.isEmpty()) continue;
                // Expire the cookie under every parent domain, with and without Secure.
                for (String domain = h; domain.contains("."); domain = domain.substring(domain.indexOf('.') + 1)) {
                    String[] domains = { "", ";Domain=" + domain, ";Domain=." + domain };
                    for (String dom : domains) for (String secure : new String[] { ";Secure", "" }) {
                        // Each name and domain step issues six expiring writes on Path=/, using
                        // both Max-Age=0 and the epoch Expires date.
                        cm.setCookie("https://" + h + "/", name + "=;Max-Age=0;Expires="
                                + "Thu, 01 Jan 1970 00:00:00 GMT;Path=/" + dom + secure);
                    }
                }
            }
        }
        // Writes the cookie changes to persistent storage before the storage origins are deleted.
        cm.flush();
        // WebStorage origins: the exact recorded origin strings plus the common variants of the host.
        java.util.HashSet<String> targets = new java.util.HashSet<String>();
        // A HashSet stops a recorded origin that equals a generated variant from being deleted
        // twice.
        if (origins != null) targets.addAll(origins);
        targets.add("https://" + host);
        targets.add("http://" + host);
        targets.add("https://www." + host);
        for (String origin : targets) {
            // Each delete is attempted separately, so one failure does not stop the rest.
            try { android.webkit.WebStorage.getInstance().deleteOrigin(origin); } catch (Throwable ignored) {}
        }
    }

    /**
     * Builds a full-screen dialog with a rounded card pinned to the bottom; the content sits in a
     * ScrollView so long lists can scroll.
     */
    static RabexMenuDialog dialog(final MainActivity activity, String titleText, LinearLayout content) {
        final RabexMenuDialog dialog = new RabexMenuDialog(activity);
        android.widget.FrameLayout root = new android.widget.FrameLayout(activity);
        root.setBackgroundColor(0x77000000);
        root.setOnClickListener(new View.OnClickListener() { public void onClick(View v) {
            // A tap on the dimmed backdrop dismisses the dialog unless a close is already in
            // progress.
            if (!dialog.closing) dialog.dismiss();
        }});
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(activity.dp(16), activity.dp(16), activity.dp(16), activity.dp(12));
        card.setBackground(PopupGlass.surfaceRounded(activity));
        // The clickable card consumes taps, so they never reach the backdrop's dismiss listener.
        card.setClickable(true);
        card.setElevation(activity.dp(8));
        TextView t = activity.tv(titleText, 16, activity.cText());
        t.setTypeface(Typeface.DEFAULT_BOLD);
        t.setPadding(activity.dp(4), 0, activity.dp(4), activity.dp(10));
        card.addView(t);
        ScrollView scroller = new ScrollView(activity);
        scroller.addView(content);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        card.addView(scroller, new LinearLayout.LayoutParams(-1, -2));
        android.widget.FrameLayout.LayoutParams rp = new android.widget.FrameLayout.LayoutParams(
                -1, -2, Gravity.BOTTOM);
        rp.setMargins(activity.dp(10), activity.dp(10), activity.dp(10), activity.dp(10));
        root.addView(card, rp);
        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            // The window fills the screen with a transparent background, so the root's 0x77 black
            // tint is the only dimming.
            dialog.getWindow().setLayout(-1, -1);
            dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
        }
        dialog.reveal(card);
        return dialog;
    }
}
