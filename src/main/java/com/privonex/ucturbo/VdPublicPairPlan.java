/*
 * Holds one validated pairing of a separate video stream URL and audio stream URL for a single
 * source id, and turns it into JSON text or reads it back. The constructor and read() apply the
 * same checks, so a plan from read() has passed the same validation as one built directly. json()
 * writes the fixed schema and codec fields that read() requires.
 */
package com.privonex.ucturbo;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class VdPublicPairPlan {
    final String id, page, video, audio; final long videoBytes, audioBytes; final int height;
    VdPublicPairPlan(String id, String page, String video, String audio, long videoBytes, long audioBytes, int height) throws IOException {
        // The id must be 11 characters from letters, digits, underscore and hyphen, and the page
        // must be exactly the watch URL built from that id.
        if (!id.matches("[A-Za-z0-9_-]{11}") || !page.equals("https://www.youtube.com/watch?v=" + id)) throw new IOException("Wrong source identity");
        // Both streams must pass checked() and must differ; each size must lie in 1..536870912
        // bytes (512 MiB) and the height in 1..4320.
        checked(video); checked(audio); if (video.equals(audio) || videoBytes<=0 || audioBytes<=0 || videoBytes>512L*1024*1024 || audioBytes>512L*1024*1024 || height<=0 || height>4320) throw new IOException("Unsupported source pair");
        this.id=id; this.page=page; this.video=video; this.audio=audio; this.videoBytes=videoBytes; this.audioBytes=audioBytes; this.height=height;
    }
    static void checked(String url) throws IOException { try {
        // Any failure, including a URI syntax error, ends in the same IOException; the URL is
        // compared with a copy stripped of Cntrl and Cf characters, so any such character rejects
        // it.
        URI u=new URI(url); String h=u.getHost(); if (url.length()>8192 || !url.equals(url.replaceAll("[\\p{Cntrl}\\p{Cf}]","")) || !"https".equals(u.getScheme()) || h==null || !h.toLowerCase(Locale.ROOT).endsWith(".googlevideo.com") || u.getRawUserInfo()!=null || u.getFragment()!=null || (u.getPort()!=-1&&u.getPort()!=443)) throw new Exception();
    } catch (Exception e) { throw new IOException("Unsupported public source URL"); } }
    String json() throws JSONException { return new JSONObject().put("schema","vd-public-pair-1").put("id",id).put("page",page).put("video",video).put("audio",audio).put("videoBytes",videoBytes).put("audioBytes",audioBytes).put("height",height).put("videoCodec","h264").put("audioCodec","aac").toString(); }
    /**
     * Texts over 20000 characters are refused before parsing; IOExceptions pass through unchanged,
     * while JSON errors such as a missing key or a wrong type are wrapped with their cause.
     */
    static VdPublicPairPlan read(String text) throws IOException { try { if (text.length()>20000) throw new IOException("Pair plan too large"); JSONObject o=new JSONObject(text); if (!o.getString("schema").equals("vd-public-pair-1") || !o.getString("videoCodec").equals("h264") || !o.getString("audioCodec").equals("aac")) throw new IOException("Unsupported source contract"); return new VdPublicPairPlan(o.getString("id"), o.getString("page"), o.getString("video"), o.getString("audio"), o.getLong("videoBytes"), o.getLong("audioBytes"), o.getInt("height")); } catch (IOException e) { throw e; } catch (Exception e) { throw new IOException("Invalid source pair", e); } }
}
