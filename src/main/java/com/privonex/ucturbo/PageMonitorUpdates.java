/*
 * Checks a remote release description for a newer beta build and raises an update notification at
 * most once per release code. maybeRun gates on the enabled preference, the monitor policy and a
 * minimum gap (unless forced), then fetch downloads and parses the JSON, and the release code is
 * compared with the installed versionCode. Shared preferences hold the last check time, the
 * pending release JSON that stored reads back, and the last notified code. The return value is
 * empty when there is nothing to report; otherwise it is short error text for the caller.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

final class PageMonitorUpdates {
    static final String LAST = "pmon_upd_last";
    static final String RELEASE = "pmon_upd_release", NOTIFIED = "pmon_upd_notified";
    /**
     * Floor on the interval between unforced checks; the policy interval can only lengthen it,
     * never shorten it.
     */
    static final long MIN_GAP_MS = 21000000L;
    static final String TEST_ENDPOINT = "";

    /**
     * Serialises the dismissed/notified comparison with the store-and-notify step, so two
     * concurrent calls cannot both notify for the same code.
     */
    static final Object LOCK = new Object();

    static boolean enabled(SharedPreferences prefs) {
        return UpdateChannelPolicy.publicBeta() && prefs.getBoolean("autoUpd", true);
    }

    /**
     * force bypasses the policy and gap gates but not enabled(), so a forced call still does
     * nothing when auto updates are off.
     */
    static String maybeRun(Context context, SharedPreferences prefs, boolean force) {
        if (!enabled(prefs)) return "";
        long now = System.currentTimeMillis();
        long last = prefs.getLong(LAST, 0L);
        if (!force && !testRoute()) {
            CacheMonitor.Policy policy = CacheMonitor.policy(context);
            if (!policy.allowUpdateCheck()) return "";
            long gap = Math.max(MIN_GAP_MS, policy.minUpdateCheckIntervalMs());
            // A timestamp in the future (clock moved back) does not block the check
            if (last > 0L && now >= last && now - last < gap) return "";
        }
        try {
            BetaRelease release = fetch(prefs);
            // The check time is saved only after a successful fetch, so a failed fetch does not
            // delay the next attempt.
            prefs.edit().putLong(LAST, now).apply();
            int installed = installed(context);
            if (release.code <= installed) {
                // A release that is not newer clears any stored release, so a stale pending update
                // is dropped after installation.
                prefs.edit().remove(RELEASE).apply();
                return "";
            }
            synchronized (LOCK) {
                int dismissed = prefs.getInt("betaAutoDismissedCode", 0);
                if (release.code == dismissed) return "";
                // NOTIFIED is written only when the notification call reports success, so a failed
                // notification is tried again on the next check.
                if (release.code == prefs.getInt(NOTIFIED, 0)) return "";
                prefs.edit().putString(RELEASE, release.json().toString()).apply();
                if (PageMonitorNotify.updateAvailable(context, release))
                    prefs.edit().putInt(NOTIFIED, release.code).apply();
            }
            return "";
        } catch (Exception e) {
            String message = e.getMessage();
            // Only messages shaped like "HTTP 503" pass through unchanged; anything else is
            // reduced to the exception's simple class name.
            return message != null && message.matches("HTTP [0-9]{3}")
                    ? message : e.getClass().getSimpleName();
        }
    }

    static int installed(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            // If the package lookup fails, Integer.MAX_VALUE makes every release look not newer,
            // so nothing is offered.
            return Integer.MAX_VALUE;
        }
    }

    static boolean testRoute() {
        return false;
    }

    static String endpoint(SharedPreferences prefs) {
        return testRoute() ? TEST_ENDPOINT.trim() : "https://updates.example/release.json";
    }

    static BetaRelease fetch(SharedPreferences prefs) throws Exception {
        if (!UpdateChannelPolicy.publicBeta()) throw new IOException("Public beta updates disabled");
        // Redirects are disabled, so a 301 reply fails the check as "HTTP 301" instead of being
        // followed.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS).readTimeout(20, TimeUnit.SECONDS)
                .callTimeout(30, TimeUnit.SECONDS).followRedirects(false).followSslRedirects(false).build();
        Request request = new Request.Builder().url(endpoint(prefs))
                .header("User-Agent", "RabexBrowser-UpdateCheck/1").build();
        try (Response response = client.newCall(request).execute()) {
            if (response.code() != 200 || response.body() == null) throw new IOException("HTTP " + response.code());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = response.body().byteStream()) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    // The size is checked before each write, so a body over 262144 bytes aborts,
                    // while exactly 256 KiB is accepted.
                    if (out.size() + read > 256 * 1024) throw new IOException("too large");
                    out.write(buffer, 0, read);
                }
            }
            return new BetaRelease(new JSONObject(out.toString("UTF-8")));
        }
    }

    static BetaRelease stored(SharedPreferences prefs) {
        // With no stored release the empty default fails to parse and null is returned, so callers
        // must handle null.
        try { return new BetaRelease(new JSONObject(prefs.getString(RELEASE, ""))); }
        catch (Exception e) { return null; }
    }
}
