/*
 * Holds shared measurement state for network adaptation. It keeps a rolling log of the last 20
 * events, counters for loads and failures, page timing values, the latest speed-test result, and
 * the slow flag read by adaptive(). Methods that change state are synchronized on the instance,
 * and -1 marks any value that is not available.
 */
package com.privonex.ucturbo;

import java.util.ArrayDeque;

final class NetworkEvidence {
    static final long STALE = 300_000L;
    long lastSample = -1, lastPage = -1;
    String network = "";
    int loads, failures, transitions, slowRuns, fastRuns;
    boolean slow;
    double dns = -1, connect = -1, page = -1;
    double probeMbps = -1;
    long probeBytes, probeResponse = -1, lastProbe = -1;
    String lastFailure = "None";
    final ArrayDeque<String> events = new ArrayDeque<>();

    synchronized void event(String value) {
        if (events.size() == 20) events.removeFirst();
        events.addLast(value);
    }

    synchronized void network(String value, long now) {
        if (value.equals(network)) return;
        // The first snapshot after construction is not counted as a transition.
        if (!network.isEmpty()) transitions++;
        network = value; slow = false; slowRuns = 0; fastRuns = 0; lastSample = -1;
        event("Network snapshot changed at session +" + now / 1000 + "s: " + value);
    }

    synchronized void loaded(long duration, long now) {
        if (duration < 0 || duration > 600_000) return;
        loads++; lastPage = duration; lastSample = now;
        // Two consecutive loads of 8 s or more set slow, and three consecutive loads of 3 s or
        // less clear it. A load in between resets both runs but leaves slow unchanged. Example:
        // 9000 then 9500 sets slow, and a following 5000 keeps it set.
        if (duration >= 8_000) { slowRuns++; fastRuns = 0; if (slowRuns >= 2) slow = true; }
        else if (duration <= 3_000) { fastRuns++; slowRuns = 0; if (fastRuns >= 3) slow = false; }
        else { fastRuns = 0; slowRuns = 0; }
        event("Page callbacks: " + duration + " ms (includes content/render/server)");
    }

    synchronized boolean adaptive(long now) {
        // Slow state expires five minutes after the last accepted load.
        return slow && lastSample >= 0 && now >= lastSample && now - lastSample <= STALE;
    }

    synchronized void failure(int code) {
        failures++;
        lastFailure = "WebView main-frame error " + code;
        event(lastFailure);
    }

    synchronized void timing(double domain, double connect, double load) {
        this.dns = valid(domain); this.connect = valid(connect); this.page = valid(load);
    }

    static double valid(double value) {
        return Double.isFinite(value) && value > 0 && value <= 600_000 ? value : -1;
    }

    synchronized void probe(long response, long bytes, double mbps, long now) {
        if (response < 0 || bytes <= 0 || !Double.isFinite(mbps) || mbps <= 0) return;
        probeResponse = response; probeBytes = bytes; probeMbps = mbps; lastProbe = now;
    }
}
