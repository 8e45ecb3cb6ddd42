/*
 * Copies an input stream into a directory as a new, uniquely named file while enforcing a byte
 * quota, a free-space floor and cancellation. Data goes first to a temporary .part file in the
 * canonical target directory and is synced to disk. It is then renamed to a random UUID plus a
 * cleaned display name, and any failure or cancel deletes the partial file. ImportControl is
 * shared by the copying thread and whoever cancels. cancel sets a flag that is checked between
 * reads, closes the current stream and runs a registered provider callback, so a read that is
 * blocked can be woken up.
 */
package com.privonex.ucturbo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

final class LocalFileGuard {
    static String name(String n) {
        // Path separators and control characters become underscores, then every ".." is replaced.
        // For example, "a/../b" becomes "a_.._b" and then "a___b".
        String value = n == null ? "file" : n.replaceAll("[\\\\/\\p{Cntrl}]", "_").replace("..", "_");
        // Keeps the last 120 characters, so the extension survives when a long name is cut.
        if (value.length() > 120) value = value.substring(value.length() - 120);
        // A blank name or "." falls back to "file".
        return value.trim().isEmpty() || value.equals(".") ? "file" : value;
    }

    static File copy(InputStream in, File directory, String displayName, long quota) throws Exception {
        return copy(in, directory, displayName, quota, new ImportControl());
    }

    static File copy(InputStream in, File directory, String displayName, long quota, ImportControl control) throws Exception {
        if (in == null) throw new IOException("No file data");
        File temp = null;
        boolean keep = false;
        // Publishing the stream lets cancel() close it from another thread, which ends a read that
        // is waiting for data.
        control.stream = in;
        try (InputStream input = in) {
            control.check();
            File parent = directory.getCanonicalFile();
            if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Directory unavailable");
            temp = File.createTempFile("import-", ".part", parent);
            // Confirms that the temp file was created in the canonical directory before any data
            // is written to it.
            if (!parent.equals(temp.getCanonicalFile().getParentFile())) throw new IOException("Invalid staging path");
            try (FileOutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[65536];
                long copied = 0;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    control.check();
                    if (read == 0) continue;
                    // Each chunk must fit in the remaining quota and leave at least 16 MiB of free
                    // space. For example, with a quota of 100 and 90 bytes already copied, a
                    // 20-byte read is rejected. Comparing against quota - copied avoids adding to
                    // copied first.
                    if (read > quota - copied || parent.getUsableSpace() < 16L * 1024 * 1024 + read)
                        throw new IOException("File exceeds available import space");
                    out.write(buffer, 0, read);
                    copied += read;
                    control.progress(copied);
                }
                control.check();
                // Forces the data to storage before the rename makes the file visible under its
                // final name.
                out.getFD().sync();
            }
            // cancel() also locks on control, so the last cancel check and the rename cannot
            // interleave with it: a cancel either lands before the check and aborts, or comes
            // after the rename is done.
            synchronized (control) {
                control.check();
                File destination = new File(parent, UUID.randomUUID() + "-" + name(displayName));
                if (destination.exists() || !parent.equals(destination.getCanonicalFile().getParentFile()) || !temp.renameTo(destination))
                    throw new IOException("Could not finish import");
                keep = true;
                return destination;
            }
        } finally {
            control.stream = null;
            // Runs on every exit path; the temp file is kept only when the rename succeeded.
            if (!keep && temp != null) temp.delete();
        }
    }

    static class ImportControl {
        volatile boolean canceled;
        private Runnable cancelProvider;
        volatile InputStream stream;

        void progress(long bytes) {}

        /**
         * Registers a callback that aborts the data source. If cancel has already happened, the
         * callback is fired right away.
         */
        void provider(Runnable cancelProvider) {
            boolean cancel;
            synchronized (this) {
                this.cancelProvider = cancelProvider;
                cancel = canceled && cancelProvider != null;
            }
            if (cancel) asyncCancel(cancelProvider, null);
        }

        void cancel() {
            Runnable cancelProvider;
            InputStream input;
            synchronized (this) {
                canceled = true;
                cancelProvider = this.cancelProvider;
                input = stream;
            }
            asyncCancel(cancelProvider, input);
        }

        /**
         * Each action runs on its own thread and its exceptions are ignored, so cancel returns at
         * once even if closing the stream or running the provider blocks.
         */
        private void asyncCancel(Runnable cancelProvider, InputStream input) {
            if (cancelProvider != null)
                new Thread(() -> { try { cancelProvider.run(); } catch (Exception ex) {} }, "private-provider-cancel").start();
            if (input != null)
                new Thread(() -> { try { input.close(); } catch (Exception ex) {} }, "private-stream-close").start();
        }

        void check() throws IOException {
            if (canceled) throw new IOException("Import canceled");
        }
    }
}
