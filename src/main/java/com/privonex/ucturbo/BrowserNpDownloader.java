/*
 * Performs the HTTP requests the NewPipe extractor asks for, but only to https YouTube hosts, with
 * no proxy, no default cookie handler and a filtered set of headers. One instance keeps its
 * counters across calls: at most 20 requests, 12582912 response bytes in total, and 30 seconds
 * from construction. check() runs before and during each request, so stop(), a closed gate or the
 * deadline ends the work at the next step. Redirects are followed by hand and only to the same
 * host.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.schabi.newpipe.extractor.downloader.Downloader;
import org.schabi.newpipe.extractor.downloader.Request;
import org.schabi.newpipe.extractor.downloader.Response;

/** Extractor downloader limited to YouTube hosts, with request, size and
 * time bounds and no ambient session state. */
final class BrowserNpDownloader extends Downloader {
  /**
   * Set by stop() and never cleared, so once stopped the downloader refuses every later request.
   */
  final AtomicBoolean stopped = new AtomicBoolean();
  final Gate gate;
  final long deadline;
  int requests;
  long bytes;
  /**
   * Holds the connection in use so that stop(), called from another thread, can disconnect it and
   * end a blocked read.
   */
  volatile HttpURLConnection active;

  interface Gate { boolean allowed(); }

  BrowserNpDownloader(Gate gate) {
    this.gate = gate;
    // The 30-second budget starts when the downloader is constructed, not at its first request.
    deadline = System.nanoTime() + 30_000_000_000L;
  }

  void stop() {
    stopped.set(true);
    HttpURLConnection connection = active;
    if (connection != null) connection.disconnect();
  }

  void check() throws IOException {
    if (stopped.get() || !gate.allowed() || System.nanoTime() >= deadline) {
      throw new IOException("Source request stopped");
    }
  }

  /**
   * Accepts only https URLs on youtube.com, its subdomains or youtubei.googleapis.com, on the
   * default or 443 port, with no user info and no fragment. The host is compared
   * case-insensitively, and every parse error or rejection becomes the same IOException.
   */
  static URL allowed(String value) throws IOException {
    try {
      URI uri = new URI(value);
      String host = uri.getHost();
      if (value == null || value.length() > 8192
          || !"https".equals(uri.getScheme()) || host == null
          || uri.getRawUserInfo() != null || uri.getFragment() != null
          || uri.getPort() != -1 && uri.getPort() != 443) {
        throw new Exception();
      }
      host = host.toLowerCase(Locale.ROOT);
      if (!host.equals("youtube.com") && !host.endsWith(".youtube.com")
          && !host.equals("youtubei.googleapis.com")) throw new Exception();
      return uri.toURL();
    } catch (Exception ignored) {
      throw new IOException("Metadata destination unsupported");
    }
  }

  static void headers(HttpURLConnection connection,
      Map<String, List<String>> headers) throws IOException {
    if (headers == null) return;
    // Name and value lengths are added up over every header value, and a request may carry at most
    // 32768 of them in total.
    int bytes = 0;
    for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
      String name = entry.getKey();
      if (name == null || !name.matches("[A-Za-z0-9-]{1,80}")
          || entry.getValue() == null) {
        throw new IOException("Unsupported headers");
      }
      String lower = name.toLowerCase(Locale.ROOT);
      // Only the single consent cookie is allowed, and only for YouTube hosts.
      if (lower.equals("cookie")
          && (connection != null && !connection.getURL().getHost().equalsIgnoreCase("youtube.com") && !connection.getURL().getHost().toLowerCase(Locale.ROOT).endsWith(".youtube.com")
              || entry.getValue().size() != 1 || !"SOCS=CAE=".equals(entry.getValue().get(0)))) {
        throw new IOException("Session cookies unsupported");
      }
      if (lower.equals("authorization") || lower.equals("proxy-authorization")
          || lower.contains("token") || lower.equals("host")) {
        throw new IOException("Session headers unsupported: " + lower);
      }
      for (String value : entry.getValue()) {
        // A CR or LF inside a value could start an extra header line, so such values are rejected.
        if (value == null || value.length() > 8192 || value.indexOf('\r') >= 0
            || value.indexOf('\n') >= 0) throw new IOException("Header limit");
        bytes += name.length() + value.length();
        if (bytes > 32768) throw new IOException("Header limit");
        connection.addRequestProperty(name, value);
      }
    }
  }

  @Override public Response execute(Request request) throws IOException {
    check();
    if (CookieHandler.getDefault() != null) {
      throw new IOException("Ambient session unsupported");
    }
    // The count goes up before the remaining checks, so requests rejected later still use up one
    // of the 20.
    if (++requests > 20) throw new IOException("Request count limit");
    String method = request.httpMethod();
    if (!Arrays.asList("GET", "HEAD", "POST").contains(method)) {
      throw new IOException("Method unsupported");
    }
    byte[] send = request.dataToSend();
    if (send != null && send.length > 1_048_576) {
      throw new IOException("Request body limit");
    }
    URL url = allowed(request.url());
    for (int redirects = 0; redirects <= 3; redirects++) {
      check();
      HttpURLConnection connection =
          (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
      active = connection;
      try {
        // The timeout is the remaining budget in milliseconds, capped at 8000 and at least 1; with
        // 2.5 s left it is 2500.
        int timeout = (int) Math.min(8000L,
            Math.max(1L, (deadline - System.nanoTime()) / 1_000_000L));
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        // Redirects are handled in this loop so that every hop passes allowed() and the same-host
        // check.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestMethod(method);
        // Asks for an uncompressed body, while a gzip response is still decoded below.
        connection.setRequestProperty("Accept-Encoding", "identity");
        headers(connection, request.headers());
        if (send != null && send.length > 0) {
          connection.setDoOutput(true);
          connection.setFixedLengthStreamingMode(send.length);
          try (OutputStream output = connection.getOutputStream()) {
            check();
            output.write(send);
          }
        }
        int code = connection.getResponseCode();
        check();
        // These codes mean access was refused or rate limited, so the downloader stops itself and
        // all later requests fail too.
        if (code == 401 || code == 403 || code == 429) {
          stop();
          throw new IOException("Source access unavailable; stopped");
        }
        if (code >= 300 && code <= 399) {
          // Only GET and HEAD are redirected, and a 3xx on the fourth attempt (redirects == 3)
          // throws, so at most three redirects are followed.
          if (redirects == 3 || !method.equals("GET") && !method.equals("HEAD")) {
            throw new IOException("Redirect unsupported");
          }
          String location = connection.getHeaderField("Location");
          if (location == null) throw new IOException("Redirect missing destination");
          // A relative Location is resolved against the current URL before it is checked.
          URL next = allowed(new URL(url, location).toString());
          if (!next.getHost().equalsIgnoreCase(url.getHost())) {
            throw new IOException("Cross-origin redirect unsupported");
          }
          url = next;
          continue;
        }
        if (code < 200 || code >= 300) {
          throw new IOException("Source HTTP unavailable");
        }
        // An unknown length (-1) passes this check, and the read loop below enforces the same
        // limit as data arrives.
        if (connection.getContentLengthLong() > 4_194_304L) {
          throw new IOException("Response body limit");
        }
        String encoding = connection.getContentEncoding();
        try (InputStream source = connection.getInputStream()) {
          InputStream input = source;
          if (encoding != null && !encoding.equalsIgnoreCase("identity")
              && !encoding.equalsIgnoreCase("gzip")) {
            throw new IOException("Encoding unsupported");
          }
          if (encoding != null && encoding.equalsIgnoreCase("gzip")) {
            input = new GZIPInputStream(input);
          }
          try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1;) {
              check();
              // Each response may hold at most 4194304 bytes after gzip decoding, and all
              // responses together at most 12582912.
              if (output.size() + read > 4_194_304
                  || (bytes += read) > 12_582_912L) {
                throw new IOException("Response body limit");
              }
              output.write(buffer, 0, read);
            }
            check();
            return new Response(code, connection.getResponseMessage(),
                connection.getHeaderFields(),
                new String(output.toByteArray(), StandardCharsets.UTF_8),
                url.toString());
          }
        }
      } finally {
        // Runs on every exit, including the continue after a redirect, so the socket is released
        // and stop() never sees a finished connection.
        connection.disconnect();
        active = null;
      }
    }
    throw new IOException("Redirect limit");
  }
}
