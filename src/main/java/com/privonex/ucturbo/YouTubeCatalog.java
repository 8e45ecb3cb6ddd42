/*
 * Fetches lists of YouTube videos from a configured HTTPS catalog service and keeps only entries
 * whose JSON carries every verification flag, a matching watch URL and a current validity window.
 * list() is the cached entry point: it reuses the last result for the same query within six hours
 * and allows at most one network attempt per minute. request() sends GET and searchRequest() sends
 * POST, and both go through transport(), which enforces redirect, cookie, type and size limits.
 * verify() rechecks one id with a stricter one-minute validity window before it is embedded. The
 * static cache and timestamps are shared state guarded by list()'s class lock.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class YouTubeCatalog {
    /**
     * Six hours, both as the cache lifetime and as the longest expiresAt minus checkedAt window a
     * video may claim.
     */
    static final long TTL_MS = 6L * 60L * 60L * 1000L;
    /**
     * One minute, both as the minimum gap between network attempts in list() and as the longest
     * validity window verify() accepts.
     */
    static final long STATUS_TTL_MS = 60L * 1000L;
    static final String BASE = "";
    static final ArrayList<Video> cached = new ArrayList<>();
    static String cachedQuery = "";
    static long loadedAt;
    static long lastAttempt;

    static final class Video {
        String id, title, channel, published, thumbnail, source;
        long checkedAt, expiresAt;
    }

    /**
     * configured() requires BASE to be non-empty and to pass AudiusCatalog.safeHttps; each request
     * path checks it first.
     */
    static boolean configured() {
        return !BASE.isEmpty() && AudiusCatalog.safeHttps(BASE);
    }

    /**
     * checkedAt may lie up to one minute in the future to allow for clock skew. Example: checkedAt
     * = now − 1s and expiresAt = now + 3h give a window of about 3h, within 6h, so the video is
     * fresh.
     */
    static boolean fresh(Video v, long now) {
        return v != null && v.checkedAt > 0 && v.checkedAt <= now + 60_000
                && v.expiresAt > now
                && v.expiresAt - v.checkedAt <= TTL_MS;
    }

    /**
     * Any flag that is absent or false, or a region other than "IN", rejects the entry rather than
     * using a default.
     */
    static Video parse(JSONObject json, long now) {
        if (json == null || !json.optBoolean("notAgeRestrictedVerified", false)
                || !json.optBoolean("regionAllowedVerified", false) || !"IN".equals(json.optString("regionCode"))
                || !json.optBoolean("embeddableTrueVerified", false)
                || !json.optBoolean("madeForKidsFalseVerified", false) || !json.optBoolean("publicVerified", false)) return null;
        String id = json.optString("videoId");
        if (!id.matches("[A-Za-z0-9_-]{11}")) return null;
        Video v = new Video();
        v.id = id;
        v.title = json.optString("title").trim();
        v.channel = json.optString("channelTitle").trim();
        v.published = json.optString("publishedAt");
        v.checkedAt = json.optLong("checkedAt", 0L);
        v.expiresAt = json.optLong("expiresAt", 0L);
        v.thumbnail = json.optString("thumbnailHttps");
        v.source = json.optString("canonicalSourceURL");
        try {
            URI sourceUri = new URI(v.source);
            if (!"https".equals(sourceUri.getScheme()) || !"www.youtube.com".equals(sourceUri.getHost())
                    || !"/watch".equals(sourceUri.getPath()) || !("v=" + id).equals(sourceUri.getRawQuery())
                    || sourceUri.getUserInfo() != null) return null;
        } catch (Exception e) { return null; }
        if (v.title.isEmpty() || v.channel.isEmpty() || !fresh(v, now)) return null;
        // A thumbnail that fails the check is blanked rather than rejecting the video.
        if (!AudiusCatalog.safeHttps(v.thumbnail)) v.thumbnail = "";
        return v;
    }

    static byte[] transport(String path, byte[] body) throws Exception {
        if (!AudiusCatalog.safeHttps(path)) throw new IOException("Invalid catalog configuration");
        // Refuses to run while a process-wide CookieHandler is installed, so stored cookies cannot
        // join the request. The empty Cookie header set below sends none.
        if (CookieHandler.getDefault() != null) throw new IOException("Ambient cookies unavailable for isolated catalog request");
        if (body != null && body.length > 1024) throw new IOException("Query too long");
        HttpURLConnection c = (HttpURLConnection) new URL(path).openConnection();
        // Redirects are not followed, so any 3xx response fails the code != 200 check below.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(12_000);
        c.setReadTimeout(15_000);
        c.setUseCaches(false);
        c.setRequestMethod(body == null ? "GET" : "POST");
        c.setRequestProperty("User-Agent", "RABEX YouTube catalog");
        c.setRequestProperty("Accept", "application/json");
        c.setRequestProperty("Cookie", "");
        if (body != null) {
            c.setRequestProperty("Content-Type", "application/json");
            c.setDoOutput(true);
            c.setFixedLengthStreamingMode(body.length);
        }
        try {
            // Interruption, such as from an executor's shutdownNow, aborts before sending and
            // between reads.
            if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
            if (body != null) {
                try (OutputStream out = c.getOutputStream()) { out.write(body); }
            }
            int code = c.getResponseCode();
            if (code == 429) throw new IOException("YouTube quota or rate limit reached. Retry later.");
            if (code != 200) throw new IOException("YouTube catalog unavailable.");
            String type = c.getContentType();
            if (type == null || !type.toLowerCase(Locale.ROOT).contains("application/json"))
                throw new IOException("Invalid catalog response");
            // getContentLength returns -1 when the length is unknown, so the running total in the
            // read loop is what actually caps the body at 1 MiB.
            if (c.getContentLength() > 1_048_576) throw new IOException("Catalog response too large");
            try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buf = new byte[4096]; int read;
                while ((read = in.read(buf)) != -1) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    if (out.size() + read > 1_048_576) throw new IOException("Catalog response too large");
                    out.write(buf, 0, read);
                }
                return out.toByteArray();
            }
        } finally { c.disconnect(); }
    }

    static JSONObject request(String path) throws Exception {
        if (!configured()) throw new IOException("YouTube catalog setup is Coming Soon. No API key is stored in this app.");
        return new JSONObject(new String(transport(BASE + path, null), "UTF-8"));
    }

    static JSONObject searchRequest(String query) throws Exception {
        if (!configured()) throw new IOException("YouTube catalog setup is Coming Soon.");
        if (query == null || query.length() > 160) throw new IOException("Query too long");
        // The query is sent as a JSON body {"query": ...} rather than in the URL.
        byte[] body = new JSONObject().put("query", query).toString().getBytes("UTF-8");
        return new JSONObject(new String(transport(BASE + "/catalog/search", body), "UTF-8"));
    }

    /**
     * Synchronized so that concurrent callers do not interleave reads and writes of the static
     * cache and timestamps.
     */
    static synchronized ArrayList<Video> list(String query, boolean refresh) throws Exception {
        if (query == null || query.length() > 160) throw new IOException("Query too long");
        long now = System.currentTimeMillis();
        // A cache hit needs the same query, no forced refresh, an age under 6h and at least one
        // entry that is still fresh. Otherwise it falls through to the network.
        if (query.equals(cachedQuery) && !refresh && now - loadedAt < TTL_MS) {
            ArrayList<Video> fresh = new ArrayList<>();
            for (Video video : cached) if (fresh(video, now)) fresh.add(video);
            if (!fresh.isEmpty()) return fresh;
        }
        // The one-minute gate applies even when refresh is requested. lastAttempt is set before
        // the call, so a failed request also starts the wait.
        if (now - lastAttempt < STATUS_TTL_MS) throw new IOException("Wait a minute before refreshing YouTube again.");
        if (!configured()) throw new IOException("YouTube catalog setup is Coming Soon. No API key is stored in this app.");
        lastAttempt = now;
        JSONArray arr = (query.isEmpty() ? request("/catalog/latest") : searchRequest(query)).optJSONArray("videos");
        if (arr == null) throw new IOException("YouTube catalog is unavailable. Retry later.");
        ArrayList<Video> out = new ArrayList<>(); HashSet<String> ids = new HashSet<>();
        // At most 12 videos are taken in response order. Duplicate ids are dropped because
        // HashSet.add returns false.
        for (int i = 0; i < arr.length() && out.size() < 12; i++) {
            Video v = parse(arr.optJSONObject(i), System.currentTimeMillis());
            if (v != null && ids.add(v.id)) out.add(v);
        }
        // The cache is replaced only after a successful parse; any exception above leaves the
        // previous cache intact.
        cachedQuery = query;
        loadedAt = System.currentTimeMillis();
        cached.clear(); cached.addAll(out);
        return out;
    }

    static Video verify(String id) throws Exception {
        // The id pattern is checked before it is concatenated into the request path.
        if (id == null || !id.matches("[A-Za-z0-9_-]{11}")) throw new IOException("Invalid YouTube video");
        Video v = parse(request("/catalog/video?id=" + id).optJSONObject("video"), System.currentTimeMillis());
        // Beyond parse's rules, the returned id must match the requested one and the validity
        // window must be at most 60s.
        if (v == null || !v.id.equals(id) || v.expiresAt - v.checkedAt > STATUS_TTL_MS)
            throw new IOException("Video unavailable or embed status could not be verified.");
        return v;
    }
}
