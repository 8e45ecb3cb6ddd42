/*
 * Immutable choice between keeping the original file and converting to MP3 at 128, 192, 256 or 320
 * kbps. json writes it with schema 1, and read rebuilds it with the same bitrate checks, treating
 * a null object as original. fileName derives the saved name from the choice.
 */
package com.privonex.ucturbo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable Convert-to-MP3 output frontier.
 */
final class VdOutputIntent {
    final String kind;
    final int kbps;

    private VdOutputIntent(String kind, int kbps) {
        this.kind = kind;
        this.kbps = kbps;
    }

    static VdOutputIntent original() { return new VdOutputIntent("original", 0); }

    static VdOutputIntent mp3(int kbps) {
        if (kbps != 128 && kbps != 192 && kbps != 256 && kbps != 320)
            throw new IllegalArgumentException("Unsupported MP3 bitrate");
        return new VdOutputIntent("mp3", kbps);
    }

    JSONObject json() throws JSONException {
        return new JSONObject().put("kind", kind).put("kbps", kbps).put("schema", 1);
    }

    static VdOutputIntent read(JSONObject object) throws JSONException {
        if (object == null) return original();
        if (object.getInt("schema") != 1) throw new JSONException("Unsupported output intent");
        String kind = object.getString("kind");
        int kbps = object.getInt("kbps");
        // "original" is accepted only with kbps 0; any other pairing is rejected unless the kind
        // is "mp3" with an allowed rate.
        if (kind.equals("original") && kbps == 0) return original();
        if (!kind.equals("mp3")) throw new JSONException("Unknown output intent");
        try { return mp3(kbps); } catch (IllegalArgumentException e) {
            throw new JSONException("Unsupported MP3 intent");
        }
    }

    /**
     * For MP3 only the last extension is swapped: "clip.webm" gives "clip.mp3", ".hidden" gives
     * ".hidden.mp3" because a dot at index 0 is kept, and null gives "audio.mp3".
     */
    String fileName(String secondaryName) {
        if (kind.equals("original")) return secondaryName;
        String name = secondaryName == null ? "audio" : secondaryName;
        int dot = name.lastIndexOf('.');
        return (dot > 0 ? name.substring(0, dot) : name) + ".mp3";
    }
}
