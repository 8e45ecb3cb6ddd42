/*
 * Runs a single in-app preview of a public video-and-audio pair plan on a background thread,
 * reusing VdPairQueueJob with a restricted environment. A shared flag admits one preview at a time
 * and is cleared on early failure or in the worker's finally block. The working file name comes
 * from a SHA-256 of the plan JSON. While the worker runs, a UI-thread poll every 100 ms stops the
 * item once it is no longer allowed, 120 seconds have passed, the device is offline or the network
 * is blocked. Results reach the caller through Result on the UI thread, and are dropped when the
 * preview is no longer allowed.
 */
package com.privonex.ucturbo;

import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class VdPairPreviewJob {
    /**
     * Set while a preview is active; compareAndSet in start makes a second start report
     * unavailable instead of running alongside.
     */
    static final AtomicBoolean flight = new AtomicBoolean();
    interface Result {
        void ready(File play);
        void unavailable(String reason);
    }

    /**
     * Returns the item at once, even when refused, so the caller has a handle it can stop; every
     * callback is posted to the UI thread.
     */
    static DlCore.Item start(MainActivity activity, VdPublicPairPlan plan, int networkMode, BooleanSupplier allowed, Result done) {
        DlCore.Item owned = new DlCore.Item();
        if (!flight.compareAndSet(false, true)) {
            activity.ui.post(() -> done.unavailable("Prior preview is still stopping. Try again."));
            return owned;
        }
        owned.networkMode = networkMode;
        owned.videoDownloaderPolicy = true;
        owned.noNormalCookies = true;
        owned.id = System.currentTimeMillis();
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = digest.digest(plan.json().getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            // Masking gives an int in 0..255, so byte -1 prints as "ff"; the 32 digest bytes
            // become 64 hex characters.
            for (byte item : bytes) hex.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            // The same plan JSON always yields the same part file name, so repeating a preview of
            // that plan reuses that path.
            owned.tmp = new File(new File(activity.getFilesDir(), "dl"), "preview-" + hex + ".part").getAbsolutePath();
        } catch (Exception unavailable) {
            // The flag is cleared here because the worker thread, whose finally block would clear
            // it, never starts.
            flight.set(false);
            activity.ui.post(() -> done.unavailable("Preview source unavailable"));
            return owned;
        }
        DlCore.Env env = new DlCore.Env() {
            public void changed(DlCore.Item item) {}
            public boolean online() { return activity.dl().e.online(); }
            public long freeSpace(File path) {
                return activity.dl().e.freeSpace(path);
            }
            public String cookie(String host) {
                // Throwing makes any cookie lookup by the transfer fail the job.
                throw new IllegalStateException("Preview cannot read browser cookies");
            }
            // Always judges and stops the preview's own item, whatever item is passed.
            public String networkBlock(DlCore.Item item) {
                if (!allowed.getAsBoolean() || activity.motionPaused
                        || activity.privateWorldActive || activity.lockShowing) {
                    // Stop code 2 makes VdPairQueueJob end the item with status 6.
                    DlCore.stopNow(owned, 2);
                    return "Preview stopped";
                }
                return activity.dl().e.networkBlock(owned);
            }
        };
        AtomicBoolean terminal = new AtomicBoolean();
        // Measured on elapsedRealtime, so wall-clock changes do not move the 120-second limit.
        long deadline = SystemClock.elapsedRealtime() + 120_000L;
        // A one-element array lets the lambda re-post itself.
        final Runnable[] poll = new Runnable[1];
        poll[0] = () -> {
            if (terminal.get()) return;
            if (!allowed.getAsBoolean() || SystemClock.elapsedRealtime() >= deadline
                    || !env.online() || !env.networkBlock(owned).isEmpty()) {
                DlCore.stopNow(owned, 2);
            } else activity.ui.postDelayed(poll[0], 100L);
        };
        // Polling runs on the UI thread while the transfer runs on the worker below.
        activity.ui.post(poll[0]);
        new Thread(() -> {
            try {
                File dir = new File(activity.getFilesDir(), "dl");
                if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Preview storage unavailable");
                // Storage admission sees the combined plan sizes before any transfer; its
                // IOException text reaches unavailable.
                VdPreviewStorage.admit(dir, new File(owned.tmp),
                        plan.videoBytes + plan.audioBytes);
                if (!allowed.getAsBoolean()) throw new IOException("Preview stopped");
                new VdPairQueueJob(env, new File(activity.getFilesDir(), "dl"))
                        .run(owned, plan.json());
                // Success needs status 7 from VdPairQueueJob, no stop request and continued
                // permission; otherwise the item's error, or a default text, is reported.
                if (owned.status != 7 || owned.stop != 0 || !allowed.getAsBoolean()) {
                    throw new IOException(owned.error.isEmpty()
                            ? "Preview stopped; working files kept" : owned.error);
                }
                File play = new File(owned.tmp);
                activity.ui.post(() -> {
                    // Checked again because permission or a stop can change between posting and
                    // running.
                    if (allowed.getAsBoolean() && owned.stop == 0) done.ready(play);
                });
            } catch (Exception failure) {
                activity.ui.post(() -> {
                    // IOException messages are shown as they are; any other exception is replaced
                    // by a generic message.
                    if (allowed.getAsBoolean()) done.unavailable(failure instanceof IOException
                            ? failure.getMessage() : "Preview unavailable; no public file saved");
                });
            } finally {
                // Marking terminal makes an already-queued poll return; removeCallbacks drops the
                // pending one.
                flight.set(false);
                terminal.set(true);
                activity.ui.removeCallbacks(poll[0]);
            }
        }, "vd-pair-preview").start();
        return owned;
    }
}
