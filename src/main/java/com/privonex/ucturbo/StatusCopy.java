/*
 * Copies one media stream to a destination, checking for cancellation before each read and after
 * the last. Empty streams and streams over 512 MiB are refused with an IOException. Both streams
 * are closed, and the byte count is returned.
 */
package com.privonex.ucturbo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class StatusCopy {
    interface Cancel { void check() throws IOException; }

    /**
     * 536,870,912 bytes.
     */
    static final long MAX = 512L * 1024L * 1024L;

    static long copy(InputStream source, OutputStream destination, Cancel cancel) throws IOException {
        // try-with-resources closes both streams even when the copy throws, and skips a null one.
        try (InputStream in = source; OutputStream out = destination) {
            if (in == null || out == null) throw new IOException("No media stream");
            byte[] buffer = new byte[65_536];
            long total = 0;
            for (;;) {
                cancel.check();
                int read = in.read(buffer);
                if (read < 0) break;
                if (read == 0) continue;
                total += read;
                // The chunk that crosses the limit is refused before it is written, so at most MAX
                // bytes reach out.
                if (total > MAX) throw new IOException("Status exceeds512MB");
                out.write(buffer, 0, read);
            }
            cancel.check();
            if (total == 0) throw new IOException("Empty status");
            out.flush();
            return total;
        }
    }
}
