/*
 * Reads a whole backup stream into memory, rejecting a null stream and any content over 16 MiB.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class BackupIO {
    static final int MAX_BYTES = 16 << 20;
    static byte[] read(InputStream in) throws IOException {
        if (in == null) throw new IOException("Backup file could not be opened");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            if (n == 0) continue; // nothing read this time; keep reading
            // Compares against the remaining room, so the sum cannot overflow; exactly 16 << 20 =
            // 16,777,216 bytes is still accepted.
            if (n > MAX_BYTES - out.size()) throw new IOException("Backup exceeds the 16 MB safety limit; nothing restored");
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
