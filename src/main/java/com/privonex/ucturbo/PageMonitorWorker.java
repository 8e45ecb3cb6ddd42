/*
 * Runs one background pass that checks the monitored pages in round-robin order, then may run the
 * beta update check, and records the outcome in the "uct" preferences. FLIGHT keeps runs in this
 * process from overlapping, and the cursor is saved after every page so an interrupted run resumes
 * where it stopped. Pages share a 300 s budget measured on the monotonic clock, and the update
 * check runs only if the pass is not stopped and is still under 325 s. Transient errors or
 * deferred work make PageMonitorRunPolicy decide whether to return retry, and the planned retry
 * time is stored for display.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public final class PageMonitorWorker extends Worker {
    /**
     * tryLock does not block: a second run that overlaps returns retry instead of waiting for the
     * first to finish.
     */
    static final ReentrantLock FLIGHT = new ReentrantLock();

    public PageMonitorWorker(Context c, WorkerParameters p) { super(c, p); }

    @Override public Result doWork() {
        // Returning before the try block means the finally unlock only runs when this run holds
        // the lock.
        if (!FLIGHT.tryLock()) return Result.retry();
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("uct", Context.MODE_PRIVATE);
        // The budget uses elapsedRealtime so wall-clock changes cannot stretch or cut it;
        // wall-clock time is used only for stored timestamps.
        long startedBudget = SystemClock.elapsedRealtime();
        long started = System.currentTimeMillis();
        prefs.edit().putLong("pmon_run_started", started).putString("pmon_run_state", "Running").apply();
        try {
            List<PageMonitorStore.Entry> entries = PageMonitorStore.load(prefs);
            int count = entries.size();
            int next = PageMonitorRunPolicy.cursor(prefs.getInt("pmon_cursor", 0), count), failures = 0;
            int ownErrors = 0;
            int checked = 0;
            String status = "";
            boolean partial = false;
            // Pages are checked round-robin from the saved cursor within a 300 s budget
            for (int iteration = 0; iteration < count; iteration++) {
                if (isStopped()) {
                    status = "Stopped by Android; remaining pages deferred";
                    partial = true;
                    break;
                }
                if (SystemClock.elapsedRealtime() - startedBudget >= 300000L) {
                    status = isStopped() ? "Stopped by Android; remaining pages deferred"
                            : "Time budget reached; remaining pages deferred";
                    partial = true;
                    break;
                }
                // For example, with count 5 and next 3 the pages are visited at indices 3, 4, 0,
                // 1, 2.
                int index = (next + iteration) % count;
                PageMonitorStore.Entry entry = entries.get(index);
                long remaining = 300000L -
                        (SystemClock.elapsedRealtime() - startedBudget);
                // Each fetch gets at most 40 s, and less near the end of the budget: at 280 s
                // elapsed the limit is 20 s.
                PageMonitorFetch.Result result = PageMonitorFetch.get(entry.url,
                        Math.min(40000L, remaining));
                if (isStopped()) {
                    status = "Stopped by Android; remaining pages deferred";
                    partial = true;
                    break;
                }
                boolean changed = PageMonitorStore.apply(prefs, entry.id, entry.url, result, System.currentTimeMillis());
                if (changed) {
                    // The entry is reloaded after apply so the notification shows stored state; it
                    // is skipped if the entry was removed or its URL changed meanwhile.
                    PageMonitorStore.Entry updated = find(prefs, entry.id);
                    if (updated != null && updated.url.equals(entry.url)) PageMonitorNotify.pageChanged(context, updated);
                }
                checked++;
                // Saving (index + 1) % count after every page lets a stopped run resume at the
                // first unchecked page, wrapping to 0 after the last.
                prefs.edit().putInt("pmon_cursor", (index + 1) % count).apply();
                if (!result.ok) {
                    failures++;
                    // ownErrors becomes 1 once any transient error occurs and is never reset
                    // within the run.
                    ownErrors |= PageMonitorRunPolicy.transientError(result.error) ? 1 : 0;
                    // Only the first error is kept as the run reason.
                    if (status.isEmpty()) status = result.error;
                }
            }
            // The update check gets a 25 s margin beyond the page budget; when it is skipped, the
            // run is marked partial so a retry can be requested.
            if (!isStopped() && SystemClock.elapsedRealtime() - startedBudget < 325000L) {
                String updateError = PageMonitorUpdates.maybeRun(context, prefs,
                        getInputData().getBoolean("force_update", false));
                if (!updateError.isEmpty()) { failures++; ownErrors |= PageMonitorRunPolicy.transientError(updateError) ? 1 : 0;
                    if (status.isEmpty()) status = "Update check: " + updateError; }
            } else {
                if (status.isEmpty()) status = "Update check deferred by run limit";
                partial = true;
            }
            // Deferred work and transient errors ask WorkManager for another attempt
            boolean retry = PageMonitorRunPolicy.retry(ownErrors != 0 || partial, getRunAttemptCount());
            // Stopped takes precedence over partial, which takes precedence over errors, so a
            // stopped run with failures still reports "Stopped".
            String result = isStopped() ? "Stopped" : partial ? "Partial"
                    : failures > 0 ? "Completed with errors" : "Completed";
            long finished = System.currentTimeMillis();
            SharedPreferences.Editor out = prefs.edit().putLong("pmon_run_finished", finished)
                    .putString("pmon_run_state", result).putString("pmon_run_reason", status)
                    .putInt("pmon_run_checked", checked).putLong("pmon_retry_at",
                            retry ? finished + PageMonitorRunPolicy.backoffMs(getRunAttemptCount()) : 0L);
            if (failures > 0) out.putLong("pmon_run_failed", finished)
                    .putString("pmon_run_failure", failures + " failure(s): " + status);
            out.apply();
            return retry ? Result.retry() : Result.success();
        } catch (Exception error) {
            long failed = System.currentTimeMillis();
            String reason = error.getClass().getSimpleName();
            // Any unexpected exception is treated as retry-worthy, and the policy decides by
            // attempt count whether another attempt is allowed.
            boolean retry = PageMonitorRunPolicy.retry(true, getRunAttemptCount());
            prefs.edit().putLong("pmon_run_finished", failed).putLong("pmon_run_failed", failed)
                    .putString("pmon_run_state", "Failed").putString("pmon_run_reason", reason)
                    .putString("pmon_run_failure", reason).putLong("pmon_retry_at",
                            retry ? failed + PageMonitorRunPolicy.backoffMs(getRunAttemptCount()) : 0L).apply();
            return retry ? Result.retry() : Result.success();
        } finally { FLIGHT.unlock(); }
    }

    /**
     * Linear scan of a fresh load, returning null when no entry has the id.
     */
    static PageMonitorStore.Entry find(SharedPreferences prefs, String id) {
        for (PageMonitorStore.Entry entry : PageMonitorStore.load(prefs))
            if (entry.id.equals(id)) return entry;
        return null;
    }
}
