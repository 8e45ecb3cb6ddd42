/*
 * Tracks whether the active data subscription shows a qualifying NR cell, as judged by
 * NsaEvidence.confirmed against the secondary-serving status. check() allows at most one cell-info
 * request every 5 seconds and asks TelephonyManager for a fresh cell list. The callback runs on
 * e.pool, stores the first accepted cell as Evidence and then calls e.kick(). confirmed() re-tests
 * the stored Evidence against the current subscription and clock. A generation counter, bumped by
 * each request and by clear(), makes late callbacks and timeouts from older requests do nothing.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellInfoNr;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;

final class NsaMonitor {
    /**
     * Immutable pair of subscription id and cell timestamp in milliseconds; (-1, 0) means no
     * evidence, and it is replaced whole so readers never see a mixed pair.
     */
    static final class Evidence {
        final int sub;
        final long stamp;

        Evidence(int s, long st) {
            sub = s;
            stamp = st;
        }
    }

    /**
     * Read without the lock by confirmed(), hence volatile.
     */
    volatile Evidence evidence = new Evidence(-1, 0);
    volatile boolean pending;
    /**
     * Token each request captures; a callback whose token differs from this value is stale and
     * ignored.
     */
    volatile int generation;
    /**
     * Earliest elapsedRealtime for the next request, touched only inside synchronized check().
     */
    long next;

    NsaMonitor(DlEngine e) {
        this.e = e;
    }

    final DlEngine e;

    int sub() {
        return Build.VERSION.SDK_INT >= 30 ? SubscriptionManager.getActiveDataSubscriptionId() : SubscriptionManager.getDefaultDataSubscriptionId();
    }

    /**
     * Needs API 29 for requestCellInfoUpdate, the opt-in preference (default false) and both
     * permissions.
     */
    boolean allowed() {
        return Build.VERSION.SDK_INT >= 29 && e.sp.getBoolean("nsaEvidenceEnabled", false) && e.ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && e.ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Bumping generation turns any outstanding callback or timeout into a no-op.
     */
    synchronized void clear() {
        generation++;
        evidence = new Evidence(-1, 0);
        pending = false;
    }

    synchronized void check() {
        long now = SystemClock.elapsedRealtime();
        if (!allowed() || !e.transport(0)) {
            clear();
            return;
        }
        // Throttle: a request at t=1000 sets next to 6000, so calls before 6000 or while one is
        // pending return.
        if (pending || now < next) return;
        next = now + 5000;
        pending = true;
        int s = sub();
        // Bumped before the validity check, so an older request's answer is ignored even if this
        // call returns early.
        int boot = ++generation;
        // An invalid id clears pending, but next was already advanced, so the retry waits 5
        // seconds.
        if (!SubscriptionManager.isValidSubscriptionId(s)) {
            pending = false;
            return;
        }
        try {
            Api29.request(this, s, boot);
            // Drop a request that never answered.
            e.ui.postDelayed(() -> {
                synchronized (this) {
                    if (boot == generation && pending) clear();
                }
            }, 6000);
        } catch (Throwable t) {
            pending = false;
            evidence = new Evidence(-1, 0);
        }
    }

    boolean confirmed() {
        Evidence existing = evidence;
        // Reads evidence once so sub and stamp come from the same object.
        return allowed() && NsaEvidence.confirmed(existing.sub, sub(), existing.stamp, SystemClock.elapsedRealtime(), CellInfo.CONNECTION_SECONDARY_SERVING);
    }

    static final class Api29 {
        static void request(NsaMonitor monitor, int sim, int boot) {
            TelephonyManager telephony = ((TelephonyManager) monitor.e.ctx.getSystemService(Context.TELEPHONY_SERVICE)).createForSubscriptionId(sim);
            telephony.requestCellInfoUpdate(monitor.e.pool, new TelephonyManager.CellInfoCallback() {
                @Override
                public void onCellInfo(List<CellInfo> cells) {
                    synchronized (monitor) {
                        if (boot != monitor.generation) return;
                        monitor.pending = false;
                        // Reset before the scan, so an answer with no accepted NR cell leaves no
                        // evidence.
                        monitor.evidence = new Evidence(-1, 0);
                        // State may have changed while the request was out, so permission,
                        // subscription and transport are checked again.
                        if (!monitor.allowed() || sim != monitor.sub() || !monitor.e.transport(0)) return;
                        long current = SystemClock.elapsedRealtime();
                        if (cells != null)
                            for (CellInfo c : cells)
                                if (c instanceof CellInfoNr) {
                                    // Milliseconds on both paths, e.g. getTimeStamp 5,000,000,000
                                    // ns becomes 5000 ms.
                                    long stamp = Build.VERSION.SDK_INT >= 30 ? c.getTimestampMillis() : c.getTimeStamp() / 1000000L;
                                    if (NsaEvidence.confirmed(sim, monitor.sub(), stamp, current, c.getCellConnectionStatus())) {
                                        monitor.evidence = new Evidence(sim, stamp);
                                        break;
                                    }
                                }
                        // Runs once the scan ends, whether or not a cell was found.
                        monitor.e.kick();
                    }
                }

                @Override
                public void onError(int code, Throwable t) {
                    synchronized (monitor) {
                        // Only a current request resets state; errors do not call kick().
                        if (boot == monitor.generation) {
                            monitor.pending = false;
                            monitor.evidence = new Evidence(-1, 0);
                        }
                    }
                }
            });
        }
    }
}
