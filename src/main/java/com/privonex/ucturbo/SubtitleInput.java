/*
 * Reads a subtitle stream fully into memory, failing past a 4 MiB cap or when the reading thread
 * is interrupted.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class SubtitleInput {
    static final int MAX = 4 * 1024 * 1024;

    static byte[] read(InputStream source) throws IOException {
        if (source == null) throw new IOException("Subtitle unavailable");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        while (true) {
            int read = source.read(buffer);
            if (read == -1) return out.toByteArray();
            if (Thread.currentThread().isInterrupted())
                throw new IOException("Canceled");
            if (read == 0) continue;
            // Comparing with the remaining room avoids int overflow; exactly MAX bytes is
            // accepted, one more throws.
            if (read > MAX - out.size())
                throw new IOException("Subtitle exceeds 4 MB limit");
            out.write(buffer, 0, read);
        }
    }
}
