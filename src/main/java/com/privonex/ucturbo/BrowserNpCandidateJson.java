/*
 * Turns the format candidates from BrowserNpFormatAdapter into one JSON metadata document,
 * re-checking the video id, the duration, each URL and the mix of kinds along the way. Any failed
 * check throws IOException and nothing partial is returned.
 */
package com.privonex.ucturbo;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;
import com.grack.nanojson.JsonWriter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Encodes validated source candidates as size-bounded metadata JSON. */
final class BrowserNpCandidateJson {
  static String encode(String id, String title, long duration,
      List<BrowserNpFormatAdapter.Candidate> candidates) throws IOException {
    // The id must be exactly 11 letters, digits, "_" or "-", and between 1 and 40 candidates are
    // accepted.
    if (id == null || !id.matches("[A-Za-z0-9_-]{11}")
        || !VdMetadataContract.validDuration(duration) || candidates == null
        || candidates.isEmpty() || candidates.size() > 40) {
      throw new IOException("Invalid metadata contract");
    }
    JsonArray formats = new JsonArray();
    Set<String> formatIds = new HashSet<>();
    boolean hasVideo = false, hasAudio = false;
    for (BrowserNpFormatAdapter.Candidate candidate : candidates) {
      BrowserNpFormatAdapter.checked(candidate.url);
      // A repeated format id aborts the whole encode instead of keeping either entry.
      if (!formatIds.add(candidate.id)) {
        throw new IOException("Ambiguous format");
      }
      boolean video = "video".equals(candidate.kind);
      boolean audio = "audio".equals(candidate.kind);
      if (!video && !audio) throw new IOException("Unsupported source kind");
      hasVideo |= video;
      hasAudio |= audio;
      JsonObject format = new JsonObject();
      format.put("id", candidate.id);
      format.put("url", candidate.url);
      format.put("kind", candidate.kind);
      // The container and codec fields follow from the kind alone: an audio candidate with codec
      // "mp4a.40.2" gets ext m4a, vcodec none and acodec mp4a.40.2.
      format.put("ext", video ? "mp4" : "m4a");
      format.put("vcodec", video ? candidate.codec : "none");
      format.put("acodec", audio ? candidate.codec : "none");
      format.put("height", candidate.height);
      format.put("headers", new JsonObject());
      formats.add(format);
    }
    // Both a video and an audio candidate must be present.
    if (!hasVideo || !hasAudio) throw new IOException("Missing source pair");
    JsonObject metadata = new JsonObject();
    metadata.put("id", id);
    // A title is cut to its first 160 UTF-16 chars, and a missing title gets a fixed placeholder.
    metadata.put("title",
        title == null ? "YouTube video" : title.substring(0,
            Math.min(160, title.length())));
    metadata.put("duration", duration);
    metadata.put("formats", formats);
    metadata.put("notice", "Unverified source candidates, not download-ready");
    String json = JsonWriter.string(metadata);
    // The 262144 limit is measured on the UTF-8 bytes, so non-ASCII titles count by bytes rather
    // than characters.
    if (json.getBytes(StandardCharsets.UTF_8).length > 262144) {
      throw new IOException("Metadata bound");
    }
    return json;
  }
}
