/*
 * Runs one resumable MP3 conversion whose progress lives in a VdConversionState, saved through a
 * Journal after each stage change. run encodes via Convert, measures the result via Verify and
 * records the byte count. publish rechecks that count and hands the file to a Publish callback,
 * saving a reservation before the call and completion after it. A journal write precedes each
 * risky step, so a restarted job can tell from the saved stage whether to re-encode, only
 * re-verify, or stop because publication may already have happened.
 */
package com.privonex.ucturbo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

final class VdMp3Job {
    interface Convert { void run(File source, File output, AtomicBoolean cancel) throws IOException; }
    interface Verify { long run(File output, AtomicBoolean cancel) throws IOException; }
    interface Journal { void write(VdConversionState state) throws IOException; }
    interface Publish { String write(File output, long bytes, AtomicBoolean cancel) throws IOException; }
    final File root; final VdConversionState state; final Journal journal; final Convert convert; final Verify verify;
    VdMp3Job(File root, VdConversionState state, Journal journal, Convert convert, Verify verify) throws IOException {
        this.root = root.getCanonicalFile(); this.state = state; this.journal = journal; this.convert = convert; this.verify = verify;
        inside(new File(state.source)); inside(new File(state.output));
        if (state.source.equals(state.output)) throw new IOException("Output overlaps source");
    }
    /**
     * Accepts only paths strictly below root that use no symlinks or dot segments. With root /w,
     * /w/../x resolves to /x and fails; /w2/a also fails, because the prefix check includes the
     * separator.
     */
    File inside(File file) throws IOException {
        File canonical = file.getCanonicalFile();
        if (!canonical.getPath().startsWith(root.getPath() + File.separator) || file.getCanonicalFile().equals(root))
            throw new IOException("Conversion path outside working storage");
        if (!file.getAbsoluteFile().equals(canonical)) throw new IOException("Conversion path uses alias");
        return canonical;
    }
    void run(AtomicBoolean cancel) throws IOException {
        File source = inside(new File(state.source)), output = inside(new File(state.output));
        if (!source.isFile() || source.length() == 0) throw new IOException("Fetched source missing");
        if (state.publicationUncertain() || state.stage == VdConversionState.Stage.COMPLETED ||
                state.stage == VdConversionState.Stage.CANCELED) throw new IOException("Conversion cannot restart in this state");
        // A verified output is not re-encoded; it only has to still have the recorded byte count.
        if (state.stage == VdConversionState.Stage.VERIFIED) {
            if (verify.run(output, cancel) != state.bytes) throw new IOException("Verified output changed"); return;
        }
        // A saved ENCODING stage means an earlier run stopped mid-encode, so that interruption is
        // journaled before restarting.
        if (state.stage == VdConversionState.Stage.ENCODING) { state.interrupted(); journal.write(state); }
        if (cancel.get()) throw new IOException("Conversion canceled");
        // The value returned by start() is passed back to verified and fail, and a false result
        // from verified is treated as the state having changed meanwhile.
        long previous = state.start(); journal.write(state);
        try {
            // Leftover partial output is removed, or the run stops, so Convert writes to an empty
            // path.
            if (output.exists() && !output.delete()) throw new IOException("Cannot remove previous partial MP3");
            convert.run(source, output, cancel);
            long verified = verify.run(output, cancel);
            if (cancel.get()) throw new IOException("Conversion canceled");
            if (!state.verified(previous, verified)) throw new IOException("Conversion state changed");
            journal.write(state);
        } catch (IOException | RuntimeException error) {
            // A journal failure is attached to the original error instead of replacing it. Partial
            // output is deleted so it cannot be mistaken for a result.
            state.fail(previous, error.getMessage()); try { journal.write(state); } catch (IOException e) { error.addSuppressed(e); }
            if (output.exists() && !output.delete()) error.addSuppressed(new IOException("Partial output cleanup failed"));
            throw error;
        }
    }
    String publish(AtomicBoolean cancel, Publish publisher) throws IOException {
        File output = inside(new File(state.output));
        if (state.stage != VdConversionState.Stage.VERIFIED) throw new IOException("Output not verified for publication");
        if (cancel.get()) throw new IOException("Publication canceled before reservation");
        if (verify.run(output, cancel) != state.bytes) throw new IOException("Output changed before publication");
        state.reservePublication();
        // Nothing has been published yet, so a failed save rolls the stage back and the call can
        // be retried.
        try { journal.write(state); } catch (IOException e) { state.stage = VdConversionState.Stage.VERIFIED; throw e; }
        String uri = publisher.write(output, state.bytes, cancel);
        // Throws without rolling back, since the reservation was saved and the publisher may
        // already have written a file.
        if (uri == null || uri.isEmpty()) throw new IOException("Publication result unknown; inspect output before retry");
        state.publishedUri = uri;
        if (!state.completed(output.length())) throw new IOException("Published output binding changed; inspect output");
        try { journal.write(state); } catch (IOException e) {
            // The file may already be published, but completion was not saved, so the in-memory
            // stage is set to PUBLISHING rather than left completed.
            state.stage = VdConversionState.Stage.PUBLISHING; throw new IOException("Output may be published; completion was not saved", e);
        }
        return uri;
    }
    /**
     * Returns a Journal that writes the state JSON to a sibling .new file, syncs it, and renames
     * it over the journal, so the journal is replaced only by a fully written copy. The journal
     * path must lie below storageRoot and must not be an alias.
     */
    static Journal disk(File storageRoot, File file) throws IOException {
        File canonical = file.getCanonicalFile(), root = storageRoot.getCanonicalFile();
        if (!canonical.getPath().startsWith(root.getPath() + File.separator) || !file.getAbsoluteFile().equals(canonical))
            throw new IOException("Journal outside working storage");
        return state -> {
            File replacement = new File(file.getPath() + ".new"); byte[] bytes;
            try { bytes = state.json().toString().getBytes(StandardCharsets.UTF_8); }
            catch (JSONException error) { throw new IOException("Cannot serialize conversion", error); }
            try (FileOutputStream out = new FileOutputStream(replacement)) { out.write(bytes); out.getFD().sync(); }
            if (!replacement.renameTo(file)) throw new IOException("Cannot commit conversion journal");
        };
    }
}
