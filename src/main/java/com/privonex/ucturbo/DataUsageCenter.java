/*
 * Samples this app's UID byte counters every 30 seconds while resumed, enabled by the user and
 * browsing normally, and adds each interval's growth to per-cycle totals in a private
 * SharedPreferences file, split by the transport seen at the interval's ends. Totals are keyed by
 * reset day and cycle start, so changing either opens a fresh scope and leaves older keys in
 * place. The tick runnable, resume, pause and sample share the running flag and the rx/tx
 * baseline; any reset of the baseline to -1 makes the next sample only record counters, so gaps
 * are not counted. show builds the settings dialog around a refresh runnable, and estimate
 * separately asks the current page for its reported resource sizes.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Process;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;

final class DataUsageCenter {
    final MainActivity activity;
    final SharedPreferences store;
    /**
     * running gates the tick loop; alertShown blocks a second warning popup while one is open;
     * transitioned forces the next counted interval into the unknown bucket.
     */
    boolean running, alertShown, transitioned;
    /**
     * rx and tx are the byte baseline from the previous sample, -1 meaning none; cycle is the
     * start of the cycle that baseline belongs to, and -1 makes the next sample treat the cycle as
     * new.
     */
    long rx = -1L, tx = -1L, cycle = -1L;
    /**
     * Transport bucket seen at the previous sample, paired with the current one when an interval
     * is attributed.
     */
    String prior = "unknown";
    /**
     * Self-reposting loop: each run samples and schedules the next run 30 seconds later, and it
     * stops once running is false.
     */
    final Runnable tick = new Runnable() {
        public void run() {
            if (!running) return;
            sample();
            activity.ui.postDelayed(this, 30_000L);
        }
    };
    DataUsageCenter(MainActivity owner) {
        activity = owner;
        store = activity.getSharedPreferences("data_observed_v1", Context.MODE_PRIVATE);
    }

    /**
     * Classifies the active network as wifi, mobile, roaming or unknown; a VPN transport, a
     * missing network or capabilities, both or neither of Wi-Fi and cellular, and any exception
     * all give unknown.
     */
    String bucket() {
        try {
            ConnectivityManager manager =
                    (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network network = manager.getActiveNetwork();
            NetworkCapabilities caps =
                    network == null ? null : manager.getNetworkCapabilities(network);
            if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
                return "unknown";
            boolean wifi = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
            boolean mobile = caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
            if (wifi == mobile) return "unknown";
            if (wifi) return "wifi";
            // NET_CAPABILITY_NOT_ROAMING exists from API 28, so older devices cannot tell mobile
            // from roaming and report unknown.
            if (Build.VERSION.SDK_INT < 28) return "unknown";
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
                    ? "mobile" : "roaming";
        } catch (Exception ignored) { return "unknown"; }
    }

    /**
     * The isEmpty check comes before tab() so the current tab is only read when one exists.
     */
    boolean normal() {
        return !activity.motionPaused && !activity.lockShowing && !activity.privateWorldActive
                && !activity.tabs.isEmpty() && !activity.tab().incognito;
    }

    /**
     * Sampling at once sets a fresh baseline; removeCallbacks leaves a single pending tick if one
     * was already queued.
     */
    void resume() {
        if (running) return;
        running = true;
        sample();
        activity.ui.removeCallbacks(tick);
        activity.ui.postDelayed(tick, 30_000L);
    }

    /**
     * Marks the current interval so its delta goes to unknown instead of DataCycle.bucket; sample
     * clears the flag each time it reaches the baseline update.
     */
    void transition() { transitioned = true; }

    /**
     * Dropping the baseline means the first sample after resume only records counters, so traffic
     * during the pause is not counted.
     */
    void pause() {
        running = false;
        rx = tx = -1L;
        activity.ui.removeCallbacks(tick);
    }

    void sample() {
        // Disabled or non-normal state clears the baseline, so an interval that touches off or
        // private time is never counted.
        if (!store.getBoolean("enabled", false) || !normal()) {
            rx = tx = -1L; return;
        }
        long currentRx = TrafficStats.getUidRxBytes(Process.myUid());
        long currentTx = TrafficStats.getUidTxBytes(Process.myUid());
        TimeZone zone = TimeZone.getDefault();
        long start = DataCycle.boundary(System.currentTimeMillis(),
                store.getInt("resetDay", 1), zone);
        String current = bucket();
        // A new cycle start drops the baseline, so the interval crossing the boundary goes
        // uncounted rather than split.
        if (cycle != start) { cycle = start; rx = tx = -1L; }
        int reset = store.getInt("resetDay", 1);
        // For reset day 5 and cycle start 123 the total is stored under c5:123:total and the
        // buckets under c5:123:wifi, c5:123:mobile and so on.
        String scope = "c" + reset + ":" + cycle;
        long total = store.getLong(scope + ":total", 0L);
        // Counting needs both baselines and counters that did not go down; a drop only
        // re-baselines. TrafficStats reports -1 when unsupported, which fails this test on that
        // sample and the next.
        if (rx >= 0L && tx >= 0L && currentRx >= rx && currentTx >= tx) {
            long delta = DataCycle.add(DataCycle.delta(rx, currentRx), DataCycle.delta(tx, currentTx));
            // transitioned overrides the endpoint-based choice with unknown.
            String bucket = transitioned ? "unknown" : DataCycle.bucket(prior, current);
            total = DataCycle.add(total, delta);
            // Scope total and bucket are written in one editor batch.
            store.edit().putLong(scope + ":total", total)
                    .putLong(scope + ":" + bucket,
                            DataCycle.add(store.getLong(scope + ":" + bucket, 0L), delta))
                    .apply();
        }
        // Baseline and prior endpoint advance whether or not the interval was counted, and the
        // transition mark is consumed.
        rx = currentRx; tx = currentTx; prior = current; transitioned = false;
        long warning = store.getLong("warning", 0L);
        // A threshold of 0 means off. warnedScope limits the popup to once per scope, and
        // alertShown blocks repeats while one is open; total is the stored value when nothing was
        // added this sample.
        if (warning > 0 && total >= warning && !store.getString("warnedScope", "").equals(scope)
                && !alertShown) {
            alertShown = true;
            store.edit().putString("warnedScope", scope).apply();
            PlainPopupCard card = new PlainPopupCard(activity, "Observed data warning",
                    activity.ab());
            card.row("wifi", "Threshold reached", "Observed app UID traffic")
                    .note("Includes app services/private traffic; excludes unobserved gaps. Not a carrier bill.");
            // Both closing paths clear alertShown; warnedScope still suppresses this scope.
            card.builder.setPositiveButton("OK", (d, w) -> alertShown = false)
                    .setOnCancelListener((d) -> alertShown = false);
            card.show();
        }
    }

    void show() {
        if (!normal()) {
            RabexToast.show(activity, "Data Saver Center is available in normal browsing only", Toast.LENGTH_SHORT);
            return;
        }
        sample();
        LinearLayout body = activity.mbody();
        Dialog dialog = activity.mpage("Data Saver Center", body);
        TextView summary = activity.tv("", 13, activity.cText());
        body.addView(summary);
        // Samples first, then reads the same scope key sample writes, so the summary includes the
        // latest interval; buckets never written show zero.
        Runnable refresh = new Runnable() { public void run() {
            sample();
            TimeZone zone = TimeZone.getDefault();
            long start = DataCycle.boundary(System.currentTimeMillis(),
                    store.getInt("resetDay", 1), zone);
            int reset = store.getInt("resetDay", 1);
            String cycleKey = "c" + reset + ":" + start;
            StringBuilder text = new StringBuilder();
            text.append("Observed app UID bytes (RX + TX)\nCycle starts ")
                    .append(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(start)))
                    .append("\nObserved total: ").append(DlEngine.size(store.getLong(cycleKey + ":total", 0L)));
            for (String bucket : new String[]{"wifi", "mobile", "roaming", "unknown"})
                text.append("\n").append(bucket).append(": ")
                    .append(DlEngine.size(store.getLong(cycleKey + ":" + bucket, 0L)));
            text.append("\n\nOpt-in observation only, sampled every 30s while normal browsing is foreground. Not complete monthly usage or carrier billing. UID includes app services and private traffic that overlaps observed intervals, but never records private hosts. WebView isolated-process traffic may be excluded. Intervals with a sampled private/background endpoint, restart gaps and cycle-crossing intervals are not counted. Brief private switches between normal samples may be included in UID totals, never attributed to a host. Transport split is approximate: only endpoint snapshots, intermediate switches can be missed. VPN/unknown/changed endpoints are Unknown. Roaming state is an Android capability, not a tariff. No saved-byte claim or retroactive reconstruction. Warnings are foreground only. No background alert guarantee. Old usage totals remain separate.\n\nPer-site bytes: not reliably available from WebView. Page-reported resource estimate can be inspected from the current site's Data Saver sheet, never treated as exact wire bytes.\nReset day: ")
                    .append(store.getInt("resetDay", 1))
                    .append("; warning: ").append(store.getLong("warning", 0L) == 0
                    ? "OFF" : DlEngine.size(store.getLong("warning", 0L)));
            summary.setText(text.toString());
        } };
        refresh.run();
        // Toggling drops the baseline so the interval around the switch is not counted.
        body.addView(activity.mtog("Observe app data usage",
                "OFF by default; gaps excluded, UID not per-site",
                store.getBoolean("enabled", false), (button, on) -> {
                    store.edit().putBoolean("enabled", on).apply();
                    rx = tx = -1L;
                    refresh.run();
                }));
        body.addView(activity.mrow("Cycle reset day",
                "1-28; changing starts a new observation scope, no old data deleted", () -> {
                    // List index i stores day i+1, giving days 1 to 28.
                    String[] days = new String[28];
                    for (int i = 0; i < days.length; i++) days[i] = String.valueOf(i + 1);
                    activity.ab().setTitle("Cycle reset day").setItems(days, (d, i) -> {
                        store.edit().putInt("resetDay", i + 1).apply();
                        // cycle = -1 makes the next sample treat the scope as new and re-baseline
                        // instead of counting into the new key.
                        cycle = -1L; rx = tx = -1L; refresh.run();
                    }).show();
                }));
        body.addView(activity.mrow("High-data warning", "Foreground warning only; OFF default", () -> {
            // Values match the labels by index, with 0 for OFF; 100 MiB is 100 × 1024 × 1024 =
            // 104857600.
            long[] values = {0, 104857600L, 524288000L, 1073741824L, 2147483648L};
            activity.ab().setTitle("Observed traffic threshold")
                    .setItems(new String[]{"OFF", "100 MiB", "500 MiB", "1 GiB", "2 GiB"}, (d, i) -> {
                        // Clearing warnedScope lets the new threshold warn again in the current
                        // scope.
                        store.edit().putLong("warning", values[i])
                                .putString("warnedScope", "").apply();
                        refresh.run();
                    }).show();
        }));
        body.addView(activity.mrow("Refresh", null, refresh));
        body.addView(activity.mrow("Current site policies",
                "Images, autoplay, preload, background media, downloads", () -> {
                    // Each navigation row dismisses this dialog before opening the other screen.
                    dialog.dismiss(); DataSaverSheet.show(activity, activity.tab().url,
                            () -> activity.tab().wv.reload());
                }));
        body.addView(activity.mrow("Download network controls",
                "Existing Wi-Fi/mobile/5G and speed policies", () -> {
                    dialog.dismiss(); activity.showHub(0);
                }));
        body.addView(activity.mrow("Legacy observed usage",
                "Existing totals kept separate; includes incomplete observation windows", () -> {
                    dialog.dismiss(); new RoundTwoUi(activity).usage();
                }));
        dialog.show();
    }

    /**
     * Runs a script in the current tab that sums the positive finite transferSize values of the
     * page's resource timing entries, and shows the sum with counts in a popup.
     */
    static void estimate(MainActivity activity, String page) {
        MainActivity.Tab tab = activity.tab();
        if (tab.incognito || tab.localDocument || activity.privateWorldActive
                || activity.motionPaused || activity.lockShowing || tab.wv == null) return;
        WebView web = tab.wv;
        // WebView and permission epoch are captured so the callback can drop a result arriving
        // after the tab, its WebView, epoch or URL changed, or after private, paused or locked
        // state began.
        final long epoch = tab.permissionEpoch;
        web.evaluateJavascript("(function(){try{var n=performance.getEntriesByType('resource'),sum=0,known=0;for(var i=0;i<n.length;i++){var b=n[i].transferSize;if(b>0&&isFinite(b)){sum+=b;known++}}return JSON.stringify([sum,known,n.length]);}catch(e){return '';}})()",
                (String value) -> {
                    if (activity.motionPaused || activity.lockShowing || activity.privateWorldActive
                            || activity.tab() != tab || tab.incognito || tab.wv != web
                            || tab.permissionEpoch != epoch || !page.equals(tab.url)) return;
                    try {
                        // evaluateJavascript returns the script's value JSON-encoded, so the
                        // stringified array arrives as a quoted string; wrapping it in brackets
                        // and reading element 0 unquotes it. An empty string from the script fails
                        // the inner parse and shows the toast.
                        JSONArray result = new JSONArray("[" + value + "]");
                        JSONArray parts = new JSONArray(result.getString(0));
                        PlainPopupCard card = new PlainPopupCard(activity,
                                "Page-reported resource estimate", activity.ab());
                        // parts is [sum, known, total]; known 0 means unavailable. For [52000, 3,
                        // 5] the row gives the size of 52000 bytes reported across 3 of 5 resource
                        // entries.
                        card.row("archive", parts.optLong(1) == 0 ? "Unavailable"
                                        : "Reported resource bytes",
                                parts.optLong(1) == 0 ? "No nonzero reported resource sizes"
                                        : DlEngine.size(parts.optLong(0)) + " reported across "
                                        + parts.optLong(1) + " of " + parts.optLong(2)
                                        + " resource entries")
                                .note("Not exact per-site traffic. Cross-origin, cached, opaque, unreported and buffered-out entries can be missing; does not include all main-document/download/socket traffic. Page scripts can alter values. Nothing saved.");
                        card.builder.setPositiveButton("Close", null);
                        card.show();
                    } catch (Exception ignored) {
                        RabexToast.show(activity, "Resource size estimate unavailable", Toast.LENGTH_SHORT);
                    }
                });
    }
}
