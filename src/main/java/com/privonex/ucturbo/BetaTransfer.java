/*
 * Downloads an update APK into update.part inside a canonical storage directory and resumes from
 * the partial file's length. download loads release.json through load, compares it with the fresh
 * release from fetch, and on a fresh start probes one byte to capture the ETag before save writes
 * the metadata. It then appends the rest with one ranged request and passes the file to
 * release.verify. open stores each connection in the shared connection field, and every caller
 * clears it; pause disconnects that connection, and check runs between steps so a pause or
 * disabled policy aborts with the partial file left in place.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Size-capped, resumable update transfer. Resume requires the saved release
 * identity to match the fresh one; release.json is persisted only after a
 * one-byte probe of the APK. The saved validator must be a strong ETag sent as
 * If-Range: every resumed 206 must carry that exact validator, a matching
 * Content-Range, the expected length and identity encoding.
 */
class BetaTransfer {
  final File root;
  final File state;
  final File part;

  volatile HttpURLConnection connection;
  volatile boolean stopped;

  BetaTransfer(File root) throws IOException {
    this.root = root.getCanonicalFile();
    if (!this.root.isDirectory() && !this.root.mkdirs()) {
      throw new IOException("Update storage unavailable");
    }
    state = new File(this.root, "release.json");
    part = new File(this.root, "update.part");
  }

  /**
   * Throws as soon as the next chunk would exceed limit; comparing n with limit - out.size()
   * avoids integer overflow. With limit 262144 and 262000 bytes already read, a 4096-byte chunk
   * exceeds the remaining 144 bytes and fails.
   */
  static byte[] readBounded(InputStream in, int limit) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    int n;
    while ((n = in.read(buf)) != -1) {
      if (n > limit - out.size()) {
        throw new IOException("Update metadata too large");
      }
      out.write(buf, 0, n);
    }
    return out.toByteArray();
  }

  void check() throws IOException {
    if (!UpdateChannelPolicy.publicBeta()) {
      throw new IOException("Public beta updates disabled");
    }
    if (stopped) {
      throw new IOException("Paused. Saved progress kept.");
    }
  }

  /**
   * pause does not wait for the disconnect; the download loop then fails on its next read or sees
   * stopped at its next check.
   */
  void pause() {
    stopped = true;
    HttpURLConnection c = connection;
    if (c != null) {
      new Thread(c::disconnect, "beta-update-pause").start();
    }
  }

  HttpURLConnection open(String url, String range, String ifRange)
      throws Exception {
    // Checking before and after setup aborts a request when a pause arrives while the connection
    // is being configured.
    check();
    BetaRelease.allowed(url);
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    connection = c;
    // A redirect comes back as a 3xx status, which fetch and range reject, so only the URL passed
    // to BetaRelease.allowed is contacted.
    c.setInstanceFollowRedirects(false);
    c.setConnectTimeout(8000);
    c.setReadTimeout(10000);
    c.setUseCaches(false);
    // Ask for uncompressed bodies.
    c.setRequestProperty("Accept-Encoding", "identity");
    if (range != null) {
      c.setRequestProperty("Range", range);
    }
    // An empty validator counts as absent, so the fresh-start probe sends no If-Range.
    if (ifRange != null && !ifRange.isEmpty()) {
      c.setRequestProperty("If-Range", ifRange);
    }
    check();
    return c;
  }

  BetaRelease fetch() throws Exception {
    HttpURLConnection c = null;
    try {
      c = open("https://updates.example/release.json", null, null);
      // Any status but 200, including redirects, fails; the body is capped at 256 KiB.
      if (c.getResponseCode() != 200) {
        throw new IOException("Could not read beta release information");
      }
      try (InputStream in = c.getInputStream()) {
        return new BetaRelease(new JSONObject(new String(
            readBounded(in, 262144), "UTF-8")));
      }
    } finally {
      if (c != null) {
        c.disconnect();
      }
      connection = null;
    }
  }

  /**
   * Returns null only when there is neither metadata nor a non-empty partial file, so orphaned
   * progress is never silently restarted.
   */
  JSONObject load() throws Exception {
    if (!state.exists()) {
      if (part.exists() && part.length() > 0) {
        throw new IOException("Saved update metadata unavailable. Partial file kept; no automatic restart.");
      }
      return null;
    }
    try (InputStream in = new FileInputStream(state)) {
      return new JSONObject(new String(readBounded(in, 262144), "UTF-8"));
    }
  }

  void save(BetaRelease release, String tag) throws Exception {
    // The ETag is stored alongside the release JSON, and download reads it back as the If-Range
    // validator.
    JSONObject json = release.json().put("etag", tag);
    File tmp = new File(root, "release.tmp");
    // Data is synced in release.tmp before the rename, so this method never leaves a half-written
    // release.json.
    try (FileOutputStream out = new FileOutputStream(tmp)) {
      out.write(json.toString().getBytes("UTF-8"));
      out.getFD().sync();
    }
    if (!tmp.renameTo(state)) {
      throw new IOException("Could not save update resume metadata");
    }
  }

  static String tag(HttpURLConnection c) throws IOException {
    String v = c.getHeaderField("ETag");
    // Only a quoted strong ETag without CR or LF passes; a weak W/"abc" fails because of its
    // prefix.
    if (v == null || !v.matches("\"[^\"\\r\\n]*\"")) {
      throw new IOException("Site has no strong resume validator. Download paused without removing progress.");
    }
    return v;
  }

  static void range(HttpURLConnection c, long start, long end, long total)
      throws IOException {
    // Resuming at offset 1000 of a 5000-byte file expects status 206, Content-Range "bytes
    // 1000-4999/5000" and Content-Length 4000.
    if (c.getResponseCode() != 206) {
      throw new IOException("Site did not honor resume range. Saved progress kept; no automatic restart.");
    }
    Matcher m = Pattern.compile("bytes ([0-9]+)-([0-9]+)/([0-9]+)").matcher(
        String.valueOf(c.getHeaderField("Content-Range")));
    try {
      if (!m.matches() || Long.parseLong(m.group(1)) != start
          || Long.parseLong(m.group(2)) != end
          || Long.parseLong(m.group(3)) != total
          || c.getContentLengthLong() != end - start + 1) {
        throw new IOException("Update range or size mismatch. Saved progress kept.");
      }
    } catch (NumberFormatException e) {
      // Digits too long for a long end up here.
      throw new IOException("Invalid update range");
    }
    String encoding = c.getContentEncoding();
    if (encoding != null && !"identity".equalsIgnoreCase(encoding)) {
      throw new IOException("Compressed update refused");
    }
  }

  void download(BetaRelease release, Progress progress) throws Exception {
    JSONObject saved = load();
    long offset = part.exists() ? part.length() : 0;
    String etag = "";
    if (saved != null) {
      BetaRelease previous = new BetaRelease(saved);
      // With no progress, a different release proceeds with an empty etag, and the probe later
      // overwrites the metadata.
      if (!BetaRelease.same(previous, release) && offset > 0) {
        throw new IOException("A different update is partially saved. Finish it first; its progress was kept.");
      }
      if (BetaRelease.same(previous, release)) {
        etag = saved.optString("etag", "");
      }
    }
    if (offset > release.size) {
      throw new IOException("Saved update is larger than expected. Kept; installation blocked.");
    }
    // A complete file skips the network and is only verified.
    if (offset == release.size) {
      release.verify(part);
      return;
    }
    if (offset > 0 && !etag.matches("\"[^\"\\r\\n]*\"")) {
      throw new IOException("Saved resume validator unavailable. Partial file kept.");
    }
    // The probe must return exactly one byte and a strong ETag; metadata is saved before any byte
    // reaches update.part, so every later resume has a validator.
    if (offset == 0) {
      HttpURLConnection c = null;
      try {
        c = open(release.url, "bytes=0-0", null);
        range(c, 0, 0, release.size);
        etag = tag(c);
        try (InputStream in = c.getInputStream()) {
          if (in.read() < 0 || in.read() != -1) {
            throw new IOException("Invalid update probe");
          }
        }
      } finally {
        if (c != null) {
          c.disconnect();
        }
        connection = null;
      }
      save(release, etag);
    }
    check();
    HttpURLConnection c = null;
    try {
      // If the entity changed, If-Range makes the server send 200, which range rejects; the ETag
      // comparison also catches a 206 that reports another validator.
      c = open(release.url, "bytes=" + offset + "-" + (release.size - 1), etag);
      range(c, offset, release.size - 1, release.size);
      if (!etag.equals(tag(c))) {
        throw new IOException("Update changed on the server. Saved progress kept.");
      }
      try (InputStream in = c.getInputStream();
          RandomAccessFile out = new RandomAccessFile(part, "rw")) {
        // Catches a change in the file's length between the earlier length read and this open.
        if (out.length() != offset) {
          throw new IOException("Saved update changed");
        }
        out.seek(offset);
        byte[] buf = new byte[65536];
        try {
          long lastUi = 0;
          while (offset < release.size) {
            check();
            // Reads are capped at the remaining bytes so the file never grows past the release
            // size.
            int n = in.read(buf, 0, (int) Math.min(buf.length, release.size - offset));
            if (n < 0) {
              throw new IOException("Connection ended. Resume keeps saved progress.");
            } else if (n == 0) {
              continue;
            }
            check();
            // Keep a 16 MiB free-space margin.
            if (root.getUsableSpace() < n + (16L << 20)) {
              throw new IOException("Not enough storage. Saved update progress kept.");
            }
            out.write(buf, 0, n);
            offset += n;
            long now = System.currentTimeMillis();
            // Progress updates are limited to one every 200 ms; the final call after verification
            // reports completion.
            if (now - lastUi > 200) {
              progress.update(offset, release.size);
              lastUi = now;
            }
          }
          // Once the declared size is reached, the stream must end.
          if (in.read() != -1) {
            throw new IOException("Update exceeded declared size");
          }
        } catch (Throwable e) {
          // Flush what was written so a later resume can continue from it.
          out.getFD().sync();
          throw e;
        }
        out.getFD().sync();
      }
    } finally {
      if (c != null) {
        c.disconnect();
      }
      connection = null;
    }
    // A pause after the last byte skips verification and leaves the complete file for a later
    // verify.
    check();
    release.verify(part);
    progress.update(release.size, release.size);
  }

  interface Progress {
    void update(long done, long total);
  }
}
