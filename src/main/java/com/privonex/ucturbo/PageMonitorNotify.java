/*
 * Posts the two kinds of notification: one per monitored page when it changes, and a single
 * update-available notice. Before each post, channels() makes sure both channels exist. builder()
 * picks the channel-aware constructor on API 26+ and passes the result through
 * NotificationCenter.redact. Both posting methods swallow every Throwable; updateAvailable reports
 * through its return value whether it posted.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

final class PageMonitorNotify {
    static final String CH_PAGE = "page_monitor";
    static final String CH_UPDATE = "app_updates";
    /**
     * One fixed id means a newer update notice replaces the older one. The same value also serves
     * as the PendingIntent request code.
     */
    static final int UPDATE_ID = 0x50A0B001;

    static void channels(Context c) {
        // Channels exist only from API 26 on. Channels that already exist are left alone, so the
        // user's changes to them are kept.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager m = (NotificationManager)
            c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (m == null) return;
        if (m.getNotificationChannel(CH_PAGE) == null)
            m.createNotificationChannel(new NotificationChannel(CH_PAGE,
                "Page monitor", NotificationManager.IMPORTANCE_DEFAULT));
        if (m.getNotificationChannel(CH_UPDATE) == null)
            m.createNotificationChannel(new NotificationChannel(CH_UPDATE,
                "App updates", NotificationManager.IMPORTANCE_DEFAULT));
    }

    static Notification.Builder builder(Context c, String channel) {
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
            ? new Notification.Builder(c, channel)
            : new Notification.Builder(c);
        return NotificationCenter.redact(c, b, channel);
    }

    static void pageChanged(Context c, PageMonitorStore.Entry e) {
        try {
            channels(c);
            NotificationManager m = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (m == null || !m.areNotificationsEnabled()) return;
            // The id keeps the low 20 bits of the entry id's hash inside the 0x50A00000 block, so
            // a later change to the same entry replaces its earlier notification. UPDATE_ID is
            // 0x50A00000 | 0xB001, and flipping the low bit turns it into 0x50A0B000.
            int req = 0x50A00000 | (e.id.hashCode() & 0x000FFFFF);
            // The value equal to UPDATE_ID is moved aside so it never replaces the update notification.
            if (req == UPDATE_ID) req ^= 1;
            // Tapping opens the page's URL in MainActivity through ACTION_VIEW, with the same
            // per-entry number used as the request code.
            PendingIntent p = PendingIntent.getActivity(c, req,
                new Intent(Intent.ACTION_VIEW, Uri.parse(e.url))
                    .setComponent(new ComponentName(c, MainActivity.class))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // When the entry has no stored title, its host is shown instead.
            String title = e.title.isEmpty() ? PageMonitorStore.host(e.url) : e.title;
            m.notify(req, builder(c, CH_PAGE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(title)
                .setContentText("Page changed")
                .setSubText(PageMonitorStore.host(e.url))
                .setContentIntent(p).setAutoCancel(true).setShowWhen(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE).build());
        } catch (Throwable ignored) {}
    }

    /**
     * Returns true only after posting. It returns false when the beta channel is not public,
     * notifications are off, the Android 13 permission is missing, the update channel is absent or
     * blocked, or anything throws.
     */
    static boolean updateAvailable(Context c, BetaRelease r) {
        if (!UpdateChannelPolicy.publicBeta()) return false;
        try {
            channels(c);
            NotificationManager m = (NotificationManager)
                c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (m == null || !m.areNotificationsEnabled()) return false;
            // Android 13+ requires the runtime notification permission.
            if (Build.VERSION.SDK_INT >= 33
                && c.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != android.content.pm.PackageManager.PERMISSION_GRANTED) return false;
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = m.getNotificationChannel(CH_UPDATE);
                if (ch == null || ch.getImportance() == NotificationManager.IMPORTANCE_NONE)
                    return false;
            }
            // The release code rides in EXTRA_UPDATE, and PageMonitorLink.handle reads it back and
            // compares it with the stored release.
            PendingIntent p = PendingIntent.getActivity(c, UPDATE_ID,
                new Intent(c, MainActivity.class)
                    .setAction("com.privonex.ucturbo.PMON_UPDATE")
                    .putExtra(PageMonitorLink.EXTRA_UPDATE, r.code)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            m.notify(UPDATE_ID, builder(c, CH_UPDATE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("RABEX update available")
                .setContentText("Beta " + r.name + " is available. Tap to review.")
                .setContentIntent(p).setAutoCancel(true).build());
            return true;
        } catch (Throwable ignored) { return false; }
    }
}
