/*
 * Settles whether media is audio: track flags decide when present, with video beating audio;
 * otherwise a null verdict falls back to AudiusCatalog's URL check.
 */
package com.privonex.ucturbo;

final class MediaIdentity {
    static Boolean audioFromTracks(boolean hasTracks, boolean video, boolean audio) {
        if (!hasTracks) return null;
        if (video) return false;
        if (audio) return true;
        return null;
    }

    static boolean isAudio(Boolean verified, String url) {
        return verified != null ? verified : AudiusCatalog.isStream(url);
    }
}
