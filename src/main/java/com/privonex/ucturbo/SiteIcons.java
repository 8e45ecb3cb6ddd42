/*
 * Fetches, caches and shows small site icons keyed by HTTPS origin. bind() tags a view slot and
 * queues load() on the single worker thread, which tries the in-memory LRU, then a hashed PNG on
 * disk, then the network (favicon.ico first, then icons found in the page head) under one
 * 12-second budget. The result is posted to the main thread and shown only if the slot still
 * carries that origin and clear() has not run since. remember() and save() feed both caches.
 * Within this class, every map access runs inside worker tasks.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class SiteIcons {
  /**
   * One thread runs loads, saves and clears in submission order, so each task's epoch check and
   * map update happen in the order they were queued.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();
  final Handler ui = new Handler(Looper.getMainLooper());
  final File dir;
  // Access-ordered LRU of decoded icons, keyed by origin.
  final Map<String, Bitmap> memory = new LinkedHashMap<String, Bitmap>(64, .75f, true) { @Override protected boolean removeEldestEntry(Map.Entry<String, Bitmap> e) { return size() > 64; } };
  // Last fetch attempt per origin, used to throttle retries.
  final Map<String, Long> retry = new HashMap<>();
  // Bumped by clear() so that pending loads and saves started earlier are dropped.
  volatile long epoch;
  SiteIcons(Context c) { dir = new File(c.getFilesDir(), "site-icons"); dir.mkdirs(); }
  static String origin(String url) {
    try {
      URI u = new URI(url);
      String host = RequestClassifier.domain(u.getHost());
      return "https".equalsIgnoreCase(u.getScheme()) && !host.isEmpty() && u.getUserInfo() == null
          ? "https://" + host + (u.getPort() > 0 ? ":" + u.getPort() : "") : "";
    } catch (Exception e) { return ""; }
  }
  /**
   * The name is the hex SHA-256 of the origin, always 64 characters plus ".png", so any host and
   * port maps to a fixed-length file name. The "& 255" makes a byte of -1 print as "ff" rather
   * than a sign-extended value.
   */
  File file(String origin) {
    try {
      byte[] k = MessageDigest.getInstance("SHA-256").digest(origin.getBytes("UTF-8"));
      StringBuilder s = new StringBuilder();
      for (byte b : k) s.append(String.format(Locale.ROOT, "%02x", b & 255));
      return new File(dir, s + ".png");
    } catch (Exception e) { throw new IllegalStateException(e); }
  }
  void bind(FrameLayout slot, String siteUrl) {
    String origin = origin(siteUrl); if (origin.isEmpty()) return;
    // The epoch is captured now and the origin stored as the tag, so a late result for a recycled
    // or cleared slot is dropped. The weak reference keeps the queued task from holding the view.
    slot.setTag(origin); WeakReference<FrameLayout> ref = new WeakReference<>(slot); long g = epoch;
    worker.execute(() -> {
      if (g != epoch) return; Bitmap icon = load(origin); if (icon == null) return;
      ui.post(() -> { FrameLayout target = ref.get(); if (g != epoch || target == null || !origin.equals(target.getTag())) return;
        ImageView v = new ImageView(target.getContext()); v.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // 6 dp of padding: at density 2 this is 12 px on each side.
        int p = (int) (6 * target.getResources().getDisplayMetrics().density); v.setPadding(p, p, p, p);
        v.setImageBitmap(icon); v.setContentDescription(target.getContentDescription());
        target.removeAllViews(); target.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); });
    });
  }
  /**
   * The epoch is bumped at once on the caller's thread, so tasks already queued see the mismatch.
   * The wipe itself is queued behind them on the worker.
   */
  void clear() { epoch++; worker.execute(() -> { memory.clear(); retry.clear(); File[] files = dir.listFiles(); if (files != null) for (File f : files) f.delete(); }); }
  Bitmap load(String origin) {
    Bitmap mem = memory.get(origin); if (mem != null) return mem;
    File f = file(origin);
    // A disk hit is capped at 256 KiB and promoted to memory. A file that fails to decode is
    // deleted so it is not read again, and any error falls through to the network.
    if (f.exists()) try { byte[] b = read(new FileInputStream(f), 256 * 1024); Bitmap cached = decode(b); if (cached != null) { memory.put(origin, cached); return cached; } f.delete(); } catch (Exception ignored) {}
    // Allows one network attempt per origin per hour (3,600,000 ms). The time is recorded before
    // fetching, so failures are throttled too. The map is emptied wholesale once it passes 256
    // entries.
    long now = System.currentTimeMillis(); Long last = retry.get(origin); if (last != null && now - last < 3_600_000) return null;
    if (retry.size() > 256) retry.clear(); retry.put(origin, now);
    // One 12-second budget is shared by every request below, not set per request.
    long deadline = System.nanoTime() + 12_000_000_000L;
    Bitmap icon = fetchIcon(origin + "/favicon.ico", deadline);
    // Fall back to icons declared in the page head.
    if (icon == null && System.nanoTime() < deadline)
      for (String src : IconDiscovery.find(origin, fetchHead(origin + "/", deadline))) { if (System.nanoTime() >= deadline) break; icon = fetchIcon(src, deadline); if (icon != null) break; }
    if (icon != null) save(origin, icon);
    return icon;
  }
  /**
   * Returns the time left in milliseconds, capped at 4000, and throws once the budget is used up.
   * With 9.5 s left this gives 4000; with 1.2 s left it gives 1200.
   */
  static int remaining(long deadline) throws IOException { long ms = (deadline - System.nanoTime()) / 1_000_000; if (ms <= 0) throw new IOException("Icon deadline"); return (int) Math.min(4000, ms); }
  /**
   * Redirects are not followed, so a 3xx response fails the 200 check in both fetchers.
   */
  HttpURLConnection connect(String url, long deadline) throws IOException { HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(remaining(deadline)); c.setReadTimeout(remaining(deadline)); c.setRequestProperty("Accept", "image/*"); return c; }
  Bitmap fetchIcon(String url, long deadline) {
    HttpURLConnection c = null;
    try {
      c = connect(url, deadline);
      // An unknown length (-1) passes here, and readNetwork then enforces the same cap while
      // reading.
      if (c.getResponseCode() != 200 || c.getContentLengthLong() > 256 * 1024) return null;
      // A missing content type is accepted. Only text or HTML types are rejected.
      String t = c.getContentType(); if (t != null && (t.toLowerCase(Locale.ROOT).contains("text/") || t.toLowerCase(Locale.ROOT).contains("html"))) return null;
      try (InputStream in = c.getInputStream()) { return decode(readNetwork(in, 256 * 1024, c, deadline)); }
    } catch (Exception ignored) { return null; } finally { if (c != null) c.disconnect(); }
  }
  String fetchHead(String url, long deadline) {
    HttpURLConnection c = null;
    try {
      c = connect(url, deadline); c.setRequestProperty("Accept", "text/html");
      if (c.getResponseCode() != 200) return ""; String t = c.getContentType();
      if (t == null || !t.toLowerCase(Locale.ROOT).contains("text/html")) return "";
      // Read at most 128 KiB, stopping as soon as the head section has ended.
      try (InputStream in = c.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        // The read timeout is reset before each read, and the check after the read aborts if the
        // budget ran out while waiting. The whole buffer is decoded on each pass so that "</head"
        // is found case-insensitively.
        byte[] b = new byte[4096]; while (out.size() < 128 * 1024) { c.setReadTimeout(remaining(deadline)); int n = in.read(b, 0, Math.min(b.length, 128 * 1024 - out.size())); remaining(deadline); if (n == -1) break; out.write(b, 0, n); String doc = out.toString("UTF-8"); if (doc.toLowerCase(Locale.ROOT).contains("</head")) return doc; }
        return out.toString("UTF-8");
      }
    } catch (Exception ignored) { return ""; } finally { if (c != null) c.disconnect(); }
  }
  static byte[] readNetwork(InputStream in, int max, HttpURLConnection c, long deadline) throws IOException {
    try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] b = new byte[4096]; int t = 0, n;
      while (true) {
        // The same per-read timeout and deadline check as in fetchHead, with the byte cap counted
        // before writing.
        c.setReadTimeout(remaining(deadline)); n = in.read(b); remaining(deadline); if (n == -1) return out.toByteArray();
        t += n; if (t > max) throw new IOException("icon too large"); out.write(b, 0, n);
      }
    }
  }
  static byte[] read(InputStream in, int max) throws IOException { try (InputStream input = in; ByteArrayOutputStream out = new ByteArrayOutputStream()) { byte[] b = new byte[4096]; int t = 0, n; while ((n = input.read(b)) != -1) { t += n; if (t > max) throw new IOException("icon too large"); out.write(b, 0, n); } return out.toByteArray(); } }
  static Bitmap decode(byte[] data) {
    // The bounds-only pass rejects undecodable data (width stays below 1) and anything over 4096
    // px before any pixels are allocated.
    BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true; BitmapFactory.decodeByteArray(data, 0, data.length, o);
    if (o.outWidth < 1 || o.outHeight < 1 || o.outWidth > 4096 || o.outHeight > 4096) return null;
    // Downsample by powers of two until both sides fit in 128 px.
    o.inJustDecodeBounds = false; o.inSampleSize = 1;
    while (o.outWidth / o.inSampleSize > 128 || o.outHeight / o.inSampleSize > 128) o.inSampleSize *= 2;
    // For example, 1000x500 takes sample sizes 1, 2, 4 and stops at 8, because 1000/8 = 125 and
    // 500/8 = 62.
    return BitmapFactory.decodeByteArray(data, 0, data.length, o);
  }
  void remember(String url, Bitmap icon) {
    String origin = origin(url); if (origin.isEmpty() || icon == null || icon.isRecycled() || icon.getWidth() < 1 || icon.getHeight() < 1 || icon.getWidth() > 4096 || icon.getHeight() > 4096) return;
    // The longer side is capped at 128, keeping the aspect ratio. Scaling runs on the caller's
    // thread and the write runs on the worker.
    float s = Math.min(1f, 128f / Math.max(icon.getWidth(), icon.getHeight()));
    // For example, 300x150 gives s = 128/300 and yields 128x64. A 64x32 icon has s = 1 and keeps
    // its size.
    Bitmap bounded = Bitmap.createScaledBitmap(icon, Math.max(1, Math.round(icon.getWidth() * s)), Math.max(1, Math.round(icon.getHeight() * s)), true); long g = epoch;
    worker.execute(() -> { if (g == epoch) save(origin, bounded); });
  }
  void save(String origin, Bitmap icon) {
    // Memory is updated first. The PNG goes to a ".new" file and is synced, then renamed, so the
    // final name never holds a partial write.
    memory.put(origin, icon); File f = file(origin), tmp = new File(f + ".new");
    try {
      try (FileOutputStream out = new FileOutputStream(tmp)) { if (!icon.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException(); out.getFD().sync(); }
      // If the rename fails, the temp file is removed and only the in-memory copy remains.
      if (!tmp.renameTo(f)) tmp.delete();
      // Keep only the 128 most recently written icons on disk.
      File[] files = dir.listFiles((d, n) -> n.endsWith(".png")); if (files != null && files.length > 128) { Arrays.sort(files, Comparator.comparingLong(File::lastModified)); for (int i=0;i<files.length-128;i++) files[i].delete(); }
    } catch (Exception ignored) { tmp.delete(); }
  }
}
