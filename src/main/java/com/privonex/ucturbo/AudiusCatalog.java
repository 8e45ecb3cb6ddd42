/*
 * Fetches trending or search track lists and single tracks from the Audius public API, keeps only
 * records that prove they are streamable without gating or extra license terms, and turns them
 * into Track objects. list and refresh both go through request, which calls throttle to space
 * calls 600 ms apart and then read, capped at 2 MiB with HTTPS and redirect checks. Each accepted
 * track is registered in a shared, bounded map keyed by its stream URL, so lookup can map a
 * playback URL back to its Track and metadata can describe it for the player. register, lookup and
 * throttle all lock on the class.
 */
package com.privonex.ucturbo;

import android.os.Bundle;

import androidx.media3.common.MediaMetadata;

import java.net.URLEncoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class AudiusCatalog {
    static final String TERMS = "https://audius.co/documents/ApiTerms.pdf";
    static final String PRIVACY = "https://audius.co/documents/PrivacyPolicy.pdf";
    static final String OML = "https://openaudiofoundation.org/open-music-license.pdf";
    static final String BASE = "https://api.audius.co/v1";
    /**
     * Insertion-ordered map from stream URL to Track, kept at 200 entries or fewer by register and
     * read only under the class lock.
     */
    static final LinkedHashMap<String,Track> known = new LinkedHashMap<>();
    /**
     * Accepts only absolute https URIs, in any letter case, that have a host and no user-info
     * part; any parse failure, null included, returns false.
     */
    static boolean safeHttps(String s){try{URI u=new URI(s);return "https".equalsIgnoreCase(u.getScheme())&&u.getHost()!=null&&u.getUserInfo()==null;}catch(Exception e){return false;}}

    static final class Track { String id,title,artist,page,license,copyright,art; long duration; String stream(){return BASE+"/tracks/"+id+"/stream?app_name=RABEX";} String credit(){return artist+" · Audius\n"+copyright+"\nAudius Open Music License"+(license.isEmpty()?"":" · "+license)+"\n"+page+"\n"+OML;}}  

    /**
     * Returns null for any record that fails a check, and callers treat null as "skip"; nothing is
     * copied into a Track until the access checks pass.
     */
    static Track parse(JSONObject o) {
        // Unknown/new provider fields are ignored only after every restriction is positively proven absent.
        if (o == null) return null;
        String id = o.optString("id");
        // The id is pasted into URL paths by stream() and refresh, so it must be one or more ASCII
        // letters or digits; an empty id fails because + needs one character.
        if (!id.matches("[A-Za-z0-9]+")) return null;
        // Defaults make a missing flag reject: is_streamable and is_available default to false and
        // is_stream_gated to true, so a record must state explicitly that it is ungated.
        if (!o.optBoolean("is_streamable", false) || !o.optBoolean("is_available", false) || o.optBoolean("is_stream_gated", true) || o.optBoolean("is_unlisted", false) || o.optBoolean("is_delete", false)) return null;
        JSONObject access = o.optJSONObject("access"); if (access == null || !access.optBoolean("stream", false)) return null;
        // Any non-empty allowed_api_keys list rejects the track; a missing or empty list passes.
        JSONArray keys = o.optJSONArray("allowed_api_keys"); if (keys != null && keys.length() > 0) return null;
        Object gate = o.opt("stream_conditions"); if (gate != null && gate != JSONObject.NULL) return null;
        // isNull is checked first because optString turns a JSON null into the text "null".
        String license = o.isNull("license") ? "" : o.optString("license");
        // Only an empty license, "All rights reserved", "CC0" or "CC BY" passes, ignoring case;
        // for example "CC BY-SA" is rejected.
        if (!license.isEmpty() && !license.equalsIgnoreCase("All rights reserved") && !license.equalsIgnoreCase("CC0") && !license.equalsIgnoreCase("CC BY")) return null;
        for (String k : new String[]{"license_url","license_uri","alternative_license","alternative_license_uri"}) if (!o.isNull(k) && !o.optString(k).isEmpty()) return null;
        String permalink = o.optString("permalink");
        // The permalink is appended to the site origin below, so it must start with exactly one
        // slash and contain no backslash; "//host/x" would change the host.
        if (!permalink.startsWith("/") || permalink.startsWith("//") || permalink.contains("\\")) return null;
        JSONObject user = o.optJSONObject("user"); if (user == null) return null;
        Track t = new Track(); t.id = id; t.title = o.optString("title").trim(); t.artist = user.optString("name").trim();
        if (t.title.isEmpty() || t.artist.isEmpty()) return null;
        // The API gives duration in seconds; it is clamped at zero and turned into milliseconds,
        // e.g. 215 becomes 215000.
        t.page = "https://audius.co" + permalink; t.license = license; t.duration = Math.max(0, o.optLong("duration", 0)) * 1000L;
        t.copyright = o.isNull("copyright_line") ? "" : o.optString("copyright_line");
        String producer = o.isNull("producer_copyright_line") ? "" : o.optString("producer_copyright_line");
        if (!producer.isEmpty()) t.copyright += (t.copyright.isEmpty()? "" : "\n") + producer;
        // Artwork is kept only when the 150x150 entry passes safeHttps; otherwise it is left
        // empty.
        if (t.copyright.isEmpty()) t.copyright = "Copyright notice not supplied by Audius"; JSONObject art = o.optJSONObject("artwork"); t.art = art == null ? "" : art.optString("150x150"); if (!safeHttps(t.art)) t.art = ""; return t;
    }
    /**
     * Putting an existing stream URL replaces the value but keeps its first insertion slot, so
     * eviction still drops the oldest first-seen entries until 200 remain.
     */
    static synchronized void register(Track t) { known.put(t.stream(), t); while (known.size() > 200) known.remove(known.keySet().iterator().next()); }
    static synchronized Track lookup(String url) { return known.get(url); }
    /**
     * Full match of exactly the URL shape that stream() builds, with the dots and the question
     * mark escaped.
     */
    static boolean isStream(String verified) { return verified != null && verified.matches("https://api\\.audius\\.co/v1/tracks/[A-Za-z0-9]+/stream\\?app_name=RABEX"); }
    static MediaMetadata metadata(Track t) { Bundle b = new Bundle(); b.putLong("durationMs", t.duration); b.putString("provider", "Audius"); b.putString("providerPage", t.page); b.putString("providerCredit", t.credit()); b.putBoolean("providerNoDownload", true); return new MediaMetadata.Builder().setTitle(t.title).setArtist(t.artist + " · Audius").setExtras(b).build(); }
    static long lastRequest = 0;
    /**
     * Sleeps while holding the class lock, so concurrent callers queue one by one, and register
     * and lookup also wait meanwhile; e.g. if the last request was 250 ms ago, it sleeps 350 ms.
     */
    static synchronized void throttle() throws InterruptedException { long wait = 600 - (System.nanoTime()/1_000_000 - lastRequest); if (wait > 0) Thread.sleep(wait); lastRequest = System.nanoTime()/1_000_000; }
    /**
     * Checks run in order: scheme, no default CookieHandler installed, status (429 gets its own
     * message), final URL after redirects, then declared length; an unknown length (-1) passes, so
     * the size cap is enforced again chunk by chunk, which also checks for thread interruption.
     * The connection is always disconnected in finally.
     */
    static byte[] read(String urlText, int limit) throws Exception { if (!safeHttps(urlText)) throw new IOException("Unsafe provider URL"); if (CookieHandler.getDefault() != null) throw new IOException("Ambient cookies unavailable for isolated Audius requests"); HttpURLConnection c = (HttpURLConnection) new URL(urlText).openConnection(); c.setConnectTimeout(12000); c.setReadTimeout(15000); c.setRequestProperty("User-Agent", "RABEX Audius catalog"); try { int r = c.getResponseCode(); if (r == 429) throw new IOException("Audius rate limit. Wait and retry."); if (r != 200) throw new IOException("Audius request failed (" + r + ")"); if (!safeHttps(c.getURL().toString())) throw new IOException("Unsafe provider redirect"); if (c.getContentLength() > limit) throw new IOException("Provider response too large"); try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b = new byte[4096]; int n; while ((n = in.read(b)) != -1) { if (Thread.currentThread().isInterrupted()) throw new InterruptedException(); if (out.size() + n > limit) throw new IOException("Provider response too large"); out.write(b, 0, n); } return out.toByteArray(); } } finally { c.disconnect(); } }
    /**
     * 2_097_152 bytes is 2 MiB; the body is decoded as UTF-8, and anything that is not a JSON
     * object makes the JSONObject constructor throw.
     */
    static JSONObject request(String path) throws Exception { throttle(); return new JSONObject(new String(read(BASE + path, 2_097_152), "UTF-8")); }
    /**
     * An empty query asks for trending and any other is URL-encoded into a search; of up to 60
     * results, at most 27 distinct accepted tracks are kept, and null array entries become empty
     * objects that parse rejects.
     */
    static ArrayList<Track> list(String query) throws Exception { String path = query.isEmpty() ? "/tracks/trending?limit=60&app_name=RABEX" : "/tracks/search?query=" + URLEncoder.encode(query, "UTF-8") + "&limit=60&app_name=RABEX"; JSONArray data = request(path).optJSONArray("data"); if (data == null) throw new IOException("Invalid Audius response"); ArrayList<Track> out = new ArrayList<>(); HashSet<String> seen = new HashSet<>(); for (int i = 0; i < data.length() && out.size() < 27; i++) { Track t = parse(data.optJSONObject(i) == null ? new JSONObject() : data.optJSONObject(i)); if (t != null && seen.add(t.id)) { register(t); out.add(t); } } return out; }
    /**
     * The id is validated before it is built into the path; the fresh Track replaces any
     * registered copy under the same stream URL.
     */
    static Track refresh(String id) throws Exception { if (!id.matches("[A-Za-z0-9]+")) throw new IOException("Invalid track"); JSONObject d = request("/tracks/" + id + "?app_name=RABEX").optJSONObject("data"); Track t = d == null ? null : parse(d); if (t == null) throw new IOException("This track is unavailable or not allowed for API playback."); register(t); return t; }
}
