/*
 * Runs a stored pair plan for one download item: it reads the plan, confirms the working paths lie
 * under root, fetches both tracks through VdPublicPairJob and VdPairCoreTransfer, then muxes them
 * into an MP4 at item.tmp. guard runs before the fetch, between steps and inside the callbacks. It
 * throws on a stop request, when offline or when the network is blocked. Any failure is turned
 * into an item status according to item.stop, and each state change is published through
 * env.changed.
 */
package com.privonex.ucturbo;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

final class VdPairQueueJob {
    final DlCore.Env env;
    final File root;

    /**
     * Invalid JSON yields false rather than an exception.
     */
    static boolean selected(String json) {
        try {
            return "vd-public-pair-1".equals(new JSONObject(json).optString("schema"));
        } catch (Exception invalid) { return false; }
    }

    VdPairQueueJob(DlCore.Env env, File root) {
        this.env = env;
        this.root = root;
    }

    /**
     * Order matters: a stop request wins over offline, and only a network block calls stopNow with
     * code 3, which the catch in run maps to status 0.
     */
    void guard(DlCore.Item item) throws IOException {
        if (item.stop != 0) throw new IOException("Pair paused; source files kept");
        if (!env.online()) throw new IOException("Offline; source files kept");
        String reason = env.networkBlock(item);
        if (!reason.isEmpty()) {
            DlCore.stopNow(item, 3);
            throw new IOException(reason);
        }
    }

    void run(DlCore.Item item, String planJson) {
        try {
            final VdPublicPairPlan plan;
            try {
                plan = VdPublicPairPlan.read(planJson);
            } catch (IOException unreadable) {
                // With stop still 0, the catch below then marks status 4 with an error.
                item.restartRequired = true;
                throw unreadable;
            }
            File out = new File(item.tmp);
            File dir = new File(item.tmp + ".stream");
            // Both the output and its ".stream" working directory must lie under root; an existing
            // directory is checked before reuse.
            StreamRecovery.inside(root, out);
            StreamRecovery.inside(root, dir);
            if (dir.exists()) StreamRecovery.checkTree(dir);
            guard(item);
            item.status = 1;
            item.error = "";
            // Declared plan sizes serve as the total during the fetch; after the merge they are
            // replaced by the real output length.
            item.total = plan.videoBytes + plan.audioBytes;
            item.done.set(0L);
            item.ranges = true;
            item.note = "Fetching selected video and audio";
            env.changed(item);
            // The callback runs after both tracks are fetched, with guards before and after muxing
            // so a stop during merge is honoured.
            VdPublicPairJob.run(root, dir, out, plan, () -> guard(item),
                    new VdPairCoreTransfer(item, env, root), (outcome, sources) -> {
                guard(item);
                item.note = "Validating video and audio; merging MP4";
                env.changed(item);
                MediaTrackMux.muxPair(outcome, sources, item);
                guard(item);
            });
            guard(item);
            item.total = out.length();
            item.done.set(item.total);
            item.mime = "video/mp4";
            item.category = "Video";
            item.status = 7;
            item.verify = "Selected video and audio merged; playback not yet tested";
            env.changed(item);
        } catch (Exception failure) {
            // Stop 1 gives status 2, stop 3 gives 0, stop 2 gives 6; any other value, including 0,
            // gives status 4 with an error and restartRequired.
            if (item.stop == 1) item.status = 2; else if (item.stop == 3) item.status = 0; else if (item.stop != 2) {
                item.status = 4;
                item.error = "Pair incomplete; bytes kept: " + failure.getMessage();
                item.restartRequired = true;
            } else item.status = 6;
            item.speed = 0.0;
            env.changed(item);
        }
    }
}
