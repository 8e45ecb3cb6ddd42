/*
 * Checks that a finished MP3 can be opened by MediaExtractor as exactly one MPEG audio track with
 * 1 or 2 channels and a sample rate from 8000 to 48000 Hz. It then reads frame by frame and
 * requires non-empty frames whose timestamps never go backwards. On success it returns the file
 * length. Any failure becomes an IOException, including runtime errors from the extractor,
 * cancellation, thread interruption and a two-minute budget. The extractor is released on every
 * path.
 */
package com.privonex.ucturbo;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Owns the ready MP3's validation.
 */
final class VdMp3Verify {
    static long verify(File file, int channels, AtomicBoolean cancel) throws IOException {
        if (!file.isFile() || file.length() < 4) throw new IOException("MP3 output missing");
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());
            if (extractor.getTrackCount() != 1) throw new IOException("Expected one MP3 audio track");
            MediaFormat format = extractor.getTrackFormat(0);
            if (!MediaFormat.MIMETYPE_AUDIO_MPEG.equals(format.getString(MediaFormat.KEY_MIME)))
                throw new IOException("Output is not MP3");
            int outputChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            int sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            // A channels argument of zero or less skips the exact match: channels 2 rejects a mono
            // result, while channels 0 accepts mono or stereo.
            if (outputChannels < 1 || outputChannels > 2 ||
                (channels > 0 && outputChannels != channels) ||
                sampleRate < 8000 || sampleRate > 48000) throw new IOException("Unexpected MP3 audio format");
            extractor.selectTrack(0);
            ByteBuffer buffer = ByteBuffer.allocate(65536);
            // The deadline is 120000 ms of elapsed real time. previous starts at -1 so that a
            // first frame stamped 0 passes the ordering check.
            long deadline = SystemClock.elapsedRealtime() + 120000L, frames = 0, previous = -1;
            while (!cancel.get() && !Thread.currentThread().isInterrupted()) {
                if (SystemClock.elapsedRealtime() > deadline) throw new IOException("Verification timed out");
                ((Buffer) buffer).clear();
                int size = extractor.readSampleData(buffer, 0);
                if (size >= 0) {
                    // A zero-size read is rejected because every frame must carry bytes.
                    if (size == 0 || size > buffer.capacity()) throw new IOException("Invalid MP3 frame");
                    long time = extractor.getSampleTime();
                    if (time < 0 || time < previous) throw new IOException("Invalid MP3 timeline");
                    frames++;
                    previous = time;
                    // When advance() returns false the track has ended, so control falls through
                    // to the final check; a negative size from readSampleData reaches the same
                    // check.
                    if (extractor.advance()) continue;
                }
                if (frames == 0 || previous < 0) throw new IOException("No readable MP3 frames");
                return file.length();
            }
            // Reached only when the loop stops because cancel was set or the thread was
            // interrupted.
            throw new IOException("Verification canceled");
        } catch (RuntimeException e) {
            throw new IOException("MP3 validation failed", e);
        } finally { try { extractor.release(); } catch (RuntimeException ignored) {} }
    }
}
