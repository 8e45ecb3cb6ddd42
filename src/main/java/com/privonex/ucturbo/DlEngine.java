/*
 * Runs a persistent download queue: each DlCore.Item lives in a copy-on-write list, is saved as
 * JSON in the app files directory, and is restored on startup. A background HandlerThread calls
 * tick once a second, and controls call it through kick. tick stops running items that become
 * blocked, starts queued ones within the network, battery, storage and concurrency limits, updates
 * speeds, and keeps the foreground service, wake lock and notifications in step. Each started item
 * runs on a cached thread pool. When it ends, its final state is settled under the engine lock,
 * the file is moved to private, MediaStore or public storage, and the queue is saved.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.MediaStore;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Singleton download manager with a persisted queue and background execution. */
public class DlEngine implements DlCore.Env {
    /**
     * Single shared engine, created lazily by get with the application context so that no Activity
     * is held for the life of the process.
     */
    private static DlEngine inst;
    /**
     * Notification channel ids: in-progress and paused (CH), finished (CH_DONE) and failed
     * (CH_FAIL). notifyFailed creates the failed channel itself by its literal id.
     */
    static final String CH = "uct_dl";
    static final String CH_DONE = "uct_dl_done";
    static final String CH_FAIL = "uct_dl_fail";
    /**
     * Id used by the foreground-service notification. notifyAll posts the current foreground
     * item's progress under this id, so it replaces the service's own notification.
     */
    static final int NOTIF_SERVICE = 7001;
    /**
     * Folder under the public Downloads directory, used by the file-based save path below API 29;
     * PUBLIC_RELATIVE_PATH is the same place as a MediaStore relative path for API 29 and later.
     */
    static final String PUBLIC_FOLDER = "RABEX Browser";
    static final String PUBLIC_RELATIVE_PATH = "Download/RABEX Browser";
    /**
     * Synchronized so that concurrent first calls cannot build two engines, which would mean two
     * tick loops, two network callbacks and two writers of the same queue file.
     */
    public static synchronized DlEngine get(Context c) {
        if (inst == null) inst = new DlEngine(c.getApplicationContext());
        return inst;
    }


    final Context ctx;
    final SharedPreferences sp;
    /**
     * Copy-on-write, so loops over the queue see a snapshot and never throw when another thread
     * adds, removes or swaps items during the loop; clearCompleted relies on this when it removes
     * inside its loop.
     */
    final List<DlCore.Item> items = new CopyOnWriteArrayList<>();
    final DlCore core;
    final NsaMonitor nsa;
    /**
     * Unbounded cached pool: each launched item and each hash check gets its own thread, and
     * maxActive limits only the number of transfers.
     */
    final ExecutorService pool = Executors.newCachedThreadPool();
    /**
     * ui posts the listener and verify callbacks on the main thread; bg is the tick thread that
     * tick, kick and notification actions are serialized on.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    final Handler bg;
    final File store;
    /**
     * UI refresh callback, posted to the main thread on every change and after each tick that has
     * items; volatile because workers read it off the main thread.
     */
    volatile Runnable listener;
    /**
     * Set by every mutation; tick saves when it is set and more than two seconds have passed since
     * lastSave, and save clears it.
     */
    boolean dirty;
    long lastSave;
    /**
     * Time of the previous tick, used to measure the interval for speed calculation; it starts at
     * zero, so the first interval is huge and the first speed sample is near zero.
     */
    long lastTick;
    /**
     * True once the foreground service has been asked to start, so startService does not send the
     * start intent again on every tick.
     */
    boolean svcUp;
    /**
     * Active count from the previous tick; -1 before the first tick, so the first idle tick stops
     * the service only when svcUp is set.
     */
    int lastActive = -1;
    /**
     * Set by load when some downloads were interrupted by process death, for example "2 downloads
     * can be resumed"; empty otherwise.
     */
    public String resumeNote = "";
    PowerManager.WakeLock wl;

    /**
     * Order matters here: nsa and core must exist before load and the network callback use them,
     * and load must run before notifications are rebuilt, so that get(id) can find items restored
     * from disk.
     */
    DlEngine(Context c) {
        ctx = c;
        // Opens the same preference store the settings screen writes; every limit and auto-rule
        // below is read from it on each use, not cached.
        sp = c.getSharedPreferences("uct", 0);
        nsa = new NsaMonitor(this);
        core = new DlCore(this);
        store = new File(c.getFilesDir(), "dl_queue.json");
        HandlerThread t = new HandlerThread("dl-tick");
        t.start();
        bg = new Handler(t.getLooper());
        load();
        applySettings();
        try {
            // After a process restart the engine has empty notification sets, so it rebuilds them
            // from the tags of notifications still showing. A tag like "download:123" yields id
            // 123 (the prefix is nine characters), and a paused item is marked as already shown so
            // that its paused notice is not posted again.
            for (android.service.notification.StatusBarNotification n : nm().getActiveNotifications()) {
                String tg = n.getTag();
                if (tg == null || !tg.startsWith("download:")) continue;
                try {
                    long id = Long.parseLong(tg.substring(9));
                    progressNotifs.add(id);
                    DlCore.Item i = get(id);
                    if (i != null && i.status == 2) pausedShown.add(id);
                } catch (NumberFormatException ignored) {}
            }
        } catch (RuntimeException ignored) {}
        // Network changes → reset NSA evidence and resume queued work immediately.
        try {
            ((android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE))
                    .registerDefaultNetworkCallback(new android.net.ConnectivityManager.NetworkCallback() {
                        // Network last reported by the callback; the NSA evidence is cleared only
                        // when the network really changes, but kick runs on every callback, so
                        // blocked items are checked again at once.
                        android.net.Network current;
                        @Override public void onAvailable(android.net.Network network) {
                            if (!network.equals(current)) {
                                current = network;
                                nsa.clear();
                            }
                            kick();
                        }
                        @Override public void onCapabilitiesChanged(android.net.Network network,
                                                                    android.net.NetworkCapabilities networkCapabilities) {
                            if (!network.equals(current)) {
                                current = network;
                                nsa.clear();
                            }
                            kick();
                        }
                        @Override public void onLost(android.net.Network network) {
                            if (network.equals(current)) {
                                current = null;
                                nsa.clear();
                            }
                            kick();
                        }
                    });
        } catch (Throwable ignored) {}
        // One-second loop on the bg thread; it reposts itself even after an exception, so a single
        // failure cannot stop the engine.
        bg.postDelayed(new Runnable() { public void run() {
            try {
                // The NSA check runs only if some item is running or waits for 5G-only mode (3)
                // and is neither complete (3) nor cancelled (6); the loop stops at the first such
                // item.
                boolean needNr = false;
                for (DlCore.Item queued : items) {
                    needNr = queued.running || queued.networkMode == 3
                            && queued.status != 3 && queued.status != 6;
                    if (needNr) break;
                }
                if (needNr) nsa.check();
                tick();
            } catch (Throwable ignored) {}
            bg.postDelayed(this, 1000);
        }}, 1000);
    }

    /**
     * Low battery means below 20 percent and not charging, and it counts only while the
     * autoBattery setting is on (default true).
     */
    boolean lowBattery() {
        return sp.getBoolean("autoBattery", true) && battery() < 20 && !charging();
    }

    /**
     * Example: configured 3 on low battery gives 1; configured 5 with data saver on a metered
     * network gives min(5, 2) = 2. The outer max makes a configured 0 still allow one download.
     */
    public int maxActive() {
        int configuredMaxActive = sp.getInt("dlMaxActive", 3);
        final int activeLimit = lowBattery() ? 1 : configuredMaxActive;
        return Math.max(1, sp.getBoolean("dataSaver", false) && metered() ? Math.min(activeLimit, 2) : activeLimit);
    }
    /**
     * Per-download connection count: configured 8 falls to 2 on low battery or with data saver on
     * a metered link, and never goes below 1. add and launch copy it into each item.
     */
    public int maxConn() {
        int configuredMaxConn = sp.getInt("dlMaxConn", 8);
        final int connectionLimit = lowBattery() ? Math.min(configuredMaxConn, 2) : configuredMaxConn;
        return Math.max(1, sp.getBoolean("dataSaver", false) && metered() ? Math.min(connectionLimit, 2) : connectionLimit);
    }
    /**
     * Converts the global KB/s setting to bytes per second for DlCore, for example 512 becomes
     * 524,288; tick calls this every second, so setting changes apply while downloads run.
     */
    void applySettings() { DlCore.globalLimitBps = sp.getInt("dlLimitKBs", 0) * 1024L; }
    boolean metered() {
        try { return ((android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).isActiveNetworkMetered(); }
        catch (Throwable e) { return false; }
    }
    /**
     * True only when the active network has internet capability and the given transport and is not
     * a VPN, so traffic routed through a VPN never counts as Wi-Fi or cellular.
     */
    boolean transport(int type) {
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            android.net.NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return caps != null && caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && caps.hasTransport(type) && !caps.hasTransport(
                            android.net.NetworkCapabilities.TRANSPORT_VPN);
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Builds a human-readable label of the current link. Cellular links need READ_PHONE_STATE to
     * read the data network type; on LTE the label says 5G NSA only when nsa.confirmed() holds,
     * and otherwise depends on whether the nsaEvidenceEnabled setting is on.
     */
    String liveNetworkLabel() {
        if (transport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) return "Wi-Fi";
        if (!transport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) return "Network unknown / VPN / offline";
        try {
            if (ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED)
                return "Mobile (network-type access needed)";
            // API 30 added the active data subscription call; older releases fall back to the
            // default data subscription.
            int subId = Build.VERSION.SDK_INT >= 30
                    ? SubscriptionManager.getActiveDataSubscriptionId()
                    : SubscriptionManager.getDefaultDataSubscriptionId();
            if (!SubscriptionManager.isValidSubscriptionId(subId))
                return "Mobile (SIM unknown)";
            int type = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE))
                    .createForSubscriptionId(subId).getDataNetworkType();
            if (type == TelephonyManager.NETWORK_TYPE_NR) return "5G (SA)";
            if (type != TelephonyManager.NETWORK_TYPE_LTE) return "Mobile (type " + type + ")";
            return nsa.confirmed() ? "5G NSA (fresh serving evidence)"
                    : sp.getBoolean("nsaEvidenceEnabled", false)
                            ? "LTE (NSA unconfirmed / no fresh evidence)"
                            : "LTE (4G / NSA unknown)";
        } catch (Throwable ignored) {
            return "Mobile (type unknown)";
        }
    }

    /**
     * True on NR, or on LTE when nsa.confirmed() holds. Below API 29, without READ_PHONE_STATE,
     * with no valid subscription or on any exception it returns false, so a 5G-only item waits.
     */
    boolean strictNR() {
        if (Build.VERSION.SDK_INT < 29
                || ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) return false;
        try {
            int subId = Build.VERSION.SDK_INT >= 30
                    ? SubscriptionManager.getActiveDataSubscriptionId()
                    : SubscriptionManager.getDefaultDataSubscriptionId();
            if (!SubscriptionManager.isValidSubscriptionId(subId)) return false;
            int type = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE))
                    .createForSubscriptionId(subId).getDataNetworkType();
            return type == TelephonyManager.NETWORK_TYPE_NR
                    || type == TelephonyManager.NETWORK_TYPE_LTE && nsa.confirmed();
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Returns an empty string when the item may use the current network, otherwise the reason it
     * must wait. Mode 0 is raised to 1, as wifiOnly is stored for mode 1, when the item or either
     * global setting asks for Wi-Fi.
     */
    @Override public String networkBlock(DlCore.Item i) {
        int mode = i.networkMode;
        if (mode == 0 && (i.wifiOnly
                || sp.getBoolean("wifiOnly", false)
                || sp.getBoolean("dlPauseMobile", false))) mode = 1;
        // 5G-only mode fails early with a fixed reason below API 29 or without phone-state
        // permission, since strictNR cannot then confirm 5G.
        if (mode == 3 && Build.VERSION.SDK_INT < 29) return "5G only needs Android 10+";
        if (mode == 3
                && ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) return "5G only needs phone-state permission";
        // Transport and strictNR results are gathered here and passed to
        // DownloadNetworkPolicy.reason, which gives the reason text; strictNR is queried only for
        // mode 3.
        String reason = DownloadNetworkPolicy.reason(mode,
                transport(android.net.NetworkCapabilities.TRANSPORT_WIFI),
                transport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR),
                mode == 3 && strictNR());
        // A non-empty reason gets a note about VPN routes, because transport rejects VPN networks
        // and a VPN link would otherwise look like no network at all.
        return reason.isEmpty() ? reason : reason + " (VPN routes also wait)";
    }

    /**
     * Reads the sticky battery broadcast without registering a receiver. The percent is level *
     * 100 / scale, for example 45 of 50 gives 90; a missing broadcast or an error reports 100, so
     * battery rules never block.
     */
    int battery() {
        try {
            Intent b = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (b == null) return 100;
            return b.getIntExtra(BatteryManager.EXTRA_LEVEL, 100) * 100
                    / Math.max(1, b.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
        } catch (Throwable e) { return 100; }
    }
    /**
     * Counts a full battery as charging, so chargingOnly items and battery minimums are satisfied
     * on a full battery that is plugged in.
     */
    boolean charging() {
        try {
            Intent b = ctx.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int s = b == null ? 0 : b.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
            return s == BatteryManager.BATTERY_STATUS_CHARGING || s == BatteryManager.BATTERY_STATUS_FULL;
        } catch (Throwable e) { return false; }
    }
    /**
     * On an exception this reports online, so a failing system call never holds back the queue.
     */
    @Override public boolean online() {
        try {
            android.net.NetworkInfo n = ((android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return n != null && n.isConnected();
        } catch (Throwable e) { return true; }
    }
    /**
     * Supplies WebView cookies for the request URL to DlCore; any failure yields an empty string.
     */
    @Override public String cookie(String u) {
        try { return android.webkit.CookieManager.getInstance().getCookie(u); } catch (Throwable e) { return ""; }
    }
    /**
     * A null directory means the files directory; a failure reports unlimited space, so storage
     * checks never block a download because of an error.
     */
    @Override public long freeSpace(File d) {
        try { return new StatFsHelper().free(d == null ? ctx.getFilesDir() : d); } catch (Throwable e) { return Long.MAX_VALUE; }
    }
    /**
     * Runs on worker threads as well as the main thread; it only marks the queue dirty and posts
     * the listener, and actual saving is left to tick or to explicit save calls.
     */
    @Override public void changed(DlCore.Item i) { dirty = true; Runnable r = listener; if (r != null) ui.post(r); }
    public long freeBytes() { return freeSpace(ctx.getFilesDir()); }

    public void setListener(Runnable r) { listener = r; }
    public List<DlCore.Item> all() { return items; }

    /**
     * Makes a name safe for a file: path separators, reserved characters and control characters
     * become "_", leading dots are stripped, and names over 120 characters are cut to 110 plus an
     * extension of up to 8 characters, so a 130-character ".mp4" name keeps ".mp4".
     */
    public static String clean(String s) {
        if (s == null) s = "download";
        s = s.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
        while (s.startsWith(".")) s = s.substring(1);
        if (s.length() > 120) {
            int d = s.lastIndexOf('.');
            String ext = d > 0 && s.length() - d <= 8 ? s.substring(d) : "";
            s = s.substring(0, 110) + ext;
        }
        return s.isEmpty() ? "download" : s;
    }

    /**
     * Percent-escapes in the guessed name are decoded before cleaning; a decode failure keeps the
     * raw name, and a null guess becomes "download".
     */
    public static String guessName(String url, String cd, String mime) {
        String n = null;
        try { n = URLUtil.guessFileName(url, cd, mime); } catch (Throwable e) {}
        if (n != null) { try { n = java.net.URLDecoder.decode(n, "UTF-8"); } catch (Throwable e) {} }
        return clean(n);
    }

    /**
     * The extension is checked first and the mime prefix second, so a ".mp3" served as video/mp4
     * counts as Audio only if the video check fails; Document, Archive and App are decided by
     * extension alone.
     */
    public static String category(String name, String mime) {
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase() : "";
        mime = mime == null ? "" : mime.toLowerCase();
        if (ext.matches("mp4|mkv|webm|avi|mov|3gp|flv|m4v|ts|wmv") || mime.startsWith("video/")) return "Video";
        if (ext.matches("mp3|m4a|aac|wav|flac|ogg|opus|wma") || mime.startsWith("audio/")) return "Audio";
        if (ext.matches("jpg|jpeg|png|gif|webp|bmp|svg|heic") || mime.startsWith("image/")) return "Image";
        if (ext.matches("pdf|doc|docx|xls|xlsx|ppt|pptx|txt|epub|csv|rtf|odt")) return "Document";
        if (ext.matches("zip|rar|7z|tar|gz|bz2|xz")) return "Archive";
        if (ext.equals("apk") || ext.equals("xapk") || ext.equals("apks")) return "App";
        return "Other";
    }

    /** Should this link be intercepted as a download rather than navigated? */
    public static boolean looksLikeFile(String url, String mime, String cd) {
        // Checks in order: an attachment disposition, then a file-like mime type, then a known
        // file extension at the end of the URL path with the query string removed.
        if (cd != null && cd.toLowerCase().contains("attachment")) return true;
        if (mime != null) {
            mime = mime.toLowerCase();
            if (mime.startsWith("video/") || mime.startsWith("audio/") || mime.contains("octet-stream")
                    || mime.contains("zip") || mime.contains("pdf") || mime.contains("android.package")) return true;
        }
        String u = url.toLowerCase();
        int q = u.indexOf('?');
        String path = q > 0 ? u.substring(0, q) : u;
        return path.matches(".*\\.(mp4|mkv|webm|avi|mov|3gp|mp3|m4a|aac|wav|flac|ogg|apk|zip|rar|7z|pdf|docx?|xlsx?|pptx?|epub|iso|exe|msi)$");
    }

    /** Appends " (n)" before the extension until no queued public item uses the name. */
    String uniqueName(String name) {
        // An extension counts only when the dot is not first and the extension including the dot
        // is at most 8 characters, so "a.pdf" becomes "a (1).pdf", then "a (2).pdf", while
        // ".bashrc" gets " (1)" appended at the end.
        int d = name.lastIndexOf('.');
        String base = d > 0 && name.length() - d <= 8 ? name.substring(0, d) : name;
        String ext = d > 0 && name.length() - d <= 8 ? name.substring(d) : "";
        String cand = name;
        for (int n = 1; nameUsed(cand); n++) cand = base + " (" + n + ")" + ext;
        return cand;
    }
    /**
     * Only public items that are not cancelled (6) or failed (4) reserve a name, so a private
     * download or a failed row never forces a numbered suffix.
     */
    boolean nameUsed(String name) {
        for (DlCore.Item i : items) if (i.name.equals(name) && i.status != 6 && i.status != 4 && !i.priv) return true;
        return false;
    }

    /**
     * Matches on URL together with privacy and cookie mode, so the same URL fetched privately and
     * normally counts as two separate downloads; cancelled rows are ignored. pageUrl is not
     * compared.
     */
    public DlCore.Item findDuplicate(String url, String pageUrl, boolean priv,
                                     boolean ignoreNormalCookies) {
        for (DlCore.Item i : items) {
            if (i.status != 6 && i.priv == priv && i.noNormalCookies == ignoreNormalCookies
                    && i.url.equals(url)) return i;
        }
        return null;
    }

    /**
     * Loose duplicate check: same URL in any status except cancelled, or a completed item whose
     * name matches without regard to case.
     */
    public DlCore.Item findDuplicate(String url, String name) {
        for (DlCore.Item i : items) {
            if (i.status != 6 && (i.url.equals(url)
                    || (name != null && i.name.equalsIgnoreCase(name) && i.status == 3))) return i;
        }
        return null;
    }

    /**
     * Convenience overloads: cookies default to normal use and the network mode defaults to 0.
     */
    public DlCore.Item add(String url, String ua, String referer, String pageUrl, String suggestedName,
                           String mime, boolean priv, boolean wifiOnly, boolean chargingOnly,
                           int priority, long startAt, boolean start) {
        return add(url, ua, referer, pageUrl, suggestedName, mime, priv, wifiOnly, chargingOnly,
                priority, startAt, start, false);
    }

    public DlCore.Item add(String url, String ua, String referer, String pageUrl, String suggestedName,
                           String mime, boolean priv, boolean wifiOnly, boolean chargingOnly,
                           int priority, long startAt, boolean start, boolean noNormalCookies) {
        return add(url, ua, referer, pageUrl, suggestedName, mime, priv, wifiOnly, chargingOnly,
                priority, startAt, start, noNormalCookies, 0);
    }

    /**
     * Builds and queues a new item at the head of the list. It takes the name through clean and
     * uniqueName, the referer from pageUrl when none is given, and the connection count from
     * maxConn at this moment. A true start value sets force, which bypasses the schedule, battery,
     * storage and concurrency checks.
     */
    public DlCore.Item add(String url, String ua, String referer, String pageUrl, String suggestedName,
                           String mime, boolean priv, boolean wifiOnly, boolean chargingOnly,
                           int priority, long startAt, boolean start, boolean noNormalCookies,
                           int networkMode) {
        DlCore.Item i = new DlCore.Item();
        i.noNormalCookies = noNormalCookies;
        // Time in milliseconds times 100 plus a random 0 to 99, so items added in the same
        // millisecond usually get different ids, for example 100,000 to 100,099 at millisecond
        // 1,000.
        i.id = System.currentTimeMillis() * 100 + new java.util.Random().nextInt(100);
        i.created = System.currentTimeMillis();
        i.url = url;
        i.ua = ua;
        i.referer = referer == null || referer.isEmpty() ? pageUrl : referer;
        i.pageUrl = pageUrl == null ? "" : pageUrl;
        i.networkMode = networkMode;
        i.name = uniqueName(clean(suggestedName));
        i.mime = mime == null ? "" : mime;
        i.category = category(i.name, i.mime);
        i.priv = priv;
        i.wifiOnly = wifiOnly;
        i.chargingOnly = chargingOnly;
        i.priority = priority;
        i.startAt = startAt;
        i.maxConn = maxConn();
        i.conns = i.maxConn;
        File dir = new File(ctx.getFilesDir(), "dl");
        dir.mkdirs();
        // Partial data lives in files/dl/<id>.part, so restart, cancel and remove can find it from
        // the item alone.
        i.tmp = new File(dir, i.id + ".part").getPath();
        i.status = 0;
        i.force = start;
        boolean lowStorage;
        // The 50 MB floor is 50L << 20 = 52,428,800 bytes; tick uses a separate, larger 500 MB
        // rule for starting non-forced items.
        try { lowStorage = freeSpace(dir) < 50L << 20; }
        catch (Throwable ignored) { lowStorage = false; }
        if (lowStorage) {
            // Keep the row as a failed entry so the user can retry once space is freed.
            i.status = 4;
            i.error = "Not enough storage. Free some space and tap Retry.";
            // Failed items are still added and marked dirty, but kick is not called, so nothing
            // starts until the user retries.
            items.add(0, i);
            dirty = true;
            changed(i);
            return i;
        }
        items.add(0, i);
        dirty = true;
        kick();
        changed(i);
        return i;
    }

    public DlCore.Item get(long id) {
        for (DlCore.Item i : items) if (i.id == id) return i;
        return null;
    }

    // ---- controls ----
    public void pause(long id) {
        // Clears force and autoPaused, so a manual pause is not undone by the autoWifi rule in
        // tick. A running item is asked to stop with mode 1 and the worker records the final
        // state; a queued (0) or retrying (5) item becomes paused (2) at once.
        DlCore.Item i = get(id); if (i == null) return;
        DownloadActionTrace.event("PAUSE_ENGINE");
        i.force = false;
        i.autoPaused = false;
        if (i.running) DlCore.stopNow(i, 1);
        else if (i.status == 0 || i.status == 5) i.status = 2;
        changed(i);
    }
    public void resume(long id) {
        // If bytes were already received and the server does not support ranges, resuming would
        // corrupt the file, so the item is flagged restartRequired and only a note is shown.
        DlCore.Item i = get(id); if (i == null || i.running) return;
        if (i.restartRequired || (i.done.get() > 0 && !i.ranges)) {
            i.restartRequired = true;
            i.note = "Server does not support resume. Choose Restart from zero.";
        } else {
            // Only paused (2) or failed (4) items are requeued, forced ahead of other queued
            // items; a failed item's error is cleared, a paused item's error is kept.
            if (i.status == 2 || i.status == 4) {
                i.error = i.status == 4 ? "" : i.error; i.status = 0;
                i.force = true; i.resumedAfterKill = false;
            }
            kick();
        }
        changed(i);
    }
    /** Applies immediately for queued items, or after the live transfer has stopped. */
    public synchronized boolean changeNetwork(long id, int mode) {
        DlCore.Item i = get(id);
        if (i == null || mode < 0 || mode > 3
                || i.status == 3 || i.status == 6 || i.status == 7) return false;
        // A running item keeps the new mode in pendingNetworkMode and is stopped with mode 3;
        // settleNetworkChoice applies it when the worker exits, and blockReason keeps the item
        // from restarting until then.
        if (i.running) {
            i.pendingNetworkMode = mode;
            DlCore.stopNow(i, 3);
            i.blocked = "Changing network; stopping transfer safely";
        } else {
            applyNetworkChoice(i, mode);
        }
        dirty = true;
        // Saved at once instead of waiting for tick, so the pending choice survives a process
        // kill; load applies a saved pending mode directly.
        save();
        changed(i);
        kick();
        return true;
    }
    /**
     * Mode 1 is the only mode that sets wifiOnly; choosing any other mode clears it, along with
     * the pending value, the block reason and the note.
     */
    void applyNetworkChoice(DlCore.Item i, int mode) {
        i.networkMode = mode;
        i.wifiOnly = mode == 1;
        i.pendingNetworkMode = -1;
        i.blocked = "";
        i.note = "";
    }
    /**
     * Called by the worker when it exits; a pending mode is applied only if the item did not end
     * complete, cancelled or finalizing. Clearing running here, under the lock, is what lets tick
     * start the item again.
     */
    synchronized void settleNetworkChoice(DlCore.Item i) {
        if (i.pendingNetworkMode >= 0 && i.status != 3 && i.status != 6 && i.status != 7) {
            applyNetworkChoice(i, i.pendingNetworkMode);
        } else {
            i.pendingNetworkMode = -1;
        }
        i.running = false;
    }
    /** User-visible file destination, or an honest status for private/pending files. */
    public String savedLocation(DlCore.Item i) {
        // A private item has no public location; any item without a final URI reports that it is
        // not saved yet.
        if (i.priv) return "Private space inside Rabex Browser (Downloads > Private)";
        if (i.finalUri == null || i.finalUri.isEmpty()) return "Not saved yet";
        Uri uri = Uri.parse(i.finalUri);
        if ("file".equals(uri.getScheme())) return uri.getPath();
        // For MediaStore URIs on API 29 and later the relative path column is looked up; a missing
        // row, empty path or query error falls through to the unavailable message.
        if (Build.VERSION.SDK_INT >= 29) {
            try (android.database.Cursor c = ctx.getContentResolver().query(uri,
                    new String[]{MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
                if (c != null && c.moveToFirst() && c.getString(0) != null && !c.getString(0).isEmpty())
                    return c.getString(0);
            } catch (Exception ignored) {}
        }
        return "Saved file location unavailable";
    }
    /** Deletes the partial file and retries the download from zero. */
    public void restartZero(long id) {
        // A running item is left alone. If the partial file exists and cannot be deleted, the
        // restart is cancelled and restartRequired stays set, so the old bytes are never reused
        // with progress reset to zero.
        DlCore.Item i = get(id); if (i == null || i.running) return;
        File partial = new File(i.tmp);
        if (partial.exists() && !partial.delete()) {
            i.restartRequired = true;
            i.error = "Could not remove partial file; restart canceled.";
            changed(i);
            return;
        }
        // Clears progress, segments and the probe flag so that DlCore starts a fresh transfer;
        // retry then clears errors and forces a start.
        i.restartRequired = false;
        i.stop = 0;
        i.done.set(0);
        i.segs.clear();
        i.probed = false;
        i.note = "";
        retry(id);
    }
    public void retry(long id) {
        DlCore.Item i = get(id); if (i == null) return;
        // An item that still needs a restart from zero is not retried; only listeners are
        // notified, so the UI can offer restartZero instead.
        if (i.restartRequired) { changed(i); return; }
        i.error = ""; i.expired = false; i.status = 0; i.force = true; i.retries = 0;
        kick(); changed(i);
    }
    /**
     * A running item is stopped with mode 2 and the worker's settlement deletes the partial file
     * and drops the row. A stopped item becomes cancelled (6) at once and its partial file is
     * deleted; its row stays until clearCompleted, but save never writes status 6.
     */
    public void cancel(long id) {
        DlCore.Item i = get(id); if (i == null) return;
        DownloadActionTrace.event("CANCEL_ENGINE");
        if (i.running) DlCore.stopNow(i, 2);
        else { i.status = 6; new File(i.tmp).delete(); }
        changed(i);
    }
    /**
     * While running, remove only cancels; the row leaves when the worker settles as cancelled.
     * Otherwise the partial file always goes, and the saved file only when deleteFile is set and
     * the item completed.
     */
    public void remove(long id, boolean deleteFile) {
        DlCore.Item i = get(id); if (i == null) return;
        if (i.running) { DlCore.stopNow(i, 2); changed(i); return; }
        new File(i.tmp).delete();
        if (deleteFile && i.status == 3 && !i.finalUri.isEmpty()) {
            try {
                // file: URIs come from private and pre-29 saves and are deleted directly; other
                // URIs are MediaStore rows deleted through the content resolver.
                if (i.finalUri.startsWith("file:")) new File(android.net.Uri.parse(i.finalUri).getPath()).delete();
                else ctx.getContentResolver().delete(android.net.Uri.parse(i.finalUri), null, null);
            } catch (Throwable ignore) {}
        }
        items.remove(i); dirty = true; changed(i);
    }
    /**
     * Each bulk action loops over a snapshot of the list and calls the single-item method, so each
     * item gets the same checks as a tap in the list.
     */
    public void pauseAll() { for (DlCore.Item i : items) if (i.status == 1 || i.status == 0 || i.status == 5) pause(i.id); }
    public void resumeAll() { for (DlCore.Item i : items) if (i.status == 2) resume(i.id); }
    public void retryFailed() { for (DlCore.Item i : items) if (i.status == 4) retry(i.id); }
    /**
     * Drops completed (3) and cancelled (6) rows; removing inside the loop is allowed because the
     * copy-on-write iterator walks a snapshot. Passing null to changed only refreshes the
     * listener.
     */
    public void clearCompleted() {
        for (DlCore.Item i : items) if (i.status == 3 || i.status == 6) items.remove(i);
        dirty = true; changed(null);
    }
    /**
     * dir is added to the index, so -1 moves one place toward the head and +1 one place toward the
     * tail; a move past either end does nothing. Queue position does not affect the start order in
     * tick, which sorts by force and priority.
     */
    public synchronized void move(long id, int dir) {
        DlCore.Item i = get(id); if (i == null) return;
        int idx = items.indexOf(i), j = idx + dir;
        if (j < 0 || j >= items.size()) return;
        // Swap the two entries in place, so the list is never seen empty.
        java.util.Collections.swap(items, idx, j);
        dirty = true; changed(i);
    }
    public void setPriority(long id, int prio) { DlCore.Item i = get(id); if (i != null) { i.priority = prio; dirty = true; changed(i); } }
    public void setLimit(long id, int kbs) { DlCore.Item i = get(id); if (i != null) { i.limitKBs = kbs; dirty = true; changed(i); } }

    /**
     * Counts paused items that load restored from an interrupted run.
     */
    public int resumable() { int n = 0; for (DlCore.Item i : items) if (i.status == 2 && i.resumedAfterKill) n++; return n; }
    /**
     * Each item is counted once for each listed status it equals, so listing the same status twice
     * counts it twice.
     */
    public int count(int... statuses) {
        int n = 0; for (DlCore.Item i : items) for (int s : statuses) if (i.status == s) n++; return n;
    }

    // ---- engine loop ----
    void kick() { bg.post(new Runnable() { public void run() { try { tick(); } catch (Throwable ignore) {} } }); }

    /** Why an item can't start now, or "" if it can. */
    String blockReason(DlCore.Item i) {
        // Checks in order: a pending network change, then the network rule, and only then the
        // checks that force skips (schedule, charger, battery minimum). A forced item still waits
        // for its network.
        if (i.pendingNetworkMode >= 0) return "Changing network; stopping transfer safely";
        String networkBlock = networkBlock(i);
        if (!networkBlock.isEmpty()) return networkBlock;
        if (i.force) return "";
        // Scheduled items report their start time; tick does not stop running items for this
        // reason, because it only matters before the start.
        if (i.startAt > System.currentTimeMillis())
            return "Scheduled " + new SimpleDateFormat("d MMM, h:mm a", Locale.getDefault())
                    .format(new Date(i.startAt));
        if (i.chargingOnly && !charging()) return "Waiting for charger";
        // A minimum of 0 disables the battery rule; for example, with 30 the item waits below 30
        // percent unless the phone is charging.
        int batteryMinimum = sp.getInt("dlBatteryMin", 0);
        if (batteryMinimum > 0 && battery() < batteryMinimum && !charging())
            return "Battery below " + batteryMinimum + "%";
        return "";
    }

    /**
     * Synchronized with the controls that change network mode, with save, and with the worker
     * settlement block, so that a start decision, a settlement and a save never interleave on the
     * same item. The time since the last tick is clamped to at least 0.2 s, so back-to-back ticks
     * from kick cannot inflate speeds.
     */
    synchronized void tick() {
        long now = System.currentTimeMillis();
        double dt = Math.max(0.2, (now - lastTick) / 1000.0);
        lastTick = now; applySettings();
        int active = 0; for (DlCore.Item i : items) if (i.running) active++;

        boolean metered = metered();
        boolean online = online();
        // Auto mobile pause: on a metered online link, running non-forced items larger than 100 MB
        // (100L << 20) that are not already stopping are paused and flagged autoPaused, so
        // autoWifi can requeue them later.
        if (sp.getBoolean("autoMobilePause", false) && metered && online) {
            for (DlCore.Item i : items) if (i.running && i.total > 100L << 20 && !i.force && i.stop == 0) {
                DlCore.stopNow(i, 1); i.autoPaused = true;
            }
        }
        // On an unmetered online link, only items paused by the rule above are requeued; manual
        // pauses clear autoPaused and stay paused.
        if (sp.getBoolean("autoWifi", false) && !metered && online) {
            for (DlCore.Item i : items) if (i.autoPaused && i.status == 2 && !i.running) { i.autoPaused = false; i.status = 0; }
        }
        // While charging, scheduled queued items lose their start time and become eligible now.
        if (sp.getBoolean("autoCharge", false) && charging()) {
            for (DlCore.Item i : items) if (i.status == 0 && i.startAt > now) { i.startAt = 0; dirty = true; }
        }
        // Storage below 500 MB (500L << 20) keeps non-forced items from starting but does not stop
        // running ones.
        boolean lowStorage = sp.getBoolean("autoLowStorage", true) && freeBytes() < 500L << 20;

        // park anything blocked mid-flight
        for (DlCore.Item i : items) if (i.running) {
            String r = blockReason(i);
            if (!r.isEmpty() && !r.startsWith("Scheduled")) { DlCore.stopNow(i, 3); i.blocked = r; }
        }
        // start
        List<DlCore.Item> runnable = new ArrayList<>();
        // Candidates are queued, stopped items; forced items go first, then higher priority, for
        // example force=false with priority 5 sorts after force=true with priority 0.
        for (DlCore.Item i : items) if (i.status == 0 && !i.running) runnable.add(i);
        Collections.sort(runnable, (a, b) -> {
            if (a.force != b.force) return a.force ? -1 : 1;
            return b.priority - a.priority;
        });
        int maxA = maxActive();
        // Forced items ignore the active limit and the storage rule, so the active count can go
        // above maxActive; a non-forced item that is under the limit and unblocked starts in sort
        // order.
        for (DlCore.Item i : runnable) {
            String r = blockReason(i);
            if (r.isEmpty() && lowStorage && !i.force) r = "Low storage, not starting";
            i.blocked = r;
            if (!r.isEmpty()) continue;
            if (active >= maxA && !i.force) continue;
            launch(i); active++;
        }
        // speeds
        for (DlCore.Item i : items) if (i.running && i.status == 1) {
            long done = i.done.get();
            double inst = (done - i.lastDone) / dt; i.lastDone = done;
            i.speed = i.speed * 0.6 + inst * 0.4;
            if (i.speed > i.peak) i.peak = i.speed;
            i.activeMs += (long) (dt * 1000);
            if (i.segs != null) i.usedConns = Math.max(i.usedConns, activeSegs(i));
        }

        // While anything runs, the foreground service and the partial wake lock are held; when
        // nothing runs the lock is released and the service is stopped if this tick became idle or
        // the service was marked up.
        if (active > 0) { startService(); acquire(); } else release();
        notifyAll(active);
        if (active == 0 && (lastActive > 0 || svcUp)) stopService();
        lastActive = active;
        // Saves at most once every two seconds from the tick; control paths that need durability
        // call save themselves.
        if (dirty && now - lastSave > 2000) save();
        Runnable r = listener; if (r != null && !items.isEmpty()) ui.post(r);
    }

    /**
     * Locks the segment list while counting, because worker threads change segment state at the
     * same time.
     */
    static int activeSegs(DlCore.Item i) {
        int n = 0;
        synchronized (i.segs) { for (DlCore.Seg s : i.segs) if (s.active) n++; }
        return n;
    }

    /**
     * Runs on the tick thread with the engine lock held. The item is marked running before the job
     * is queued, so the next tick does not launch it twice, and its connection count is clamped to
     * between 1 and the current maxConn.
     */
    void launch(final DlCore.Item i) {
        i.stop = 0; i.running = true; i.blocked = ""; i.lastDone = i.done.get();
        i.maxConn = maxConn(); i.conns = Math.min(Math.max(1, i.conns), i.maxConn);
        pool.execute(new Runnable() { public void run() {
            try {
                // A stream plan runs as a pair job or a segmented job instead of one HTTP transfer.
                if (i.streamPlan.isEmpty()) core.run(i);
                else if (VdPairQueueJob.selected(i.streamPlan)) new VdPairQueueJob(DlEngine.this, new File(ctx.getFilesDir(), "dl")).run(i, i.streamPlan);
                else new SegmentedMediaJob(DlEngine.this).run(i, i.streamPlan);
                // Status 7 means the bytes are in the partial file and still need moving;
                // finalizeItem turns it into complete (3) or throws, which marks the item failed
                // (4).
                if (i.status == 7) finalizeItem(i);
            } catch (Throwable t) {
                i.status = 4; i.error = DlCore.human(t);
            }
            // Settle the final state under the engine lock before persisting it.
            synchronized (DlEngine.this) {
                settleNetworkChoice(i);
                i.speed = 0; i.force = false;
                DownloadActionTrace.event(i.status == 2 ? "WORKER_PAUSED"
                        : i.status == 6 ? "WORKER_CANCELLED" : "WORKER_FINISHED");
                if (i.status == 4) notifyFailed(i);
                if (i.status == 6) { new File(i.tmp).delete(); items.remove(i); }
                if (i.status == 3) complete(i);
                dirty = true; save(); changed(i);
                bg.post(new Runnable() { public void run() { try { tick(); } catch (Throwable e) {} } });
            }
        }});
    }

    /**
     * API 26 and later require startForegroundService for a background start; the service is then
     * expected to call startForeground promptly, and serviceNotification supplies the notification
     * content.
     */
    void startService() {
        if (svcUp) return; svcUp = true;
        try {
            Intent si = new Intent(ctx, DlService.class);
            if (android.os.Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(si);
            else ctx.startService(si);
        } catch (Throwable e) {}
    }
    void stopService() {
        svcUp = false;
        try { ctx.stopService(new Intent(ctx, DlService.class)); } catch (Throwable e) {}
    }
    /**
     * Not reference-counted, so one release frees it however many ticks acquired it; the six-hour
     * timeout releases it even if release is never reached.
     */
    void acquire() {
        try {
            if (wl == null) {
                wl = ((PowerManager) ctx.getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "uct:dl");
                wl.setReferenceCounted(false);
            }
            if (!wl.isHeld()) wl.acquire(6 * 60 * 60 * 1000L); // 6 h safety cap
        } catch (Throwable e) {}
    }
    void release() { try { if (wl != null && wl.isHeld()) wl.release(); } catch (Throwable e) {} }

    /**
     * Sniffs the real file type from the partial file and may correct the name and mime type.
     * Private items are renamed into files/private; public items on API 29 and later go through
     * MediaStore, and older releases write into the public Downloads folder. The item is marked
     * complete only after the file is in place.
     */
    void finalizeItem(DlCore.Item i) throws IOException {
        File src = new File(i.tmp);
        DownloadType.Type type = null;
        try { type = DownloadType.sniff(src); } catch (IOException ignored) {}
        String corrected = clean(DownloadType.name(i.name, i.url, i.responseDisposition, i.mime, type));
        // A corrected name goes back through uniqueName, so a fixed extension cannot collide with
        // another queued public name.
        if (!corrected.equals(i.name)) i.name = uniqueName(corrected);
        // The sniffed mime type replaces the declared one only when the name is generic or its
        // extension agrees with the sniffed type.
        if (type != null && (DownloadType.genericName(corrected)
                || DownloadType.compatible(DownloadType.ext(corrected), type.ext))) i.mime = type.mime;
        i.category = category(i.name, i.mime);
        if (i.priv) {
            File dir = new File(ctx.getFilesDir(), "private");
            dir.mkdirs();
            File out = new File(dir, i.name);
            // On a name clash the name gets a numbered prefix: "a.zip", then "(1) a.zip", then
            // "(2) a.zip". Rename is tried first and copy-then-delete is the fallback when rename
            // fails.
            int n = 1;
            while (out.exists()) out = new File(dir, "(" + n++ + ") " + i.name);
            if (!src.renameTo(out)) { copy(src, new FileOutputStream(out)); src.delete(); }
            i.finalUri = Uri.fromFile(out).toString();
        } else if (Build.VERSION.SDK_INT >= 29) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, i.name);
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, PUBLIC_RELATIVE_PATH);
            // Generic octet-stream types are not stored, so MediaStore infers the type from the
            // display name.
            if (i.mime != null && !i.mime.isEmpty() && !i.mime.contains("octet"))
                v.put(MediaStore.MediaColumns.MIME_TYPE, i.mime);
            // The row stays pending while data is copied, so other apps cannot see a half-written
            // file; a failed copy deletes the row, and only a successful copy clears the pending
            // flag.
            v.put(MediaStore.MediaColumns.IS_PENDING, 1);
            ContentResolver cr = ctx.getContentResolver();
            Uri u = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
            if (u == null) throw new IOException("Could not create file in Downloads");
            try {
                copy(src, cr.openOutputStream(u));
            } catch (IOException exception) {
                try { cr.delete(u, null, null); } catch (Throwable ignored) {}
                throw exception;
            }
            ContentValues done = new ContentValues();
            done.put(MediaStore.MediaColumns.IS_PENDING, 0);
            cr.update(u, done, null, null);
            src.delete();
            i.finalUri = u.toString();
            // MediaStore may rename the file to avoid a clash, so the display name is read back
            // and stored as the item's name.
            try (android.database.Cursor c = cr.query(u,
                    new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null)) {
                if (c != null && c.moveToFirst()) i.name = c.getString(0);
            } catch (Throwable ignored) {}
        } else {
            File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                    PUBLIC_FOLDER);
            // If the public folder cannot be created, the app's external files directory is used
            // instead; a failed copy to the public folder also retries there.
            if (!dir.exists() && !dir.mkdirs()) dir = ctx.getExternalFilesDir(null);
            File out = new File(dir, i.name);
            int n = 1;
            while (out.exists()) out = new File(dir, "(" + n++ + ") " + i.name);
            try { copy(src, new FileOutputStream(out)); }
            catch (IOException e) {
                out = new File(ctx.getExternalFilesDir(null), i.name);
                copy(src, new FileOutputStream(out)); // storage fallback: app-private external
            }
            src.delete(); i.finalUri = Uri.fromFile(out).toString();
            i.name = out.getName();
            // Registers the new file with the media scanner, so gallery and file apps can see it.
            try { scanFile(out); } catch (Throwable ignore) {}
        }
        i.status = 3;
        i.completedAt = System.currentTimeMillis();
        // If the server never gave a length, the received byte count becomes the total, and a
        // positive total marks the size as verified.
        i.total = i.total > 0 ? i.total : i.done.get();
        i.verify = i.total > 0 ? "Size verified" : "";
    }

    void scanFile(File f) {
        MediaScannerConnection.scanFile(ctx, new String[]{f.getPath()}, null, null);
    }

    /**
     * Closes the input and the given output stream in every case, so callers hand over the stream
     * they open.
     */
    static void copy(File src, OutputStream out) throws IOException {
        try (FileInputStream in = new FileInputStream(src); OutputStream o = out) {
            byte[] b = new byte[65536]; int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
        }
    }

    /**
     * Called only after a successful finish. Repeat 1 adds one day and any other positive value
     * adds one week to the previous start, stepping forward until the next start is not in the
     * past. The next occurrence is queued as a new item that is not forced.
     */
    void complete(DlCore.Item i) {
        if (i.repeat > 0) { // reschedule the next occurrence
            long start = i.startAt > 0 ? i.startAt : i.created;
            long next = start + (i.repeat == 1 ? 86400000L : 604800000L);
            while (next < System.currentTimeMillis()) next += (i.repeat == 1 ? 86400000L : 604800000L);
            DlCore.Item n = add(i.url, i.ua, i.referer, i.pageUrl, i.name, i.mime,
                    i.priv, i.wifiOnly, i.chargingOnly, i.priority, next, false,
                    i.noNormalCookies, i.networkMode);
            n.repeat = i.repeat;
        }
        notifyDone(i);
    }

    /** Retained stream working sets (StreamRecovery inventory), outside the active "dl" root. */
    File recoveryRoot() { return new File(ctx.getFilesDir(), "stream-recovery"); }

    /**
     * Returns null while the item has no saved file.
     */
    public Uri uriOf(DlCore.Item i) { return i.finalUri.isEmpty() ? null : Uri.parse(i.finalUri); }

    /**
     * Hashes the saved file on the pool and records the result in the item's verify field. The
     * algorithm follows from the expected hex length: 32 gives MD5, 40 gives SHA-1, and 64 or
     * empty gives SHA-256. An empty expected value just reports the SHA-256 digest.
     */
    public void verify(final DlCore.Item i, final String expected, final Runnable done) {
        pool.execute(new Runnable() { public void run() {
            String result;
            try {
                String alg = null, exp = expected == null ? "" : expected.trim().toLowerCase().replaceAll("\\s", "");
                if (exp.length() == 32) alg = "MD5"; else if (exp.length() == 40) alg = "SHA-1";
                else if (exp.length() == 64 || exp.isEmpty()) alg = "SHA-256";
                if (alg == null) { result = "Hash length not recognised"; }
                else {
                    MessageDigest md = MessageDigest.getInstance(alg);
                    // Private and file: locations are read from disk; other URIs go through the
                    // content resolver.
                    java.io.InputStream in = i.priv || i.finalUri.startsWith("file:")
                            ? new FileInputStream(android.net.Uri.parse(i.finalUri).getPath())
                            : ctx.getContentResolver().openInputStream(android.net.Uri.parse(i.finalUri));
                    try { byte[] b = new byte[65536]; int n;
                        while ((n = in.read(b)) > 0) md.update(b, 0, n); } finally { in.close(); }
                    StringBuilder sb = new StringBuilder();
                    for (byte x : md.digest()) sb.append(String.format("%02x", x));
                    result = exp.isEmpty() ? alg + ": " + sb
                            : sb.toString().equals(exp) ? "Verified (" + alg + " match)"
                            : "MISMATCH (" + alg + " differs)";
                }
            } catch (Throwable t) { result = "Could not verify: " + t.getMessage(); }
            // Only marks the queue dirty; the result is written by the next save, and done runs on
            // the main thread either way.
            i.verify = result; dirty = true;
            ui.post(done);
        }});
    }

    // ---- notifications ----
    NotificationManager nm() { return (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE); }
    /**
     * Both the progress and the finished channel are created when the progress channel is missing;
     * the failed channel is made separately in notifyFailed.
     */
    void channels() {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager m = nm();
            if (m.getNotificationChannel(CH) == null) {
                NotificationChannel c = new NotificationChannel(CH, "Downloads in progress", NotificationManager.IMPORTANCE_LOW);
                c.setShowBadge(false);
                m.createNotificationChannel(c);
                m.createNotificationChannel(new NotificationChannel(CH_DONE, "Download finished", NotificationManager.IMPORTANCE_DEFAULT));
            }
        }
    }
    Notification.Builder nb(String channel) {
        return (Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(ctx, channel)
                : new Notification.Builder(ctx)).setColor(0xFF0878FF);
    }
    /**
     * Request code 1 with FLAG_UPDATE_CURRENT gives every notification the same intent to open the
     * downloads screen.
     */
    PendingIntent openApp() {
        Intent i = new Intent(ctx, MainActivity.class)
                .setAction("uct.OPEN_DOWNLOADS")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(ctx, 1, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * The data URI carries the id and action; extras do not make pending intents distinct, so
     * without it every item's button would share one pending intent even with request code 0.
     */
    PendingIntent act(String action, long id) {
        Intent i = new Intent(ctx, DlReceiver.class).setAction(action)
                .setData(android.net.Uri.parse("rabex-download://action/" + id + "/" + action)).putExtra("id", id);
        return PendingIntent.getBroadcast(ctx, 0, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * Ids that have ever had a progress notification, so notifyAll can remove stale ones after
     * items stop or vanish.
     */
    final java.util.Set<Long> progressNotifs = java.util.Collections.newSetFromMap(
            new java.util.concurrent.ConcurrentHashMap<Long, Boolean>()); // every id that got a progress notif
    /**
     * Ids whose paused notification is already showing; it is posted once and cleared when the
     * item leaves the paused state.
     */
    final java.util.Set<Long> pausedShown = java.util.Collections.newSetFromMap(
            new java.util.concurrent.ConcurrentHashMap<Long, Boolean>());
    /**
     * Last post time and last state key per id, used to limit progress updates to state changes or
     * once every five seconds.
     */
    final Map<Long, Long> notificationTimes = new ConcurrentHashMap<>();
    final Map<Long, String> notificationStates = new ConcurrentHashMap<>();
    /**
     * Id of the item whose progress fills the foreground-service notification, or -1 when none
     * does.
     */
    volatile long foregroundItem = -1;

    String notifTag(long id) { return "download:" + id; }
    /**
     * Removes both the tagged notification and the older untagged form, whose id was 7100 + id %
     * 5000; for id 12345 that is 7100 + 2345 = 9445.
     */
    void cancelProgress(long id) {
        pausedShown.remove(id);
        nm().cancel(notifTag(id), 7100);
        nm().cancel((int) (id % 5000) + 7100);
    }

    /**
     * Notification buttons post their work to the bg thread, so it runs in order with tick. A
     * vanished item's notification is removed, and finished always runs, even when the action
     * throws.
     */
    void notificationAction(String action, long id, Runnable finished) {
        DownloadActionTrace.event("ACTION_QUEUED");
        bg.post(() -> {
            try {
                DownloadActionTrace.event("ACTION_DISPATCH");
                if (get(id) == null && !action.equals("uct.dl.PAUSEALL"))
                    DownloadActionTrace.event("ITEM_NOT_FOUND");
                // Pause/resume/cancel from notifications use the same engine methods as the list.
                if (action.equals("uct.dl.PAUSE")) pause(id);
                else if (action.equals("uct.dl.RESUME")) resume(id);
                else if (action.equals("uct.dl.CANCEL")) cancel(id);
                else if (action.equals("uct.dl.PAUSEALL")) pauseAll();
                if (get(id) == null) cancelProgress(id);
                save(); tick();
            } catch (RuntimeException unsafe) {
                DownloadActionTrace.event("ACTION_FAILED");
            } finally {
                DownloadActionTrace.event("ACTION_FINISHED");
                finished.run();
            }
        });
    }

    /**
     * One-time migration: untagged notifications with ids from 7100 up to 12099 are cancelled,
     * then a flag is stored so the scan does not run again.
     */
    void cleanLegacyNotifications() {
        if (sp.getBoolean("dlNotifTagV2", false)) return;
        try {
            for (android.service.notification.StatusBarNotification other
                    : nm().getActiveNotifications())
                if (other.getTag() == null && other.getId() >= 7100
                        && other.getId() < 7100 + 5000)
                    nm().cancel(other.getId());
            sp.edit().putBoolean("dlNotifTagV2", true).apply();
        } catch (RuntimeException ignored) {}
    }

    /**
     * Binary units: 1,572,864 bytes gives "1.5 MB"; KB values have no decimals, and a negative
     * size shows "?".
     */
    public static String size(long b) {
        if (b < 0) return "?";
        if (b < 1024) return b + " B";
        if (b < 1 << 20) return String.format(Locale.US, "%.0f KB", b / 1024.0);
        if (b < 1L << 30) return String.format(Locale.US, "%.1f MB", b / (1024.0 * 1024));
        return String.format(Locale.US, "%.2f GB", b / (1024.0 * 1024 * 1024));
    }
    /**
     * Remaining bytes divided by the smoothed speed; for example 9,000 bytes left at 100 B/s gives
     * 90 s, shown as "1m 30s". It is empty when the speed is below 1 B/s or the total is unknown.
     */
    public static String eta(DlCore.Item i) {
        if (i.speed < 1 || i.total <= 0) return "";
        long s = (long) ((i.total - i.done.get()) / i.speed);
        if (s < 60) return s + "s";
        if (s < 3600) return (s / 60) + "m " + (s % 60) + "s";
        return (s / 3600) + "h " + ((s % 3600) / 60) + "m";
    }
    /**
     * Prefers a running item that is not being cancelled, so the foreground notification does not
     * show a transfer that is about to vanish; otherwise any running item, or null.
     */
    DlCore.Item foregroundDownload() {
        for (DlCore.Item i : items) {
            if (i.running && i.stop != 2) return i;
        }
        for (DlCore.Item i : items) {
            if (i.running) return i;
        }
        return null;
    }
    /**
     * The percent comes from done * 100 / total, for example 250 of 1000 bytes gives 25, and an
     * unknown total shows an indeterminate bar. Stop requests, finalizing (7) and retry (5)
     * replace the speed line.
     */
    Notification progressNotification(DlCore.Item i) {
        int pct = i.total > 0 ? (int) (i.done.get() * 100 / i.total) : 0;
        String line = i.stop == 1 ? "Pausing..."
                : i.stop == 2 ? "Cancelling..."
                : i.status == 7 ? "Saving file..."
				: i.status == 5 ? "Retrying"
				: pct + "% \u00b7 " + size((long) i.speed) + "/s" + (eta(i).isEmpty() ? "" : " \u00b7 " + eta(i));
				// Ongoing and alert-once, so updates every few seconds do not sound or let the
				// user dismiss a live transfer.
				Notification.Builder b = nb(CH)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(i.priv ? "Private download" : i.name)
				.setContentText(line).setOngoing(true).setOnlyAlertOnce(true).setShowWhen(false)
                .setContentIntent(openApp())
				.setProgress(100, pct, i.total <= 0);
		// While stopping, remove stale controls: tapping Pause twice is not a harmless redraw.
		if (i.stop == 0 && i.status != 7)
			b.addAction(android.R.drawable.ic_media_pause, "Pause", act("uct.dl.PAUSE", i.id))
			.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel", act("uct.dl.CANCEL", i.id));
        return b.build();
    }

    /**
     * Also records the chosen item as foregroundItem and in progressNotifs, so notifyAll then
     * updates the same slot instead of posting a second copy.
     */
    public Notification serviceNotification() {
        channels();
        // The returned notification is immediately posted with the foreground service,
        // so it must already be the active notification slot's content.
        DlCore.Item i = foregroundDownload();
        if (i != null) {
            foregroundItem = i.id;
            progressNotifs.add(i.id);
            return progressNotification(i);
        }
        return nb(CH).setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle("Downloads").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false)
                .setContentIntent(openApp()).build();
    }
    /** Refreshes progress notifications for running items and clears stale ones. */
    void notifyAll(int active) {
        // When the foreground item changes, its cached state is dropped so that it is redrawn into
        // the service slot, and the previous item's paused flag is cleared so that its paused
        // notice can be shown.
        try {
            channels(); cleanLegacyNotifications(); NotificationManager m = nm();
            DlCore.Item foreground = foregroundDownload();
            long current = foreground == null ? -1 : foreground.id;
            if (foregroundItem != current) {
                long previous = foregroundItem;
                foregroundItem = current;
                notificationStates.remove(current);
                notificationTimes.remove(current);
                pausedShown.remove(previous);
            }
            long now = android.os.SystemClock.elapsedRealtime();
            final boolean notif = sp.getBoolean("dlNotif", true);
            for (DlCore.Item i : items) {
            if (i.status != 2) pausedShown.remove(i.id);
            if (i.running) {
                // Other transfers are hidden when notifications are off or they are cancelling.
                if (i.id != current && (!notif || i.stop == 2)) { cancelProgress(i.id); continue; }
                progressNotifs.add(i.id);
                // The state key is status, stop mode and whether the item is in the foreground,
                // for example "1:0:true"; a change redraws at once, and otherwise the redraw waits
                // five seconds.
                String state = i.status + ":" + i.stop + ":" + (i.id == current);
                if (!state.equals(notificationStates.get(i.id))
                        || now - notificationTimes.getOrDefault(i.id, 0L) >= 5000) {
                    Notification n = progressNotification(i);
                    // The foreground item's tagged copy is cancelled and the item is drawn under
                    // the service id, so one transfer never shows twice.
                    if (i.id == current) {
                        m.cancel(notifTag(i.id), 7100);
                        m.notify(NOTIF_SERVICE, n);
                    } else {
                        m.notify(notifTag(i.id), 7100, n);
                    }
                    notificationStates.put(i.id, state);
                    notificationTimes.put(i.id, now);
                }
                continue;
            }
            // Stopped items must not keep an ongoing progress notification.
            if (progressNotifs.contains(i.id)) {
                notificationStates.remove(i.id);
                notificationTimes.remove(i.id);
                // Paused items with notifications on get a single non-ongoing paused notice;
                // Resume is offered only when resuming is possible, the same rule resume uses.
                if (i.status == 2 && notif) {
                    // Show the paused notification only once.
                    if (!pausedShown.add(i.id)) continue;
                    Notification.Builder b = nb(CH).setSmallIcon(android.R.drawable.stat_sys_download)
                            .setContentTitle(i.priv ? "Private download" : i.name)
                            .setContentText(i.restartRequired || i.done.get() > 0 && !i.ranges
                                    ? "Paused. Open Downloads to choose restart." : "Paused")
                            .setContentIntent(openApp()).setOnlyAlertOnce(true).setShowWhen(false)
                            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancel",
                                    act("uct.dl.CANCEL", i.id));
                    if (!i.restartRequired && (i.done.get() == 0 || i.ranges))
                        b.addAction(android.R.drawable.ic_media_play, "Resume", act("uct.dl.RESUME", i.id));
                    m.notify(notifTag(i.id), 7100, b.build());
                } else if (i.status != 3 && i.status != 4) {
                    cancelProgress(i.id);
                }
            }
            }
            // Remove anything for items the engine no longer tracks
            for (long id : new java.util.HashSet<>(progressNotifs)) {
                if (get(id) == null) {
                    cancelProgress(id);
					progressNotifs.remove(id);
					notificationStates.remove(id);
					notificationTimes.remove(id);
				}
            }
        } catch (RuntimeException notificationFailed) {
            DownloadActionTrace.event("NOTIFICATION_FAILED");
        }
    }

    /**
     * Failures of private items are not shown, so a private download's name never reaches the
     * notification shade.
     */
    void notifyFailed(DlCore.Item i) {
        try {
            if (!sp.getBoolean("dlNotif", true) || i.priv) return;
            NotificationManager m = nm();
            if (Build.VERSION.SDK_INT >= 26 && m.getNotificationChannel("uct_dl_fail") == null)
                m.createNotificationChannel(new NotificationChannel("uct_dl_fail", "Download failed",
                        NotificationManager.IMPORTANCE_DEFAULT));
            m.notify(notifTag(i.id), 7100,
                    nb("uct_dl_fail").setSmallIcon(android.R.drawable.stat_sys_warning)
                            .setContentTitle(i.name)
                            .setContentText("Download failed. " + (i.error == null || i.error.isEmpty()
                                    ? "Tap to retry." : i.error))
                            .setAutoCancel(true).setContentIntent(openApp()).build());
        } catch (Throwable ignored) {}
    }
    /**
     * Replaces the progress notification with a dismissible completion notice under the same tag.
     * A public item with a saved URI also gets Open and Share actions, and when no mime type is
     * known the intents use a wildcard type.
     */
    void notifyDone(DlCore.Item i) {
        try {
        if (!sp.getBoolean("dlNotif", true)) return;
        channels();
            NotificationManager m = nm();
            cancelProgress(i.id);
        Notification.Builder b = nb(CH_DONE).setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(i.priv ? "Private download complete" : i.name)
                .setContentText("Download complete  " + size(i.total)).setAutoCancel(true).setContentIntent(openApp());
        if (!i.priv && !i.finalUri.isEmpty()) {
            final Uri uri = Uri.parse(i.finalUri);
            final String mime = i.mime != null && !i.mime.isEmpty() ? i.mime : "*/*";
            final Intent open = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            final Intent share = Intent.createChooser(new Intent(Intent.ACTION_SEND).setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    "Share").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final int immutable = PendingIntent.FLAG_IMMUTABLE;
            // Separate request codes keep Open and Share separately addressable.
            final int base = ((int) (i.id % 100000)) * 2;
            b.addAction(0, "Open", PendingIntent.getActivity(ctx, base, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutable));
            b.addAction(0, "Share", PendingIntent.getActivity(ctx, base + 1, share,
                    PendingIntent.FLAG_UPDATE_CURRENT | immutable));
        }
		m.notify(notifTag(i.id), 7100, b.build());
        } catch (Throwable ignored) {}
    }

    // ---- persistence ----
    synchronized void save() {
        try {
            JSONArray arr = new JSONArray();
            for (DlCore.Item i : items) if (i.status != 6) {
                JSONObject o = new JSONObject();
                // The stored status reflects any stop in progress: a running item that is pausing
                // is saved as 2, one that is cancelling as 6, and a running item in state 1, 5 or
                // 7 as 1, so a restart after a kill sees the state the worker would have reached.
                o.put("id", i.id).put("url", i.url).put("ref", i.referer).put("ua", i.ua)
                        .put("name", i.name).put("mime", i.mime).put("cat", i.category)
                        .put("st", i.stop == 1 && i.running ? 2 : i.stop == 2 && i.running ? 6
                                : (i.status == 1 || i.status == 5 || i.status == 7) && i.running ? 1 : i.status)
                        .put("total", i.total).put("done", i.done.get())
                        .put("ranges", i.ranges).put("probed", i.probed)
                        .put("prio", i.priority).put("conns", i.conns).put("limit", i.limitKBs)
                        .put("etag", i.etag).put("lm", i.lastMod).put("tmp", i.tmp)
                        .put("priv", i.priv).put("noNormalCookies", i.noNormalCookies).put("networkMode", i.networkMode)
                        .put("pendingNetworkMode", i.pendingNetworkMode)
                        .put("wifi", i.wifiOnly).put("chg", i.chargingOnly)
                        .put("startAt", i.startAt).put("created", i.created).put("completed", i.completedAt)
                        .put("final", i.finalUri).put("page", i.pageUrl).put("hash", i.hash)
                        .put("verify", i.verify).put("err", i.error).put("peak", i.peak)
                        .put("activeMs", i.activeMs).put("usedConns", i.usedConns)
                        .put("restartRequired", i.restartRequired)
                        .put("repeat", i.repeat).put("expired", i.expired).put("retries", i.retries)
                        .put("plan", i.streamPlan);
                JSONArray sa = new JSONArray();
                synchronized (i.segs) {
                    for (DlCore.Seg s : i.segs) sa.put(new JSONArray().put(s.start).put(s.end).put(s.pos));
                }
                o.put("segs", sa);
                arr.put(o);
            }
            // Writes to a side file and then renames it over the queue file, so a crash during the
            // write leaves the previous queue intact.
            File tmp = new File(store.getPath() + ".tmp");
            try (FileOutputStream w = new FileOutputStream(tmp)) { w.write(arr.toString().getBytes("UTF-8")); }
            tmp.renameTo(store);
            lastSave = System.currentTimeMillis(); dirty = false;
        } catch (Throwable ignore) {}
    }

    /**
     * Reads the whole queue file and rebuilds the items; any parse error stops loading and keeps
     * the items read so far. Missing fields get defaults, such as priority 1, 4 connections and an
     * unknown total of -1.
     */
    void load() {
        try {
            if (!store.exists()) return;
            byte[] b = new byte[(int) store.length()];
            try (java.io.FileInputStream in = new java.io.FileInputStream(store)) {
                int o = 0; while (o < b.length) { int n = in.read(b, o, b.length - o); if (n <= 0) break; o += n; }
            }
            JSONArray arr = new JSONArray(new String(b, "UTF-8"));
            int resumed = 0;
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.getJSONObject(i);
                DlCore.Item it = new DlCore.Item();
                it.id = o.optLong("id"); it.url = o.optString("url"); it.referer = o.optString("ref");
                it.ua = o.optString("ua"); it.name = o.optString("name"); it.mime = o.optString("mime");
                it.category = o.optString("cat", "Other"); it.status = o.optInt("st");
                it.total = o.optLong("total", -1); it.done.set(o.optLong("done"));
                it.ranges = o.optBoolean("ranges"); it.probed = o.optBoolean("probed");
                it.priority = o.optInt("prio", 1); it.conns = o.optInt("conns", 4);
                it.limitKBs = o.optInt("limit"); it.etag = o.optString("etag"); it.lastMod = o.optString("lm");
                it.tmp = o.optString("tmp"); it.priv = o.optBoolean("priv");
                it.noNormalCookies = o.optBoolean("noNormalCookies");
                it.networkMode = o.optInt("networkMode", 0);
                // An out-of-range stored mode becomes 3; a saved pending mode is applied at once,
                // since no transfer is running after a restart.
                if (it.networkMode < 0 || it.networkMode > 3) it.networkMode = 3;
                it.wifiOnly = o.optBoolean("wifi"); it.chargingOnly = o.optBoolean("chg");
                int pending = o.optInt("pendingNetworkMode", -1);
                if (pending >= 0 && pending <= 3) applyNetworkChoice(it, pending);
                it.startAt = o.optLong("startAt"); it.created = o.optLong("created");
                it.completedAt = o.optLong("completed");
                it.finalUri = o.optString("final"); it.pageUrl = o.optString("page"); it.hash = o.optString("hash");
                it.verify = o.optString("verify"); it.error = o.optString("err"); it.peak = o.optDouble("peak");
                it.activeMs = o.optLong("activeMs"); it.usedConns = o.optInt("usedConns");
                it.restartRequired = o.optBoolean("restartRequired", false);
                it.repeat = o.optInt("repeat"); it.expired = o.optBoolean("expired");
                it.retries = o.optInt("retries");
                it.streamPlan = o.optString("plan");
                JSONArray sa = o.optJSONArray("segs");
                if (sa != null) for (int j = 0; j < sa.length(); j++) {
                    JSONArray s = sa.getJSONArray(j);
                    DlCore.Seg se = new DlCore.Seg(s.getLong(0), s.getLong(1));
                    se.pos = s.getLong(2);
                    it.segs.add(se);
                }
                // Items that were running, retrying or finalizing when the process died become
                // paused with resumedAfterKill set, so they wait for the user and are counted for
                // resumeNote.
                if (it.status == 1 || it.status == 5 || it.status == 7) {
                    it.status = 2; it.resumedAfterKill = true; resumed++;
                }
                items.add(it);
            }
            if (resumed > 0) resumeNote = resumed + (resumed == 1 ? " download" : " downloads") + " can be resumed";
        } catch (Throwable ignore) {}
    }

    /**
     * Walks up to the nearest existing parent, so free space can be checked for a folder not yet
     * created; with no existing ancestor it uses the data directory.
     */
    static class StatFsHelper {
        long free(File dir) {
            while (dir != null && !dir.exists()) dir = dir.getParentFile();
            return new StatFs(dir == null ? Environment.getDataDirectory().getPath() : dir.getPath())
                    .getAvailableBytes();
        }
    }
}
