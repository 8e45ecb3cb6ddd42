/*
 * Chooses a pair option in two passes: a selection with placeholder sizes of 1 identifies the
 * video and audio URLs, their exact sizes are probed, and a second selection with those sizes
 * becomes the option. guard runs before and after each probe, so cancellation stops between
 * network calls.
 */
package com.privonex.ucturbo;

import java.io.IOException;

final class VdPairSelectionAdapter {
    interface Guard {
        void check() throws IOException;
    }

    interface Probe {
        long exactBytes(String url) throws Exception;
    }

    static DetectedMedia.Option choose(String page, String cookies, String userAgent,
            String playableUrl, Guard guard, Probe probe) throws Exception {
        guard.check();
        VdPublicPairPlan identity = VdPairCandidateSelection.select(page, cookies,
                userAgent, playableUrl, 1L, 1L);
        long video = probe.exactBytes(identity.video);
        guard.check();
        long audio = probe.exactBytes(identity.audio);
        guard.check();
        VdPublicPairPlan selected = VdPairCandidateSelection.select(page, cookies,
                userAgent, playableUrl, video, audio);
        return VdPairMediaSource.option(selected);
    }
}
