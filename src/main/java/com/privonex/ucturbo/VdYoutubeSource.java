/*
 * Turns one YouTube link into a user-chosen video and audio format pair handed on for download
 * review. The constructor reduces the link to an 11-character id and snapshots the current tab,
 * its WebView, permission epoch and url. start runs the gate checks, arms a watchdog and starts a
 * VdMetadataClient whose JSON goes to choose, which shows two list sheets. qualify then probes
 * exact sizes on a background thread through exact and posts the result back to the UI thread.
 * Callbacks recheck valid(), and finish, cancel and fail share the ended flag so teardown happens
 * once.
 */
package com.privonex.ucturbo;

import android.os.Build;
import android.os.SystemClock;
import android.webkit.WebView;

import java.net.URLDecoder;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class VdYoutubeSource {

    final MainActivity activity;
    final String requested;
    final String id;
    final BooleanSupplier attached;
    final Consumer<String> status;
    final VdPasteUi.InlineResult result;
    final VdYoutubeContext context;
    final String entryBlock;
    final MainActivity.Tab tab;
    /**
     * Serves as the argument to every network-policy check and supplies networkMode to probes.
     */
    final DlCore.Item policy = new DlCore.Item();
    /**
     * Snapshot that block() compares with the live tab; a different view, epoch or page stops the
     * request.
     */
    WebView web;
    long epoch;
    String page;
    long deadline;
    Runnable watch;
    VdMetadataClient client;
    /**
     * Volatile because the probe thread reads it through valid() while the UI thread sets it.
     */
    volatile boolean ended;
    /**
     * The probe in flight, set on the probe thread so finish on the UI thread can stop it.
     */
    volatile DlCore.Item probe;

    VdYoutubeSource(MainActivity a, String source,
                    BooleanSupplier alive, Consumer<String> state,
                    VdPasteUi.InlineResult inline) throws IOException {
        activity = a;
        requested = source;
        // An unsupported link throws here, so no instance is created and nothing further runs.
        id = identity(source);
        attached = alive;
        status = state;
        result = inline;
        context = new VdYoutubeContext(a);
        entryBlock = context.block;
        tab = a.tabs.isEmpty() ? null : a.tab();
        web = tab == null ? null : tab.wv;
        epoch = tab == null ? 0 : tab.permissionEpoch;
        page = tab == null ? "" : tab.url;
        policy.videoDownloaderPolicy = true;
        policy.networkMode = 0;
    }

    static String identity(String raw) throws IOException {
        try {
            URI u = new URI(raw);
            String h = u.getHost() == null ? ""
                    : u.getHost().toLowerCase(Locale.ROOT);
            String v;
            if (!"https".equals(u.getScheme())
                    || u.getRawUserInfo() != null
                    || (u.getPort() != -1 && u.getPort() != 443)) {
                throw new Exception();
            }
            if (h.equals("youtu.be")) {
                v = u.getPath().replaceFirst("^/", "");
            } else if (h.equals("youtube.com")
                    || h.equals("www.youtube.com")
                    || h.equals("m.youtube.com")) {
                if (u.getPath().equals("/watch")) {
                    int seen = 0;
                    String query = u.getRawQuery() == null
                            ? "" : u.getRawQuery();
                    v = "";
                    // Exactly one v parameter with a value must appear; "v=a&v=b" counts 2 and is
                    // rejected.
                    for (String pair : query.split("&")) {
                        String[] p = pair.split("=", 2);
                        if (p[0].equals("v") && p.length == 2) {
                            v = URLDecoder.decode(p[1], "UTF-8");
                            seen++;
                        }
                    }
                    if (seen != 1) throw new Exception();
                } else if (u.getPath().matches(
                        "^/(shorts|embed)/[A-Za-z0-9_-]{11}/?$")) {
                    v = u.getPath().split("/")[2];
                } else {
                    throw new Exception();
                }
            } else {
                throw new Exception();
            }
            // This also rejects youtu.be paths with extra segments, since "/" is not in the
            // allowed set.
            if (!v.matches("[A-Za-z0-9_-]{11}")) throw new Exception();
            return v;
        } catch (Exception e) {
            throw new IOException("Use one ordinary public YouTube video link");
        }
    }

    String block() {
        return VdYoutubeContext.reason(activity, tab, web, epoch, page,
                requested, attached, ended, policy);
    }

    boolean valid() {
        return block().isEmpty();
    }

    void start() {
        boolean arm64 = false;
        for (String abi : Build.SUPPORTED_ABIS) {
            arm64 |= abi.equals("arm64-v8a");
        }
        if (!arm64) {
            fail("YouTube metadata needs the ARM64 owner engine build. "
                    + "Nothing downloaded.");
            return;
        }
        if (!entryBlock.isEmpty()) {
            fail(VdYoutubeContext.message(entryBlock));
            return;
        }
        String preflight = VdYoutubeContext.preflight(activity,
                attached, requested, policy);
        if (!preflight.isEmpty()) {
            fail(VdYoutubeContext.message(preflight));
            return;
        }
        context.prepare(activity);
        if (!context.block.isEmpty()) {
            fail(VdYoutubeContext.message(context.block));
            return;
        }
        // prepare may have just created tab.wv, so the snapshot is refreshed; otherwise block()
        // would compare against the old null view and report "anchor".
        web = tab.wv;
        epoch = tab.permissionEpoch;
        page = tab.url;
        String blocked = block();
        if (!blocked.isEmpty()) {
            fail(VdYoutubeContext.message(blocked));
            return;
        }
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the 90-second limit.
        deadline = SystemClock.elapsedRealtime() + 90_000L;
        // Reposts itself every 100 ms on the UI thread until ended, cancelling once the request is
        // invalid or past the deadline; cancel sends no status, so it is sent here.
        watch = () -> {
            if (ended) return;
            if (!valid()
                    || SystemClock.elapsedRealtime() >= deadline) {
                cancel();
                status.accept("Source request stopped. Nothing queued.");
            } else {
                activity.ui.postDelayed(watch, 100);
            }
        };
        activity.ui.post(watch);
        status.accept("Reading public metadata. Nothing downloaded.");
        client = new VdMetadataClient(activity, requested, this::valid,
                new VdMetadataClient.Result() {
                    @Override
                    public void ready(String json) {
                        if (valid()) choose(json);
                    }

                    @Override
                    public void unavailable(String reason) {
                        fail(reason);
                    }
                });
        client.start();
    }

    void choose(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // The metadata must describe the same id that was parsed from the link.
            if (!id.equals(o.getString("id"))) {
                throw new IOException("Source identity changed");
            }
            JSONArray formats = o.getJSONArray("formats");
            if (formats.length() > 40) {
                throw new IOException("Too many sources");
            }
            List<JSONObject> videos = new ArrayList<>();
            List<JSONObject> audios = new ArrayList<>();
            for (int i = 0; i < formats.length(); i++) {
                JSONObject f = formats.getJSONObject(i);
                String vc = f.getString("vcodec");
                String ac = f.getString("acodec");
                // Video candidates are video-only MP4 with avc1.* or h264; audio candidates are
                // audio-only M4A with mp4a.* or aac. A missing key makes getString throw, failing
                // with "Public source unavailable".
                if (f.getString("kind").equals("video")
                        && f.getString("ext").equals("mp4")
                        && (vc.startsWith("avc1.") || vc.equals("h264"))
                        && ac.equals("none")) videos.add(f);
                if (f.getString("kind").equals("audio")
                        && f.getString("ext").equals("m4a")
                        && vc.equals("none")
                        && (ac.startsWith("mp4a.") || ac.equals("aac"))) {
                    audios.add(f);
                }
            }
            if (videos.isEmpty() || audios.isEmpty()) {
                throw new IOException("No supported H264 + AAC source pair");
            }
            status.accept("Choose actual video and audio formats. Nothing queued.");
            // optInt gives 0 for a missing height; height 720 with id "136" is labelled "720p MP4
            // | format 136".
            String[] vl = new String[videos.size()];
            for (int i = 0; i < vl.length; i++) {
                vl[i] = videos.get(i).optInt("height") + "p MP4 | format "
                        + videos.get(i).getString("id");
            }
            activity.listSheet("Choose source video",
                    "Source candidates only. Exact bytes checked next; not yet downloaded.", vl, vi -> {
                // The user may pick long after the sheet opened, so validity is checked again at
                // each selection.
                if (!valid()) return;
                try {
                    String[] al = new String[audios.size()];
                    for (int i = 0; i < al.length; i++) {
                        al[i] = "AAC / M4A | format "
                                + audios.get(i).getString("id");
                    }
                    activity.listSheet("Choose source audio",
                            "Audio and video will be merged by the download manager.", al,
                            ai -> {
                                if (valid()) qualify(json,
                                        o.optString("title", "YouTube video"),
                                        videos.get(vi).optString("id"),
                                        audios.get(ai).optString("id"));
                            });
                } catch (Exception e) {
                    fail("Source selection unavailable");
                }
            });
        } catch (Exception e) {
            fail("Public source unavailable: " + e.getMessage());
        }
    }

    /**
     * Size probe the pair adapter calls for each selected URL; VdPublicPairPlan.checked runs on
     * the url before any request is built.
     */
    long exact(String url) throws Exception {
        if (!valid()) throw new IOException("Source request stopped");
        VdPublicPairPlan.checked(url);
        DlCore.Item p = new DlCore.Item();
        p.url = url;
        p.ua = "RABEX-Media-Download/1.0";
        p.videoDownloaderPolicy = true;
        p.noNormalCookies = true;
        p.publicMediaTransport = true;
        p.networkMode = policy.networkMode;
        p.name = "source.mp4";
        p.mime = "video/mp4";
        // Published before probing so finish can stop it from the UI thread.
        probe = p;
        try {
            new DlCore(new DlCore.Env() {
                @Override
                public String cookie(String ignored) {
                    // Any cookie lookup aborts the probe instead of sending browser cookies.
                    throw new IllegalStateException(
                            "No browser cookies for public source");
                }

                @Override
                public long freeSpace(File destination) {
                    return activity.dl().e.freeSpace(destination);
                }

                @Override
                public String networkBlock(DlCore.Item item) {
                    // Network checks during the probe double as a stop hook: once the request is
                    // invalid the item is stopped with code 2, the code finish uses.
                    if (!valid()) DlCore.stopNow(item, 2);
                    return activity.dl().e.networkBlock(policy);
                }

                @Override
                public boolean online() {
                    return activity.dl().e.online();
                }

                @Override
                public void changed(DlCore.Item ignored) {
                }
            }).probe(p);
            // Needs no stop, a still-valid request and a size above 0 and at most 512 MiB (512L <<
            // 20 = 536,870,912 bytes).
            if (!valid() || p.stop != 0 || p.total <= 0
                    || p.total > 512L << 20) {
                throw new IOException("Exact source size unavailable");
            }
            return p.total;
        } finally {
            // Runs on success and failure, disconnecting each connection the probe recorded and
            // clearing probe.
            for (HttpURLConnection c : p.sockets) c.disconnect();
            probe = null;
        }
    }

    void qualify(String json, String title,
                 String videoId, String audioId) {
        status.accept("Checking selected public source sizes. Nothing queued.");
        new Thread(() -> {
            try {
                DetectedMedia.Option option =
                        VdPairSelectionAdapter.choose(json, id, videoId,
                                audioId, () -> {
                                    if (!valid()) throw new IOException("Stopped");
                                }, this::exact);
                activity.ui.post(() -> {
                    if (!valid()) return;
                    DetectedMedia.Item candidate =
                            new DetectedMedia.Item();
                    candidate.title = title;
                    candidate.poster = "";
                    candidate.options.add(option);
                    // finish stops the watchdog and client but does not release the context, so a
                    // view created by prepare stays with the tab handed to result.ready.
                    finish();
                    status.accept("Selected audio + video ready for download review. "
                            + "Preview merge not yet verified.");
                    result.ready(Collections.singletonList(
                            candidate), tab, web, epoch, page,
                            "RABEX-Media-Download/1.0");
                });
            } catch (Exception e) {
                // Every error maps to one message; fail drops it if the request already ended.
                activity.ui.post(() -> fail(
                        "Selected source unavailable; nothing queued"));
            }
        }, "vd-pair-probe").start();
    }

    void finish() {
        if (ended) return;
        ended = true;
        if (watch != null) activity.ui.removeCallbacks(watch);
        if (client != null) client.cancel();
        DlCore.Item p = probe;
        if (p != null) DlCore.stopNow(p, 2);
    }

    void cancel() {
        // release still runs when finish was a no-op; a second release does nothing because owned
        // is cleared.
        finish();
        context.release();
    }

    void fail(String message) {
        // Once ended, later failures are dropped, so the first outcome's message is the one shown.
        if (ended) return;
        finish();
        context.release();
        status.accept(message);
    }
}
