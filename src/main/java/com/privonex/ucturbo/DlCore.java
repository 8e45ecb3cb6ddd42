/*
 * Runs one resumable HTTP download: probe learns size, Range support and a strong ETag through
 * validated redirects, and run uses that to plan byte segments or a single stream before handing
 * off to coordinate. coordinate starts worker threads in slots of a 32-entry table and retunes
 * their count every 5 s. Each worker takes an idle segment, or splits the largest active one, and
 * runSeg streams it into a shared RandomAccessFile while checking Content-Range, length and ETag
 * against the probe. Stop codes, fatal and restartSingle are volatile Item fields polled by the
 * loops. Env supplies cookies, connectivity, free space, network policy and change notifications;
 * fallbackSingle keeps a ranged partial plus a ledger and reruns as one plain transfer.
 */
package com.privonex.ucturbo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure multi-connection probe, segmentation, coordinator, work stealing and
 * exact-size verification with no Android dependency.  Engine injects IO/state. */
public class DlCore {
    /**
     * Host callbacks. cookie may return null or empty for no Cookie header. online is polled while
     * retries wait. freeSpace is compared against the remaining bytes before allocation. changed
     * is called after every status or error update made here.
     */
    public interface Env {
        String cookie(String url);
        boolean online();
        long freeSpace(File parent);
        void changed(Item item);
        /**
         * An empty result means no block. Any other text becomes item.blocked and the message of
         * the IOException thrown by networkGuard.
         */
        default String networkBlock(Item item) { return ""; }
        /**
         * Must return true for fallbackSingle to switch to a single transfer; with this default it
         * rolls its changes back and throws.
         */
        default boolean persistFallback(Item item) { return false; }
    }

    /**
     * Carries the HTTP status. runSeg also uses code 200 with a message starting "range-ignored"
     * to tell worker that the server ignored Range.
     */
    public static class HttpErr extends IOException {
        public final int code;
        /**
         * Milliseconds parsed from Retry-After by responseError; backoff and retryWait give up
         * when it exceeds 24 hours.
         */
        public final long retryAfterMs;

        public HttpErr(int code, String msg) { this(code, msg, 0L); }

        public HttpErr(int code, String msg, long retryAfterMs) {
            super(msg);
            this.code = code;
            this.retryAfterMs = retryAfterMs;
        }
    }

    /**
     * Marks a response that contradicts the probed entity, such as a wrong range, size or ETag.
     * run and worker set restartRequired on it instead of retrying.
     */
    static class IntegrityErr extends IOException {
        IntegrityErr(String message) {
            super(message);
        }
    }

    /**
     * Inclusive byte range [start, end], where pos is the next offset to write and end is -1 for a
     * body of unknown length. The fields are volatile because a worker advances pos while pick,
     * hasWork and coordinate read them and pick may shrink end.
     */
    public static class Seg {
        public volatile long start, end, pos;
        public volatile boolean active;
        public volatile boolean finished;
        public Seg(long s, long e) { start = s; end = e; pos = s; }
        /**
         * Example: start 0, end 99, pos 100 is complete. With end -1 only the finished flag, set
         * on end of stream, completes the segment.
         */
        public boolean complete() {
            return finished || (end >= 0 && pos > end);
        }

        /**
         * Example: end 99, pos 40 gives 60. An unknown end reports Long.MAX_VALUE.
         */
        public long remaining() { return end < 0 ? Long.MAX_VALUE : Math.max(0, end - pos + 1); }
    }

    /** Mutable state of one download, shared by lists, stealing and stop decisions. */
    public static class Item {
        public long id, created, startAt, completedAt, activeMs;
        /**
         * tmp is the partial file the workers write. url is replaced by the final redirect target
         * after a probe. etag and lastMod hold the identity from the last successful probe and are
         * empty when the header was absent.
         */
        public String name, url, mime, category = "Other", error = "", etag = "", lastMod = "",
                ua, referer, tmp = "", pageUrl = "", finalUri = "";
        /**
         * Status line shown to the user, set during cooldown and network waits and after a resume
         * recheck.
         */
        public volatile String note = "";
        public boolean noNormalCookies, publicMediaTransport;
        public volatile boolean expired;
        public volatile int errCode;
        public String desiredOutput = "original";
        public String outputIntentRaw = "";
        public String conversionAttempt = "";
        public String expectedSha256 = "";
        public boolean hashPending;
        public String streamPlan = "";
        public String streamAction = "";
        public long stateGeneration;
        public String streamRecoverySet = "";
        public String publication = "";
        public String retainedArtifacts = "";
        public boolean conversionSourceReady;
        public long conversionBytes;
        public String hash = "";
        public int mp3Kbps;
        /**
         * conns is the current number of worker slots; a worker whose slot index is not below it
         * exits. maxConn is the ceiling the tuner and run clamp to, and usedConns mirrors conns
         * after each tuning tick.
         */
        public int priority = 1, retries, repeat, conns = 4, maxConn = 8, usedConns, limitKBs;
        public volatile int networkMode;
        public volatile int status = QUEUED;
        /**
         * -1 means the size is unknown: probe got a 200 without Content-Length.
         */
        public volatile long total = -1;
        /**
         * Bytes written so far. runSeg updates it together with the segment's pos under lock.
         */
        public final AtomicLong done = new AtomicLong();
        /**
         * ranges is true only when the probe received a 206. singleFallback forces run to ignore
         * it after a Range refusal.
         */
        public boolean probed, ranges, force, wifiOnly, chargingOnly, singleFallback, videoDownloaderPolicy;
        /**
         * restartRequired marks saved bytes that may not be continued without an explicit restart.
         * recheckResume refuses to run while running is set.
         */
        public volatile boolean autoPaused, resumedAfterKill, restartRequired, running;
        /**
         * False while waitWorkers is draining worker slots; recheckResume requires it true.
         */
        public volatile boolean writersQuiescent = true;
        /**
         * Set by a worker when the server ignored Range. It makes every worker and the coordinator
         * stop, after which coordinate calls fallbackSingle.
         */
        public volatile boolean restartSingle;
        /**
         * First non-retryable message from a worker. It ends the coordinator loop and becomes
         * item.error.
         */
        public volatile String fatal;
        public volatile int stop; // STOP_NONE/PAUSE/CANCEL/REQUEUE
        public volatile double speed;
        public long lastDone;
        public String responseDisposition = "";
        public volatile int pendingNetworkMode = -1;
        public boolean priv;
        public String blocked = "";
        public String verify = "";
        public double peak;
        /**
         * Synchronized list. Iteration must still hold its monitor, as allComplete, hasWork, pick
         * and validResume do.
         */
        public final List<Seg> segs = Collections.synchronizedList(new ArrayList<Seg>());
        /**
         * Guards the stop decision together with each file write, so once stopNow has set stop no
         * further write starts.
         */
        public final Object lock = new Object();
        /**
         * Live connections, registered by open so stopNow can disconnect them; each caller removes
         * its own connection when done.
         */
        final Set<HttpURLConnection> sockets = Collections.newSetFromMap(new ConcurrentHashMap<HttpURLConnection, Boolean>());
        final Set<Thread> workers = Collections.newSetFromMap(new ConcurrentHashMap<Thread, Boolean>());
        /**
         * Worker errors since the last tuning tick; coordinate reads and resets it every 5 s.
         */
        final AtomicInteger errWin = new AtomicInteger();
        /**
         * Time of the last write. runSeg tolerates read timeouts until 20 s pass without progress.
         */
        volatile long lastProgress;
        /**
         * One flag per worker slot, which caps parallel workers at 32. coordinate claims a slot,
         * the worker clears it on exit, and waitWorkers polls the flags.
         */
        final boolean[] alive = new boolean[32];
        /**
         * Per-download pacing state, used when limitKBs is positive.
         */
        Limiter lim = new Limiter();
    }

    final Env env;
    public DlCore(Env env) { this.env = env; }

    /**
     * 1 MiB. An active segment must have at least this many bytes left before pick splits it.
     */
    static final long STEAL_MIN = 1048576L;

    // Status and stop codes.
    public static final int QUEUED = 0;
    public static final int DOWNLOADING = 1;
    public static final int PAUSED = 2;
    public static final int COMPLETED = 3;
    public static final int FAILED = 4;
    public static final int RETRYING = 5;
    public static final int CANCELLED = 6;
    /**
     * All bytes are in the temp file and the size check passed; only coordinate sets this.
     */
    public static final int DONE_TMP = 7;
    public static final int STOP_NONE = 0;
    public static final int STOP_PAUSE = 1;
    public static final int STOP_CANCEL = 2;
    /**
     * Used by networkGuard to hand the item back to the queue; finishStop maps it to QUEUED.
     */
    public static final int STOP_REQUEUE = 3;

    /** Immediately interrupts probe/read work and closes live sessions. */
    static void stopNow(Item item, int stop) {
        // The check and the write are one step under lock, which also orders the stop against
        // runSeg's locked write block.
        synchronized (item.lock) {
            // A queue handoff must not arrive after shutdown already won the race.
            if (stop == STOP_REQUEUE && item.stop != STOP_NONE) return;
            item.stop = stop;
        }
        // Interrupting registered worker threads ends their sleeps. Blocked socket reads are ended
        // by disconnecting the registered connections, each on its own short-lived thread so this
        // caller is not held up.
        for (Thread t : item.workers) t.interrupt();
        for (HttpURLConnection c : item.sockets) new Thread(() -> {
            try { c.disconnect(); } catch (Throwable ignored) {}
        }, "dl-close").start();
    }

    /**
     * Parses "bytes a-b/total", case-insensitive. Example: "bytes 0-0/1234" gives {0, 0, 1234}. A
     * "*" total, a missing header or digits that overflow long all end in IntegrityErr.
     */
    static long[] contentRange(HttpURLConnection c) throws IntegrityErr {
        String r = c.getHeaderField("Content-Range");
        Matcher m = Pattern.compile("(?i)^bytes ([0-9]+)-([0-9]+)/([0-9]+)$")
                .matcher(r == null ? "" : r.trim());
        if (!m.matches()) throw new IntegrityErr("Missing or invalid Content-Range. Tap retry.");
        try {
            long start = Long.parseLong(m.group(1));
            long end = Long.parseLong(m.group(2));
            long total = Long.parseLong(m.group(3));
            // Throwing NumberFormatException routes bound violations to the same message. Example:
            // "bytes 5-3/10" fails because end < start.
            if (start < 0 || end < start || total <= end) throw new NumberFormatException();
            return new long[] { start, end, total };
        } catch (NumberFormatException bad) {
            throw new IntegrityErr("Invalid range bounds. Tap retry.");
        }
    }

    /**
     * Example: range 100-199 accepts Content-Length 100 or no length (-1); any other value fails.
     */
    static void rangeLength(HttpURLConnection c, long start, long end)
            throws IntegrityErr {
        long advertised = c.getContentLengthLong();
        // An absent length is tolerated; any advertised length must match the range.
        if (advertised >= 0 && advertised != end - start + 1)
            throw new IntegrityErr("Range length mismatch. Tap retry.");
    }

    /**
     * Accepts only a strong quoted ETag such as "abc" with its quotes. W/"abc" or an unquoted
     * value yields empty, which callers treat as no identity: one connection, no If-Range and no
     * resume of saved bytes.
     */
    static String validator(Item item) {
        String strong = item.etag == null ? "" : item.etag.trim();
        return strong.matches("\"[^\"\\r\\n]*\"") ? strong : "";
    }

    /**
     * Compares the response ETag exactly with the saved strong validator; a missing header against
     * a saved one mismatches. With no saved strong validator any response passes.
     */
    static void sameEntity(Item item, HttpURLConnection c) throws IntegrityErr {
        String validator = c.getHeaderField("ETag");
        c.getHeaderField("Last-Modified");
        if (!validator(item).isEmpty() && !validator(item).equals(validator))
            throw new IntegrityErr("File identity changed or is missing. Tap retry.");
    }

    /**
     * Checks HttpErr codes first, then socket exception types, then message substrings. A null
     * message becomes the text "null" through String.valueOf.
     */
    public static String human(Throwable t) {
        if (t instanceof HttpErr) {
            int c = ((HttpErr) t).code;
            switch (c) {
                case 401: case 403: return "Link expired or access denied (HTTP " + c + ")";
                case 404: return "File not found (HTTP 404)";
                case 408: return "Server timed out (HTTP 408)";
                case 429: return "Too many requests, server is limiting (HTTP 429)";
                case 500: case 502: case 503: case 504: return "Server problem (HTTP " + c + ")";
                default: return "Server replied HTTP " + c;
            }
        }
        if (t instanceof UnknownHostException) return "Server not found (DNS failure)";
        if (t instanceof SocketTimeoutException) return "Connection timed out";
        if (t instanceof ConnectException) return "Could not connect to server";
        String m = String.valueOf(t.getMessage());
        // run throws "ENOSPC no space left" on low space, so that failure lands here as "Not
        // enough storage".
        if (m.contains("ENOSPC") || m.toLowerCase().contains("no space")) return "Not enough storage";
        if (m.toLowerCase().contains("reset")) return "Connection reset by server";
        if (m.toLowerCase().contains("permission")) return "Storage permission problem";
        return t instanceof IOException ? "Network error: " + m : "Error: " + m;
    }

    /**
     * On a policy block it records the reason, requests a requeue and throws, so the current
     * request or read aborts. stopNow ignores the requeue when another stop is already set.
     */
    void networkGuard(Item item) throws IOException {
        String why = env.networkBlock(item);
        if (!why.isEmpty()) {
            item.blocked = why;
            stopNow(item, STOP_REQUEUE);
            throw new IOException(why);
        }
    }

    /**
     * Waits out a per-URL cooldown in steps of at most 250 ms, rechecking network policy and stop
     * each step, then builds and registers the connection. The caller owns it and must remove it
     * from item.sockets and disconnect it.
     */
    HttpURLConnection open(Item item, String url, String range) throws IOException {
        while (true) {
            networkGuard(item);
            // Treated as milliseconds still to wait; zero or less means no cooldown for this URL.
            long wait = DownloadReliability.remaining(url);
            if (wait <= 0) break;
            // Cooldown must not pin a worker or create a download-to-probe loop.
            if (item.stop != STOP_NONE || item.restartSingle)
                throw new IOException("Download stopped during server cooldown");
            item.note = "Waiting for server cooldown";
            try { Thread.sleep(Math.min(250, wait)); }
            catch (InterruptedException stopped) { throw new IOException("Download wait stopped"); }
        }
        HttpURLConnection c = new DownloadConnection(
                new URL(url), item.publicMediaTransport);
        // Registering before the stop check means stopNow either disconnects this connection or
        // the check below sees the stop.
        item.sockets.add(c);
        // stopNow can land inside URL opening, before getResponseCode() exists.
        if (item.stop != STOP_NONE) {
            item.sockets.remove(c);
            throw new IOException("Download stopped");
        }
        c.setInstanceFollowRedirects(false); // redirects are validated per hop
        // Reads time out after 20 s; runSeg retries such timeouts until 20 s pass without any
        // progress on the item.
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        if (item.ua != null && !item.ua.isEmpty()) c.setRequestProperty("User-Agent", item.ua);
        // Referer is sent only to the same origin as the referer, and never on the public media
        // transport.
        if (!item.publicMediaTransport && item.referer != null && !item.referer.isEmpty()
                && RedirectPlan.sameOrigin(item.referer, url))
            c.setRequestProperty("Referer", item.referer);
        String cookie = item.noNormalCookies || item.publicMediaTransport ? null : env.cookie(url);
        if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
        // Identity encoding keeps received byte counts equal to Content-Length and range offsets.
        c.setRequestProperty("Accept-Encoding", "identity");
        c.setRequestProperty("Accept", "*/*");
        // A null range requests the whole body, which the single-stream path uses.
        if (range != null) {
            c.setRequestProperty("Range", range);
            String identity = validator(item);
            // Do not send an empty If-Range; weak or missing identity cannot
            // authorize partial bytes and must be explicitly rechecked first.
            if (item.probed && !identity.isEmpty()) c.setRequestProperty("If-Range", identity);
        }
        return c;
    }

    /**
     * True for HLS playlist types, whose names contain "mpegurl", and for the DASH MPD type, after
     * normalization by DownloadType.mime.
     */
    static boolean manifestMime(String raw) {
        String mime = DownloadType.mime(raw);
        return mime.contains("mpegurl") || mime.equals("application/dash+xml");
    }

    /**
     * Matches the name plus the URL without query or fragment; the extension must be followed by a
     * space or the end. Example: name "x", url "a/clip.mp4?s=1" gives "x a/clip.mp4", which
     * matches.
     */
    static boolean videoCandidate(Item item) {
        String identity = (item.name == null ? "" : item.name) + " "
                + (item.url == null ? "" : item.url).split("[?#]", 2)[0];
        return "Video".equals(item.category)
                || (item.mime != null && item.mime.startsWith("video/"))
                || identity.toLowerCase(Locale.ROOT)
                    .matches(".*\\.(mp4|webm|mkv|mov|m4v|avi|3gp|ts|wmv)(?: |$).*");
    }

    /**
     * Chooses UTF-16 on a byte order mark or on zero bytes at alternating positions. Example:
     * '#',0,'E',0 has bytes[1] and bytes[3] zero, so UTF-16LE is used; otherwise UTF-8.
     */
    static boolean manifestPrefix(byte[] bytes, int count) {
        Charset charset = StandardCharsets.UTF_8;
        if (count >= 2 && (bytes[0] & 0xff) == 0xff && (bytes[1] & 0xff) == 0xfe)
            charset = StandardCharsets.UTF_16LE;
        else if (count >= 2 && (bytes[0] & 0xff) == 0xfe && (bytes[1] & 0xff) == 0xff)
            charset = StandardCharsets.UTF_16BE;
        else if (count >= 4 && bytes[1] == 0 && bytes[3] == 0)
            charset = StandardCharsets.UTF_16LE;
        else if (count >= 4 && bytes[0] == 0 && bytes[2] == 0)
            charset = StandardCharsets.UTF_16BE;

        // Malformed or cut-off characters at the end of the prefix are replaced during decoding
        // rather than throwing.
        String text = new String(bytes, 0, count, charset);
        int i = 0, length = text.length();
        while (i < length && (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == '\uFEFF')) i++;
        // An HLS playlist must start with #EXTM3U after leading whitespace or a BOM.
        if (text.startsWith("#EXTM3U", i)) return true;

        // Skip the XML prolog (processing instructions, comments and a DOCTYPE
        // with its internal subset) so only the real root element is matched.
        while (i < length) {
            while (i < length && Character.isWhitespace(text.charAt(i))) i++;
            // A processing instruction, such as an XML declaration, that is not closed within the
            // prefix means no manifest is detected.
            if (text.startsWith("<?", i)) {
                i = text.indexOf("?>", i + 2);
                if (i < 0) return false;
                i += 2;
            } else if (text.startsWith("<!--", i)) {
                i = text.indexOf("-->", i + 4);
                if (i < 0) return false;
                i += 3;
            } else if (text.startsWith("<!DOCTYPE", i)) {
                // Tracks quoted literals and bracket depth so a '>' inside quotes or the internal
                // subset does not end the DOCTYPE. Example: <!DOCTYPE MPD [<!ENTITY a "x>y">]>
                // closes only at the final '>'.
                int bracketDepth = 0;
                char internalLiteral = 0;
                boolean closed = false;
                i += 9;
                for (; i < length; i++) {
                    char token = text.charAt(i);
                    if (internalLiteral != 0) {
                        if (token == internalLiteral) internalLiteral = 0;
                        continue;
                    }
                    if (text.startsWith("<!--", i)) {
                        i = text.indexOf("-->", i + 4);
                        if (i < 0) return false;
                        // Adding 2 here, plus the loop's increment, moves past the whole "-->".
                        i += 2;
                        continue;
                    }
                    if (token == '\'' || token == '"') internalLiteral = token;
                    else if (token == '[') bracketDepth++;
                    else if (token == ']') bracketDepth--;
                    else if (token == '>' && bracketDepth == 0) { closed = true; break; }
                }
                if (!closed) return false;
                // Steps past the DOCTYPE's closing '>' before looking for more prolog.
                i++;
            } else break;
        }

        // Matches an MPD root element, optionally namespace-prefixed such as dash:MPD, followed by
        // whitespace, ">" or "/>". lookingAt anchors the match at the first position after the
        // prolog.
        Matcher element = Pattern.compile(
                "<(?:[A-Za-z_][A-Za-z0-9_.-]*:)?MPD(?:\\s|/?>)").matcher(text);
        element.region(i, length);
        return element.lookingAt();
    }

    /**
     * Reads at most 64 KiB of the body. A 206 must cover exactly bytes 0 to min(65535, total-1):
     * for a 1000-byte file, "bytes 0-999/1000" and 1000 bytes. For a 200 the target is
     * Content-Length or item.total capped at 65536, else -1, meaning read until end of stream or
     * 64 KiB.
     */
    byte[] readMediaPrefix(Item item, HttpURLConnection c, int code) throws IOException {
        if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
            throw new IntegrityErr("Could not verify video prefix");
        long prefixEnd;
        if (code == HttpURLConnection.HTTP_PARTIAL) {
            long[] bounds = contentRange(c);
            if (bounds[0] != 0 || bounds[1] != Math.min(65535, bounds[2] - 1)
                    || bounds[2] <= 0 || (item.total >= 0 && bounds[2] != item.total))
                throw new IntegrityErr("Video prefix range differs from file");
            rangeLength(c, bounds[0], bounds[1]);
            prefixEnd = bounds[1] + 1;
        } else {
            long advertised = c.getContentLengthLong();
            if (item.total >= 0 && advertised >= 0 && advertised != item.total)
                throw new IntegrityErr("Video prefix size changed");
            prefixEnd = advertised >= 0 ? Math.min(advertised, 65536)
                    : item.total >= 0 ? Math.min(item.total, 65536) : -1;
        }
        InputStream body = c.getInputStream();
        byte[] prefix = new byte[65536];
        int count = 0;
        while (count < 65536 && (prefixEnd < 0 || count < prefixEnd)) {
            networkGuard(item);
            if (item.stop != STOP_NONE) throw new IOException("Video prefix stopped");
            int amount = (int) Math.min(4096, prefixEnd < 0 ? 65536 - count
                        : prefixEnd - count);
            int read = body.read(prefix, count, amount);
            if (read < 0) break;
            count += read;
            // Limiter waits are in nanoseconds and only waits over 5 ms are slept. Shorter debts
            // stay in the limiter's schedule and raise later waits.
            long wait = Math.max(item.lim.reserve(read, item.limitKBs > 0
                    ? item.limitKBs * 1024L : 0), GLOBAL.reserve(read, globalLimitBps));
            if (wait > 5_000_000L) {
                try { Thread.sleep(wait / 1_000_000L); }
                catch (InterruptedException stopped) {
                    throw new IOException("Video prefix stopped");
                }
            }
        }
        networkGuard(item);
        // Fails on a short body, or on an empty one unless the file is known to be empty.
        if ((prefixEnd >= 0 && count != prefixEnd) || (count == 0 && item.total != 0))
            throw new IntegrityErr("Video prefix ended early");
        return Arrays.copyOf(prefix, count);
    }

    /**
     * Runs only for likely video files of non-zero size. It fetches the first 64 KiB separately
     * and rejects an HLS or DASH manifest by MIME type or by content, returning normally
     * otherwise.
     */
    void mediaPrefixGate(Item item) throws IOException {
        if (!videoCandidate(item) || item.total == 0) return;
        HttpURLConnection c = open(item, item.url, "bytes=0-65535");
        try {
            int code = c.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
                // 401 and 403 mark the link as expired before the error propagates.
                if (code == 401 || code == 403) item.expired = true;
                throw responseError(item, c, code);
            }
            sameEntity(item, c);
            byte[] prefix;
            if (manifestMime(c.getContentType())) {
                throw new IntegrityErr("Segmented manifest is not a video file");
            } else {
                prefix = readMediaPrefix(item, c, code);
            }
            if (!manifestPrefix(prefix, prefix.length)) return;
            // When bytes were already saved they are flagged to need a restart from zero.
            item.restartRequired = item.done.get() > 0;
            throw new IntegrityErr("HLS/DASH manifest is not a video file. Use Player.");
        } finally {
            item.sockets.remove(c);
            c.disconnect();
        }
    }

    /**
     * Parses Retry-After relative to now. For 429 and 503 it also records a cooldown keyed by
     * item.url, which open waits out before the next request to that URL.
     */
    HttpErr responseError(Item item, HttpURLConnection c, int code) {
        long delay = DownloadReliability.retryAfter(
                c.getHeaderField("Retry-After"), System.currentTimeMillis());
        if (code == 429 || code == 503) DownloadReliability.defer(item.url, delay);
        return new HttpErr(code, "http " + code, delay);
    }

    /**
     * 304 and other 3xx codes are not followed and fall through to the caller's status handling.
     */
    static boolean redirect(int code) {
        return code == 301 || code == 302 || code == 303 || code == 307 || code == 308;
    }

    /** Strict entity preflight; every transient error escapes to the retry loop. */
    public void probe(Item item) throws IOException {
        String current = item.url;
        for (int redirects = 0; redirects < 8; redirects++) {
            HttpURLConnection c = open(item, current, "bytes=0-0");
            try {
                int code = c.getResponseCode();
                if (item.publicMediaTransport && redirect(code))
                    throw new IntegrityErr("Public media segment redirects unsupported");
                if (redirect(code)) {
                    RedirectPlan hop = RedirectPlan.resolve(
                            current, c.getHeaderField("Location"), item.referer);
                    if (hop == null) throw new HttpErr(code, "refused redirect");
                    current = hop.url;
                    // Each accepted hop may change the referer used for later requests.
                    item.referer = hop.referer;
                    continue;
                }
                if (code == 206) {
                    long[] bounds = contentRange(c);
                    if (bounds[0] != 0 || bounds[1] != 0)
                        throw new IntegrityErr("Probe returned the wrong byte range. Tap retry.");
                    rangeLength(c, 0, 0);
                    item.total = bounds[2]; item.ranges = true;
                } else if (code == 200) {
                    item.total = c.getContentLengthLong(); item.ranges = false;
                } else if (code == 416) {
                    String range = c.getHeaderField("Content-Range");
                    // Only this exact, case-insensitive value is accepted as proof of an empty
                    // file.
                    if (!"bytes */0".equalsIgnoreCase(range))
                        throw new IntegrityErr("Server rejected the size probe. Tap retry.");
                    item.total = 0; item.ranges = false;
                } else throw responseError(item, c, code);
                String etag = c.getHeaderField("ETag");
                String lastModified = c.getHeaderField("Last-Modified");
                String contentType = c.getContentType();
                if (videoCandidate(item) && manifestMime(contentType))
                    throw new IntegrityErr("Segmented media manifest cannot be downloaded as a video file. Use Player.");
                // A generic saved MIME is replaced only by a specific one from the response.
                if (DownloadType.genericMime(item.mime) && !DownloadType.genericMime(contentType))
                    item.mime = DownloadType.mime(contentType);
                item.responseDisposition = c.getHeaderField("Content-Disposition");
                if (DownloadType.genericName(item.name)) {
                    String better = DlEngine.clean(DownloadType.name(item.name, item.url,
                            item.responseDisposition, item.mime, null));
                    if (!better.equals(item.name)) item.name = better;
                }
                // Saved bytes may only continue against the same entity.
                if (item.probed && item.done.get() > 0
                        && ((!item.etag.isEmpty() && !item.etag.equals(etag))
                        || (!item.lastMod.isEmpty() && !item.lastMod.equals(lastModified)))) {
                    item.restartRequired = true;
                    throw new IntegrityErr("File changed or identity missing. Choose Restart from zero.");
                }
                // Absent headers are stored as empty, and an empty saved value skips the identity
                // comparison above on the next probe.
                item.etag = etag == null ? "" : etag;
                item.lastMod = lastModified == null ? "" : lastModified;
                // Workers then request the final redirect target directly.
                item.url = current;
                item.probed = true;
                return;
            } finally {
                item.sockets.remove(c);
                try { c.disconnect(); } catch (Exception ignored) {}
            }
        }
        // Reached after 8 redirect hops without a final response.
        throw new IOException("Too many redirects");
    }

    /** Verifies a fresh link against the saved identity and size while keeping saved bytes. */
    public void recheckResume(Item item, String freshUrl) throws IOException {
        // Allowed only with saved bytes, no running transfer, all writers drained, and an ordinary
        // file rather than a stream plan.
        if (item.running || !item.writersQuiescent || item.done.get() <= 0
                || !item.streamPlan.isEmpty())
            throw new IntegrityErr("Transfer must be paused with saved ordinary-file bytes");
        if (validator(item).isEmpty())
            throw new IntegrityErr("No saved strong file identity. Bytes kept; fresh link alone cannot prove it is the same file");
        // Probe a copy carrying the current request metadata, as a resumed worker would.
        Item fresh = new Item();
        fresh.url = freshUrl; fresh.ua = item.ua; fresh.referer = item.referer; fresh.mime = item.mime;
        fresh.noNormalCookies = item.noNormalCookies;
        fresh.networkMode = item.networkMode;
        fresh.wifiOnly = item.wifiOnly;
        fresh.publicMediaTransport = item.publicMediaTransport;
        fresh.videoDownloaderPolicy = item.videoDownloaderPolicy;
        // Probing a copy leaves the original url, total and identity untouched if the fresh link
        // fails. Because the copy is not yet probed, probe skips the saved-identity check and open
        // sends no If-Range.
        probe(fresh);
        // The fresh link must support ranges and report the same exact size and strong ETag.
        if (!fresh.ranges || fresh.total != item.total
                || !validator(item).equals(validator(fresh)))
            throw new IntegrityErr("Range support, exact size or strong identity does not match. Saved bytes kept");
        // The saved segment map must still tile the file and agree with the partial file length.
        if (!validResume(item, new File(item.tmp)))
            throw new IntegrityErr("Saved segment map or partial bytes cannot be verified. Bytes kept");
        item.url = fresh.url; item.ranges = true; item.probed = true;
        item.restartRequired = false; item.expired = false; item.note =
                "Source checked; saved bytes preserved. Resume continues verified ranges.";
    }

    /**
     * Chooses connections by size: unknown or under 2 MiB gives 1, under 8 MiB gives 2, under 64
     * MiB gives 4, under 512 MiB gives 8, otherwise 12, then clamps to [1, maxThreads]. Example:
     * 100 MiB with maxThreads 6 gives 6.
     */
    public static int autoConns(long total, int maxThreads) {
        long size = total < 0 || total < 2L << 20 ? 1L : total < 8L << 20 ? 2L
                : total < 64L << 20 ? 4L : total < 512L << 20 ? 8L : 12L;
        return (int) Math.max(1, Math.min(size, maxThreads));
    }

    /**
     * One download attempt in this order: early stop, a resume identity check, probe with retries,
     * the video prefix gate, a free-space check, a segment plan or resume, file preallocation,
     * then coordinate. Failures end in fail or finishStop, and the finally block waits for all
     * worker slots to clear.
     */
    public void run(Item item) {
        if (item.stop != STOP_NONE) { finishStop(item); return; }
        // Saved bytes without a strong ETag cannot be tied to the server's file, so the item
        // pauses and asks for a restart.
        if (item.done.get() > 0 && validator(item).isEmpty()) {
            item.restartRequired = true; item.status = PAUSED;
            item.note = "No trustworthy file identity for resume. Choose Restart from zero.";
            env.changed(item); return;
        }
        item.fatal = null; item.status = DOWNLOADING; item.error = ""; env.changed(item);
        int attempt = 0;
        try {
            // IntegrityErr and HTTP 401, 403, 404 and 410 propagate at once; other errors back
            // off. The attempt counter exceeds 8 after the ninth failed probe and its wait, and
            // then the loop gives up.
            while (true) {
                try {
                    probe(item); break;
                } catch (IntegrityErr fail) {
                    throw fail;
                } catch (HttpErr fail) {
                    if (fail.code == 401 || fail.code == 403) {
                        item.expired = true; throw fail;
                    }
                    if (fail.code == 404 || fail.code == 410) throw fail;
                    // A false result means backoff reported a stop or a long-cooldown failure, or
                    // its sleep was interrupted.
                    if (!backoff(item, fail, attempt++)) return;
                } catch (IOException fail) {
                    if (!backoff(item, fail, attempt++)) return;
                }
                if (attempt > 8) throw new IOException("Server not responding");
            }
            if (item.stop != STOP_NONE) { finishStop(item); return; }
            // After a Range refusal, the next run stays single-stream even if the probe sees a 206
            // again.
            if (item.singleFallback) item.ranges = false;
            mediaPrefixGate(item);
            if (item.stop != STOP_NONE) { finishStop(item); return; }

            File tmp = new File(item.tmp); File dir = tmp.getParentFile(); if (dir != null) dir.mkdirs();
            if (item.total > 0) {
                long existing = tmp.exists() ? tmp.length() : 0;
                // Remaining bytes plus an 8 MiB margin. Example: total 100 MiB with 40 MiB already
                // on disk needs 68 MiB free.
                long needed = Math.max(0, item.total - existing) + 8L * 1024 * 1024;
                if (env.freeSpace(dir) < needed) throw new IOException("ENOSPC no space left");
            }
            // Bytes without a segment map cannot be matched to offsets, so they are not reused.
            if (item.segs.isEmpty() && (item.done.get() > 0 || (tmp.exists() && tmp.length() > 0))) {
                item.restartRequired = true; item.status = PAUSED;
                item.note = "Saved progress has no usable segment map. Choose Restart from zero.";
                env.changed(item); return;
            }
            // Without a strong entity identity only one connection is used.
            if (validator(item).isEmpty()) item.conns = 1;
            // The segmented path needs both Range support and a known positive size.
            if (item.ranges && item.total > 0) {
                if (!item.segs.isEmpty() && !validResume(item, tmp)) {
                    item.restartRequired = true; item.status = PAUSED;
                    item.note = "Saved progress could not be verified. Choose Restart from zero.";
                    env.changed(item); return;
                }
                if (item.segs.isEmpty()) {
                    // A fresh plan resets the byte count and removes any stale partial file.
                    item.done.set(0);
                    if (tmp.exists()) tmp.delete();
                    int n = validator(item).isEmpty() ? 1 : autoConns(item.total, item.maxConn);
                    // Clamp the connection count to the configured maximum.
                    if (!validator(item).isEmpty() && item.conns > 0 && item.conns <= item.maxConn
                            && item.priority >= 0)
                        n = Math.min(Math.max(n, 1), item.maxConn);
                    // Both this and the split below use n.
                    item.conns = n;
                    // Equal parts, with the last segment taking the remainder. Example: total 10
                    // with n 3 gives part 3 and segments 0-2, 3-5 and 6-9.
                    long part = item.total / n;
                    for (int i = 0; i < n; i++) {
                        long a = i * part, b = i == n - 1 ? item.total - 1 : (i + 1) * part - 1;
                        item.segs.add(new Seg(a, b));
                    }
                } else {
                    // Resumed segments are marked idle and done is recomputed from the map.
                    // Example: start 100, end 199, pos 150 counts 50 bytes.
                    long sum = 0; synchronized (item.segs) { for (Seg s : item.segs) { s.active = false; sum += Math.min(s.pos, s.end + 1) - s.start; } }
                    item.done.set(sum);
                    item.conns = Math.min(Math.max(1, item.conns), item.maxConn);
                }
                // Preallocates exactly total bytes so workers can write at any offset; validResume
                // already rejected a longer file on resume.
                try (RandomAccessFile raf = new RandomAccessFile(tmp, "rw")) { if (raf.length() != item.total) raf.setLength(item.total); }
            } else {
                // The single-stream path cannot continue saved bytes, so any progress requires an
                // explicit restart.
                if (item.done.get() > 0) {
                    item.restartRequired = true; item.status = PAUSED;
                    item.note = "Server does not support resume. Choose Restart from zero.";
                    env.changed(item); return;
                }
                if (!item.segs.isEmpty()) item.segs.clear();
                // One segment covers the whole body; end is -1 when the size is 0 or unknown, so
                // only end of stream finishes it.
                item.segs.add(new Seg(0, item.total > 0 ? item.total - 1 : -1)); item.conns = 1;
            }
            // The ranged path already created the file through RandomAccessFile; the single path
            // creates an empty one here.
            if (!item.ranges && !tmp.exists()) tmp.createNewFile();
            // Clearing restartSingle keeps an earlier fallback signal from stopping the new
            // workers at once.
            item.restartSingle = false; item.lastProgress = System.currentTimeMillis(); env.changed(item);

            coordinate(item, tmp);
        } catch (HttpErr fail) {
            fail(item, fail);
        } catch (Throwable fail) {
            // Drains workers before recording the outcome. IntegrityErr marks saved bytes for
            // restart, and a pending stop takes precedence over reporting failure.
            waitWorkers(item);
            if (fail instanceof IntegrityErr) item.restartRequired = true;
            if (item.stop == STOP_NONE) fail(item, fail); else finishStop(item);
        } finally {
            waitWorkers(item);
        }
    }

    /**
     * Sorts a snapshot by start and requires the segments to tile [0, total) with no gap or
     * overlap. Each pos must lie in [start, end+1], the file must reach every started pos, and
     * finished segments must be fully written. Example: total 100, segments 0-49 (pos 50,
     * finished) and 50-99 (pos 70), file length 100, is valid.
     */
    boolean validResume(Item item, File tmp) {
        if (!tmp.isFile() || item.total <= 0 || tmp.length() > item.total) return false;
        long cursor = 0;
        ArrayList<Seg> ordered;
        synchronized (item.segs) { ordered = new ArrayList<>(item.segs); }
        Collections.sort(ordered, (a, b) -> Long.compare(a.start, b.start));
        long length = tmp.length();
        for (Seg segment : ordered) {
            if (segment.start != cursor || segment.end < segment.start
                    || segment.end >= item.total || segment.pos < segment.start
                    || segment.pos > segment.end + 1) return false;
            // Saved progress beyond the end of the partial file cannot be trusted.
            if (segment.pos > segment.start && length < segment.pos) return false;
            if (segment.finished && segment.pos != segment.end + 1) return false;
            cursor = segment.end + 1;
        }
        return cursor == item.total;
    }

    /**
     * Also records the HTTP status when there is one, then zeroes the speed.
     */
    void fail(Item item, Throwable t) {
        item.error = human(t); if (t instanceof HttpErr) item.errCode = ((HttpErr) t).code;
        item.status = FAILED; item.speed = 0; env.changed(item);
    }

    /**
     * CANCEL maps to CANCELLED, REQUEUE to QUEUED, and PAUSE or anything else to PAUSED.
     */
    void finishStop(Item item) {
        item.speed = 0;
        item.status = item.stop == STOP_CANCEL ? CANCELLED
                : item.stop == STOP_REQUEUE ? QUEUED : PAUSED;
        env.changed(item);
    }

    /**
     * Used only for probe retries on the run thread. It reports RETRYING, fails at once on a
     * Retry-After over 24 hours, waits the computed delay in 250 ms steps watching for a stop,
     * then waits for connectivity in 500 ms steps. It returns true to retry.
     */
    boolean backoff(Item item, Throwable cause, int attempt) {
        item.status = RETRYING; item.error = human(cause); item.retries++; env.changed(item);
        long retryAfter = cause instanceof HttpErr ? ((HttpErr) cause).retryAfterMs : 0L;
        if (retryAfter > 24L * 60 * 60 * 1000L) {
            fail(item, new IOException("Server requests a long cooldown. Retry later; bytes kept"));
            return false;
        }
        // The random value from 0 to 1000 is passed as jitter, so parallel retries do not line up.
        long wait = DownloadReliability.backoff(attempt, retryAfter, new Random().nextInt(1001));
        long end = System.currentTimeMillis() + wait;
        while (System.currentTimeMillis() < end) {
            if (item.stop != STOP_NONE) { finishStop(item); return false; }
            try { Thread.sleep(250); } catch (InterruptedException e) { return false; }
        }
        while (!env.online()) {
            item.note = "Waiting for network";
            if (item.stop != STOP_NONE) { finishStop(item); return false; }
            try { Thread.sleep(500); } catch (InterruptedException e) { return false; }
        }
        item.note = ""; return true;
    }

    /**
     * An empty list counts as incomplete, so the coordinator does not finish before any segments
     * exist.
     */
    boolean allComplete(Item item) {
        synchronized (item.segs) { if (item.segs.isEmpty()) return false; for (Seg s : item.segs) if (!s.complete()) return false; }
        return true;
    }

    int aliveCount(Item item) { synchronized (item.alive) { int n = 0; for (boolean a : item.alive) if (a) n++; return n; } }
    /**
     * Uses the same criteria as pick: an idle incomplete segment, or an active one with at least
     * STEAL_MIN bytes left to split.
     */
    boolean hasWork(Item item) {
        synchronized (item.segs) {
            for (Seg s : item.segs) if (!s.complete() && !s.active) return true;
            for (Seg s : item.segs) if (!s.complete() && s.active && s.remaining() >= STEAL_MIN) return true;
        }
        return false;
    }

    /**
     * Polls every 250 ms until a stop, a fatal error, restartSingle or completion. Whenever there
     * is work it fills free slots below min(conns, 32) with new workers. After the loop it waits
     * for all workers, then resolves the outcome in order: stop, single fallback, fatal error,
     * then the final size check.
     */
    void coordinate(Item item, File tmp) throws Exception {
        long lastTune = System.currentTimeMillis(); double best = 0; int plateau = 0;
        item.done.get(); final List<Thread> threads = new ArrayList<>();
        int desired = item.conns;
        int ceiling = item.maxConn;
        while (item.stop == STOP_NONE && item.fatal == null) {
            if (item.restartSingle) {
                // Disconnecting makes blocked worker reads fail, so the workers exit before
                // fallbackSingle starts.
                for (HttpURLConnection c : item.sockets) c.disconnect(); break;
            }
            if (allComplete(item)) break;
            if (hasWork(item)) {
                for (int i = 0; i < Math.min(item.conns, 32); i++) {
                    // The slot is claimed under the alive lock; the worker clears it in its
                    // finally block.
                    boolean start; synchronized (item.alive) { start = !item.alive[i]; if (start) item.alive[i] = true; }
                    if (start) { final int slot = i; Thread t = new Thread(() -> worker(item, tmp, slot), "dl-" + item.id + "-" + slot);
                        t.setDaemon(true); t.start(); threads.add(t); }
                }
            }
            long now = System.currentTimeMillis();
            // Every 5 s tune the connection count: shed one after errors, try one
            // more while speed improves, and settle back after a plateau.
            if (now - lastTune >= 5000 && item.ranges && !validator(item).isEmpty()) {
                // Example: conns 4 and speed above 1.08 times the best so far records the best,
                // sets desired 4 and tries 5. With no gain, plateau 1 tries 6; at plateau 2 conns
                // returns to 4 and the ceiling becomes 4. Three or more errors drop one connection
                // and lower the ceiling to match.
                double speed = item.speed; int errors = item.errWin.getAndSet(0);
                if (errors >= 3 && item.conns > 1) { item.conns--; ceiling = item.conns; item.note = "Reduced connections after errors"; }
                else if (errors == 0 && item.conns < ceiling && hasWork(item) && speed > 0) {
                    if (speed > best * 1.08) { best = speed; plateau = 0; desired = item.conns; item.conns++; }
                    else if (++plateau >= 2) { item.conns = desired; ceiling = desired; }
                    else item.conns++;
                } else if (speed > best) { best = speed;
                    desired = item.conns;
                }
                // Clamps to [1, maxConn] and publishes the value for display as usedConns.
                item.conns = Math.max(1, Math.min(item.conns, item.maxConn)); item.usedConns = item.conns; lastTune = now;
            }
            // An interrupt ends the loop; the outcome is then decided below.
            try { Thread.sleep(250); } catch (InterruptedException ignored) { break; }
        }
        waitWorkers(item);
        if (item.stop != STOP_NONE) { finishStop(item); return; }
        if (item.restartSingle) { fallbackSingle(item, tmp); return; }
        // A worker's fatal message becomes the visible error.
        if (item.fatal != null) { item.status = FAILED; item.error = item.fatal; item.speed = 0; env.changed(item); return; }
        if (allComplete(item)) {
            long size = tmp.length();
            // Example: total 1000 with a 999-byte file fails and asks for a restart.
            if (item.total > 0 && size != item.total) {
                item.status = FAILED; item.error = "Size mismatch (expected " + item.total + ", got " + size + "). Tap retry.";
                item.restartRequired = true; item.note = "Size mismatch. Choose Restart from zero."; env.changed(item); return;
            }
            // A download of unknown size adopts the length actually written.
            if (item.total <= 0) item.total = size;
            item.speed = 0; item.status = DONE_TMP; env.changed(item);
        }
    }

    /** Retains the ranged partial file and its segment ledger, then restarts as a single transfer into a new temp file. */
    void fallbackSingle(Item item, File oldTmp) throws Exception {
        // The public media transport refuses the switch and keeps the segment.
        if (item.publicMediaTransport) {
            // Never start from zero implicitly; recovery must be explicit.
            item.restartRequired = true;
            throw new IOException("Public media segment resume rejected; original segment retained for explicit recovery");
        }
        // Only one fallback per item; a second Range refusal fails with the bytes kept.
        if (item.singleFallback) throw new IOException("Server still refuses a full single transfer; bytes kept");
        String oldPath = item.tmp; long oldDone = item.done.get();
        // Snapshot used both for the ledger and for rollback if persisting fails.
        List<Seg> retainedRanges = new ArrayList<>(item.segs);
        // Record the complete range map next to the retained partial file.
        File ledger = new File(oldPath + ".range-retained-" + UUID.randomUUID() + ".ledger");
        // Ledger layout: a format tag and the old path as UTF strings, then total and done, the
        // segment count, and a start, end, pos triple per segment.
        try (FileOutputStream output = new FileOutputStream(ledger);
             DataOutputStream out = new DataOutputStream(output)) {
            out.writeUTF("RABEX-RANGE-RETAINED-1"); out.writeUTF(oldPath); out.writeLong(item.total);
            out.writeLong(oldDone); out.writeInt(retainedRanges.size());
            for (Seg s : retainedRanges) {
                out.writeLong(s.start); out.writeLong(s.end); out.writeLong(s.pos);
            }
            // Syncing forces the ledger to storage before it is recorded as a retained artifact.
            out.flush(); output.getFD().sync();
        }
        item.retainedArtifacts = RetainedArtifacts.add(item.retainedArtifacts,
                "partial", oldPath, oldTmp == null ? 0L : oldTmp.length());
        item.retainedArtifacts = RetainedArtifacts.add(item.retainedArtifacts,
                "ledger", ledger.getAbsolutePath(), ledger.length());
        // A unique new temp path keeps the old partial file untouched.
        item.tmp = oldPath + ".single-" + UUID.randomUUID();
        item.singleFallback = true; item.ranges = false; item.done.set(0); item.segs.clear();
        item.restartSingle = false; item.conns = 1;
        item.note = "Server ignored Range. New single transfer; prior bytes and ledger kept in app storage.";
        // The switched state must be persisted before run restarts the transfer on this same
        // thread.
        if (env.persistFallback(item)) { run(item); return; }
        // Rollback restores the original path, byte count and segment map, then asks for an
        // explicit restart.
        item.tmp = oldPath; item.singleFallback = false; item.done.set(oldDone);
        item.segs.addAll(retainedRanges); item.restartRequired = true;
        throw new IOException("Fallback state could not be saved; original bytes kept");
    }

    /**
     * Polls every 50 ms until no slot is alive. writersQuiescent is false meanwhile, and an
     * interrupt is deferred and restored afterwards.
     */
    void waitWorkers(Item item) {
        boolean interrupted = false; item.writersQuiescent = false;
        while (aliveCount(item) > 0) { try { Thread.sleep(50); } catch (InterruptedException e) { interrupted = true; } }
        item.writersQuiescent = true;
        if (interrupted) Thread.currentThread().interrupt();
    }

    /**
     * Prefers an idle incomplete segment. Otherwise, with ranges, it splits the active segment
     * with the most remaining bytes, if at least STEAL_MIN, at its midpoint. Example: pos 0, end
     * 9,999,999 gives middle 5,000,000; the donor ends at 4,999,999 and the new segment covers
     * 5,000,000 to 9,999,999. The donor's worker rereads end on each read and stops there.
     */
    Seg pick(Item item) {
        synchronized (item.segs) {
            for (Seg s : item.segs) if (!s.complete() && !s.active) { s.active = true; return s; }
            if (!item.ranges) return null;
            Seg donor = null;
            for (Seg s : item.segs) if (!s.complete() && s.active && s.remaining() >= STEAL_MIN && (donor == null || s.remaining() > donor.remaining())) donor = s;
            if (donor == null) return null;
            long middle = donor.pos + donor.remaining() / 2; Seg stolen = new Seg(middle, donor.end);
            donor.end = middle - 1; stolen.active = true; item.segs.add(stolen); return stolen;
        }
    }

    /**
     * Registers its thread for interrupts and opens its own file handle, then runs segments until
     * a stop, a fatal error, restartSingle or its slot reaches conns. Lowering conns therefore
     * retires the highest slots first. Identity errors, expired links, missing files and bad
     * ranges end the download; other errors retry through retryWait.
     */
    void worker(Item item, File tmp, int slot) {
        item.workers.add(Thread.currentThread());
        try (RandomAccessFile raf = new RandomAccessFile(tmp, "rw")) {
            int consecutive = 0;
            while (item.stop == STOP_NONE && item.fatal == null && !item.restartSingle && slot < item.conns) {
                Seg segment = pick(item); if (segment == null) break;
                try {
                    // Normal return, including an early one for a stop or slot reduction; pos is
                    // kept, so another worker can continue the segment.
                    runSeg(item, segment, raf, slot); segment.active = false; consecutive = 0;
                } catch (IntegrityErr fail) {
                    segment.active = false; item.restartRequired = true; item.fatal = fail.getMessage(); break;
                } catch (HttpErr fail) {
                    segment.active = false; item.errWin.incrementAndGet();
                    if (fail.code == 401 || fail.code == 403) { item.expired = true; item.fatal = human(fail); break; }
                    if (fail.code == 404 || fail.code == 410) { item.fatal = human(fail); break; }
                    // The server ignored Range, so the coordinator switches to a single transfer.
                    if (fail.code == 200 && fail.getMessage().startsWith("range-ignored")) { item.restartSingle = true; break; }
                    if (fail.code == 416) {
                        // A 416 at or past the end of the file means the segment is already
                        // complete.
                        if (item.total > 0 && segment.pos >= item.total) {
                            segment.finished = true;
                        } else {
                            item.fatal = "Server rejected the byte range (HTTP 416)";
                            break;
                        }
                    } else if (retryWait(item, fail, consecutive++)) segment.active = false; else { segment.active = false; break; }
                } catch (IOException ioError) {
                    // An IOException after restartSingle usually comes from the coordinator's
                    // disconnect, so it is not counted as an error.
                    if (item.restartSingle) { segment.active = false; break; }
                    segment.active = false; item.errWin.incrementAndGet();
                    // Storage exhaustion cannot be retried.
                    if (String.valueOf(ioError.getMessage()).contains("ENOSPC")) { item.fatal = "Not enough storage"; break; }
                    if (retryWait(item, ioError, consecutive++)) segment.active = false; else { segment.active = false; break; }
                } catch (Throwable unexpected) {
                    segment.active = false;
                    throw unexpected;
                }
            }
        } catch (IOException fatal) { if (item.fatal == null) item.fatal = human(fatal); }
        finally { item.workers.remove(Thread.currentThread()); synchronized (item.alive) { item.alive[slot] = false; } }
    }

    /**
     * Counts consecutive failures per worker; the eighth makes the error fatal. 429 and 503
     * enforce at least 5 s and permanently drop one connection. The wait is polled in 200 ms
     * steps, then connectivity in 500 ms steps, and any stop, fatal error or fallback returns
     * false.
     */
    boolean retryWait(Item item, Throwable cause, int attempt) {
        if (item.stop != STOP_NONE || item.restartSingle) return false;
        if (attempt >= 8) { item.fatal = human(cause); return false; }
        item.status = RETRYING; item.error = human(cause); item.retries++; env.changed(item);
        long retryAfter = cause instanceof HttpErr ? ((HttpErr) cause).retryAfterMs : 0L;
        if (retryAfter > 24L * 60 * 60 * 1000L) {
            item.fatal = "Server requests a long cooldown. Retry later; bytes kept";
            return false;
        }
        long wait = DownloadReliability.backoff(attempt, retryAfter, new Random().nextInt(1001));
        // 429/503 enforce a minimum wait and drop one connection for the whole transfer.
        if (cause instanceof HttpErr) {
            int code = ((HttpErr) cause).code;
            if (code == 429 || code == 503) {
                wait = Math.max(wait, 5000);
                if (item.conns > 1) { item.conns--; }
            }
        }
        long end = System.currentTimeMillis() + wait;
        while (System.currentTimeMillis() < end) {
            if (item.stop != STOP_NONE || item.fatal != null || item.restartSingle) return false;
            try { Thread.sleep(200); } catch (InterruptedException e) { return false; }
        }
        while (!env.online()) {
            item.note = "Waiting for network"; if (item.stop != STOP_NONE || item.fatal != null || item.restartSingle) return false;
            try { Thread.sleep(500); } catch (InterruptedException e) { return false; }
        }
        item.note = ""; return true;
    }

    /**
     * Makes one HTTP request covering the segment from pos to end, following up to 6 validated
     * redirects. It checks status, Content-Range, length and ETag against the probe, sniffs a
     * video's first bytes for a manifest, then streams into the file until end, end of stream or a
     * stop.
     */
    void runSeg(Item item, Seg segment, RandomAccessFile raf, int slot) throws IOException {
        String url = item.url; HttpURLConnection c = null;
        // Refuses to add bytes to saved progress when there is no strong identity to match.
        if (item.done.get() > 0 && validator(item).isEmpty()) {
            item.restartRequired = true;
            throw new IntegrityErr("No trustworthy file identity for resume. Choose Restart from zero.");
        }
        try {
            // A full transfer without Range cannot continue mid-file, so it starts again at zero.
            if (!item.ranges && segment.pos > segment.start) synchronized (item.lock) {
                // Removes the segment's counted bytes so done matches the restart at start.
                item.done.addAndGet(-(segment.pos - segment.start)); segment.pos = segment.start;
            }
            // Example: pos 1000, end 1999 gives "bytes=1000-1999"; an unknown end gives
            // "bytes=1000-".
            long begin = segment.pos, end = segment.end; String range = item.ranges ? "bytes=" + begin + "-" + (end >= 0 ? end : "") : null;
            // Each redirect connection is closed before the next hop; the refreshed referer
            // carries forward.
            for (int hop = 0; hop < 6; hop++) {
                c = open(item, url, range); int code = c.getResponseCode();
                if (item.publicMediaTransport && redirect(code))
                    throw new IntegrityErr("Public media segment redirects unsupported");
                if (!redirect(code)) break;
                RedirectPlan hidden = RedirectPlan.resolve(
                        url, c.getHeaderField("Location"), item.referer);
                item.sockets.remove(c); c.disconnect(); c = null;
                if (hidden == null) throw new HttpErr(code, "refused redirect");
                url = hidden.url; item.referer = hidden.referer;
            }
            // c is null here only when all 6 hops were redirects.
            if (c == null) throw new IOException("Too many redirects");
            int code = c.getResponseCode();
            sameEntity(item, c);
            // A 200 to a ranged request at a non-zero offset means the server sent the whole file.
            if (item.ranges) { if (code == 200 && segment.pos > 0) throw new HttpErr(200, "range-ignored"); if (code != 206 && code != 200) throw responseError(item, c, code); }
            else if (code != 200 && code != 206) throw responseError(item, c, code);
            // A 200 for a segment that starts at 0 but ends before the last byte also means Range
            // was ignored.
            if (item.ranges && code == 200 && segment.pos == 0 && segment.end >= 0
                    && segment.end < item.total - 1)
                throw new HttpErr(200, "range-ignored");
            if (code == 206) {
                if (!item.ranges) {
                    throw new IntegrityErr("Unexpected partial response to a full download. Tap retry.");
                }
                long[] bounds = contentRange(c);
                // Start, end and total must match exactly what was requested and probed.
                if (bounds[0] != begin || bounds[1] != end || bounds[2] != item.total)
                    throw new IntegrityErr("Server returned a different byte range. Tap retry.");
                rangeLength(c, begin, end);
            } else if (!item.ranges && item.total > 0 && c.getContentLengthLong() >= 0
                    && c.getContentLengthLong() != item.total) {
                // A single transfer still rejects a Content-Length that differs from the probed
                // size.
                throw new IntegrityErr("File size changed after the probe. Tap retry.");
            }
            sameEntity(item, c);
            if (videoCandidate(item) && manifestMime(c.getContentType())) {
                throw new IntegrityErr("Segmented media manifest cannot be downloaded as a video file");
            }
            // The 64 KiB pushback capacity lets the sniffed prefix be replayed into the write
            // loop.
            PushbackInputStream in = new PushbackInputStream(c.getInputStream(), 65536); byte[] buf = new byte[65536];
            long inspect = 0; // sniffed prefix bytes replayed from the pushback buffer
            // Sniff the actual byte stream. A container's MIME label is not
            // proof: a selected video URL may deliver a master playlist.
            if (videoCandidate(item) && segment.pos == 0) {
                // Example: a segment 0-999 sniffs 1000 bytes; an unbounded one sniffs min(total,
                // 65536), or 65536 when the size is unknown.
                int prefixTarget = (int) Math.min(65536L, segment.end >= 0
                        ? segment.end - segment.pos + 1 : item.total >= 0 ? item.total : 65536);
                int prefixLength = 0; byte[] prefix = new byte[prefixTarget];
                while (prefixLength < prefixTarget) {
                    networkGuard(item);
                    int n = in.read(prefix, prefixLength, Math.min(4096, prefixTarget - prefixLength));
                    if (n < 0) break;
                    prefixLength += n;
                    long wait = Math.max(item.lim.reserve(n, item.limitKBs > 0 ? item.limitKBs * 1024L : 0), GLOBAL.reserve(n, globalLimitBps));
                    if (wait > 5_000_000L) try { Thread.sleep(wait / 1_000_000L); } catch (InterruptedException e) { throw new IOException("Prefix stopped"); }
                }
                if (manifestPrefix(prefix, prefixLength)) {
                    throw new IntegrityErr("Actual stream is a manifest, not video");
                }
                // The unread bytes get written like any others; inspect records that the limiters
                // already counted them.
                in.unread(prefix, 0, prefixLength); inspect = prefixLength;
            }
            boolean first = true; item.lastProgress = System.currentTimeMillis();
            // Each worker has its own file handle, so seeking here does not move another worker's
            // position.
            raf.seek(segment.pos);
            while (true) {
                // Leaving on a slot reduction keeps pos, so the rest of the segment can be picked
                // up again.
                if (item.stop != STOP_NONE || item.fatal != null || item.restartSingle || slot >= item.conns) return;
                // end is reread on every pass because pick may shrink it while this read is in
                // progress.
                long last = segment.end;
                if (last >= 0 && segment.pos > last) { segment.finished = true; return; }
                networkGuard(item);
                // The read is capped so it never writes past the segment's current end.
                int want = last >= 0 ? (int) Math.min(buf.length, last - segment.pos + 1) : buf.length;
                int read;
                try { read = in.read(buf, 0, want); }
                catch (SocketTimeoutException waiting) {
                    if (item.stop != STOP_NONE) return;
                    // A read timeout is retried unless the whole item has made no progress for 20
                    // s.
                    if (System.currentTimeMillis() - item.lastProgress > 20000) throw waiting;
                    continue;
                }
                // End of stream before a known end is an error; with an unknown end it finishes
                // the segment.
                if (read < 0) {
                    if (segment.end >= 0 && segment.pos <= segment.end) throw new IOException("Connection closed early");
                    segment.finished = true; return;
                }
                networkGuard(item);
                // The stop check, write, pos advance and done update form one step under lock, as
                // stopNow relies on.
                synchronized (item.lock) { if (item.stop != STOP_NONE) return; raf.write(buf, 0, read); segment.pos += read; item.done.addAndGet(read); }
                item.lastProgress = System.currentTimeMillis();
                // The first write after a retry restores DOWNLOADING and clears the error.
                if (first) { first = false; if (item.status == RETRYING) { item.status = DOWNLOADING; item.error = ""; env.changed(item); } }
                long segmentLimit = item.limitKBs > 0 ? item.limitKBs * 1024L : 0;
                // Charge the limiters for this read, accounting for prefix bytes
                // that were already read once while sniffing.
                int charged = DownloadReliability.charge(read, inspect);
                // Example: inspect 65536 after a read of 65536 leaves 0, so later reads are
                // charged in full.
                inspect = Math.max(0, inspect - read);
                long wait = Math.max(item.lim.reserve(charged, segmentLimit), GLOBAL.reserve(charged, globalLimitBps));
                // An interrupt ends the segment; its pos stays for a later resume.
                if (wait > 5_000_000L) try { Thread.sleep(wait / 1_000_000L); } catch (InterruptedException e) { return; }
                if (segment.end >= 0 && segment.pos > segment.end) { segment.finished = true; return; }
            }
        } finally { if (c != null) { item.sockets.remove(c); try { c.disconnect(); } catch (Exception ignored) {} } }
    }

    /**
     * next is the earliest time the next bytes may go, and reserve returns the nanoseconds to
     * wait. Example: 65536 bytes at 1,048,576 B/s reserves 62,500,000 ns (62.5 ms). A rate of 0 or
     * less disables pacing and resets the schedule.
     */
    public static class Limiter {
        private long next;
        public synchronized long reserve(int bytes, long bps) { if (bps <= 0) { next = 0; return 0; } long now = System.nanoTime(); long start = Math.max(now, next); next = start + bytes * 1_000_000_000L / bps; return Math.max(0, start - now); }
    }

    /**
     * Shared by all downloads and charged alongside each item's own limiter; a value of 0 disables
     * the global limit.
     */
    public static volatile long globalLimitBps; public static final Limiter GLOBAL = new Limiter();
}
