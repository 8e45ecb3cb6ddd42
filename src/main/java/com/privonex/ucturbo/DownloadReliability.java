/*
 * Provides static helpers for retrying and checking downloads. It parses Retry-After values, keeps
 * a per-host cooldown map and computes exponential backoff. It also verifies SHA-256 digests,
 * tests time-of-day windows and maps error text to user advice. HOST_WAIT is the only shared
 * state, and it is read and written only inside the synchronized defer and remaining methods.
 */
package com.privonex.ucturbo;

import java.util.TimeZone;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

final class DownloadReliability {
    static final long DAY = 24L * 60L * 60L * 1000L;
    /**
     * Keys come from host(url); values are absolute epoch milliseconds before which that host
     * should not be contacted.
     */
    static final Map<String, Long> HOST_WAIT = new HashMap<String, Long>();

    /**
     * Returns a delay in ms: 0 when the value is absent or unparseable, and DAY+1 to mean "longer
     * than a day". For example, "120" gives 120000, and "90000" exceeds 86400 s and gives DAY+1.
     */
    static long retryAfter(String raw, long now) {
        if (raw == null) return 0L;
        String value = raw.trim();
        try {
            if (value.matches("[0-9]+")) {
                long seconds = Long.parseLong(value);
                return seconds > DAY / 1000L ? DAY + 1L : seconds * 1000L;
            }
        } catch (NumberFormatException over_range) { return DAY + 1L; }
        // These are the three date forms HTTP allows for this header, tried in turn.
        String[] formats = {
            "EEE, dd MMM yyyy HH:mm:ss zzz",
            "EEEE, dd-MMM-yy HH:mm:ss zzz",
            "EEE MMM d HH:mm:ss yyyy"
        };
        for (String format : formats) try {
            SimpleDateFormat parser = new SimpleDateFormat(
                format, Locale.US);
            parser.setLenient(false);
            parser.setTimeZone(TimeZone.getTimeZone("GMT"));
            ParsePosition position = new ParsePosition(0);
            Date date = parser.parse(value, position);
            // Requiring the whole string to be consumed rejects trailing text. A past date yields
            // 0, and a far-future date is capped at DAY+1.
            if (date != null && position.getIndex() == value.length())
                return Math.max(0L, Math.min(DAY + 1L, date.getTime() - now));
        } catch (RuntimeException ignored) {}
        return 0L;
    }
    /**
     * Builds a cooldown key from protocol, lowercased host and port, so an https URL with no port
     * and the same host with :443 share one key. Malformed URLs all map to "".
     */
    static String host(String url) {
        try {
            URL u = new URL(url);
            return u.getProtocol() + "://" + u.getHost().toLowerCase(Locale.ROOT) +
                ":" + (u.getPort() < 0 ? u.getDefaultPort() : u.getPort());
        } catch (Exception bad) { return ""; }
    }
    /**
     * A cooldown is capped at one day and only ever extended. Expired entries are pruned once the
     * map holds more than 128. A new host is refused while 256 or more entries remain, but
     * existing hosts are still updated.
     */
    static synchronized void defer(String url, long wait) {
        if (wait <= 0) return;
        long now = System.currentTimeMillis();
        long until = now + Math.min(DAY, wait);
        String key = host(url);
        if (HOST_WAIT.size() > 128) HOST_WAIT.entrySet().removeIf(e -> e.getValue() <= now);
        if (HOST_WAIT.size() < 256 || HOST_WAIT.containsKey(key))
            HOST_WAIT.put(key, Math.max(HOST_WAIT.getOrDefault(key, 0L), until));
    }
    static synchronized long remaining(String url) {
        return Math.max(0L, HOST_WAIT.getOrDefault(host(url), 0L) - System.currentTimeMillis());
    }
    /**
     * Doubles from 1 s per attempt, with attempt clamped to 0..6 and the base capped at 60 s, then
     * adds jitter clamped to 0..1000 ms; a larger server-requested delay wins. Example: attempt 3,
     * jitter 200, requested 0 gives 8200.
     */
    static long backoff(int attempt, long requested, int jitter) {
        long base = 1000L << Math.max(0, Math.min(attempt, 6));
        return Math.max(requested, Math.min(60000L, base) + Math.max(0, Math.min(1000, jitter)));
    }
    static boolean sha256(String value) { return value != null && value.matches("[0-9a-fA-F]{64}"); }
    static int minute(String value) {
        // "HH:MM" in 24h form; anything else returns -1.
        if (value == null || !value.matches("[0-2][0-9]:[0-5][0-9]")) return -1;
        int hour = Integer.parseInt(value.substring(0, 2));
        if (hour > 23) return -1;
        return hour * 60 + Integer.parseInt(value.substring(3));
    }
    /**
     * Deducts bytes from net without going below zero: net 100 and bytes 30 give 70, while bytes
     * 500 give 0.
     */
    static int charge(int net, long bytes) {
        long next = (long) net - Math.min(net, bytes);
        return (int) Math.max(0L, next);
    }
    static void verifyExpected(File file, String expected, BooleanSupplier keep) throws Exception {
        // A malformed expected value fails before any file bytes are read, and the file is never
        // deleted here.
        if (!sha256(expected)) throw new IOException("Invalid expected SHA-256; not published");
        String actual = hash(file, keep);
        // Both sides are compared as lowercase ASCII hex with MessageDigest.isEqual.
        if (!MessageDigest.isEqual(actual.getBytes("US-ASCII"),
            expected.toLowerCase(Locale.ROOT).getBytes("US-ASCII")))
            throw new IOException("SHA-256 mismatch. Not published; working bytes kept");
    }
    static String hash(File file) throws Exception { return hash(file, () -> false); }
    /**
     * Reads in 64 KiB chunks and polls keep before each chunk; a true result aborts with an
     * IOException. The output is 64 lowercase hex characters.
     */
    static String hash(File file, BooleanSupplier keep) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[1 << 16]; int read;
            while ((read = in.read(buffer)) != -1) {
                if (keep.getAsBoolean()) throw new IOException("Hash check stopped; bytes kept");
                digest.update(buffer, 0, read);
            }
        }
        StringBuilder out = new StringBuilder();
        for (byte b : digest.digest()) out.append(String.format(Locale.US, "%02x", b & 255));
        return out.toString();
    }
    /**
     * Times are minutes of the day, and equal bounds mean all day. When start is greater than end
     * the window wraps midnight: 1320..360 (22:00 to 06:00) includes 30.
     */
    static boolean inWindow(int now, int start, int end) {
        if (start == end) return true;
        return start < end ? now >= start && now < end : now >= start || now < end;
    }
    /**
     * A resumable error always gets the first message. Otherwise the substring checks run in order
     * and the first match wins, so "403 hash" yields the hash advice. A null error falls through
     * to the general message.
     */
    static String advice(String error, boolean resumable) {
        if (resumable) return "Saved bytes kept. Recheck source identity or choose Start fresh (keeps partial).";
        String e = error == null ? "" : error.toLowerCase(Locale.ROOT);
        if (e.contains("hash") || e.contains("sha-256")) return "Do not open or install. Compare the publisher SHA-256 and retry a fresh trusted source; bytes kept.";
        if (e.contains("403") || e.contains("401") || e.contains("expired")) return "Reopen the original page and get a permitted fresh link. No authentication or access bypass.";
        if (e.contains("404") || e.contains("410")) return "Check the source page for a moved or removed file.";
        if (e.contains("429") || e.contains("503")) return "Wait for the server cooldown; adding connections can make throttling worse.";
        if (e.contains("storage") || e.contains("space")) return "Free storage or change the supported destination. Partial bytes stay unless you confirm removal.";
        if (e.contains("permission")) return "Restore Android storage permission, then retry. Do not clear app data.";
        return "Check the connection and selected network/charging/battery rules, then retry. Resume needs the same strong file identity.";
    }
}
