/*
 * Issues random ids that map to a recorded activity, tab, page, user agent and set of media
 * sources, so a later open call can show the quality sheet for one of those sources. bind refuses
 * incognito tabs, restricted hosts and pages that differ from the tab's current url. open consumes
 * the id, then rechecks that the activity, tab, permission epoch and url are unchanged before
 * building a one-option media item. Both are synchronized on the class, which guards the shared
 * map.
 */
package com.privonex.ucturbo;

import android.os.SystemClock;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/** Bounded, expiring tokens that let a page's media sources be reopened in the quality sheet. */
final class PlayerDownloadBridge {
    static final class Entry {
        MainActivity owner; MainActivity.Tab tab;
        String page, ua; long epoch, expires; Set<String> sources;
    }
    /**
     * Ids live 15 minutes, that is 15 × 60 × 1000 = 900000 ms of elapsedRealtime, which keeps
     * counting through deep sleep.
     */
    private static final long TTL = 15L * 60L * 1000L;
    private static final int MAX = 24;
    static final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>();

    /**
     * A host equal to a listed domain or ending in "." plus one, such as a subdomain, is
     * restricted. Unparsable urls and urls without a host also count as restricted.
     */
    static boolean restricted(String url) {
        try {
            String host = new URI(url).getHost();
            if (host == null) return true;
            host = host.toLowerCase(Locale.ROOT);
            for (String domain : new String[] {
                    "youtube.com", "youtu.be", "youtube-nocookie.com", "googlevideo.com", "ytimg.com"}) {
                if (host.equals(domain) || host.endsWith("." + domain)) return true;
            }
            return false;
        } catch (Exception ignored) { return true; }
    }

    static synchronized String bind(MainActivity activity, MainActivity.Tab tab, String page,
            String ua, String[] sources) {
        if (tab == null || tab.incognito || page == null || restricted(page)
                || !page.equals(tab.url)) return "";
        Entry entry = new Entry();
        entry.owner = activity; entry.tab = tab; entry.epoch = tab.permissionEpoch;
        entry.page = page; entry.ua = ua == null ? "" : ua;
        entry.sources = new HashSet<>(Arrays.asList(sources));
        entry.expires = SystemClock.elapsedRealtime() + TTL;
        String id = UUID.randomUUID().toString();
        entries.put(id, entry);
        while (entries.size() > MAX) entries.remove(entries.keySet().iterator().next());
        return id;
    }

    static synchronized void open(MainActivity activity, String id, String source, String title) {
        // Removing before any check makes each id single-use, even when the checks below reject
        // it.
        Entry entry = entries.remove(id);
        if (entry == null || entry.owner != activity
                || entry.expires < SystemClock.elapsedRealtime()
                || !entry.sources.contains(source) || !DetectedMedia.safe(source)
                || restricted(source) || restricted(entry.page) || activity.isDestroyed()
                || activity.isFinishing() || activity.lockShowing || activity.motionPaused
                || activity.tabs.isEmpty() || activity.tab() != entry.tab
                || !activity.tabs.contains(entry.tab) || entry.tab.incognito
                || entry.tab.permissionEpoch != entry.epoch
                || !Objects.equals(entry.tab.url, entry.page) || entry.tab.wv == null) {
            RabexToast.show(activity, "Source changed or expired. Reopen media on its original page.",
                    1);
            return;
        }
        DetectedMedia.Item item = new DetectedMedia.Item();
        item.title = title == null ? "Current media" : title;
        DetectedMedia.Option option = new DetectedMedia.Option();
        // The chosen source becomes the item's only option, with an empty mime type.
        option.url = source; option.mime = ""; option.label = "Current player source";
        option.kind = "link"; item.options.add(option);
        new MediaQualityUi(activity).show(item, entry.tab, entry.tab.wv,
                entry.epoch, entry.page, entry.ua, false);
    }
}
