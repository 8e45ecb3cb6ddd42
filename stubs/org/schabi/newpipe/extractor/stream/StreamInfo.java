// Stand-in for the NewPipe extractor's API (org.schabi.newpipe.extractor), written for this project (the
// library is not served): only what BrowserNp* call. Pages are fetched through the Downloader handed to
// NewPipe.init (the app's BrowserNpDownloader) and the YouTube player response is read with nanojson.
package org.schabi.newpipe.extractor.stream;

import com.grack.nanojson.JsonArray;
import com.grack.nanojson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.schabi.newpipe.extractor.MediaFormat;
import org.schabi.newpipe.extractor.ServiceList;
import org.schabi.newpipe.extractor.services.youtube.YoutubeParsingHelper;

/** What one watch page says about its video: id, title, length, kind and the formats with direct URLs. */
public final class StreamInfo {
    private final String id, name;
    private final long duration;
    private final StreamType type;
    private final List<VideoStream> videos = new ArrayList<>();
    private final List<AudioStream> audios = new ArrayList<>();

    private StreamInfo(JsonObject details) {
        id = details.getString("videoId", null);
        name = details.getString("title", null);
        duration = Long.parseLong(details.getString("lengthSeconds", "0"));
        type = details.getBoolean("isLive", false) ? StreamType.LIVE_STREAM
                : details.getBoolean("isLiveContent", false) ? StreamType.POST_LIVE_STREAM : StreamType.VIDEO_STREAM;
    }

    /**
     * Fetches the watch page at url and reads its player response: muxed {@code streamingData.formats}
     * become video streams with sound, {@code adaptiveFormats} video-only or audio streams. Formats
     * carrying only a signatureCipher (no url) are left out, as using them needs the player's decipher.
     */
    public static StreamInfo getInfo(ServiceList service, String url) throws IOException {
        JsonObject player = YoutubeParsingHelper.getPlayerResponse(url);
        JsonObject status = player.getObject("playabilityStatus", new JsonObject());
        if (!"OK".equals(status.getString("status", null))) {
            throw new IOException("Video unavailable: " + status.getString("reason", status.getString("status", "no status")));
        }
        StreamInfo info = new StreamInfo(player.getObject("videoDetails", new JsonObject()));
        JsonObject data = player.getObject("streamingData", new JsonObject());
        for (Object o : data.getArray("formats", new JsonArray())) info.add((JsonObject) o, false);
        for (Object o : data.getArray("adaptiveFormats", new JsonArray())) info.add((JsonObject) o, true);
        return info;
    }

    private void add(JsonObject f, boolean adaptive) {
        String url = f.getString("url", null);
        if (url == null) return;
        String mime = f.getString("mimeType", "");
        int q = mime.indexOf("codecs=\"");
        String codec = q < 0 ? null : mime.substring(q + 8, mime.indexOf('"', q + 8));
        String itag = String.valueOf(f.getInt("itag", 0));
        MediaFormat format = MediaFormat.fromMimeType(mime);
        DeliveryMethod delivery = "FORMAT_STREAM_TYPE_OTF".equals(f.getString("type", null)) || f.has("targetDurationSec")
                ? DeliveryMethod.DASH : DeliveryMethod.PROGRESSIVE_HTTP;
        if (mime.startsWith("audio/")) audios.add(new AudioStream(itag, url, format, codec, delivery));
        else if (mime.startsWith("video/")) videos.add(new VideoStream(itag, url, format, codec, delivery, adaptive, f.getInt("height", 0)));
    }

    public String getId() { return id; }
    public String getName() { return name; }
    /** Length in seconds, 0 when the page gives none. */
    public long getDuration() { return duration; }
    public StreamType getStreamType() { return type; }

    public List<VideoStream> getVideoOnlyStreams() {
        List<VideoStream> out = new ArrayList<>();
        for (VideoStream v : videos) if (v.isVideoOnly()) out.add(v);
        return out;
    }

    public List<AudioStream> getAudioStreams() { return audios; }
}
