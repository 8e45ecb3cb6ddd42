/*
 * Combines the video and audio tracks found across a list of input files into one MPEG-4 output
 * using Android's MediaExtractor and MediaMuxer. mux first scans every input and registers at most
 * one video and one audio track in the muxer. It then copies each registered track's samples in
 * turn, stops the muxer, and reopens the output to check its track types. The item's stop flag is
 * polled through guard before each input and each sample, so a caller can abort mid-copy with an
 * IOException. muxPair requires exactly two inputs and an audio track.
 */
package com.privonex.ucturbo;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Synchronously muxes the video and audio tracks of segment files into one output file. */
final class MediaTrackMux {
    /**
     * Any nonzero stop value aborts, and the message says the segment files are kept because
     * nothing here deletes the inputs.
     */
    static void guard(DlCore.Item item) throws IOException { if (item.stop != 0) throw new IOException("Mux stopped; segment files kept"); }

    /**
     * Audio is optional on this path, so an input set that holds only video still succeeds.
     */
    static void mux(List<File> inputs, File output, DlCore.Item item) throws IOException { mux(inputs, output, item, false); }

    static void muxPair(List<File> inputs, File output, DlCore.Item item) throws IOException {
        // The check only counts the files. Which file holds video and which holds audio is settled
        // later by the track scan.
        if (inputs.size() != 2) throw new IOException("Expected selected video and audio files");
        mux(inputs, output, item, true);
    }

    static void mux(List<File> inputs, File output, DlCore.Item item, boolean requireAudio) throws IOException {
        MediaMuxer muxer = null; boolean started = false;
        // The extractors stay open through both phases so samples can be read after every track is
        // added. types records which of video or audio has been seen.
        List<MediaExtractor> extractors = new ArrayList<>(); Set<String> types = new HashSet<>();
        try {
            // These are parallel lists: entry i maps track source[i] of input owner[i] to muxer
            // track dest[i].
            List<Integer> source = new ArrayList<>(), dest = new ArrayList<>(), owner = new ArrayList<>();
            muxer = new MediaMuxer(output.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            for (int index = 0; index < inputs.size(); index++) {
                File input = inputs.get(index); guard(item);
                MediaExtractor extractor = new MediaExtractor(); extractors.add(extractor); extractor.setDataSource(input.getAbsolutePath());
                for (int track = 0; track < extractor.getTrackCount(); track++) {
                    MediaFormat format = extractor.getTrackFormat(track); String mime = format.getString(MediaFormat.KEY_MIME);
                    if (mime == null || !(mime.startsWith("video/") || mime.startsWith("audio/"))) continue;
                    // A second track of the same type fails the mux rather than one being picked,
                    // whether it is in the same file or another.
                    String type = mime.startsWith("video/") ? "video" : "audio"; if (!types.add(type)) throw new IOException("Multiple " + type + " tracks need explicit selection");
                    if (!(mime.equals(MediaFormat.MIMETYPE_VIDEO_AVC) || mime.equals(MediaFormat.MIMETYPE_VIDEO_HEVC) || mime.equals(MediaFormat.MIMETYPE_AUDIO_AAC))) throw new IOException("Mux codec unsupported: " + mime);
                    if (format.containsKey("crypto-mode") || format.containsKey("crypto-key")) throw new IOException("Encrypted track unsupported");
                    // Every addTrack call must come before muxer.start. That is why tracks are
                    // registered in this first loop and samples are copied in a second one.
                    source.add(track); dest.add(muxer.addTrack(format)); owner.add(index);
                }
            }
            if (!types.contains("video") || (requireAudio && !types.contains("audio"))) throw new IOException("Expected video and audio tracks unavailable");
            // The 16 MiB direct buffer sets the largest sample that is accepted. wrote records
            // whether any sample reached the muxer across all tracks.
            muxer.start(); started = true; ByteBuffer buffer = ByteBuffer.allocateDirect(16 * 1024 * 1024); MediaCodec.BufferInfo info = new MediaCodec.BufferInfo(); long latestTime = 0L; boolean wrote = false;
            for (int i = 0; i < source.size(); i++) {
                // Tracks are copied one after another, not interleaved. Unselecting every track
                // first makes the extractor yield only the chosen track's samples when one input
                // holds several registered tracks.
                MediaExtractor extractor = extractors.get(owner.get(i)); int selected = source.get(i); for (int other = 0; other < extractor.getTrackCount(); other++) extractor.unselectTrack(other);
                extractor.selectTrack(selected); extractor.seekTo(0L, MediaExtractor.SEEK_TO_CLOSEST_SYNC); boolean any = false;
                while (true) {
                    // Free space in the output's directory is rechecked before every sample, and
                    // the mux aborts once less than 32 MiB remains.
                    guard(item); if (output.getParentFile().getUsableSpace() < 32 * 1024 * 1024) throw new IOException("Not enough mux storage; inputs kept");
                    // A negative size marks the end of this track's samples.
                    long size = extractor.getSampleSize(); if (size < 0) break; if (size > buffer.capacity()) throw new IOException("Media sample exceeds mux limit");
                    // Timestamps must be non-negative; they may decrease in decode order within a
                    // track when it has B-frames.
                    buffer.clear(); int read = extractor.readSampleData(buffer, 0); if (read < 0) break; long time = extractor.getSampleTime(); if (time < 0) throw new IOException("Negative sample timestamps unsupported");
                    int flags = extractor.getSampleFlags(); if ((flags & MediaExtractor.SAMPLE_FLAG_ENCRYPTED) != 0) throw new IOException("Encrypted samples unsupported");
                    // Only the sync flag is carried over, mapped to the key-frame flag. Offset 0
                    // and the read length describe the buffer contents.
                    info.set(0, read, time, (flags & MediaExtractor.SAMPLE_FLAG_SYNC) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                    muxer.writeSampleData(dest.get(i), buffer, info); wrote = true; any = true; latestTime = Math.max(latestTime, time); if (!extractor.advance()) break;
                }
                // A registered track that yields no samples fails the whole mux.
                if (!any) throw new IOException("Empty media track");
            }
            // Stopping finalizes the file before it is read back. started and muxer are cleared so
            // the finally block does not stop or release the muxer a second time.
            muxer.stop(); started = false; muxer.release(); muxer = null;
            if (!wrote || output.length() == 0) throw new IOException("Mux produced no media");
            // Check that the written file holds exactly the track types that went in.
            MediaExtractor verify = new MediaExtractor(); Set<String> outputTypes = new HashSet<>(); try {
                verify.setDataSource(output.getAbsolutePath()); for (int track = 0; track < verify.getTrackCount(); track++) { String mime = verify.getTrackFormat(track).getString(MediaFormat.KEY_MIME); if (mime != null && mime.startsWith("video/")) outputTypes.add("video"); if (mime != null && mime.startsWith("audio/")) outputTypes.add("audio"); }
                // For example, video plus audio inputs must yield an output with both types, so an
                // output missing audio fails.
                if (!outputTypes.equals(types)) throw new IOException("Mux output tracks differ from inputs");
            } finally { verify.release(); }
        } catch (IOException error) { throw error; } catch (RuntimeException error) { throw new IOException("Media extraction/mux unavailable: " + error.getMessage(), error); }
        finally { for (MediaExtractor extractor : extractors) extractor.release(); if (muxer != null) { if (started) try { muxer.stop(); } catch (RuntimeException ignored) {} muxer.release(); } }
    }
}
