/*
 * Persists a failed-attempt counter and a lockout deadline in an AtomicFile. Both are read on
 * construction and rewritten together after every failure or success. A missing file starts
 * unlocked, while an unreadable one restarts at five failures with a 30-second lockout.
 */
package com.privonex.ucturbo;

import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

final class RabexVaultRate {
    final AtomicFile file;
    int failures; long until;

    RabexVaultRate(File root) {
        file = new AtomicFile(new File(root, "retry.state"));
        try (DataInputStream input = new DataInputStream(file.openRead())) {
            failures = Math.max(0, Math.min(30, input.readInt()));
            until = input.readLong();
        } catch (FileNotFoundException none) {
        } catch (Exception corrupt) { failures = 5; until = System.currentTimeMillis() + 30_000L; }
    }
    static long delay(int count) {
        // There is no delay before five failures; from five on the delay doubles from 30 seconds
        // and is capped at one hour, so 5 gives 30 s, 7 gives 120 s, 11 gives 32 min, and 12 or
        // more give the hour cap.
        return count < 5 ? 0L : Math.min(3_600_000L, 30_000L * (1L << Math.min(7, count - 5)));
    }
    /**
     * Clamped to between zero and one hour, so a deadline stored far ahead, or a clock moved back,
     * never yields a longer wait.
     */
    long remaining() { return Math.min(3_600_000L, Math.max(0L, until - System.currentTimeMillis())); }
    void failed() throws IOException {
        failures = Math.min(30, failures + 1); until = System.currentTimeMillis() + delay(failures); save();
    }
    void success() throws IOException { failures = 0; until = 0L; save(); }
    void save() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        output.writeInt(failures); output.writeLong(until); output.flush();
        RabexVaultStore.atomic(file, bytes.toByteArray());
    }
}
