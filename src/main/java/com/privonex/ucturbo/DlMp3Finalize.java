/*
 * Turns a fetched download item into a published MP3. When the item has an expected SHA-256, the
 * source is checked first. Its working paths are confined to filesDir/dl, and a JSON journal of
 * conversion state is loaded or created. VdMp3Job then runs while a UI-thread poll watches for
 * stop requests. Publication is reserved and persisted before any output is written, and the
 * committed result is saved last. recover resets a blocked item so that a later resume converts
 * again under fresh output and journal names.
 */
package com.privonex.ucturbo;

import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

final class DlMp3Finalize {
    static void finish(DlEngine e, DlCore.Item i) throws IOException {
        // The literal is on the left, so a null desiredOutput is rejected rather than throwing a
        // NullPointerException.
        if (!"mp3".equals(i.desiredOutput)) throw new IOException("Wrong output intent");
        // The hash is checked only when one is expected, and the supplier lets verification see a
        // stop request. Any failure is rewrapped, so conversion never starts on an unverified
        // source.
        if (!i.expectedSha256.isEmpty()) try {
            String finalTmp = i.tmp;
            DownloadReliability.verifyExpected(new File(finalTmp), i.expectedSha256,
                  () -> i.stop != 0);
        } catch (Exception tamper) {
            throw new IOException("Fetched source hash not verified; conversion stopped", tamper);
        }
        File root = new File(e.ctx.getFilesDir(), "dl");
        String finalTmp = i.tmp;
        // Output and journal names come from conversionAttempt once recover has set it, and
        // otherwise from tmp. For example, tmp "/d/a" with an empty attempt gives
        // "/d/a.mp3-output" and "/d/a.mp3-journal".
        File tmp = new File(finalTmp),
              output = new File((i.conversionAttempt.isEmpty() ? i.tmp : i.conversionAttempt) +
                    ".mp3-output"),
              journal = new File((i.conversionAttempt.isEmpty() ? i.tmp : i.conversionAttempt) +
                    ".mp3-journal"),
              rootReal = root.getCanonicalFile();
        // Each path must lie inside filesDir/dl. The trailing separator stops a sibling such as
        // "dl2" from matching. The canonical path must equal the canonical parent plus the name,
        // so a file that is itself a link is rejected, while the links above it are allowed.
        for (File p : new File[]{tmp, output, journal})
            if (!p.getCanonicalPath().startsWith(rootReal.getPath() + File.separator) ||
                  !p.getCanonicalFile().equals(new File(p.getParentFile().getCanonicalFile(), p.getName())))
                throw new IOException("Conversion working path outside owned storage");
        VdConversionState state;
        if (journal.isFile()) {
            // The size is checked before reading and again while reading, because the file can
            // grow between the two. For example, a buffer holding 63000 bytes plus a 4096-byte
            // read makes 67096, which exceeds 65536 and throws.
            if (journal.length() > 65536) throw new IOException("Conversion journal too large");
            try (FileInputStream in = new FileInputStream(journal)) {
                java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
                byte[] x = new byte[4096];
                for (int n; (n = in.read(x)) != -1; ) {
                    if (b.size() + n > 65536)
                        throw new IOException("Conversion journal grew too large");
                    b.write(x, 0, n);
                }
                state = VdConversionState.read(new org.json.JSONObject(b.toString("UTF-8")));
            } catch (org.json.JSONException bad) {
                throw new IOException("Invalid conversion journal; bytes kept", bad);
            }
        } else
            state = new VdConversionState(tmp.getAbsolutePath(), output.getAbsolutePath());
        // The journal must describe this exact source and output, so state recorded for other
        // paths is never resumed.
        if (!state.source.equals(tmp.getAbsolutePath()) ||
              !state.output.equals(output.getAbsolutePath()))
            throw new IOException("Conversion journal belongs to another source");
        // Refuses to run when an earlier run may already have produced output, so a second copy is
        // not made silently.
        if (state.publicationUncertain() || state.stage == VdConversionState.Stage.COMPLETED)
            throw new IOException("Previous output may exist; inspect before retry");
        VdMp3Job.Journal jo = VdMp3Job.disk(root, journal);
        AtomicBoolean stop = new AtomicBoolean(i.stop != 0), done = new AtomicBoolean();
        // The one-element array lets the lambda refer to itself and reschedule itself.
        Runnable[] poll = new Runnable[1];
        // Every 100 ms it sets stop if the item asks to stop, or if the engine no longer maps i.id
        // to this same object. It stops rescheduling once done is set.
        poll[0] = () -> {
            if (done.get()) return;
            if (i.stop != 0 || e.get(i.id) != i)
                stop.set(true);
            else
                e.ui.postDelayed(poll[0], 100);
        };
        e.ui.post(poll[0]);
        try {
            // Conversion runs through VdPcmToMp3 at i.mp3Kbps, and verification through
            // VdMp3Verify, with the job's token passed through to both.
            VdMp3Job j = new VdMp3Job(root, state, jo,
                  (s, o, token) -> VdPcmToMp3.convert(e.ctx, Uri.fromFile(s), o, i.mp3Kbps,
                        token), (o, token) -> VdMp3Verify.verify(o, 0, token));
            i.note = "Converting audio to MP3. Original source kept.";
            e.changed(i);
            j.run(stop);
            if (stop.get()) throw new IOException("Conversion stopped before publication");
            // The reservation is saved under the engine lock before publishing. If the save fails
            // the field is reverted and nothing is published.
            synchronized (e) {
                i.publication = "mp3-reserved";
                if (!e.save()) {
                    i.publication = "";
                    throw new IOException("Cannot persist MP3 publication reservation");
                }
            }
            long finalBytes = state.bytes;
            // Publishers call this once the destination URI exists. The URI is written to the
            // journal first and then saved on the item, so a failed save still leaves a journal
            // record of the output.
            VdMp3Publisher.Receipt receipt = uri -> {
                state.publishedUri = uri.toString();
                jo.write(state);
                synchronized (e) {
                    i.finalUri = uri.toString();
                    i.conversionBytes = state.bytes;
                    if (!e.save())
                        throw new IOException("Cannot persist MP3 output URI; inspect output");
                }
            };
            // Public items on API 29 and later go through VdMp3Publisher. Private items go to
            // filesDir/private, and public items on older APIs go to a subfolder of Downloads,
            // followed by a media scan.
            String pub = j.publish(stop, (s, n, token) -> {
                String name = DlEngine.clean(VdOutputIntent.mp3(i.mp3Kbps).fileName(i.name));
                if (!i.priv && Build.VERSION.SDK_INT >= 29)
                    return VdMp3Publisher.publish(e.ctx, s, n, name, token, receipt);
                File d = i.priv ? new File(e.ctx.getFilesDir(), "private") : new File(
                      android.os.Environment.getExternalStoragePublicDirectory(
                            android.os.Environment.DIRECTORY_DOWNLOADS), "RABEX Browser");
                File r = VdMp3FilePublisher.publish(s, n, d, name, token,
                      f -> receipt.reserved(Uri.fromFile(f)));
                if (!i.priv) e.MediaScannerConnection_scan(r);
                return Uri.fromFile(r).toString();
            });
            // Commits the finished row. If the save fails, the in-memory row becomes status 4 with
            // publication "mp3-uncertain" and the call throws.
            synchronized (e) {
                i.finalUri = pub;
                i.conversionBytes = finalBytes;
                i.mime = "audio/mpeg";
                i.name = VdOutputIntent.mp3(i.mp3Kbps).fileName(i.name);
                i.category = "Audio";
                i.status = 3;
                i.completedAt = System.currentTimeMillis();
                i.publication = "mp3-committed";
                i.note = "MP3 saved; original working source kept.";
                i.verify = "MP3 track and published size checked";
                if (!e.save()) {
                    i.status = 4;
                    i.publication = "mp3-uncertain";
                    throw new IOException("MP3 may be saved; completion not persisted");
                }
            }
        } finally {
            // Runs on every exit, so the poll stops and no pending callback stays queued.
            done.set(true);
            e.ui.removeCallbacks(poll[0]);
        }
    }
    /**
     * Returns a message in every case, never throwing. The row is snapshotted first so that any
     * failure restores it unchanged.
     */
    static String recover(DlEngine e, DlCore.Item i) {
        if (i.running || i.status == 3)
            return "MP3 recovery unavailable while active or after verified completion";
        StreamRowState old = new StreamRowState(i);
        try {
            File root = new File(e.ctx.getFilesDir(), "dl").getCanonicalFile();
            File tmp = new File(i.tmp).getCanonicalFile();
            // The source must resolve inside filesDir/dl, exist as a file, and still be exactly
            // i.total bytes long.
            if (!tmp.getPath().startsWith(root.getPath() + File.separator) || !tmp.isFile() ||
                  tmp.length() != i.total)
                throw new IOException("Original fetched source missing or changed");
            // The millisecond suffix gives finish new output and journal names, so the old
            // journal's uncertain or completed state no longer blocks it.
            i.conversionAttempt = i.tmp + ".mp3-attempt-" + System.currentTimeMillis();
            i.publication = "";
            i.finalUri = "";
            i.conversionBytes = 0;
            i.conversionSourceReady = true;
            i.status = 2;
            i.restartRequired = false;
            i.stop = 0;
            i.note =
                  "Old MP3 outputs kept. Resume retries conversion from saved source and can create a duplicate.";
            if (!e.save()) {
                old.restore(i);
                return "Recovery not saved; old blocked state restored, bytes untouched";
            }
            e.changed(i);
            return i.note;
        } catch (Exception bad) {
            old.restore(i);
            return "MP3 recovery stopped; bytes kept: " + bad.getMessage();
        }
    }
}
