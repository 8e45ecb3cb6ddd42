/*
 * Fetches one web page and reduces it to a hash of its visible text plus a short title, so that
 * two checks of the same page can be compared. get() checks the URL, then follows redirects
 * itself, rechecking every hop against PageMonitorGuard. It reads the body up to a size cap,
 * decodes it with charset(), and builds the Result from hash() and title(). Every failure becomes
 * a Result whose error text names the cause rather than a thrown exception. The one shared client
 * resolves names through PageMonitorGuard.lookup and rechecks each sent request in a network
 * interceptor, so the host check applies again at connection time.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/** OkHttp fetch: bounded manual redirect walk and a streaming body cap. */
final class PageMonitorFetch {
    /**
     * Hops 0 through 5 are tried: the first request plus up to five redirects. A sixth redirect
     * leaves the loop and ends with "Too many redirects".
     */
    static final int MAX_HOPS = 5;
    /**
     * This is 2,097,152 bytes. Bytes past this are dropped, so the hash covers only the first 2
     * MiB of a larger page.
     */
    static final int MAX_BODY = 2 * 1024 * 1024;

    private static OkHttpClient client;

    /**
     * The client is built once and shared by all calls, with the lock guarding that first build.
     * Redirect following is off so that get() sees every 3xx response and applies its own checks
     * to the target.
     */
    private static synchronized OkHttpClient http() {
        if (client == null) {
            client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(20, TimeUnit.SECONDS)
                    .callTimeout(40, TimeUnit.SECONDS)
                    .followRedirects(false)
                    .followSslRedirects(false)
                    .retryOnConnectionFailure(true)
                    .dns(PageMonitorGuard::lookup)
                    .addNetworkInterceptor(c -> {
                        // This runs for each request actually sent on a connection. The thrown
                        // IOException reaches get()'s catch and comes back as the error
                        // "IOException".
                        Request r = c.request();
                        if (!ExternalUrl.web(r.url().scheme())
                            || !PageMonitorGuard.hostAllowed(r.url().host())) {
                            throw new IOException("blocked target");
                        }
                        return c.proceed(r);
                    })
                    .build();
        }
        return client;
    }

    /** Collapse whitespace so layout-only changes do not alert. */
    static String normalize(String s) {
        StringBuilder b = new StringBuilder(s.length());
        boolean pendingSpace = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || c == 0x00A0 || c == 0xFEFF) {
                pendingSpace = b.length() > 0;
                continue;
            }
            if (pendingSpace) {
                b.append(' ');
                pendingSpace = false;
            }
            b.append(c);
        }
        return b.toString();
    }

    /** Visible text, not markup. Scripts, styles and comments remove whole and whitespace collapses. */
    static String meaningful(String text) {
        // Only the first 4096 characters are sniffed for HTML markers. Text without them, such as
        // JSON or plain text, is just whitespace-normalized in full.
        String head = text.length() > 4096 ? text.substring(0, 4096) : text;
        String lower = head.toLowerCase(Locale.ROOT);
        boolean html = lower.contains("<html") || lower.contains("<!doctype html")
            || lower.contains("<body") || lower.contains("<head");
        if (!html) return normalize(text);
        // The order matters here. Comments go first so that tags inside them are not matched.
        // Script-like elements are then removed together with their content, with \1 requiring the
        // matching close tag. Remaining tags go next, and entities are decoded last so that a
        // decoded "<" is not stripped as markup: "<p>a&lt;b</p>" gives "a<b".
        String body = text
            .replaceAll("(?is)<!--.*?-->", " ")
            .replaceAll("(?is)<(script|style|noscript|template|svg)\\b.*?</\\1\\s*>", " ")
            .replaceAll("(?s)<[^>]*>", " ")
            .replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<")
            .replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'");
        return normalize(body);
    }

    /**
     * Returns the lowercase hex SHA-256 (64 characters) of the UTF-8 visible text, so markup-only
     * or spacing-only changes produce the same hash. Any failure is wrapped as
     * IllegalStateException, which get() reports by that class name.
     */
    static String hash(String text) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256")
                .digest(meaningful(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder s = new StringBuilder();
            for (byte x : d) s.append(String.format(Locale.ROOT, "%02x", x & 255));
            return s.toString();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    static String title(String html) {
        // The text is lowercased one char at a time so its length and indexes match the original,
        // letting substring() cut the original-case title at the same positions.
        StringBuilder lb = new StringBuilder(html.length());
        for (int i = 0; i < html.length(); i++) lb.append(Character.toLowerCase(html.charAt(i)));
        String lower = lb.toString();
        // "<title" also matches a tag with attributes, and the following '>' ends the start tag.
        // If the tag, its '>' or "</title>" is missing, the result is "".
        int start = lower.indexOf("<title");
        if (start < 0) return "";
        int open = lower.indexOf('>', start);
        if (open < 0) return "";
        int end = lower.indexOf("</title>", open);
        if (end < 0) return "";
        String t = normalize(html.substring(open + 1, end))
            .replace("&amp;", "&").replace("&#39;", "'").replace("&quot;", "\"");
        // The title is whitespace-collapsed, has three entities decoded, and is cut to at most 80
        // characters.
        return t.length() > 80 ? t.substring(0, 80) : t;
    }

    /**
     * Takes the charset parameter of Content-Type. If the header is missing, has no charset, or
     * any lookup throws, UTF-8 is used.
     */
    static java.nio.charset.Charset charset(ResponseBody body) {
        try {
            MediaType mt = body.contentType();
            java.nio.charset.Charset cs = mt == null
                ? null : mt.charset((java.nio.charset.Charset) null);
            return cs != null ? cs : StandardCharsets.UTF_8;
        } catch (Throwable t) { return StandardCharsets.UTF_8; }
    }

    /**
     * When ok is true, hash and title are filled and error is "". When ok is false, hash and title
     * are "" and error holds the text that PageMonitorRunPolicy.transientError matches.
     */
    static final class Result {
        final boolean ok;
        final String hash;
        final String title;
        final String error;
        Result(boolean ok, String hash, String title, String error) {
            this.ok = ok; this.hash = hash; this.title = title; this.error = error;
        }
    }

    /** Fetch one URL with our own bounded redirect walk. */
    static Result get(String url) {
        return get(url, PageMonitorRunPolicy.FETCH_MS);
    }

    static Result get(String url, long budgetMs) {
        // One deadline covers all hops and the body read. The budget is raised to at least 1 ms,
        // so 0 or a negative value still allows a start.
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(Math.max(1, budgetMs));
        if (ExternalUrl.valid(url).isEmpty())
            return new Result(false, "", "", "Not a web address");
        try {
            okhttp3.HttpUrl u = okhttp3.HttpUrl.parse(url);
            if (u == null) return new Result(false, "", "", "Not a web address");
            // Each pass checks the current URL, so a redirect target gets the same login, scheme
            // and host checks as the first address. The message only says "redirect" when hop is
            // above 0.
            for (int hop = 0; hop <= MAX_HOPS; hop++) {
                // Addresses carrying a login are refused.
                if (!u.username().isEmpty() || !u.password().isEmpty())
                    return new Result(false, "", "", "Blocked: address contains a login");
                if (!ExternalUrl.web(u.scheme()) || !PageMonitorGuard.hostAllowed(u.host()))
                    return new Result(false, "", "", hop == 0
                        ? "Blocked: local address"
                        : "Blocked: redirect to a local or non-web address");
                // The time left shrinks with each hop and becomes this call's timeout, so a slow
                // hop cannot run past the overall budget. Running out yields the exact string that
                // transientError treats as retryable.
                long remainingNs = deadline - System.nanoTime();
                if (remainingNs <= 0)
                    return new Result(false, "", "", "SocketTimeoutException");
                Request req = new Request.Builder()
                    .url(u)
                    .header("User-Agent",
                        "Mozilla/5.0 (Linux; Android) RabexBrowser-PageMonitor/1")
                    .header("Accept", "text/html,application/xhtml+xml,"
                        + "text/plain,application/json;q=0.9,*/*;q=0.5")
                    .build();
                Call call = http().newCall(req);
                call.timeout().timeout(Math.max(1, remainingNs), TimeUnit.NANOSECONDS);
                try (Response r = call.execute()) {
                    int code = r.code();
                    // Location is resolved against the current URL, so relative paths work. A
                    // missing or unparsable Location gives "Bad redirect", and an https-to-http
                    // step is refused.
                    if (code == 301 || code == 302 || code == 303
                        || code == 307 || code == 308) {
                        String loc = r.header("Location");
                        okhttp3.HttpUrl nxt = loc == null ? null : u.resolve(loc);
                        if (nxt == null) return new Result(false, "", "", "Bad redirect");
                        if (u.isHttps() && !nxt.isHttps())
                            return new Result(false, "", "", "Blocked: redirect from https to http");
                        u = nxt;
                        continue;
                    }
                    // Any other non-2xx status is reported as "HTTP <code>". For example, "HTTP
                    // 503" counts as transient in PageMonitorRunPolicy, while "HTTP 404" does not.
                    if (!r.isSuccessful())
                        return new Result(false, "", "", "HTTP " + code);
                    ResponseBody b = r.body();
                    if (b == null) return new Result(false, "", "", "Empty response");
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (java.io.InputStream in = b.byteStream()) {
                        byte[] buf = new byte[16 * 1024];
                        int n;
                        // The deadline is checked for each chunk read. Once the cap is reached the
                        // loop stops, so a larger body is truncated, not rejected. With 2,097,000
                        // bytes stored and a full 16 KiB read, room is 152, so 152 bytes are kept.
                        while ((n = in.read(buf)) != -1) {
                            if (System.nanoTime() >= deadline)
                                throw new java.net.SocketTimeoutException();
                            int room = MAX_BODY - out.size();
                            if (room <= 0) break;
                            out.write(buf, 0, Math.min(n, room));
                        }
                    }
                    String text = new String(out.toByteArray(), charset(b));
                    return new Result(true, hash(text), title(text), "");
                }
            }
            return new Result(false, "", "", "Too many redirects");
        } catch (Exception e) {
            // The error becomes the exception's simple class name, such as "UnknownHostException",
            // which transientError matches. Classes with an empty simple name, like anonymous
            // ones, fall back to "Network error".
            String n = e.getClass().getSimpleName();
            return new Result(false, "", "",
                n.isEmpty() ? "Network error" : n);
        }
    }
}
