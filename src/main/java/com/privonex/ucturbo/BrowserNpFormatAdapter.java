/*
 * Filters the extractor's video-only and audio streams down to progressive MP4 H.264 video and M4A
 * AAC audio with https googlevideo.com URLs, and fails unless at least one of each kind remains.
 * map checks the request first, then passes each remaining stream to add, which validates the URL
 * and deduplicates ids. BrowserNpCandidateJson later checks the URLs again with checked.
 */
package com.privonex.ucturbo;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.stream.AudioStream;
import org.schabi.newpipe.extractor.stream.DeliveryMethod;
import org.schabi.newpipe.extractor.stream.Stream;
import org.schabi.newpipe.extractor.stream.StreamType;
import org.schabi.newpipe.extractor.stream.VideoStream;

/** Ordinary finite exact progressive H264/AAC candidate mapping. */
final class BrowserNpFormatAdapter {
  /**
   * One accepted stream; height is 0 for audio.
   */
  static final class Candidate {
    final String id, url, kind, codec;
    final int height;
    Candidate(String id, String url, String kind, String codec, int height) {
      this.id = id;
      this.url = url;
      this.kind = kind;
      this.codec = codec;
      this.height = height;
    }
  }

  /**
   * Throws unless the URL is https on a googlevideo.com subdomain, on the default or 443 port,
   * with no user info or fragment, at most 8192 chars and no control or format characters. Parse
   * errors end in the same IOException.
   */
  static void checked(String value) throws IOException {
    try {
      URI uri = new URI(value);
      String host = uri.getHost();
      if (value.length() > 8192
          || !value.equals(value.replaceAll("[\\p{Cntrl}\\p{Cf}]", ""))
          || !"https".equals(uri.getScheme()) || host == null
          || !host.toLowerCase(Locale.ROOT).endsWith(".googlevideo.com")
          || uri.getRawUserInfo() != null || uri.getFragment() != null
          || uri.getPort() != -1 && uri.getPort() != 443) throw new Exception();
    } catch (Exception ignored) {
      throw new IOException("Unsupported public source URL");
    }
  }

  static List<Candidate> map(String requestedId, String returnedId,
      StreamType type, long duration, List<VideoStream> videos,
      List<AudioStream> audios) throws IOException {
    // The extractor's returned id must equal the requested one, so metadata for a different video
    // is refused.
    if (requestedId == null || !requestedId.matches("[A-Za-z0-9_-]{11}")
        || !requestedId.equals(returnedId) || type != StreamType.VIDEO_STREAM
        || !VdMetadataContract.validDuration(duration)) {
      throw new IOException("Unsupported finite exact video");
    }
    // More than 160 streams in either list rejects the whole input instead of truncating it.
    if (videos == null || audios == null || videos.size() > 160
        || audios.size() > 160) throw new IOException("Source count exceeds bound");
    List<Candidate> output = new ArrayList<>();
    HashSet<String> ids = new HashSet<>();
    for (VideoStream source : videos) {
      // A stream that fails any filter is skipped silently, and only later URL, id or count
      // problems throw.
      if (source == null || !source.isUrl()
          || source.getDeliveryMethod() != DeliveryMethod.PROGRESSIVE_HTTP
          || !source.isVideoOnly() || source.getFormat() != MediaFormat.MPEG_4
          || source.getHeight() <= 0 || source.getHeight() > 4320) continue;
      String codec = source.getCodec();
      // Codecs such as "avc1.640028" or plain "h264" qualify, and every other video codec is
      // dropped.
      if (codec != null && (codec.startsWith("avc1.") || codec.equals("h264")))
        add(output, ids, source, "video", codec, source.getHeight());
    }
    for (AudioStream source : audios) {
      if (source == null || !source.isUrl()
          || source.getDeliveryMethod() != DeliveryMethod.PROGRESSIVE_HTTP
          || source.getFormat() != MediaFormat.M4A) continue;
      String codec = source.getCodec();
      if (codec != null && (codec.startsWith("mp4a.") || codec.equals("aac")))
        add(output, ids, source, "audio", codec, 0);
    }
    boolean video = false, audio = false;
    for (Candidate item : output) {
      video |= item.kind.equals("video");
      audio |= item.kind.equals("audio");
    }
    if (!video || !audio) throw new IOException("No supported H264 AAC pair");
    return output;
  }

  static void add(List<Candidate> output, Set<String> ids,
      Stream source, String kind, String codec, int height) throws IOException {
    String id = source.getId();
    // A malformed id only skips the stream, but a bad URL, a repeated id or a 41st candidate
    // throws.
    if (id == null || id.isEmpty() || id.length() > 64
        || !id.matches("[A-Za-z0-9_.-]+")) return;
    checked(source.getContent());
    if (!ids.add(id)) throw new IOException("Ambiguous format identity");
    if (output.size() >= 40) throw new IOException("Candidate count exceeds bound");
    output.add(new Candidate(id, source.getContent(), kind, codec, height));
  }
}
