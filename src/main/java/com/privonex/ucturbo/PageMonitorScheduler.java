/*
 * Keeps WorkManager in step with the settings stored under "uct". ensure() cancels or enqueues the
 * periodic worker depending on whether any pages are stored or update checks are enabled. runNow()
 * queues a single immediate run carrying a force flag. Both take their constraints from net() and
 * record failures through scheduleError. "pmon_schedule_at" holds the time the periodic work was
 * first scheduled or last replaced.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the page monitor worker: one unique periodic request, plus a unique
 * one-time request for an immediate check. The existing periodic request is kept
 * unless a replace is asked for.
 */
final class PageMonitorScheduler {
    static final String PERIODIC = "pmon_periodic";
    static final String NOW = "pmon_now";
    static final String WIFI = "pmon_wifi_only";
    static final String CHARGING = "pmon_charging";
    static final String BATTERY = "pmon_battery_not_low";

    /**
     * The Wi-Fi-only setting requires an unmetered network; otherwise any connection will do. All
     * three settings default to false.
     */
    static Constraints net(SharedPreferences sp) {
        return new Constraints.Builder()
            .setRequiredNetworkType(sp.getBoolean(WIFI, false)
                ? NetworkType.UNMETERED : NetworkType.CONNECTED)
            .setRequiresCharging(sp.getBoolean(CHARGING, false))
            .setRequiresBatteryNotLow(sp.getBoolean(BATTERY, false))
            .build();
    }

    /**
     * With no pages stored, which ensure only schedules when update checks are on, the period is
     * 360 minutes. Otherwise the stored interval is used.
     */
    static int periodMinutes(SharedPreferences sp) {
        return PageMonitorStore.load(sp).isEmpty()
            ? 360 : PageMonitorStore.interval(sp);
    }

    static boolean wanted(SharedPreferences sp) {
        return !PageMonitorStore.load(sp).isEmpty()
            || PageMonitorUpdates.enabled(sp);
    }

    /**
     * With replace set to true, the UPDATE policy applies a changed period or changed constraints
     * to the existing periodic work and cancels a queued immediate run. With false, KEEP leaves
     * existing periodic work as it is, so new settings only take effect on a later replace.
     */
    static void ensure(Context c, boolean replace) {
        SharedPreferences sp = c.getApplicationContext()
            .getSharedPreferences("uct", 0);
        try {
            Context a = c.getApplicationContext();
            WorkManager wm = WorkManager.getInstance(a);
            if (!wanted(sp)) {
                wm.cancelUniqueWork(PERIODIC);
                // The immediate run is only cancelled on replace, so an already queued manual run
                // can still execute.
                if (replace) wm.cancelUniqueWork(NOW);
                sp.edit().remove("pmon_schedule_at").apply();
                return;
            }
            PageMonitorNotify.channels(a);
            PeriodicWorkRequest r = new PeriodicWorkRequest.Builder(
                    PageMonitorWorker.class, periodMinutes(sp), TimeUnit.MINUTES)
                .setConstraints(net(sp))
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                    30, TimeUnit.SECONDS)
                .build();
            if (replace) wm.cancelUniqueWork(NOW);
            wm.enqueueUniquePeriodicWork(PERIODIC,
                replace ? ExistingPeriodicWorkPolicy.UPDATE
                    : ExistingPeriodicWorkPolicy.KEEP, r);
            // The timestamp is set on first scheduling or on replace. KEEP calls never move it.
            if (replace || sp.getLong("pmon_schedule_at", 0) == 0) {
                sp.edit().putLong("pmon_schedule_at", System.currentTimeMillis()).apply();
            }
        } catch (Exception e) {
            scheduleError(sp, e);
        }
    }

    static void runNow(Context c, boolean force) {
        SharedPreferences sp = c.getApplicationContext()
            .getSharedPreferences("uct", 0);
        try {
            Context a = c.getApplicationContext();
            OneTimeWorkRequest r = new OneTimeWorkRequest.Builder(PageMonitorWorker.class)
                .setConstraints(net(sp))
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
                    30, TimeUnit.SECONDS)
                .setInputData(new Data.Builder()
                    .putBoolean("force_update", force).build())
                .build();
            // Because of KEEP, if an immediate run is already pending or running, this request is
            // dropped along with its force flag.
            WorkManager.getInstance(a)
                .enqueueUniqueWork(NOW, ExistingWorkPolicy.KEEP, r);
        } catch (Exception e) {
            scheduleError(sp, e);
        }
    }

    /**
     * Records the exception's simple class name and the current time without rethrowing, so
     * callers carry on.
     */
    static void scheduleError(SharedPreferences sp, Exception e) {
        sp.edit()
            .putString("pmon_schedule_error", e.getClass().getSimpleName())
            .putLong("pmon_schedule_error_at", System.currentTimeMillis()).apply();
    }
}
