/*
 * Opens one HTTP or HTTPS media response at a time, following redirects by hand, and then serves
 * its body through read while counting down the bytes still owed. open starts by calling close, so
 * connection, input, finalUrl, remaining, responseCode and responseHeaders only ever describe the
 * latest request, and close puts them back to their idle values. On each hop the request headers
 * are rebuilt from the constructor defaults overlaid with the per-call headers. Once any redirect
 * has changed origin, cookies, credentials and Referer are dropped. The final response is checked
 * for status, encoding, length and Content-Range against the requested window, and bytes are
 * skipped locally when a server ignores Range.
 */
package com.privonex.ucturbo;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PlayerHttpCore {
    /**
     * Returns the Cookie header value for a URL; a null result, or a null Cookies instance, leads
     * to an empty Cookie header being sent.
     */
    interface Cookies { String get(String url); }
    final Cookies cookies;
    final boolean privateSource;
    final String userAgent;
    final Map<String, String> defaults;
    HttpURLConnection connection;
    InputStream input;
    URL finalUrl;
    /**
     * Bytes read may still deliver, or -1 when the length is unknown; 0 makes read report end of
     * stream.
     */
    long remaining = -1;
    int responseCode = -1;
    Map<String, List<String>> responseHeaders = Collections.emptyMap();
    PlayerHttpCore(Cookies cookies, boolean privateSource, String userAgent, Map<String, String> defaultHeaders) {
        this.cookies = cookies; this.privateSource = privateSource; this.userAgent = userAgent;
        // Copied, so later changes to the caller's map do not alter requests.
        defaults = new HashMap<>(defaultHeaders);
    }
    static String origin(URL url) {
        int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
        return url.getProtocol().toLowerCase(Locale.US) + "://" + url.getHost().toLowerCase(Locale.US) + ":" + port;
    }
    /**
     * Applied to the first URL and to every redirect target, so only http and https URLs without
     * user-info are fetched.
     */
    static boolean http(URL url) {
        return ("http".equalsIgnoreCase(url.getProtocol()) || "https".equalsIgnoreCase(url.getProtocol()))
                && url.getUserInfo() == null;
    }
    /**
     * Returns the byte count read will deliver, -1 when unknown, or 0 for HEAD and for a range
     * that starts exactly at the end; offset must be at least 0, and requestedLength -1 means "to
     * the end".
     */
    long open(String uri, String method, byte[] body, long offset, long requestedLength,
              Map<String, String> requestHeaders) throws IOException {
        close();
        boolean audius = AudiusCatalog.isStream(uri);
        if (audius) {
            // The track id is the third path segment of the stream URL.
            try { AudiusCatalog.refresh(new URI(uri).getPath().split("/")[3]); }
            catch (Exception e) { throw new IOException("Audius track access could not be confirmed", e); }
        }
        // With a process-wide CookieHandler installed, HttpURLConnection would add and store
        // cookies itself, bypassing the per-request cookie rules below.
        if (CookieHandler.getDefault() != null) throw new IOException("Ambient cookie handler is unsupported for isolated media transport");
        if (offset < 0 || requestedLength < -1) throw new IOException("Invalid media range");
        URL current = new URL(uri);
        boolean crossOrigin = false;
        int redirects = 0;
        String currentMethod = method;
        byte[] currentBody = body;
        try {
            while (true) {
                if (!http(current)) throw new IOException("Unsupported media URL");
                connection = (HttpURLConnection) current.openConnection();
                // Redirects are followed manually so each Location can be checked for scheme,
                // downgrade and origin change before it is requested.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(20000);
                connection.setUseCaches(false);
                connection.setRequestMethod(currentMethod);
                Map<String, String> headers = new HashMap<>(defaults);
                // Per-call headers replace defaults with the identical key; keys differing only in
                // case both survive the merge, and both go through the filters below.
                headers.putAll(requestHeaders);
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    String name = e.getKey();
                    // These headers are skipped here because the code sets its own values for them
                    // below.
                    if (name.equalsIgnoreCase("Cookie") || name.equalsIgnoreCase("Cookie2")
                            || name.equalsIgnoreCase("Host") || name.equalsIgnoreCase("Range")
                            || name.equalsIgnoreCase("Accept-Encoding") || name.equalsIgnoreCase("Content-Length")) continue;
                    if (crossOrigin && (name.equalsIgnoreCase("Authorization") || name.equalsIgnoreCase("Proxy-Authorization")
                            || name.equalsIgnoreCase("Referer"))) continue;
                    connection.setRequestProperty(name, e.getValue());
                }
                if (!userAgent.isEmpty()) connection.setRequestProperty("User-Agent", userAgent);
                // Identity encoding keeps byte offsets and Content-Length in terms of raw media
                // bytes; a compressed reply is rejected further down.
                connection.setRequestProperty("Accept-Encoding", "identity");
                // Cookies are looked up only for non-private, non-Audius requests that have not
                // crossed origins.
                String cookie = !privateSource && !audius && !crossOrigin && cookies != null ? cookies.get(current.toString()) : null;
                connection.setRequestProperty("Cookie", cookie == null ? "" : cookie);
                // Offset 100 with length 50 sends "bytes=100-149", offset 100 with length -1 sends
                // "bytes=100-", and offset 0 with length -1 sends no Range at all.
                if (offset > 0 || requestedLength != -1) {
                    if (requestedLength == 0) throw new IOException("Empty explicit range");
                    // Keeps offset + requestedLength - 1 within long range before it is formatted.
                    if (requestedLength != -1 && offset > Long.MAX_VALUE - requestedLength) throw new IOException("Range overflow");
                    connection.setRequestProperty("Range", "bytes=" + offset + "-"
                            + (requestedLength == -1 ? "" : Long.toString(offset + requestedLength - 1)));
                }
                // A body is written only for POST with a non-empty body; fixed-length streaming
                // makes the connection send the matching Content-Length.
                if (currentBody != null && currentBody.length > 0 && currentMethod.equals("POST")) {
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(currentBody.length);
                    try (OutputStream os = connection.getOutputStream()) { os.write(currentBody); }
                }
                // getResponseCode sends the request and waits for the status line.
                responseCode = connection.getResponseCode();
                responseHeaders = connection.getHeaderFields();
                if (responseCode == 301 || responseCode == 302 || responseCode == 303 || responseCode == 307 || responseCode == 308) {
                    String next = connection.getHeaderField("Location");
                    if (next == null) throw new IOException("Missing media redirect location");
                    // Resolves a relative Location against the URL that produced it.
                    URL nextUrl = new URL(current, next);
                    if (!http(nextUrl)) throw new IOException("Unsupported media redirect");
                    // hasCookie and hasAuth only pick the wording of the downgrade error.
                    boolean hasCookie = cookie != null && !cookie.isEmpty();
                    boolean hasAuth = false;
                    for (String name : headers.keySet()) {
                        if ((name.equalsIgnoreCase("Authorization") || name.equalsIgnoreCase("Proxy-Authorization")) && !crossOrigin) hasAuth = true;
                    }
                    if (current.getProtocol().equalsIgnoreCase("https") && nextUrl.getProtocol().equalsIgnoreCase("http"))
                        throw new IOException(hasCookie || hasAuth ? "Credential-bearing HTTPS downgrade blocked" : "HTTPS downgrade blocked");
                    // crossOrigin is never reset, so headers stripped after one cross-origin hop
                    // stay stripped for the rest of the chain.
                    if (!origin(current).equals(origin(nextUrl))) crossOrigin = true;
                    // 307 and 308 replay the method and body, so a body-carrying request is not
                    // replayed to another origin.
                    if (!origin(current).equals(origin(nextUrl)) && currentBody != null && currentBody.length > 0
                            && (responseCode == 307 || responseCode == 308)) throw new IOException("Cross-origin media POST redirect blocked");
                    // 303 turns any method into GET, and 301 or 302 turns POST into GET, dropping
                    // the body in both cases.
                    if (responseCode == 303 || ((responseCode == 301 || responseCode == 302) && currentMethod.equals("POST"))) {
                        currentMethod = "GET";
                        currentBody = null;
                    }
                    // Up to ten redirects are followed; the eleventh throws.
                    if (++redirects > 10) throw new IOException("Too many media redirects");
                    connection.disconnect();
                    connection = null;
                    current = nextUrl;
                    continue;
                }
                finalUrl = current;
                break;
            }
            if (responseCode == 416) {
                String cr = connection.getHeaderField("Content-Range");
                if (cr != null && cr.equals("bytes */" + offset)) { remaining = 0; return 0; }
            }
            // Any other 416 and every non-2xx status fails here.
            if (responseCode < 200 || responseCode > 299) throw new IOException("Media HTTP " + responseCode);
            // Checks the method after redirects, which may have changed it to GET.
            if (currentMethod.equals("HEAD")) { remaining = 0; return 0; }
            String encoding = connection.getHeaderField("Content-Encoding");
            if (encoding != null && !encoding.equalsIgnoreCase("identity"))
                throw new IOException("Unexpected encoded media response");
            String contentLength = connection.getHeaderField("Content-Length");
            long actualLength;
            if (contentLength != null) {
                try { actualLength = Long.parseLong(contentLength); if (actualLength < 0) throw new NumberFormatException(); }
                catch (NumberFormatException e) { throw new IOException("Invalid media length"); }
            } else {
                actualLength = -1;
            }
            // "bytes 100-149/1000" gives cs 100, ce 149 and a length of 50; the start must equal
            // offset, the end must lie before the total, and ce must be below Long.MAX_VALUE so ce
            // - cs + 1 cannot overflow.
            if (responseCode == 206) {
                String rv = connection.getHeaderField("Content-Range");
                Matcher m = Pattern.compile("bytes ([0-9]+)-([0-9]+)/(?:([0-9]+)|\\*)")
                        .matcher(rv == null ? "" :rv);
                if (!m.matches()) throw new IOException("Invalid media Content-Range");
                long cs, ce, total;
                try {
                    cs = Long.parseLong(m.group(1));
                    ce = Long.parseLong(m.group(2));
                    total = m.group(3) == null ? -1 : Long.parseLong(m.group(3));
                } catch (NumberFormatException e) { throw new IOException("Invalid media range numbers"); }
                if (cs != offset || ce < cs || ce == Long.MAX_VALUE || (total != -1 && ce >= total))
                    throw new IOException("Mismatched media range");
                long rangeLength = ce - cs + 1;
                // When both are present, Content-Length must agree with the range length.
                if (actualLength != -1 && actualLength != rangeLength)
                    throw new IOException("Media range length mismatch");
                actualLength = rangeLength;
            }
            input = connection.getInputStream();
            // A 200 reply to a request with offset > 0 means the server sent the whole body, so
            // the first offset bytes are read and discarded in chunks of up to 8 KB.
            if (responseCode == 200 && offset > 0) {
                byte[] skip = new byte[8192];
                long skipped = offset;
                while (skipped > 0) {
                    int r = input.read(skip, 0, (int) Math.min(skip.length, skipped));
                    if (r == -1) throw new EOFException("Media seek exceeds response");
                    skipped -= r;
                }
                if (actualLength != -1) {
                    if (actualLength < offset) throw new EOFException("Media seek exceeds length");
                    // With Content-Length 1000 and offset 300, 700 bytes remain.
                    actualLength -= offset;
                }
            }
            // An explicit length caps what read returns, even when the server sends more.
            remaining = requestedLength == -1 ? actualLength : requestedLength;
            if (requestedLength != -1 && actualLength != -1 && actualLength < requestedLength)
                throw new EOFException("Media response shorter than requested range");
            return remaining;
        } catch (IOException | RuntimeException e) {
            // Any failure releases the connection and resets state before rethrowing.
            close(); throw e;
        }
    }
    int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0) return 0;
        if (remaining == 0) return -1;
        if (input == null) throw new IOException("Media stream not open");
        // Math.min with the int length keeps the cast within int range; with an unknown length the
        // caller's length is used unchanged.
        int limit = remaining == -1 ? length : (int) Math.min(length, remaining);
        int r = input.read(buffer, offset, limit);
        if (r == -1) {
            // An early end of stream fails when more bytes are owed; with an unknown length it is
            // passed on as a normal end.
            if (remaining > 0) throw new EOFException("Truncated media response");
            return -1;
        }
        if (remaining != -1) remaining -= r;
        return r;
    }
    void close() throws IOException {
        // The finally block disconnects and resets state even when closing the stream throws.
        try { if (input != null) input.close(); }
        finally {
            input = null;
            if (connection != null) connection.disconnect();
            connection = null;
            remaining = -1; finalUrl = null; responseCode = -1; responseHeaders = Collections.emptyMap();
        }
    }
}
