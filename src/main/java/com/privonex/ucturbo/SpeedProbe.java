/*
 * Measures connection speed against a public speed-test download endpoint. Three zero-byte
 * requests give the best response time in milliseconds. Then repeated downloads of up to
 * 25,000,000 bytes run until nine seconds pass or 100,000,000 bytes arrive. Each network step goes
 * through check, so cancel or thread interruption aborts the next step with an IOException.
 * Running totals are published in volatile fields, and Progress gets interval rates about every
 * quarter second.
 */
package com.privonex.ucturbo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.UUID;

/** Three-ping latency plus an up-to-nine-second Cloudflare download measurement. */
final class SpeedProbe {
    /**
     * Nanoseconds, i.e. nine seconds of download time.
     */
    static final long DURATION = 9_000_000_000L;
    /**
     * Byte cap across all requests; reaching it before nine seconds ends the run and sets capped.
     */
    static final long MAX_TOTAL = 100_000_000L;
    /**
     * Largest single request, and the largest declared length that validate accepts.
     */
    static final int BYTES = 25_000_000;

    interface Transport {
        HttpURLConnection open(URL url) throws IOException;
        void check() throws IOException;
    }

    interface Clock { long nanos(); }

    interface Progress {
        default void response(long latencyMs) {}
        default void stage(String text) {}
        void sample(float mbps, long totalBytes);
    }

    static final class Result {
        final long latency; final long bytes; final double mbps; final long elapsedNanos; final boolean capped;
        Result(long latency, long bytes, double mbps, long elapsedNanos, boolean capped) {
            this.latency = latency; this.bytes = bytes; this.mbps = mbps; this.elapsedNanos = elapsedNanos; this.capped = capped;
        }
    }

    final Transport transport;
    final Clock clock;
    volatile boolean cancelled;
    volatile HttpURLConnection connection;
    volatile double partialMbps;
    volatile long receivedBytes;
    /**
     * Defaults to System.nanoTime; the two-argument constructor lets another Clock drive all
     * timing.
     */
    SpeedProbe(Transport transport) { this(transport, System::nanoTime); }

    SpeedProbe(Transport transport, Clock clock) { this.transport = transport; this.clock = clock; }
    void check() throws IOException {
        if (cancelled || Thread.currentThread().isInterrupted()) throw new IOException("Cancelled");
        transport.check();
    }
    /**
     * Disconnects the current connection on its own thread, which can end a blocked read; run then
     * fails at its next check.
     */
    void cancel() { cancelled = true; HttpURLConnection live = connection; if (live != null) new Thread(live::disconnect, "rabex-speed-cancel").start(); }

    HttpURLConnection open(int size) throws IOException {
        check();
        HttpURLConnection open = transport.open(new URL("https://speed.cloudflare.com/__down?bytes="
                + size + "&rabex_nonce=" + UUID.randomUUID().toString()));
        connection = open;
        // Redirects are not followed, so a 3xx reply fails the 200 checks; the one-second read
        // timeout limits how long a stalled read can run past nine seconds.
        open.setInstanceFollowRedirects(false); open.setConnectTimeout(5000); open.setReadTimeout(1000);
        open.setRequestProperty("Accept-Encoding", "identity");
        open.setUseCaches(false);
        open.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
        open.setRequestProperty("Pragma", "no-cache");
        // Catches a cancel that arrived while the connection was being set up.
        check();
        return open;
    }

    void validate(HttpURLConnection open) throws IOException {
        int code = open.getResponseCode();
        if (code != 200) throw new IOException("Download HTTP failure");
        String age = open.getHeaderField("Age"), cache = open.getHeaderField("CF-Cache-Status");
        String encoding = open.getContentEncoding();
        // A nonzero Age, or a cache-status header of HIT, STALE or UPDATING, marks a reply served
        // from cache.
        if ((age != null && !age.trim().equals("0"))
                || (cache != null && (cache.equalsIgnoreCase("HIT") || cache.equalsIgnoreCase("STALE")
                || cache.equalsIgnoreCase("UPDATING")))) throw new IOException("Cached response refused");
        if (encoding != null && !encoding.equalsIgnoreCase("identity")) throw new IOException("Compressed response refused");
        long length = open.getContentLengthLong();
        // An unknown length (-1) passes; only zero or more than BYTES is refused.
        if (length > BYTES || length == 0) throw new IOException("Unexpected response length");
    }

    Result run(Progress progress) throws Exception {
        progress.stage("Measuring response time...");
        long latency = Long.MAX_VALUE;
        for (int i = 0; i < 3; i++) {
            HttpURLConnection ping = null;
            try {
                // Timing runs from after open to the status code; the smallest of the three is
                // kept, e.g. 48, 31 and 40 ms give 31.
                ping = open(0); long started = clock.nanos();
                if (ping.getResponseCode() != 200) throw new IOException("Response HTTP failure");
                latency = Math.min(latency, (clock.nanos() - started) / 1_000_000L);
            } finally { if (ping != null) ping.disconnect(); connection = null; }
            check();
        }
        progress.response(latency);
        progress.stage("Downloading for about 9 seconds...");
        long start = clock.nanos(), sampleStart = start, loopTime = start; long total = 0, sampleBytes = 0; byte[] buffer = new byte[65536];
        while (loopTime - start < DURATION && total < MAX_TOTAL) {
            check();
            // The last request is trimmed to what remains under the cap, e.g. after 80,000,000
            // bytes it asks for 20,000,000.
            long remaining = MAX_TOTAL - total; int request = (int) Math.min(BYTES, remaining);
            HttpURLConnection open = null;
            try {
                open = open(request);
                validate(open); int read, copied = 0;
                try (InputStream in = open.getInputStream()) {
                    while (clock.nanos() - start < DURATION && copied < request) {
                        check(); int limit = Math.min(buffer.length, request - copied);
                        try { read = in.read(buffer, 0, limit); }
                        catch (SocketTimeoutException timeout) {
                            // A timeout after nine seconds, once data has arrived, ends the
                            // download normally; an earlier one fails the run.
                            if (clock.nanos() - start >= DURATION && total > 0) break;
                            throw timeout;
                        }
                        // End of stream before the requested byte count is an error.
                        if (read < 0) { if (copied == request) break; throw new IOException("Incomplete response"); }
                        if (read == 0) continue;
                        copied += read; total += read; sampleBytes += read; receivedBytes = total;
                        long now = clock.nanos(); partialMbps = rate(total, now - start);
                        long sampleElapsed = now - sampleStart;
                        // About every 250 ms the bytes since the last sample give an interval
                        // rate; partialMbps holds the average since the start.
                        if (sampleElapsed >= 250_000_000L) {
                            progress.sample((float) rate(sampleBytes, sampleElapsed), total);
                            sampleBytes = 0; sampleStart = now;
                        }
                        if (copied == request) break;
                    }
                }
            } finally { if (open != null) open.disconnect(); connection = null; }
            loopTime = clock.nanos();
        }
        check(); long elapsed = clock.nanos() - start;
        // Success needs at least one byte and either the full nine seconds or the byte cap.
        if (total < 1 || (elapsed < DURATION && total < MAX_TOTAL)) throw new IOException("No complete sustained sample");
        // capped is true only when the cap was reached within nine seconds.
        return new Result(latency, total, rate(total, elapsed), elapsed, total >= MAX_TOTAL && elapsed < DURATION);
    }

    static double rate(long bytes, long nanos) throws IOException {
        if (bytes < 1 || nanos < 1L) throw new IOException("No sample");
        // Megabits per second: bytes × 8 over nanos/1e9 seconds, divided by 1e6; 25,000,000 bytes
        // in 2,000,000,000 ns gives 100.
        double value = bytes * 8000.0 / nanos;
        if (!Double.isFinite(value) || value <= 0) throw new IOException("Invalid sample");
        return value;
    }
}
