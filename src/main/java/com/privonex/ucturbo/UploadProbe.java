/*
 * Measures upload throughput by POSTing random bytes to Cloudflare's speed-test upload endpoint,
 * one fixed-length chunk per connection, until 10,000,000 bytes are acknowledged or 5 seconds
 * pass. Each connection is published on owner.connection while it is open, and a daemon Timer
 * disconnects it when the remaining budget runs out. The shared timedOut flag lets the catch block
 * tell that deadline apart from a real failure. Only chunks answered with HTTP 200 count, and
 * Result turns the byte total and elapsed time into a rate through SpeedProbe.rate.
 */
package com.privonex.ucturbo;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Timer;
import java.util.TimerTask;

final class UploadProbe {
    /**
     * Holds one run's outcome; the rate is computed once in the constructor from the acknowledged
     * bytes and elapsed nanoseconds.
     */
    static final class Result {
        final long bytes; final long nanos; final double mbps;
        Result(long bytes, long nanos) throws IOException { this.bytes = bytes; this.nanos = nanos; mbps = SpeedProbe.rate(bytes, nanos); }
    }

    /**
     * Total byte target for one run.
     */
    static final long LIMIT = 10_000_000L;
    /**
     * Time budget in nanoseconds, which is 5 seconds on owner.clock.
     */
    static final long DURATION = 5_000_000_000L;
    final SpeedProbe owner;
    UploadProbe(SpeedProbe owner) { this.owner = owner; }

    Result run() throws Exception {
        owner.check(); long start = owner.clock.nanos(); long sent = 0; byte[] block = new byte[16_384];
        // One random 16 KiB block is filled once and written repeatedly to make up every chunk.
        new SecureRandom().nextBytes(block);
        while (sent < LIMIT && owner.clock.nanos() - start < DURATION) {
            // Chunks are at most 1,000,000 bytes and shrink to what is left; after 9,500,000
            // acknowledged bytes the last chunk is 500,000.
            owner.check(); int chunk = (int)Math.min(1_000_000L, LIMIT - sent); HttpURLConnection connection = null;
            Timer closer = new Timer("rabex-upload-deadline", true); boolean[] timedOut = {false};
            try {
                connection = owner.transport.open(new URL("https://speed.cloudflare.com/__up"));
                owner.connection = connection; connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(3000); connection.setReadTimeout(1000); connection.setUseCaches(false);
                connection.setRequestMethod("POST"); connection.setDoOutput(true);
                // The body length must equal exactly the bytes written below, or the request
                // cannot complete.
                connection.setFixedLengthStreamingMode(chunk);
                connection.setRequestProperty("Content-Type","application/octet-stream");
                connection.setRequestProperty("Cache-Control","no-store");
                connection.setRequestProperty("Accept-Encoding","identity");
                // Remaining budget in milliseconds, floored at 1: with 4.2 s left the timer fires
                // after 4200 ms.
                long remaining = Math.max(1L, (DURATION - (owner.clock.nanos()-start))/1_000_000L);
                HttpURLConnection request = connection;
                // Aborts the request once the overall time budget runs out.
                closer.schedule(new TimerTask(){@Override public void run(){ synchronized(timedOut){ timedOut[0]=true; } request.disconnect(); }}, remaining);
                try (OutputStream out = connection.getOutputStream()) {
                    for (int written=0; written<chunk; ) {
                        owner.check();
                        if (owner.clock.nanos()-start >= DURATION) throw new IOException("Upload time limit");
                        int n = Math.min(block.length, chunk-written); out.write(block,0,n); written += n;
                    }
                } owner.check();
                if (connection.getResponseCode()!=200) throw new IOException("Upload HTTP failure");
                // A deadline that fired after the response arrived still voids this chunk, so the
                // total stays within the time budget.
                synchronized(timedOut){ if(timedOut[0]) throw new IOException("Upload time limit"); }
                // Bytes are added only after the server acknowledged the whole chunk.
                sent += chunk;
            } catch (IOException e) {
                // A budget that runs out mid-chunk ends the run; chunks already acknowledged still count.
                synchronized(timedOut){ if(!timedOut[0] && owner.clock.nanos()-start < DURATION) throw e; }
                break;
            } finally { closer.cancel(); if(connection!=null) connection.disconnect(); owner.connection=null; }
        }
        // A run where no chunk was acknowledged fails instead of reporting a zero rate.
        owner.check(); if (sent<1) throw new IOException("No acknowledged upload sample");
        return new Result(sent, owner.clock.nanos()-start);
    }
}
