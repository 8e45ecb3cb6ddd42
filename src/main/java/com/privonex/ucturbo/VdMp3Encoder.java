/*
 * Wraps a native MP3 encoder handle behind calls that report problems as IOException and work only
 * on the thread that constructed the encoder. load brings in both native libraries once per
 * process. The constructor opens a handle, encode is called repeatedly, finish flushes once, and
 * close releases the handle.
 */
package com.privonex.ucturbo;

import java.io.Closeable;
import java.io.IOException;

final class VdMp3Encoder implements Closeable {
    private final Thread owner = Thread.currentThread();
    private static boolean loaded;
    private final int channels;
    private long handle;
    private boolean flushed;
    static synchronized void load() throws IOException {
        // loaded stays false when loading fails, so a later call tries again.
        if (!loaded) { try { System.loadLibrary("mp3lame"); System.loadLibrary("vdmp3"); loaded = true; }
        catch (UnsatisfiedLinkError | SecurityException e) { throw new IOException("MP3 encoder not available on this build/device", e); } }
    }
    VdMp3Encoder(int sampleRate, int channels, int bitrate) throws IOException {
        this.channels = channels; load(); handle = open(sampleRate, channels, bitrate);
        if (handle == 0) throw new IOException("MP3 encoder configuration failed");
    }
    /**
     * Rejects calls from another thread, after close, and after finish has flushed.
     */
    private void check() throws IOException { if (Thread.currentThread() != owner || handle == 0 || flushed) throw new IOException("MP3 encoder is not writable"); }
    int encode(short[] pcm, int samples, byte[] out) throws IOException {
        // pcm must hold samples frames of channels values each; out must hold 1.25 times samples
        // plus 7200 bytes, so 1152 samples need 8640 bytes.
        check(); if (pcm == null || out == null || samples <= 0 || samples > 65_536 || pcm.length < samples * channels ||
                out.length < (samples * 5) / 4 + 7200) throw new IOException("Invalid PCM/MP3 buffer");
        int n = encode(handle, pcm, samples, channels, out); if (n < 0) throw new IOException("MP3 encoding failed: " + n); return n;
    }
    int finish(byte[] out) throws IOException { check(); if (out == null || out.length < 7200) throw new IOException("MP3 flush buffer too small");
        int n = flush(handle, out); if (n < 0) throw new IOException("MP3 encoder flush failed"); flushed = true; return n; }
    @Override public void close() { if (Thread.currentThread() != owner) throw new IllegalStateException("Encoder thread changed");
        // Zeroing handle makes repeated close calls harmless.
        if (handle != 0) { close(handle); handle = 0; } }
    private static native long open(int sampleRate, int channels, int bitrate);
    private static native int encode(long handle, short[] pcm, int samples, int channels, byte[] out);
    private static native int flush(long handle, byte[] out); private static native void close(long handle);
}
