/*
 * Fetches a video track and an audio track named by a VdPublicPairPlan into a job directory,
 * checks each against its exact byte count and SHA-256, merges them with a caller-supplied Mux and
 * moves the result to the output file. Checkpoints record finished steps: pair.json binds the
 * directory to the plan, each track has a .complete record, and mux.complete describes the merged
 * file. A rerun reuses work it can verify, and throws while leaving every file in place when
 * leftovers do not match the plan or a step was left half done. Run passes each path it uses
 * through owned, and it calls guard.check between steps so the caller can abort by throwing.
 */
package com.privonex.ucturbo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import org.json.JSONObject;

final class VdPublicPairJob {
    interface Guard { void check() throws IOException; }
    /**
     * Run checks afterwards that the target is a file of exactly declaredBytes.
     */
    interface Transfer {
        void fetch(File target, String url, long declaredBytes) throws Exception;
    }
    interface Mux {
        /**
         * Receives the tracks in video-then-audio order.
         */
        void merge(java.util.List<File> tracks, File output) throws Exception;
    }

    // Writes through a ".next" file that is synced and then renamed over the target.
    static void write(File target, String value) throws IOException {
        // A leftover .next file means an earlier write never reached its rename, so the method
        // stops instead of overwriting it.
        File pending = new File(target.getPath() + ".next");
        if (pending.exists()) throw new IOException(
                "Prior checkpoint write retained; explicit recovery needed");
        try (FileOutputStream out = new FileOutputStream(pending)) {
            out.write(value.getBytes("UTF-8"));
            // Syncing before the rename puts the bytes on storage before the file takes the
            // target's name.
            out.getFD().sync();
        }
        if (!pending.renameTo(target)) {
            throw new IOException("Cannot persist pair checkpoint");
        }
    }

    /**
     * Reads a UTF-8 file of at most max bytes. The length is checked up front and again while
     * reading, because the file can grow in between; for example, with max 4096 a 5000-byte file
     * is rejected before it is read.
     */
    static String text(File source, int max) throws IOException {
        if (source.length() > max) {
            throw new IOException("Pair checkpoint too large");
        }
        try (FileInputStream in = new FileInputStream(source);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] bytes = new byte[4096];
            int read;
            while ((read = in.read(bytes)) != -1) {
                if (out.size() + read > max) {
                    throw new IOException("Pair checkpoint grew");
                }
                out.write(bytes, 0, read);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Streams the file through SHA-256 in 64 KiB chunks and returns 64 lowercase hex digits; value
     * & 255 turns a signed byte such as -1 into 255, written as "ff".
     */
    static String hash(File source) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(source)) {
            byte[] bytes = new byte[65536];
            int read;
            while ((read = in.read(bytes)) != -1) {
                digest.update(bytes, 0, read);
            }
        }
        StringBuilder out = new StringBuilder();
        for (byte value : digest.digest()) {
            out.append(String.format(java.util.Locale.ROOT, "%02x",
                    value & 255));
        }
        return out.toString();
    }

    // Rejects paths outside the scope directory and paths reached through links.
    static void owned(File scope, File target) throws IOException {
        String root = scope.getCanonicalPath();
        String path = target.getCanonicalPath();
        // Appending the separator stops a sibling such as "jobs" passing for "job", and also
        // rejects the scope itself. Comparing with the canonical parent rejects a link, "." or
        // ".." as the last segment, while the links above it, as in /data/user/0, are allowed.
        if (!path.startsWith(root + File.separator) ||
                !target.getCanonicalFile().equals(new File(target.getParentFile().getCanonicalFile(), target.getName()))) {
            throw new IOException("Pair working path outside owned storage");
        }
    }

    static void run(File ownedScope, File job, File output,
                    VdPublicPairPlan plan, Guard guard, Transfer fetch,
                    Mux mux) throws Exception {
        owned(ownedScope, job);
        owned(ownedScope, output);
        if (!job.isDirectory() && !job.mkdirs()) {
            throw new IOException("Pair storage unavailable");
        }
        guard.check();
        String pairJson = plan.json();
        File pair = new File(job, "pair.json");
        // An existing output is accepted only when pair.json equals this plan and mux.complete
        // records the output's byte count and hash; in that case run returns without fetching
        // anything.
        if (output.exists()) {
            File muxMarker = new File(job, "mux.complete");
            owned(ownedScope, pair);
            owned(ownedScope, muxMarker);
            if (!output.isFile() || !pair.isFile() ||
                    !text(pair, 20_000).equals(pairJson) ||
                    !muxMarker.isFile()) {
                throw new IOException(
                        "Existing merged source is not bound to this plan; retained");
            }
            JSONObject saved = new JSONObject(text(muxMarker, 4096));
            if (output.length() <= 0 || output.length() !=
                    saved.getLong("bytes") ||
                    !hash(output).equals(saved.getString("sha256"))) {
                throw new IOException(
                        "Existing merged source changed; retained");
            }
            guard.check();
            return;
        }
        owned(ownedScope, pair);
        owned(ownedScope, new File(pair.getPath() + ".next"));
        // A pair.json written for a different plan stops the run, so two plans never share one job
        // directory.
        if (pair.exists()) {
            if (!text(pair, 20_000).equals(pairJson)) {
                throw new IOException("Source pair changed; existing bytes kept");
            }
        } else {
            write(pair, pairJson);
        }
        java.util.List<File> tracks = new java.util.ArrayList<>();
        String[] urls = {plan.video, plan.audio};
        long[] exact = {plan.videoBytes, plan.audioBytes};
        // Index 0 is the video and 1 the audio, which sets the order of tracks for the merge.
        for (int i = 0; i < 2; i++) {
            guard.check();
            String name = i == 0 ? "video.mp4" : "audio.m4a";
            // Track file, its completion record, the download in progress and the pending record.
            File[] local = {new File(job, name),
                    new File(job, name + ".complete"),
                    new File(job, name + ".partial"),
                    new File(job, name + ".complete.next")};
            for (File item : local) owned(ownedScope, item);
            if (local[0].isFile() && local[1].isFile()) {
                JSONObject record = new JSONObject(
                        text(local[1], 4096));
                // Every field must agree; for example, a plan that expects 10000 bytes fails
                // against a 9000-byte saved file even when the record itself matches.
                if (local[0].length() != exact[i] ||
                        record.getLong("bytes") != exact[i] ||
                        !record.getString("url").equals(urls[i]) ||
                        !record.getString("sha256")
                                .equals(hash(local[0]))) {
                    throw new IOException(
                            "Saved track differs; retained");
                }
            } else {
                // Any stray track, record or partial file without a complete pair means an earlier
                // run stopped part way, and nothing here deletes it; a leftover .complete.next is
                // caught later by write.
                if (local[0].exists() || local[1].exists() ||
                        local[2].exists()) {
                    throw new IOException(
                            "Incomplete pair work retained; explicit recovery needed");
                }
                fetch.fetch(local[2], urls[i], exact[i]);
                guard.check();
                if (!local[2].isFile() ||
                        local[2].length() != exact[i]) {
                    throw new IOException("Track size not verified");
                }
                // The hash is taken before the rename. If the process stops between the rename and
                // the record write, the next run finds a track without a record and stops at the
                // check above.
                String digest = hash(local[2]);
                if (!local[2].renameTo(local[0])) {
                    throw new IOException("Cannot commit fetched track");
                }
                write(local[1], new JSONObject()
                        .put("url", urls[i])
                        .put("bytes", exact[i])
                        .put("sha256", digest)
                        .toString());
            }
            tracks.add(local[0]);
        }
        guard.check();
        File muxed = new File(job, "mux.mp4");
        File complete = new File(job, "mux.complete");
        owned(ownedScope, muxed);
        owned(ownedScope, complete);
        owned(ownedScope, new File(complete.getPath() + ".next"));
        // A leftover mux.mp4 from an interrupted merge stops the run rather than being
        // overwritten.
        if (muxed.exists()) {
            throw new IOException("Prior mux output retained; explicit recovery needed");
        }
        mux.merge(tracks, muxed);
        guard.check();
        if (!muxed.isFile() || muxed.length() == 0) {
            throw new IOException("Mux output unavailable");
        }
        // The record is written before the rename, so once output exists a later run can check it
        // against this size and hash.
        write(complete, new JSONObject()
                .put("bytes", muxed.length())
                .put("sha256", hash(muxed))
                .toString());
        if (!muxed.renameTo(output)) {
            throw new IOException("Cannot bind merged source; inputs kept");
        }
    }
}
