/*
 * Copies a stream while computing its SHA-256 digest and insisting on an exact length. verify
 * re-reads the written copy and checks that it has the same length and the digest copy returned.
 */
package com.privonex.ucturbo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;

final class VerifiedCopy {

    static byte[] copy(InputStream in, OutputStream out, long expected) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65_536];
        long copied = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (read == 0) continue;
            // Checked before writing, so output never exceeds expected: with expected 100 and 90
            // copied, a 20-byte read throws without writing.
            if (read > expected - copied) {
                throw new IOException("Source size changed");
            }
            out.write(buffer, 0, read);
            sha.update(buffer, 0, read);
            copied += read;
        }
        out.flush();
        if (copied != expected) throw new IOException("Incomplete copy");
        return sha.digest();
    }

    static void verify(InputStream in, long expected, byte[] digest) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[65_536];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (read > expected - total) {
                throw new IOException("Output size mismatch");
            }
            sha.update(buffer, 0, read);
            total += read;
        }
        if (total != expected || !MessageDigest.isEqual(
                digest, sha.digest())) {
            throw new IOException("Output verification failed");
        }
    }
}
