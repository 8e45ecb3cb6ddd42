/*
 * Checks source metadata JSON against the chosen video and audio format ids and builds a
 * VdPublicPairPlan. The JSON must be at most 256 KiB with an 11-character id equal to sourceId, a
 * duration accepted by VdMetadataContract.validDuration, and 1 to 40 formats. Each chosen id must
 * appear exactly once. The video must be mp4 with avc1 or h264 and no audio; the audio must be m4a
 * with mp4a or aac and no video. The height must be an integer from 1 to 4320.
 */
package com.privonex.ucturbo;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class VdPairCandidateSelection {
    static VdPublicPairPlan select(String json, String sourceId, String videoId,
                                   String audioId, long videoBytes, long audioBytes)
            throws IOException {
        // An IOException is rethrown unchanged so its specific message survives; any other
        // exception, such as a JSON lookup failure, becomes "Invalid source response".
        try {
            if (json == null || json.length() > 256 * 1024 || sourceId == null ||
                    !sourceId.matches("[A-Za-z0-9_-]{11}") || videoId == null ||
                    audioId == null || videoId.isEmpty() || audioId.isEmpty() ||
                    videoId.equals(audioId)) throw new IOException("Invalid selection");
            JSONObject m = new JSONObject(json);
            if (!sourceId.equals(m.getString("id"))) throw new IOException("Source identity changed");
            if (!VdMetadataContract.validDuration(m.getDouble("duration")))
                throw new IOException("Unsupported duration");
            JSONArray formats = m.getJSONArray("formats");
            if (formats.length() == 0 || formats.length() > 40)
                throw new IOException("Invalid candidate count");
            JSONObject video = null, audio = null;
            // The whole list is scanned rather than stopping at the first hit, so a duplicate id
            // is caught as ambiguous.
            for (int i = 0; i < formats.length(); ++i) {
                JSONObject format = formats.getJSONObject(i);
                String id = format.getString("id");
                if (id.equals(videoId)) {
                    if (video != null) throw new IOException("Ambiguous video format");
                    video = format;
                }
                if (id.equals(audioId)) {
                    if (audio != null) throw new IOException("Ambiguous audio format");
                    audio = format;
                }
            }
            if (video == null || audio == null) throw new IOException("Selected format unavailable");
            if (!video.getString("kind").equals("video") ||
                    !audio.getString("kind").equals("audio") ||
                    !video.getString("ext").equals("mp4") || !audio.getString("ext").equals("m4a") ||
                    !video.getString("acodec").equals("none") ||
                    !audio.getString("vcodec").equals("none")) throw new IOException(
                        "Unsupported source pair");
            String videoCodec = video.getString("vcodec"), audioCodec = audio.getString("acodec");
            if ((!videoCodec.startsWith("avc1.") && !videoCodec.equals("h264")) ||
                    (!audioCodec.startsWith("mp4a.") && !audioCodec.equals("aac")))
                throw new IOException("Unsupported codecs");
            // The height must be a JSON number: 720 and 720.0 pass, while "720" or 720.5 fail.
            Object rawHeight = video.get("height");
            if (!(rawHeight instanceof Number)) throw new IOException("Missing height");
            double height = ((Number) rawHeight).doubleValue();
            if (height != Math.rint(height) || height <= 0 || height > 4320)
                throw new IOException("Invalid height");
            // The page URL is built from the source id. The byte sizes come from the caller and
            // are passed on without checks here.
            return new VdPublicPairPlan(sourceId,
                    "https://www.youtube.com/watch?v=" + sourceId,
                    video.getString("url"), audio.getString("url"), videoBytes, audioBytes,
                    (int) height);
        } catch (IOException known) { throw known; }
        catch (Exception invalid) { throw new IOException("Invalid source response", invalid); }
    }
}
