/*
 * Wraps a verified pair plan as one DetectedMedia option and recovers it. read rejects an option
 * whose URL, MIME, size or height no longer agree with the embedded plan.
 */
package com.privonex.ucturbo;

import java.io.IOException;

/** Presents a verified video/audio pair as one media option. */
final class VdPairMediaSource {
    static DetectedMedia.Option option(VdPublicPairPlan plan) {
        DetectedMedia.Option option = new DetectedMedia.Option();
        option.url = plan.video;
        option.kind = "video";
        option.reportedMime = "video/mp4";
        option.mime = "video/mp4";
        option.label = "Selected video + audio";
        option.height = plan.height;
        // The combined size is shown: a 30 MB video and a 5 MB audio report 35 MB.
        option.reportedSize = plan.videoBytes + plan.audioBytes;
        try { option.pairPlan = plan.json(); }
        catch (Exception invalid) {
            throw new IllegalArgumentException("Cannot encode verified pair", invalid);
        }
        return option;
    }

    static VdPublicPairPlan read(DetectedMedia.Option option) throws IOException {
        VdPublicPairPlan plan = VdPublicPairPlan.read(option.pairPlan);
        // Any field that disagrees with the plan raises an IOException, so the caller must analyze
        // again.
        if (!plan.video.equals(option.url) ||
                !"video/mp4".equals(option.reportedMime) ||
                option.reportedSize != plan.videoBytes + plan.audioBytes ||
                option.height != plan.height)
            throw new IOException("Selected source changed; analyze again");
        return plan;
    }
}
