/*
 * Decides whether a preview download may start, throwing an IOException with a user-facing reason
 * when it may not. It sums the bytes held by each existing preview set against a 192 MiB cap. A
 * new set is allowed only if fewer than three exist and its source fits in a third of the
 * remaining cap, and free disk space must also suffice.
 */
package com.privonex.ucturbo;

import java.io.File;
import java.io.IOException;

final class VdPreviewStorage {
    static final long SOURCE_LIMIT = 64L << 20, STORAGE_LIMIT = 192L << 20;

    static void admit(File root, File partial, long contentLength) throws IOException {
        if (contentLength <= 0 || contentLength > SOURCE_LIMIT)
            throw new IOException("Preview supports up to 64 MB of source data. Use Review download for larger videos.");
        VdPublicPairJob.owned(root, partial);
        long retained = 0; int locks = 0; File[] previews = root.listFiles();
        if (root.isDirectory() && previews == null) throw new IOException("Preview storage unavailable");
        if (previews != null) for (File lock : previews) if (lock.getName().startsWith("preview-") && lock.getName().endsWith(".part.stream")) {
            StreamRecovery.inside(root, lock); StreamRecovery.checkTree(lock); locks++;
            long current = StreamRecovery.bytes(lock); File output = new File(root, lock.getName().substring(0, lock.getName().length() - 7));
            StreamRecovery.inside(root, output);
            if (output.exists()) {
                if (!output.isFile()) throw new IOException("Preview output path unavailable");
                // The comparisons subtract from the limit instead of adding sizes, so large sizes
                // cannot overflow a long.
                long size = output.length(); if (size > STORAGE_LIMIT - current) throw new IOException("Preview working storage is full; prior bytes kept"); current += size;
            }
            if (current > STORAGE_LIMIT - retained) throw new IOException("Preview working storage is full; prior bytes kept");
            retained += current;
        }
        // An existing ".stream" directory marks a resume, which skips the slot and share limits.
        // For example, with 96 MiB retained, a new source may be at most (192-96)/3 = 32 MiB.
        boolean resume = new File(partial + ".stream").isDirectory();
        if (!resume && locks >= 3) throw new IOException("Three preview working sets are retained. Open Downloads > Retained download work > Preview working files to keep old files and free a preview slot, or use Review download.");
        if (!resume && contentLength > (STORAGE_LIMIT - retained) / 3)
            throw new IOException("Not enough preview storage; prior bytes kept");
        // This needs three times the source plus 32 MiB free, for example 224 MiB for a 64 MiB
        // source.
        if (root.getUsableSpace() < contentLength * 3 + (32L << 20)) throw new IOException("Not enough free space for preview; no download started");
    }
}
