/*
 * Copies a finished working MP3 into a save folder under a name no other file holds, without
 * leaving partial data under that name. The name is reserved first by creating an empty file, and
 * the receipt is told which file was reserved. The data is then copied into a hidden pending file
 * in the same folder and moved over the empty placeholder. Cancellation is checked between steps
 * and during the copy.
 */
package com.privonex.ucturbo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

final class VdMp3FilePublisher {
    interface Receipt { void reserved(File file) throws IOException; }
    static File publish(File source, long bytes, File folder, String wanted,
                        AtomicBoolean cancelled, Receipt receipt) throws IOException {
        if (!source.isFile() || source.length() != bytes || bytes <= 0)
            throw new IOException("MP3 working output changed");
        if (cancelled.get()) throw new IOException("Canceled before reservation");
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Save folder unavailable");
        File canonical = folder.getCanonicalFile();
        // Requiring the canonical path to equal the absolute one refuses folders reached through a
        // symbolic link or dot segments.
        if (!canonical.equals(folder.getAbsoluteFile())) throw new IOException("Save folder uses alias");
        folder = canonical;
        if (wanted == null || wanted.isEmpty() || wanted.contains("/") || wanted.contains("\\") || wanted.equals(".") || wanted.equals(".."))
            throw new IOException("Invalid MP3 name");
        File pending = File.createTempFile(".rabex-mp3-", ".pending", folder), destination = null; boolean committed = false;
        try {
            // createNewFile succeeds for only one creator, so the first name it creates is
            // reserved for this call; with song.mp3 taken, the next try is (1) song.mp3.
            for (int s = 0; s < 10_000; s++) {
                File candidate = new File(folder, s == 0 ? wanted : "(" + s + ") " + wanted);
                if (!candidate.createNewFile()) continue; destination = candidate; break;
            }
            if (destination == null) throw new IOException("Cannot reserve unique MP3 name");
            receipt.reserved(destination);
            try (InputStream in = new FileInputStream(source); FileOutputStream out = new FileOutputStream(pending)) {
                byte[] buffer = new byte[65_536]; long copied = 0; int read;
                while ((read = in.read(buffer)) != -1) {
                    if (cancelled.get()) throw new IOException("Publication canceled while pending");
                    out.write(buffer, 0, read); copied += read;
                }
                out.flush(); out.getFD().sync();
                if (copied != bytes || pending.length() != bytes) throw new IOException("Pending MP3 size changed");
            }
            if (cancelled.get()) throw new IOException("Canceled before final rename");
            // A non-empty placeholder means something else wrote to the reserved name, and that
            // data must not be overwritten.
            if (destination.length() != 0) throw new IOException("Reserved MP3 destination changed");
            if (!pending.renameTo(destination)) throw new IOException("Cannot commit MP3 file");
            // Set before the size check so the cleanup below never removes a file that has already
            // been committed.
            committed = true;
            if (destination.length() != bytes) throw new IOException("Committed MP3 size unverified");
            return destination;
        } finally {
            if (!committed) {
                pending.delete();
                // Only an empty placeholder is deleted, so data found at that name survives a
                // failure.
                if (destination != null && destination.isFile() && destination.length() == 0) destination.delete();
            }
        }
    }
}
