/*
 * Records which track kinds the media has and whether listening instead of watching was requested.
 */
package com.privonex.ucturbo;

final class PlayerMediaMode {
    boolean hasVideo;
    boolean hasAudio;
    boolean listenRequested;

    void tracks(boolean video, boolean audio) { hasVideo = video; hasAudio = audio; }
    boolean listen() { return hasAudio && (listenRequested || !hasVideo); }
    boolean canWatch() { return hasVideo; }
    boolean canListen() { return hasAudio; }
    /**
     * Refuses a kind the media lacks, keeping the previous request.
     */
    boolean choose(boolean audio) {
        if (audio ? !canListen() : !canWatch()) return false;
        listenRequested = audio;
        return true;
    }
}
