/*
 * Turns a detected HLS or DASH stream into a download plan and hands it to the download manager.
 * After the user picks a network, a worker thread fetches the manifest through a size-capped,
 * abortable request. A UI-thread watchdog disconnects that request if the page, the deadline or
 * the network stops allowing it. Master HLS playlists and DASH manifests go back to the user for a
 * track choice, and a chosen HLS variant restarts the flow with its audio URL paired in. Each step
 * rechecks that the page is still the one the analysis started on before showing anything or
 * queuing.
 */
package com.privonex.ucturbo;

import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

final class StreamPrepareUi {
    /**
     * Supplies the UI handler, the sheet and dialog helpers, per-site settings and the download
     * engine.
     */
    final MainActivity activity;
    /**
     * Holds the shared analysis state: the busy flag, the permit flag and the live connection that
     * the watchdog can cut.
     */
    final MediaQualityUi owner;
    /**
     * Passed through unchanged as the name for the queued download; empty when the two-argument
     * constructor is used.
     */
    final String preferredName;
    StreamPrepareUi(MainActivity activity, MediaQualityUi owner) { this(activity, owner, ""); }
    StreamPrepareUi(MainActivity activity, MediaQualityUi owner, String preferredName) {
        this.activity = activity; this.owner = owner; this.preferredName = preferredName;
    }

    /**
     * True only while the owner still considers this tab, web view, generation and source current
     * and the site's "dlPerm" setting is not 2 (an unset value defaults to 1, which passes).
     */
    boolean valid(MainActivity.Tab tab, WebView web, long generation, String source) {
        return owner.current(tab, web, generation, source)
            && activity.siteInt(activity.hostOf(source), "dlPerm", 1) != 2;
    }

    /**
     * Must run off the UI thread; returns the whole manifest body as text, failing if the permit
     * is off, the status is not 200 or the body exceeds 1048576 bytes.
     */
    String fetch(String url, DlCore.Item item) throws Exception {
        if (!owner.analysisPermit.get()) throw new IOException("Preparation stopped");
        DownloadConnection c = new DownloadConnection(new URL(url), true);
        // Publishing the connection lets the watchdog call disconnect on it from the UI thread,
        // which unblocks a stalled read.
        owner.preparationSocket.set(c);
        try {
            c.setConnectTimeout(8000); c.setReadTimeout(8000);
            c.setRequestProperty("User-Agent", "RABEX-Media-Analysis/1.0");
            c.setRequestProperty("Accept-Encoding", "identity");
            int code = c.getResponseCode();
            // A declared length above the cap is rejected before reading; a length the header does
            // not reject is still bounded by the read loop below.
            if (code != 200 || c.getContentLengthLong() > 1048576)
                throw new IOException(code==200?"Manifest too large":"Public stream manifest unavailable; no redirects/login bypass");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (java.io.InputStream in = c.getInputStream()) {
                byte[] buf = new byte[4096]; int n;
                // The permit and size are checked before each chunk is written, so a body of
                // 1048577 bytes fails on the chunk that would cross the limit rather than after
                // reading it all.
                while ((n = in.read(buf)) != -1)
                    if (!owner.analysisPermit.get() || out.size() + n > 1048576)
                        throw new IOException("Preparation stopped or manifest too large");
                    else out.write(buf, 0, n);
            }
            return out.toString("UTF-8");
        } finally { c.disconnect(); owner.preparationSocket.compareAndSet(c, null); }
    }

    void start(DetectedMedia.Option option, MainActivity.Tab tab, WebView web, long generation, String source,
            String ua, boolean incognito) { startPair(option, "", tab, web, generation, source, ua, incognito); }
    /**
     * An empty pairedAudio means a plain stream; otherwise it is an HLS audio playlist URL merged
     * into the plan as a second track.
     */
    void startPair(DetectedMedia.Option option, String pairedAudio, MainActivity.Tab tab, WebView web, long generation,
            String source, String ua, boolean incognito) {
        RabexToast.show(activity, "VD stage: choose preparation network. Nothing queued yet", Toast.LENGTH_LONG);
        activity.abItems("Prepare stream download",
            "Public manifests only, no cookies/login/referer. Choose network for bounded manifest preparation; download asks again. "
            + "VD default is Any: Wi-Fi or mobile data. Explicit Wi-Fi/Mobile/5G choices still apply.")
            .setItems(new String[]{"Any (Wi-Fi or mobile data)","Wi-Fi only","Mobile data only","5G only","Cancel"}, (d, network) -> {
                // Index 4 is Cancel; indices 0 to 3 are stored directly as the requested network
                // mode.
                if (network == 4 || !valid(tab, web, generation, source)) return;
                DlCore.Item requested = new DlCore.Item(); requested.networkMode = network; requested.videoDownloaderPolicy = true;
                DlEngine engine = activity.dl().e;
                if (!engine.online() || !engine.networkBlock(requested).isEmpty()) {
                    RabexToast.show(activity, "Selected preparation network is unavailable", Toast.LENGTH_LONG); return;
                }
                // Only one analysis may run at a time; the earlier returns happen before the flag
                // is taken, so only this path needs the release in the finally block.
                if (!owner.analyzing.compareAndSet(false, true)) { RabexToast.show(activity, "Another analysis is running", Toast.LENGTH_SHORT); return; }
                RabexToast.show(activity, "VD stage: preparing finite stream (up to 30 seconds)", Toast.LENGTH_LONG);
                owner.analysisPermit.set(true);
                // The 30-second deadline covers the whole worker run, including a second fetch for
                // paired audio.
                long deadline = SystemClock.elapsedRealtime() + 30000L;
                AtomicBoolean complete = new AtomicBoolean();
                // A one-element array lets the lambda reschedule itself by reference.
                final Runnable[] watchdog = new Runnable[1];
                // Polls until done; aborts the running fetch when the page, deadline or network no longer allows it.
                watchdog[0] = () -> { if (complete.get()) return;
                    // On any failed check the watchdog turns off the permit, cuts the current
                    // socket and stops polling; otherwise it checks again every 150 ms.
                    if (!valid(tab, web, generation, source) || SystemClock.elapsedRealtime() >= deadline
                        || !engine.online() || !engine.networkBlock(requested).isEmpty()) {
                        owner.analysisPermit.set(false); DownloadConnection c = owner.preparationSocket.get(); if (c != null) c.disconnect();
                    } else activity.ui.postDelayed(watchdog[0], 150);
                };
                activity.ui.post(watchdog[0]);
                new Thread(() -> { try {
                    String m = fetch(option.url, requested);
                    // Any body that does not begin with the HLS header is parsed as DASH.
                    if (!m.trim().startsWith("#EXTM3U")) {
                        java.util.List<StreamPlan.Track> dash = StreamPlan.dashTracks(option.url, m);
                        activity.ui.post(() -> chooseDash(option.url, dash, tab, web, generation, source, ua, incognito));
                        return;
                    }
                    java.util.List<MediaManifest.Quality> q = MediaManifest.hls(option.url, m);
                    // A master playlist needs a variant choice. Audio renditions with a URI are
                    // indexed by GROUP-ID so the chosen variant can find its separate audio.
                    if (m.contains("#EXT-X-STREAM-INF:")) {
                        final java.util.Map<String,String> groups = new java.util.LinkedHashMap<>();
                        for (String line : m.split("\\r?\\n"))
                            if (line.trim().startsWith("#EXT-X-MEDIA:")) {
                                java.util.Map<String,String> a = MediaManifest.attrs(line.substring(line.indexOf(':') + 1));
                                if ("AUDIO".equals(a.get("TYPE")) && a.containsKey("URI") && a.containsKey("GROUP-ID")) {
                                    String key = a.get("GROUP-ID");
                                    // Two audio renditions in one group would need their own
                                    // selection, so the whole preparation fails through the catch
                                    // below.
                                    if (groups.containsKey(key)) throw new IOException("Multiple audio renditions need explicit selection; unsupported in this selection path");
                                    groups.put(key, StreamPlan.url(option.url, a.get("URI")));
                                }
                            }
                        // This sheet appears after the worker's finally has released the busy
                        // flag. A choice then starts a new analysis, with its own network dialog,
                        // through prepareVariant.
                        activity.ui.post(() -> { if (!valid(tab, web, generation, source)) return;
                            String[] items = new String[q.size()]; for (int i = 0; i < items.length; i++) items[i] = q.get(i).label();
                            activity.listSheet("Choose actual HLS quality",
                                "Only finite unencrypted initialized fMP4 is currently downloadable. No TS/decryption conversion.",
                                items, selected -> prepareVariant(q.get(selected), groups, tab, web, generation, source, ua, incognito)); });
                    } else {
                        StreamPlan plan = StreamPlan.hlsMedia(option.url, m);
                        if (!pairedAudio.isEmpty()) {
                            // Only the first track of the audio playlist is used, relabelled as
                            // MP4 audio.
                            StreamPlan.Track audio = StreamPlan.hlsMedia(pairedAudio, fetch(pairedAudio, requested)).tracks.get(0);
                            audio.kind = "audio"; audio.mime = "audio/mp4"; plan.tracks.add(audio);
                        }
                        deliver(plan, tab, web, generation, source, ua, incognito);
                    }
                } catch (Exception e) { fail(e, tab, web, generation, source); } finally {
                    // Marking completion first makes any pending watchdog run a no-op; the busy
                    // flag is released last.
                    complete.set(true); owner.analysisPermit.set(false); activity.ui.removeCallbacks(watchdog[0]); owner.analyzing.set(false);
                } }, "stream-plan").start();
            }).show();
    }
    /**
     * A quality whose audio field is "separate audio group aud1" looks up key "aud1" in groups;
     * any other value prepares the variant alone.
     */
    void prepareVariant(MediaManifest.Quality q, java.util.Map<String,String> groups, MainActivity.Tab tab,
            WebView web, long generation, String source, String ua, boolean incognito) {
        DetectedMedia.Option selected = new DetectedMedia.Option(); selected.url = q.url;
        selected.mime = "application/vnd.apple.mpegurl"; selected.label = ""; selected.kind = "video"; selected.reportedMime = "";
        String prefix = "separate audio group ";
        if (q.audio.startsWith(prefix)) {
            String audio = groups.get(q.audio.substring(prefix.length()));
            // A variant that names a group with no URI rendition cannot be paired, so preparation
            // ends with an error sheet.
            if (audio == null) { fail(new IOException("Declared audio group URI unavailable"), tab, web, generation, source); return; }
            preparePair(selected, audio, tab, web, generation, source, ua, incognito);
        } else start(selected, tab, web, generation, source, ua, incognito);
    }

    void preparePair(DetectedMedia.Option selected, String audio, MainActivity.Tab tab, WebView web, long generation,
            String source, String ua, boolean incognito) { startPair(selected, audio, tab, web, generation, source, ua, incognito); }
    void chooseDash(String url, java.util.List<StreamPlan.Track> tracks, MainActivity.Tab tab, WebView web,
            long generation, String source, String ua, boolean incognito) {
        if (!valid(tab, web, generation, source)) return;
        java.util.List<StreamPlan.Track> video = new java.util.ArrayList<>(), audio = new java.util.ArrayList<>();
        // Tracks whose kind is not "audio" are all offered as video.
        for (StreamPlan.Track t : tracks) (t.kind.equals("audio") ? audio : video).add(t);
        if (video.isEmpty()) { fail(new IOException("No supported video representation"), tab, web, generation, source); return; }
        // A height of 0 or less is shown as unknown resolution, e.g. height 720 gives "720p |
        // codec | Representation id".
        String[] v = new String[video.size()]; for (int i=0;i<v.length;i++)
            v[i] = (video.get(i).height > 0 ? video.get(i).height+"p" : "Resolution unknown") + " | " + video.get(i).codec + " | Representation " + video.get(i).id;
        activity.listSheet("Choose actual DASH video", "Only finite single-period fMP4 SegmentList/Template supported", v, vi -> {
            StreamPlan plan = new StreamPlan(); plan.source = url; plan.tracks.add(video.get(vi));
            // With no audio representations the single video track is queued alone; otherwise a
            // second sheet adds exactly one audio track.
            if (audio.isEmpty()) { deliver(plan, tab, web, generation, source, ua, incognito); return; }
            String[] a = new String[audio.size()]; for (int i=0;i<a.length;i++) a[i] = "Audio " + audio.get(i).id + " | " + audio.get(i).codec;
            activity.listSheet("Choose audio track", "Selected audio and video will be merged only if native track extraction succeeds", a,
                ai -> { plan.tracks.add(audio.get(ai)); deliver(plan, tab, web, generation, source, ua, incognito); });
        });
    }

    /**
     * Can be called from the worker thread, so all work is posted to the UI thread and the page is
     * rechecked there.
     */
    void deliver(StreamPlan plan, MainActivity.Tab tab, WebView web, long generation, String source, String ua, boolean incognito) {
        activity.ui.post(() -> {
            if (!valid(tab, web, generation, source)) {
                RabexToast.show(activity, "VD preparation stopped: page or permissions changed. Nothing queued", Toast.LENGTH_LONG); return;
            }
            RabexToast.show(activity, "VD stage: plan ready. Confirm New download to queue", Toast.LENGTH_LONG);
            try {
                String data = plan.json();
                // The page is checked again when the download is actually started, and the
                // download manager receives a check to repeat later.
                Runnable go = () -> { if (valid(tab, web, generation, source))
                    activity.dl().newDownloadPlanNamed(plan.source, "RABEX-Media-Download/1.0",
                        null, "video/mp4", source, incognito, () -> valid(tab, web, generation, source),
                        data, true, preferredName); };
                // When downloadGate returns false, go is not run here; it has been handed to the
                // gate.
                if (activity.t12().downloadGate(go)) go.run();
            } catch (Exception e) { fail(e, tab, web, generation, source); }
        });
    }

    /**
     * A null exception message becomes "Stream unavailable"; the sheet is skipped if the page is
     * no longer current.
     */
    void fail(Exception e, MainActivity.Tab tab, WebView web, long generation, String source) {
        String message = e.getMessage() == null ? "Stream unavailable" : e.getMessage();
        activity.ui.post(() -> { if (valid(tab, web, generation, source)) activity.infoSheet("play", 0xFF0878FF, "Stream download unavailable", message); });
    }
}
