/*
 * Builds a page that lists the app's notification channels with their current Android state, and
 * sends each row to the matching system settings screen. It also supplies a helper that gives
 * notifications a generic lockscreen version. Each entry point that opens a screen first checks
 * normal(), so nothing opens during private, incognito, locked or paused states.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.widget.LinearLayout;
import android.widget.Toast;

final class NotificationCenter {
    /**
     * Each row pairs the channel id, used for lookup and for the settings intent, with the label
     * shown on the page.
     */
    static final String[][] CHANNELS = {
            {"uct_dl", "Downloads in progress (foreground service)"},
            {"uct_dl_done", "Download finished"},
            {"uct_dl_fail", "Download failed"},
            {"uct_play", "Background player (foreground service)"},
            {"site_notifications", "Allowed live website notifications"},
            {"page_monitor", "Page monitor"},
            {"app_updates", "App updates"}
    };

    static boolean normal(MainActivity activity) {
        return !activity.privateWorldActive && !activity.tab().incognito
                && !activity.lockShowing && !activity.motionPaused;
    }

    /**
     * Channel state is read once while the page is built and does not update while it stays open.
     */
    static void show(MainActivity activity) {
        if (!normal(activity)) return;
        LinearLayout body = activity.mbody();
        Dialog dialog = activity.mpage("Notification center", body);
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        body.addView(activity.tv("Android owns channel on/off, sound, vibration, importance and "
                + "lockscreen settings. Available controls depend on Android and device policy. "
                + "Foreground downloads/playback require their service notification; disabling a "
                + "channel does not stop the work. Websites notify only while their page lives, "
                + "not server push.", 12, activity.cSub()));
        body.addView(activity.mrow("App notification settings",
                manager.areNotificationsEnabled() ? "App notifications allowed" : "App notifications blocked",
                () -> settings(activity, null)));
        for (String[] spec : CHANNELS) {
            final String id;
            final String line;
            // On Android 8 and later, a channel that has not been created yet gets a null id, so
            // its row opens the app-level page instead of a channel page.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel channel = manager.getNotificationChannel(spec[0]);
                id = channel != null ? spec[0] : null;
                line = channel == null ? "Not created yet; app settings available"
                        : "Importance " + importance(channel.getImportance())
                        + " | sound " + (channel.getSound() == null ? "off" : "set")
                        + " | vibration " + channel.shouldVibrate()
                        + " | lockscreen " + channel.getLockscreenVisibility();
            } else {
                id = null; line = "Requires Android 8+ channel controls";
            }
            body.addView(activity.mrow(spec[1], line, () -> settings(activity, id)));
        }
        // Clicks check normal() again, because the state can change while this page is still open.
        body.addView(activity.mrow("Local event list", "Existing recorded events, not proof of OS delivery",
                () -> { if (normal(activity)) new EventLogSheet(activity).show(); }));
        body.addView(activity.mrow("Website permission choices",
                "Per-site allow/block; separate from Android channel permission",
                () -> { if (normal(activity)) activity.siteNotify().showSettings(); }));
        body.addView(activity.tv("Missions, backup and storage: no dedicated OS notification emitter "
                + "here. Generic security/error categories: unavailable; download failure has its own "
                + "real channel above. No fake switches or delivery claims. Refresh by reopening this "
                + "page after Android settings.", 12, activity.cSub()));
        dialog.show();
    }

    static String importance(int value) {
        // Maps Android importance levels: 0 to 3 by name, 4 and above as High, and negative values
        // such as the unspecified constant as Unspecified.
        return value == 0 ? "Blocked" : value == 1 ? "Min" : value == 2
                ? "Low" : value == 3 ? "Default" : value >= 4 ? "High" : "Unspecified";
    }

    /**
     * A null channelId selects the app notification page, and below Android 8 the app details page
     * is used instead. A failed launch shows a toast instead of throwing.
     */
    static void settings(MainActivity activity, String channelId) {
        if (!normal(activity)) return;
        try {
            Intent intent;
            if (Build.VERSION.SDK_INT >= 26) {
                intent = new Intent(channelId == null ? Settings.ACTION_APP_NOTIFICATION_SETTINGS
                        : Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                if (channelId != null) intent.putExtra(Settings.EXTRA_CHANNEL_ID, channelId);
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName()));
            }
            activity.startActivity(intent);
        } catch (Exception ignored) {
            RabexToast.show(activity, "Notification settings unavailable on this device", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Marks the notification private and attaches a public copy for secure lockscreens that shows
     * only a fixed title and a prompt to open the app. On Android 8 and later the copy is built on
     * the same channel.
     */
    static Notification.Builder redact(Context context, Notification.Builder builder, String channel) {
        Notification.Builder placeholder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(context, channel) : new Notification.Builder(context);
        return builder.setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(placeholder
                .setSmallIcon(android.R.drawable.stat_notify_more)
                .setContentTitle("RABEX Browser")
                .setContentText("Open app to view notification")
                .setVisibility(Notification.VISIBILITY_PUBLIC).build());
    }
}
