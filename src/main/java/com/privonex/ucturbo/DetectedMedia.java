/*
 * Turns a page-supplied JSON list of media candidates into bounded Item and Option objects and
 * formats them for display. parse caps the list, options and string lengths, blanks control
 * characters in text, keeps only http or https URLs with a host and no user info, and drops a URL
 * seen earlier anywhere in the list. Option.description and stream read the fields parse fills,
 * falling back to the URL's extension when no MIME type is known.
 */
package com.privonex.ucturbo;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class DetectedMedia {
    static final int MAX_ITEMS = 80, MAX_OPTIONS = 40;

    static final class Option {
        String url, mime, label, kind;
        boolean loaded;
        int width, height;
        String pairPlan = "";
        long reportedSize = -1L;
        String reportedMime = "";
        /**
         * Needs mime, label and kind non-null. For height 720, empty mime and a path ending .mp4,
         * the first line is 720p (loaded media) | MP4.
         */
        String description() {
            String format = mime.isEmpty() ? format(url) : mime;
            return (height > 0 ? height + "p (loaded media)" : "Resolution unknown")
                    + (format.isEmpty() ? "" : " | " + format)
                    + (label.isEmpty() ? "" : " | Page label: " + label)
                    + "\n"
                    + (kind.equals("audio") ? "Audio source" : "Audio presence unknown")
                    + (reportedSize >= 0 ? " | Server size: " + reportedSize + " bytes"
                    : " | Size unknown")
                    + (reportedMime.isEmpty() ? "" : " | Server format: " + reportedMime)
                    + " | Codec / frame rate unknown";
        }
        /**
         * HLS or DASH by path extension or by either MIME field.
         */
        boolean stream() {
            String path = path(url);
            return path.endsWith(".m3u8") || path.endsWith(".mpd")
                    || mime.contains("mpegurl") || mime.contains("dash+xml")
                    || reportedMime.contains("mpegurl") || reportedMime.contains("dash+xml");
        }
    }

    static final class Item {
        String title, poster, downloadName = "";
        final List<Option> options = new ArrayList<>();
    }

    /**
     * Unparseable URLs are rejected; scheme matching ignores case.
     */
    static boolean safe(String url) {
        try {
            URI uri = new URI(url);
            return ("https".equalsIgnoreCase(uri.getScheme())
                    || "http".equalsIgnoreCase(uri.getScheme()))
                    && uri.getHost() != null
                    && uri.getRawUserInfo() == null;
        } catch (Exception exception) { return false; }
    }

    static String path(String url) {
        // A bad URI, or one with no path such as an opaque URI, gives an empty string.
        try { return new URI(url).getPath().toLowerCase(Locale.ROOT); }
        catch (Exception exception) { return ""; }
    }

    /**
     * /v/clip.MP4 gives MP4, while /a.b/c gives b/c, which is not listed and returns empty.
     */
    static String format(String url) {
        String path = path(url), extension = "";
        int dot = path.lastIndexOf('.');
        if (dot >= 0) {
            extension = path.substring(dot + 1);
            if (!extension.matches("mp4|webm|m4v|mov|mp3|m3u8|mpd|mkv|m4a|ogg|aac|wav"))
                extension = "";
        }
        return extension.toUpperCase(Locale.ROOT);
    }

    /** Content-Type lookups accept only a bare token, never parameter text. */
    static String mimeToken(String value) {
        if (value == null || value.length() > MIME_LIMIT) return "";
        // Video/MP4; codecs=avc1 becomes video/mp4; a value without a slash or with other
        // characters gives empty.
        String token = value.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
        return token.matches("[a-z0-9!#$&^_.+-]+/[a-z0-9!#$&^_.+-]+") ? token : "";
    }

    static final int MIME_LIMIT = 256;

    static String text(JSONObject object, String key, int limit) {
        // Control and format characters become spaces before truncation to limit characters.
        String value = object.optString(key, "").replaceAll("[\\p{Cntrl}\\p{Cf}]", " ");
        return value.length() > limit ? value.substring(0, limit) : value;
    }

    static List<Item> parse(String raw) throws JSONException {
        // Null or oversized input throws, so callers handle JSONException for both this and
        // malformed JSON.
        if (raw == null || raw.length() > 300_000)
            throw new JSONException("Media list too large");
        JSONArray array = new JSONArray(raw);
        List<Item> items = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        // Entries past MAX_ITEMS and options past MAX_OPTIONS are ignored; non-object entries are
        // skipped.
        for (int index = 0; index < Math.min(array.length(), MAX_ITEMS); index++) {
            JSONObject entry = array.optJSONObject(index);
            if (entry == null) continue;
            Item item = new Item();
            item.title = text(entry, "title", 160);
            item.poster = text(entry, "poster", 4096);
            JSONArray values = entry.optJSONArray("options");
            if (values == null) continue;
            for (int option = 0; option < Math.min(values.length(), MAX_OPTIONS); option++) {
                JSONObject value = values.optJSONObject(option);
                if (value == null) continue;
                String url = value.optString("url", "");
                // A URL with control or format characters is rejected, not cleaned; seen spans all
                // items, so the first occurrence wins.
                if (url.length() > 8192 || !url.equals(url.replaceAll("[\\p{Cntrl}\\p{Cf}]", ""))
                        || !safe(url) || !seen.add(url)) continue;
                Option media = new Option();
                media.url = url;
                media.mime = text(value, "mime", 100).toLowerCase(Locale.ROOT);
                media.label = text(value, "label", 80);
                media.kind = text(value, "kind", 10);
                media.loaded = value.optBoolean("loaded", false);
                // Dimensions count only for loaded media and are clamped to 0..32768.
                media.width = media.loaded
                        ? Math.max(0, Math.min(32768, value.optInt("width", 0))) : 0;
                media.height = media.loaded
                        ? Math.max(0, Math.min(32768, value.optInt("height", 0))) : 0;
                item.options.add(media);
            }
            // Items with no surviving option are dropped; an empty title is numbered by kept
            // items, so the third kept item becomes Detected media 3.
            if (!item.options.isEmpty()) {
                if (item.title.isEmpty()) item.title = "Detected media " + (items.size() + 1);
                items.add(item);
            }
        }
        return items;
    }
}
