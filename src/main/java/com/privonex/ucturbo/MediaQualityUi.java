/*
 * Finds media on the active tab's page, then offers playback, server metadata analysis or a
 * download for what it finds. `collect` runs the injected `COLLECT` script and parses its JSON off
 * the UI thread. It then toggles the floating button, starts a download directly, or opens a list,
 * preview or source sheet. Each async step captures the tab, view, permission epoch and URL first
 * and checks them again through `current`, so results for a changed page are dropped. `analyze`
 * sends one bounded HEAD or GET request that a 200 ms watchdog can stop. `startDownload` sends
 * each option down the pair plan, stream or direct download route.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONTokener;

// Detects page media in the current WebView and offers playback, analysis and download.
final class MediaQualityUi {
    /**
     * Owning activity: tabs, sheets, toasts, the UI handler and the download layer are all reached
     * through it.
     */
    final MainActivity a;
    /**
     * Set by the compare-and-set in the network choice handler. Cleared in the worker's finally
     * block or when the worker cannot start, so at most one analysis runs at a time.
     */
    final AtomicBoolean analyzing = new AtomicBoolean();
    final AtomicBoolean analysisPermit = new AtomicBoolean();
    final AtomicReference<DownloadConnection> preparationSocket = new AtomicReference<>();
    MediaQualityUi(MainActivity a) { this.a = a; }

    // Revalidate every independent owner before and after async source/metadata reads.
    boolean current(MainActivity.Tab tab, WebView view, long epoch, String url) {
        // Short-circuit order matters: `a.tab()` is only reached once `tabs` is non-empty.
        // `Objects.equals` treats two null URLs as equal, so a tab with no URL still matches its
        // own snapshot.
        return !a.isDestroyed()
                && !a.isFinishing() && !a.lockShowing && !a.motionPaused
                && !a.tabs.isEmpty() && a.tab() == tab && a.tabs.contains(tab)
                && tab.wv == view && tab.permissionEpoch == epoch
                && Objects.equals(tab.url, url);
    }

    /**
     * Non-forced entry point. A lone verified or streamed source may skip every sheet and go
     * straight to `startDownload`.
     */
    void collect(MainActivity.Tab tab, boolean explicit) {
        collect(tab, explicit, false);
    }
    void collect(MainActivity.Tab tab, boolean explicit, boolean force) {
        // Local documents and view-less tabs have nothing to scan. An explicit request explains
        // this with a toast; a background scan just hides the floating button.
        if (tab == null || tab.wv == null || tab.localDocument) {
            if (explicit) RabexToast.show(a, "Open a webpage with media first", Toast.LENGTH_LONG);
            else a.fab(false);
            return;
        }
        // Snapshot used by every later `current` check. User agent and incognito flag are read now
        // so later requests use the values the page had at scan time.
        final WebView wv = tab.wv; final long epoch = tab.permissionEpoch; final String url = tab.url;
        final String pageUa = wv.getSettings().getUserAgentString();
        final boolean incognito = tab.incognito;
        // The callback runs on the UI thread. The script's string result arrives JSON-encoded,
        // i.e. as a quoted string literal.
        wv.evaluateJavascript(COLLECT, result -> {
            if (!current(tab, wv, epoch, url)) return;
            // Null or more than 650000 characters is treated as too large, so oversized output
            // never reaches the parser.
            if (result == null || result.length() > 650000) {
                if (explicit) a.infoSheet("play", 0xff0878ff, "Media list limit",
                        "This page exposes too many media details. Try a smaller page.");
                else a.fab(false);
                return;
            }
            // Parsing happens on a named background thread; every outcome is posted back to the UI
            // handler and checked against `current` again there.
            new Thread(() -> {
                try {
                    // `nextValue()` unwraps the quoted literal: a callback value of "\"[...]\""
                    // becomes the raw array text that `DetectedMedia.parse` reads.
                    final List<DetectedMedia.Item> items = DetectedMedia.parse(
                            new JSONTokener(result).nextValue().toString());
                    a.ui.post(() -> {
                        if (!current(tab, wv, epoch, url)) return;
                        // Background scans only decide whether the floating button is shown.
                        if (!explicit) { a.fab(!items.isEmpty()); return; }
                        if (items.isEmpty()) {
                            // With no DOM media, Instagram page URLs get their own collector;
                            // every other page falls back to page metadata.
                            if (VdInstagramUi.matches(url)) VdInstagramUi.collect(this, tab, wv, epoch, url, pageUa, incognito);
                            else VdMetadataUi.fallback(this, tab, wv, epoch, url, pageUa, incognito);
                            return;
                        }
                        // A single verified or streamed source goes straight to download
                        // unless the caller asked for the selector.
                        if (!force && items.size() == 1 && items.get(0).options.size() == 1) {
                            DetectedMedia.Item one = items.get(0);
                            DetectedMedia.Option opt = one.options.get(0);
                            String leaf = DetectedMedia.format(opt.url);
                            // This is the exact negation of the unverified test in
                            // `startDownload`. An option accepted here as verified therefore
                            // passes that check rather than hitting the analysis-needed popup.
                            boolean verified = (!leaf.isEmpty() && !opt.label.equals("Page metadata, unverified"))
                                    || !opt.reportedMime.isEmpty();
                            if (verified || opt.stream()) {
                                RabexToast.show(a, "1 downloadable file found", Toast.LENGTH_SHORT);
                                startDownload(one, opt, tab, wv, epoch, url, pageUa, incognito, null);
                                return;
                            }
                        }
                        // A forced scan with one item opens its preview even when that item has a
                        // single option.
                        if (force && items.size() == 1) {
                            show(items.get(0), tab, wv, epoch, url, pageUa, incognito);
                            return;
                        }
                        // Each row reads like "Clip title (3 sources)".
                        String[] entries = new String[items.size()];
                        for (int i = 0; i < entries.length; i++) {
                            entries[i] = items.get(i).title + " ("
                                    + items.get(i).options.size() + " sources)";
                        }
                        a.listSheet("Media on this page",
                                "Choose media. Source order is preserved; ads are not automatically ranked.",
                                entries, index -> {
                                    // The list can stay open while the page changes, so the
                                    // snapshot is checked again on tap.
                                    if (!current(tab, wv, epoch, url)) { stale(); return; }
                                    show(items.get(index), tab, wv, epoch, url, pageUa, incognito);
                                });
                    });
                } catch (Exception e) {
                    a.ui.post(() -> {
                        if (!current(tab, wv, epoch, url)) return;
                        if (explicit) a.infoSheet("play", 0xff0878ff, "Media list limit",
                                "Media details could not be read within the supported limit.");
                        else a.fab(false);
                    });
                }
            }, "rabex-media-parse").start();
        });
    }

    void stale() { RabexToast.show(a, "Page changed. Reopen detected media.", Toast.LENGTH_LONG); }

    void show(DetectedMedia.Item item, MainActivity.Tab tab, WebView wv,
              long epoch, String pageUrl, String pageUa, boolean incognito) {
        // Preview is delegated; this class is passed along so the preview can call back into
        // `sourceOptions`, `startDownload` or `analyze`.
        VdPreviewUi.show(this, item, tab, wv, epoch, pageUrl, pageUa, incognito);
    }

    void sourceOptions(DetectedMedia.Item item, MainActivity.Tab tab, WebView wv,
                               long epoch, String pageUrl, String pageUa, boolean incognito) {
        LinearLayout body = VdTheme.body(a);
        body.addView(VdTheme.text(a, "Download options - not queued yet", 20));
        body.addView(a.sheetHead("download", 0xff0878ff, item.title, a.hostOf(pageUrl)));
        TextView note = a.tv("Only exposed sources are grouped here. Type and page labels are unverified until analyzed; no synthetic qualities or MP3 conversion options. No analysis request is sent before the download network choice. MP3 conversion / audio extraction is not available in this build.", 12f, a.cSub());
        note.setPadding(a.dp(16), a.dp(4), a.dp(16), a.dp(8));
        body.addView(note);
        RadioGroup group = new RadioGroup(a);
        group.setOrientation(LinearLayout.VERTICAL);
        group.setPadding(a.dp(16), 0, a.dp(16), 0);
        // One-element array so click listeners can change it. It starts at 0, matching the radio
        // checked for option 0.
        final int[] selected = {0};
        RadioButton[] choices = new RadioButton[item.options.size()];

        // Options are laid out group by group in `MediaOptionGroups.order()`. A header is added
        // only before the first option of a group, so groups with no members show nothing.
        for (String groupName : MediaOptionGroups.order()) {
            boolean header = false;
            for (int i = 0; i < item.options.size(); i++) {
                DetectedMedia.Option opt = item.options.get(i);
                // A MIME type reported by the server after analysis takes precedence over the type
                // the page declared.
                String type = opt.reportedMime.isEmpty() ? opt.mime : opt.reportedMime;
                if (!MediaOptionGroups.group(opt.kind, type).equals(groupName)) continue;
                if (!header) {
                    TextView section = a.tv(groupName, 14f, a.cText());
                    section.setPadding(0, a.dp(12), 0, a.dp(4));
                    group.addView(section);
                    header = true;
                }
                RadioButton radio = new RadioButton(a);
                // Indexed by option position, not display position. That lets the post-analysis
                // relabel loop address radios by option index.
                choices[i] = radio;
                radio.setId(View.generateViewId());
                radio.setText(opt.description() + (opt.stream() ?
                        "\nSegmented stream: prepare supported download" : ""));
                radio.setTextColor(a.cText());
                radio.setTextSize(13f);
                radio.setPadding(0, a.dp(8), 0, a.dp(8));
                radio.setMinimumHeight(a.dp(56));
                group.addView(radio);
                // Option 0 is checked whatever group it falls in, keeping the visible check in
                // step with `selected[0] = 0`.
                if (i == 0) radio.setChecked(true);
                int chosen = i;
                // Each radio stores its option index; the Player, Analyze and Download actions
                // read the option through that index.
                radio.setOnClickListener(v -> selected[0] = chosen);
            }
        }
        body.addView(group);

        Dialog sheet = VdTheme.sheet(a, body);
        LinearLayout actions = new LinearLayout(a);
        actions.setPadding(a.dp(16), a.dp(8), a.dp(16), a.dp(12));
        TextView back = VdTheme.text(a, "Back", 14);
        TextView player = VdTheme.text(a, "Player", 14);
        TextView primary = VdTheme.text(a, "Next: download confirmation", 14);
        primary.setBackground(VdTheme.surface(a, true));

        TextView analyzeMetadata = VdTheme.text(a, "Analyze selected source", 14);
        analyzeMetadata.setBackground(VdTheme.graySurface(a));
        VdTheme.tint(analyzeMetadata, a.dark() ? 0xffeff6ff : 0xff121826);
        analyzeMetadata.setTypeface(Typeface.DEFAULT_BOLD);
        analyzeMetadata.setGravity(Gravity.CENTER);

        // Informational row only; it is disabled and has no click listener.
        LinearLayout premium = new LinearLayout(a);
        premium.setGravity(Gravity.CENTER_VERTICAL);
        premium.setPadding(a.dp(16), a.dp(12), a.dp(16), a.dp(12));
        GradientDrawable chrome = new GradientDrawable();
        chrome.setCornerRadius(a.dp(14));
        chrome.setStroke(a.dp(1), FeatureTheme.accent(a, 0));
        chrome.setColor(0x00000000);
        premium.setBackground(chrome);
        TextView premiumLabel = new TextView(a);
        premiumLabel.setText("Extract site formats (advanced engine)");
        premiumLabel.setTextSize(14f);
        premiumLabel.setTypeface(Typeface.DEFAULT_BOLD);
        VdTheme.tint(premiumLabel, FeatureTheme.accent(a, 0));
        premium.addView(premiumLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout.LayoutParams premiumParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        premiumParams.leftMargin = a.dp(16); premiumParams.rightMargin = a.dp(16);
        premiumParams.topMargin = a.dp(8);
        body.addView(premium, premiumParams);
        TextView premiumNote = a.tv("Not available in this build.", 12f, a.cSub());
        VdTheme.tint(premiumNote, a.cSub());
        premiumNote.setPadding(a.dp(16), a.dp(4), a.dp(16), a.dp(4));
        body.addView(premiumNote);
        premium.setContentDescription("Extract site formats, advanced engine. Not available in this build.");
        premium.setEnabled(false);
        body.addView(VdTheme.text(a,
                "Format: original source only. No MP4/WebM/MKV conversion is simulated. Save destination, network, schedule and queue options follow in the existing confirmation.", 12));
        body.addView(analyzeMetadata);
        // Analyzes the selected option. The callback rewrites every radio label from the option
        // objects, which `publishAnalysis` updates in place.
        analyzeMetadata.setOnClickListener(v -> {
            if (!current(tab, wv, epoch, pageUrl)) { sheet.dismiss(); stale(); return; }
            analyze(item.options.get(selected[0]), tab, wv, epoch, pageUrl, pageUa,
                    incognito, () -> {
                        for (int index = 0; index < item.options.size(); index++) {
                            DetectedMedia.Option found = item.options.get(index);
                            choices[index].setText(found.description() +
                                    (found.stream() ? "\nSegmented stream: prepare supported download" : ""));
                        }
                    });
        });
        actions.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        actions.addView(player, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        body.addView(actions);
        body.addView(primary, new LinearLayout.LayoutParams(-1, a.dp(52)));

        // Going back rescans explicitly. With a single verified source that rescan can lead
        // straight to a download instead of a list.
        back.setOnClickListener(v -> {
            sheet.dismiss();
            if (current(tab, wv, epoch, pageUrl)) collect(tab, true);
        });
        player.setOnClickListener(v -> {
            if (!current(tab, wv, epoch, pageUrl)) { sheet.dismiss(); stale(); return; }
            DetectedMedia.Option option = item.options.get(selected[0]);
            sheet.dismiss();
            // Plays only the selected option's URL, with the page's user agent and page URL.
            a.playMedia(new String[]{option.url}, new String[]{item.title},
                    0, pageUa, pageUrl);
        });
        // The sheet is passed as `parent`, so it is dismissed only on routes that move on, and not
        // when the source still needs analysis.
        primary.setOnClickListener(v ->
                startDownload(item, item.options.get(selected[0]), tab, wv, epoch,
                        pageUrl, pageUa, incognito, sheet));
        VdTheme.tree(a, body);
        sheet.show();
    }

    void startDownload(DetectedMedia.Item item, DetectedMedia.Option option,
                               MainActivity.Tab tab, WebView wv, long epoch, String pageUrl,
                               String pageUa, boolean incognito, Dialog parent) {
        // A stale page closes any parent sheet and shows the reopen hint instead of starting
        // anything.
        if (!current(tab, wv, epoch, pageUrl)) {
            if (parent != null) parent.dismiss(); stale(); return;
        }
        String formatMeasuredName = DetectedMedia.format(option.url);
        // An option is unverified when no format can be read from its URL, or it is a
        // page-metadata guess, and the server has not reported a MIME type. Example: an
        // extensionless URL with an empty `reportedMime` gets the popup. After a successful HEAD
        // analysis stores the served type, the same option passes.
        boolean unverified = (formatMeasuredName.isEmpty() || option.label.equals("Page metadata, unverified"))
                && option.reportedMime.isEmpty();
        if (unverified) {
            PlainPopupCard.present(a, a.newAb(), "Source analysis needed",
                    "Nothing is queued yet. This source needs verified server metadata. Tap Analyze selected source, choose a network, then tap Download again after server metadata appears.")
                    .setPositiveButton("Done", null).show();
            return;
        }
        // Paired audio/video plans go first. The site check uses the plan's own page host, and a
        // `dlPerm` value of 2 (default 1) blocks the download.
        if (!option.pairPlan.isEmpty()) {
            try {
                VdPublicPairPlan plan = VdPairMediaSource.read(option);
                String host = a.hostOf(plan.page);
                if (a.siteInt(host, "dlPerm", 1) == 2) {
                    RabexToast.show(a, "Downloads are blocked for this site", Toast.LENGTH_LONG);
                    return;
                }
                if (parent != null) parent.dismiss();
                // The plan is read again inside the runnable because the gate may run it later.
                // The page is checked again at that point too.
                Runnable prepare = () -> {
                    if (!current(tab, wv, epoch, pageUrl)) { stale(); return; }
                    try {
                        VdPublicPairPlan currentPlan = VdPairMediaSource.read(option);
                        // The check passed along returns true only while the page is still current
                        // and the plan's site is not blocked.
                        a.dl().newDownloadPlanNamed(currentPlan.page, "RABEX-Media-Download/1.0", null,
                                "video/mp4", currentPlan.page, incognito, () ->
                                        current(tab, wv, epoch, pageUrl) &&
                                                a.siteInt(a.hostOf(currentPlan.page), "dlPerm", 1) != 2,
                                option.pairPlan, true, item.downloadName);
                    } catch (IOException error) {
                        a.infoSheet("download", 0xff0878ff, "Selected pair unavailable", error.getMessage());
                    }
                };
                // `prepare` goes to the gate and runs here only when the gate returns true.
                if (a.t12().downloadGate(prepare)) prepare.run();
            } catch (IOException error) {
                a.infoSheet("download", 0xff0878ff, "Selected pair unavailable", error.getMessage());
            }
            return;
        }
        // Segmented streams are handed to `StreamPrepareUi`, which receives the same snapshot; any
        // parent sheet stays open on this route.
        if (option.stream()) {
            new StreamPrepareUi(a, this, item.downloadName).start(option, tab, wv, epoch,
                    pageUrl, pageUa, incognito);
            return;
        }
        // Direct downloads are checked against the page host, not the media URL host.
        if (a.siteInt(a.hostOf(pageUrl), "dlPerm", 1) == 2) {
            RabexToast.show(a, "Downloads are blocked for this site", Toast.LENGTH_LONG);
            return;
        }
        if (parent != null) parent.dismiss();
        Runnable prepare = () -> {
            if (!current(tab, wv, epoch, pageUrl)) { stale(); return; }
            // The type passed is the server-reported MIME when present, otherwise the
            // page-declared one. The empty string stands for no pair plan.
            a.dl().newDownloadPlanNamed(option.url, pageUa, null,
                    option.reportedMime.isEmpty() ? option.mime : option.reportedMime, pageUrl, incognito,
                    () -> {
                        boolean ok = current(tab, wv, epoch, pageUrl)
                                && a.siteInt(a.hostOf(pageUrl), "dlPerm", 1) != 2;
                        // Unlike the pair route's check, this one also shows the stale-page hint
                        // when it fails.
                        if (!ok) stale();
                        return ok;
                    }, "", true, item.downloadName);
        };
        if (a.t12().downloadGate(prepare)) prepare.run();
    }

    void analyze(DetectedMedia.Option option, MainActivity.Tab tab, WebView wv, long epoch,
                 String pageUrl, String pageUa, boolean incognito, Runnable updateLabels) {
        RabexToast.show(a, "VD stage: choose analysis network. Nothing queued yet", Toast.LENGTH_LONG);
        DlEngine engine = a.dl().e;
        // The chosen index 0 to 3 is stored directly as `networkMode`, so the label order is the
        // mapping. Index 4 is Cancel.
        a.abItems("Analysis network", "One public-address-only request, without cookies, login credentials, page URL or page user-agent. Analysis can differ from authenticated downloads. VD default is Any: Wi-Fi or mobile data. Explicit Wi-Fi/Mobile/5G choices still apply. Maximum 20 seconds.")
                .setItems(new String[]{"Any (Wi-Fi or mobile data)", "Wi-Fi only",
                        "Mobile data only", "5G only", "Cancel"}, (dialog, choice) -> {
                    if (choice == 4 || !current(tab, wv, epoch, pageUrl)) return;
                    DlCore.Item policy = new DlCore.Item();
                    policy.networkMode = choice;
                    policy.videoDownloaderPolicy = true;
                    // An empty string means the policy allows the current network; anything else
                    // is the message shown to the user.
                    String blocked = engine.networkBlock(policy);
                    if (!engine.online() || !blocked.isEmpty()) {
                        RabexToast.show(a, blocked.isEmpty() ? "Offline. Try again when connected." : blocked, Toast.LENGTH_LONG);
                        return;
                    }
                    // Only one analysis may run; a second request while one is active just gets a
                    // toast.
                    if (!analyzing.compareAndSet(false, true)) {
                        RabexToast.show(a, "An analysis is already running", Toast.LENGTH_SHORT); return;
                    }
                    RabexToast.show(a, "VD stage: analyzing source (up to 20 seconds)", Toast.LENGTH_LONG);
                    final AtomicBoolean done = new AtomicBoolean();
                    final AtomicReference<DownloadConnection> active = new AtomicReference<>();
                    // The deadline uses `elapsedRealtime`, so wall-clock changes cannot stretch or
                    // cut the 20 seconds.
                    final long limit = SystemClock.elapsedRealtime() + 20_000L;
                    final Runnable[] guard = new Runnable[1];
                    // Watchdog: stops the request on deadline, page change or network policy change.
                    guard[0] = () -> {
                        if (done.get()) return;
                        // The watchdog polls every 200 ms. On stop it sets `done` before
                        // disconnecting the published connection, which makes a blocked worker
                        // read fail. It only toasts if the page is still current.
                        if (SystemClock.elapsedRealtime() >= limit || !current(tab, wv, epoch, pageUrl)
                                || !engine.online() || !engine.networkBlock(policy).isEmpty()) {
                            done.set(true);
                            DownloadConnection connection = active.get();
                            if (connection != null) connection.disconnect();
                            if (!current(tab, wv, epoch, pageUrl)) return;
                            RabexToast.show(a, "Analysis stopped: deadline or network policy changed", Toast.LENGTH_LONG);
                            return;
                        }
                        a.ui.postDelayed(guard[0], 200);
                    };
                    a.ui.post(guard[0]);
                    // Worker thread: all network I/O happens here, never on the UI thread.
                    try { new Thread(() -> {
                    DownloadConnection connection = null;
                    try {
                        // `done` is checked before and after publishing the connection. A watchdog
                        // stop that happened before `active.set` is therefore still noticed, and
                        // the connection is closed in finally.
                        if (done.get()) return;
                        connection = new DownloadConnection(new URL(option.url), true);
                        active.set(connection);
                        if (done.get()) return;
                        connection.setConnectTimeout(10_000);
                        connection.setReadTimeout(10_000);
                        // Streams need their manifest body, so they use GET; other sources only
                        // need headers, so they use HEAD.
                        connection.setRequestMethod(option.stream() ? "GET" : "HEAD");
                        connection.setRequestProperty("User-Agent", "RABEX-Media-Analysis/1.0");
                        // Asking for no content encoding keeps the reported length and the
                        // manifest bytes uncompressed.
                        connection.setRequestProperty("Accept-Encoding", "identity");
                        int status = connection.getResponseCode();
                        // Any status outside 200–299, including 3xx, fails. For example, a 302
                        // yields "Source responded 302. Analysis does not follow redirects."
                        if (status < 200 || status >= 300) {
                            throw new IOException(status == 401 || status == 403
                                    ? "Login or source restrictions prevent public analysis"
                                    : "Source responded " + status + ". Analysis does not follow redirects.");
                        }
                        String servedType = DetectedMedia.mimeToken(connection.getContentType());
                        // A page-metadata guess must be served as audio, video, an HLS mpegurl or
                        // a DASH XML type, or no result is published.
                        if (option.label.equals("Page metadata, unverified")
                                && !servedType.startsWith("video/") && !servedType.startsWith("audio/")
                                && !servedType.contains("mpegurl") && !servedType.contains("dash+xml")) {
                            throw new IOException("Page metadata is not a verified video/audio response. No task was created.");
                        }
                        // Image options must map to a known raster extension for the served type.
                        if (option.kind.equals("image") && VdPhotoSource.extension(servedType).isEmpty()) {
                            throw new IOException("Photo source is not a supported raster image response. No download created.");
                        }
                        long reportedLength = connection.getContentLengthLong();
                        List<MediaManifest.Quality> qualities = null;
                        if (option.stream()) {
                            // Manifest download is bounded to 1 MiB and to the analysis deadline.
                            if (reportedLength > 1_048_576) throw new IOException("Manifest exceeds analysis limit");
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            InputStream in = connection.getInputStream();
                            byte[] buffer = new byte[4096];
                            int read;
                            // Each read checks the stop flag, the deadline and the cap. Example:
                            // with 1,048,000 bytes buffered, a further 4096-byte read would exceed
                            // 1,048,576 and throws.
                            while ((read = in.read(buffer)) != -1) {
                                if (done.get() || SystemClock.elapsedRealtime() >= limit
                                        || bytes.size() + read > 1_048_576) {
                                    throw new IOException(done.get() || SystemClock.elapsedRealtime() >= limit ? "Analysis deadline reached"
                                            : "Manifest exceeds analysis limit");
                                }
                                bytes.write(buffer, 0, read);
                            }
                            String manifest = bytes.toString("UTF-8");
                            // A body starting with "#EXTM3U" after trimming is parsed as HLS;
                            // anything else is parsed as DASH.
                            qualities = manifest.trim().startsWith("#EXTM3U") ? MediaManifest.hls(option.url, manifest)
                                    : MediaManifest.dash(option.url, manifest);
                        }
                        final List<MediaManifest.Quality> parsed = qualities;
                        long size = reportedLength;
                        // Results are posted only if the watchdog has not stopped the analysis.
                        // `publishAnalysis` checks the deadline again on the UI thread.
                        if (!done.get()) a.ui.post(() -> publishAnalysis(limit, tab, wv, epoch, pageUrl, parsed, option, size, servedType, updateLabels, pageUa));
                    } catch (Exception e) {
                        // Exceptions without a message get a generic text; the sheet appears only
                        // if the page is still current.
                        String message = e.getMessage() == null ? "Source analysis unavailable" : e.getMessage();
                        if (!done.get()) a.ui.post(() -> { if (current(tab, wv, epoch, pageUrl)) a.infoSheet("play", 0xff0878ff, "Analysis unavailable", message); });
                    } finally {
                        // Close before another policy-checked attempt can open.
                        if (connection != null) connection.disconnect();
                        // Removing the watchdog and clearing `analyzing` here lets a new analysis
                        // start once this one finishes.
                        done.set(true); a.ui.removeCallbacks(guard[0]);
                        analyzing.set(false); }
                    }, "rabex-media-analysis").start(); }
                    catch (RuntimeException threadError) { done.set(true); analyzing.set(false); a.ui.removeCallbacks(guard[0]); }
                }).show();
    }

    void publishAnalysis(long limit, MainActivity.Tab tab, WebView wv, long epoch, String pageUrl,
                                 List<MediaManifest.Quality> qualities, DetectedMedia.Option option, long size,
                                 String servedType, Runnable updateLabels, String pageUa) {
        // A result that arrives after the deadline is dropped silently, because the watchdog has
        // already reported the stop.
        if (SystemClock.elapsedRealtime() >= limit) return;
        if (!current(tab, wv, epoch, pageUrl)) { stale(); return; }
        if (qualities == null) {
            // The option is the same object held in the sheet's item. With a non-empty served
            // type, relabeling shows it and `startDownload` now treats the option as verified.
            option.reportedSize = size; option.reportedMime = servedType;
            updateLabels.run();
            a.infoSheet("download", 0xff0878ff, "Source metadata",
                    "Server format: " + (servedType.isEmpty() ? "unknown" : servedType)
                            + "\nReported file size: " + (size >= 0 ? DlEngine.size(size) : "unknown")
                            + "\nResolution, codec, frame rate and audio tracks are not established by headers. The source row now shows reported metadata.");
            return;
        }
        // Stream analysis lists the manifest qualities: HLS entries can be played, DASH entries
        // only get an explanation.
        String[] entries = new String[qualities.size()];
        for (int i = 0; i < entries.length; i++) entries[i] = qualities.get(i).label();
        a.listSheet("Discovered stream qualities", "Quality metadata only here. Use Download in the source selector to prepare supported finite HLS/DASH and selected audio/video merge; unsupported formats are explained.", entries, index -> {
            if (!current(tab, wv, epoch, pageUrl)) { stale(); return; }
            MediaManifest.Quality selected = qualities.get(index);
            // Kind labels beginning with "HLS" are handed to the player with the page user agent
            // and URL.
            if (selected.kind.startsWith("HLS")) a.playMedia(new String[]{selected.url}, new String[]{selected.label()}, 0, pageUa, pageUrl);
            else a.infoSheet("play", 0xff0878ff, "DASH limitation", "This metadata sheet does not select DASH playback. Use Download in the source selector to prepare a supported finite DASH representation. Unsupported plans are explained.");
        });
    }

    /**
     * Returns a JSON string of items, each with options. Only http(s) URLs without embedded
     * credentials are kept, and they are deduplicated across the page. Limits: 80 items, 40
     * options per item, 8192 characters per URL, and a 240000 budget that charges each URL its
     * length plus 200. It scans the first 200 video/audio elements, then the first 1000
     * source/link elements with a media extension. A source inside a video is skipped the second
     * time, so that item stays empty and is dropped.
     */
    static final String COLLECT = "(function(){\n" +
            "var out=[],seen=new Set(),max=80,budget=0;\n" +
            "function good(s){try{var u=new URL(s,document.baseURI);return /^(https?:)$/.test(u.protocol)&&!u.username&&!u.password?u.href:''}catch(e){return ''}}\n" +
            "function add(item,s,mime,label,kind,w,h,loaded){s=good(s);if(!s||s.length>8192||seen.has(s)||item.options.length>=40||budget+s.length+200>240000)return;budget+=s.length+200;seen.add(s);item.options.push({url:s,mime:(mime||'').slice(0,100),label:(label||'').slice(0,80),kind:kind,width:w||0,height:h||0,loaded:!!loaded})}\n" +
            "Array.prototype.slice.call(document.querySelectorAll('video,audio'),0,200).forEach(function(e,index){if(out.length>=max)return;var kind=e.tagName.toLowerCase(),item={title:(e.getAttribute('aria-label')||e.title||((document.title||'Media')+' - '+kind+' '+(index+1))).slice(0,160),poster:(e.poster||'').slice(0,4096),options:[]},loaded=e.currentSrc||'';add(item,loaded,e.getAttribute('type'),'Currently loaded source',kind,e.videoWidth,e.videoHeight,e.readyState>=1);if(e.src&&e.src!==loaded)add(item,e.src,e.getAttribute('type'),e.getAttribute('label'),kind,0,0,false);e.querySelectorAll('source').forEach(function(s){add(item,s.src,s.type,s.getAttribute('label')||s.getAttribute('data-quality'),kind,0,0,false)});if(item.options.length)out.push(item)});\n" +
            "Array.prototype.slice.call(document.querySelectorAll('source,a'),0,1000).forEach(function(e){if(out.length>=max)return;var s=e.src||e.href||'';if(!/\\.(mp4|webm|m4v|mov|mp3|m3u8|mpd|mkv|m4a|ogg|aac|wav)([?#]|$)/i.test(s))return;var item={title:e.title||e.getAttribute('aria-label')||(e.textContent||'').trim().slice(0,160)||'Media link',poster:'',options:[]};add(item,s,e.getAttribute('type'),e.getAttribute('label'),'link',0,0,false);if(item.options.length)out.push(item)});\n" +
            "return JSON.stringify(out)\n" +
            "})()\n";
}
