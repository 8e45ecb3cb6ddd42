package com.privonex.ucturbo;

import android.os.Debug;
import android.os.Process;
import android.os.SystemClock;

/**
 * Performance figures sampled from this app process when asked: no background recording, nothing
 * stored or uploaded. Frame timing is left to ScrollDiagnostics.
 */
final class PerformanceSamples {
    private PerformanceSamples() {}

    /** One line: Java heap use, native heap, process CPU time against uptime, and thread count. */
    static String report() {
        Runtime rt = Runtime.getRuntime(); long used = rt.totalMemory() - rt.freeMemory(), max = rt.maxMemory();
        long up = SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime(), cpu = Process.getElapsedCpuTime();
        return "Java heap " + DlEngine.size(used) + " of " + DlEngine.size(max) + " (" + (max > 0 ? used * 100 / max : 0) + "%)"
            + "; native heap " + DlEngine.size(Debug.getNativeHeapAllocatedSize())
            + "; CPU " + String.format(java.util.Locale.ROOT, "%.1f", cpu / 1000.0) + " s in " + (up / 60000) + " min up"
            + (up > 0 ? " (" + String.format(java.util.Locale.ROOT, "%.1f", cpu * 100.0 / up) + "%)" : "")
            + "; " + Thread.activeCount() + " threads in main group. Sampled now, one moment only.";
    }
}
