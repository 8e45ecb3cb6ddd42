/*
 * Builds the download screens over the shared DlEngine. Links from a page, a typed link or a
 * prepared plan become a draft item in draft(), the New download dialog edits it, and queue() or
 * queueChosen() hand the result to the engine. The Download Manager page owns page, list, summary,
 * glow, shape and cards: show() builds them, after() redraws and schedules poll, and poll
 * reschedules itself until the page stops showing. refresh() rebuilds the cards only when the
 * id/status/running fingerprint changes, otherwise it updates each Card in place. Menu actions
 * work on the engine by item id and then call after() so the page catches up.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The download UI over the app's one DlEngine: the New download dialog, Add/Batch download and the
 * batch chooser, the Download Manager page with per-item controls, download settings and retained
 * stream work. Dialog-building methods keep the names RabexAppearance routes by (build, batch,
 * chooser, menu*, limitDlg, bulkResume, newDownloadPlan*, settings*).
 */
final class DlUi {
    /**
     * The index is the network mode stored on items and under dlNetworkChoice; index 1 is also
     * what queue() passes to the engine as the Wi-Fi-only flag (choices[0] == 1).
     */
    static final String[] NETS = {"Any (Wi-Fi or mobile data)", "Wi-Fi only", "Mobile data only", "5G only"};
    /**
     * The index is the priority value itself; menus clamp an item's priority to 0-2 before
     * indexing, and new drafts start at 1 (Normal).
     */
    static final String[] PRIOS = {"Low", "Normal", "High"};
    /** Per-download and global speed limits in KB/s; 0 is no limit. */
    static final int[] LIMITS = {0, 128, 256, 512, 1024, 2048, 5120};

    /**
     * The activity supplies views, preferences, the ui handler used for polling, and dialog
     * builders.
     */
    final MainActivity a;
    /**
     * The engine from DlEngine.get(a); every list, add and control call on this page goes through
     * it.
     */
    final DlEngine e;
    /**
     * Null whenever the Download Manager page is not open; poll() and close() reset it, and
     * after() and refresh() do nothing while it is null.
     */
    Dialog page;
    /**
     * The container that Card constructors append their rows to; it is created in show() before
     * any Card exists.
     */
    LinearLayout list;
    /**
     * Header text with counts, free space, network label and the engine's resume note, rewritten
     * on every refresh.
     */
    TextView summary;
    DownloadHeaderGlow glow;
    /**
     * Created on first use by recoveryUi(), so both the page action and the retained-set rows
     * share one instance.
     */
    VdPreviewRecoveryUi recovery;
    /** Ids, statuses and running flags of the shown cards; a change rebuilds the list. */
    String shape = "";
    /**
     * Cards keyed by item id for the rows currently shown; cleared and refilled on each full
     * rebuild.
     */
    final Map<Long, Card> cards = new HashMap<>();
    /**
     * Kept as one instance so removeCallbacks(poll) matches what postDelayed queued; a new method
     * reference would not be equal and the old callback would keep running.
     */
    final Runnable poll = this::poll;

    /**
     * The engine comes from DlEngine.get, so this UI and anything else fetching it from the same
     * context act on the same downloads.
     */
    DlUi(MainActivity a) { this.a = a; e = DlEngine.get(a); }

    /**
     * For example 512 gives "512 KB/s", while 0 or any negative value gives "No limit".
     */
    static String limit(int kbs) { return kbs <= 0 ? "No limit" : kbs + " KB/s"; }
    /**
     * Labels are in LIMITS order, so the position w chosen in a list maps straight back to
     * LIMITS[w].
     */
    static String[] limits() { String[] s = new String[LIMITS.length]; for (int i = 0; i < s.length; i++) s[i] = limit(LIMITS[i]); return s; }
    /**
     * Returns the first position holding v, or 0 when v is absent, so a stored value not in the
     * list shows the first entry as selected; index(LIMITS, 300) is 0.
     */
    static int index(int[] values, int v) { for (int i = 0; i < values.length; i++) if (values[i] == v) return i; return 0; }
    void toast(String s) { RabexToast.show(a, s, Toast.LENGTH_SHORT); }

    // ---- opening files ----

    /** Opens a finished download: media in RABEX Player, images in the image workspace, Office and ZIP files in their preview, other public files in an app. */
    void open(DlCore.Item i) {
        // Only finished items (status 3) with a saved URI open a file; anything else brings up the
        // manager page instead.
        if (i.status != 3 || i.finalUri.isEmpty()) { show(); return; }
        String mime = i.mime == null || i.mime.isEmpty() ? "*/*" : i.mime;
        // Parsing, player or preview failures and a missing viewer app all land in the catch and
        // show one toast.
        try {
            if ("Video".equals(i.category) || "Audio".equals(i.category))
                a.playMedia(new String[]{i.finalUri}, new String[]{i.name}, 0, null, null);
            else if ("Image".equals(i.category)) a.t10().viewImage(i.finalUri);
            else if (!DownloadPreviewPolicy.officeKind(Uri.parse(i.finalUri).getScheme(), i.name).isEmpty()) OfficePreview.open(a, Uri.parse(i.finalUri), i.name);
            // Private files live in app storage and are never handed to other apps.
            else if (i.priv) toast("Private files open here only for video, audio and images");
            else a.startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(i.finalUri), mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Exception x) { toast("No app to open this file"); }
    }

    /**
     * Reached from the menu only for finished, non-private items; the read grant lets the
     * receiving app open the content URI.
     */
    void share(DlCore.Item i) {
        try {
            a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType(i.mime == null || i.mime.isEmpty() ? "*/*" : i.mime)
                    .putExtra(Intent.EXTRA_STREAM, Uri.parse(i.finalUri))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), "Share"));
        } catch (Exception x) { toast("No app to share this"); }
    }

    // ---- new downloads ----

    /** From MainActivity.download: a link the page or the user asked to save. */
    void newDownloadPlan(String url, String ua, String disposition, String mime, String pageUrl, boolean incognito) {
        // A plain page download: no referer, no stream plan, not a Video Downloader item, always
        // valid, and no expected size, so queue() skips its free-space check.
        newDownloadOutput(draft(url, ua, null, mime, pageUrl, incognito, "", false),
                DownloadType.name(null, url, disposition, mime, null), () -> true, null, -1);
    }

    /**
     * A download prepared elsewhere (VD sources, stream and pair plans). stillValid is checked again
     * when the user confirms; vd marks Video Downloader items, whose network default is Any.
     */
    void newDownloadPlanNamed(String url, String ua, String referer, String mime, String pageUrl, boolean incognito,
                              BooleanSupplier stillValid, String planJson, boolean vd, String preferredName) {
        // The draft carries the plan JSON, whose presence later decides the naming and the
        // duplicate lookup.
        DlCore.Item d = draft(url, ua, referer, mime, pageUrl, incognito, planJson, vd);
        // Stays -1 unless a selected video+audio pair plan can be read; -1 means no free-space
        // check on confirm.
        long expected = -1;
        if (VdPairQueueJob.selected(d.streamPlan)) try {
            // An unreadable plan throws IOException and leaves expected at -1 rather than blocking
            // the dialog.
            VdPublicPairPlan p = VdPublicPairPlan.read(d.streamPlan);
            // The expected output is the sum of both streams, e.g. 180 MB video plus 20 MB audio
            // gives 200 MB.
            expected = p.videoBytes + p.audioBytes;
        } catch (IOException ignored) {}
        // A plan's URL is a page or manifest, so its output is named from the preferred name as MP4.
        boolean plan = !d.streamPlan.isEmpty();
        // A blank preferred name becomes "video" for a plan and null for a plain link, letting
        // DownloadType.name derive the name from the URL.
        String base = preferredName == null || preferredName.trim().isEmpty() ? (plan ? "video" : null) : preferredName;
        newDownloadOutput(d, DownloadType.name(base, plan ? null : url, null, plan ? "video/mp4" : mime, null),
                stillValid, null, expected);
    }

    /**
     * Builds the unsaved item the dialog edits; nothing reaches the engine until queue() calls
     * e.add.
     */
    DlCore.Item draft(String url, String ua, String referer, String mime, String pageUrl, boolean incognito,
                      String planJson, boolean vd) {
        DlCore.Item d = new DlCore.Item();
        // Null referer and page URL become empty strings, so later isEmpty() checks and engine
        // calls always receive a string.
        d.url = url; d.ua = ua; d.referer = referer == null ? "" : referer; d.pageUrl = pageUrl == null ? "" : pageUrl;
        // A private-tab source is both saved privately and kept apart from normal-mode cookies.
        d.mime = mime == null ? "" : mime; d.priv = incognito; d.noNormalCookies = incognito;
        d.streamPlan = planJson == null ? "" : planJson; d.videoDownloaderPolicy = vd;
        // Video Downloader items always start on Any (0); others reuse the last choice, clamped so
        // a stored 7 becomes 3 and -1 becomes 0.
        d.networkMode = vd ? 0 : Math.max(0, Math.min(3, a.sp.getInt("dlNetworkChoice", 0)));
        return d;
    }

    /**
     * The New download dialog for a draft item. Download starts at once (forced past the queue
     * limit and schedule, never past network rules); Queue waits for a slot, the schedule and the
     * charger. choices holds {network mode, speed-limit index, priority}; sizes {expected bytes
     * or -1, free bytes}.
     */
    void newDownloadOutput(DlCore.Item d, String name, BooleanSupplier stillValid, Runnable onDone, long expected) {
        // Splits the proposed name around its extension; "report.pdf" with ext "pdf" gives prefix
        // length 10 - 3 - 1 = 6, prefix "report" and suffix ".pdf".
        String ext = DownloadType.ext(name);
        // With no extension the whole name is the prefix and the suffix is empty.
        String prefix = ext.isEmpty() ? name : name.substring(0, name.length() - ext.length() - 1);
        String suffix = name.substring(prefix.length());
        // Only plain links can be matched to an earlier download of the same source.
        boolean keep = d.streamPlan.isEmpty() && e.findDuplicate(d.url, d.pageUrl, d.priv, d.noNormalCookies) != null;
        // Arrays rather than locals so the click listeners can read them later and queue() can
        // refresh the free-space slot.
        long[] sizes = {expected, e.freeBytes()};
        // Defaults are the draft's network, speed index 0 (No limit) and priority 1 (Normal);
        // pick() and the button listeners share this array, so confirming reads the latest picks.
        int[] choices = {d.networkMode, 0, 1};
        LinearLayout box = new LinearLayout(a);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(a.dp(22), a.dp(6), a.dp(22), 0);
        EditText field = new EditText(a);
        field.setSingleLine(); field.setText(name); field.setTextColor(a.cText()); field.setHint("File name");
        box.addView(field);
        // Plain links show their MIME type, or a category guessed from the name when the type is
        // unknown; plans describe what gets merged.
        String what = d.streamPlan.isEmpty() ? (d.mime.isEmpty() ? DlEngine.category(name, "") : d.mime)
                : VdPairQueueJob.selected(d.streamPlan) ? "Selected video + audio, merged to MP4" : "Stream segments, merged to MP4";
        // One info line: host, kind, expected size when known, free space, and a marker for
        // private tabs.
        box.addView(a.tv(a.hostOf(d.url) + " \u00b7 " + what + (expected > 0 ? " \u00b7 " + DlEngine.size(expected) : "")
                + " \u00b7 " + DlEngine.size(sizes[1]) + " free" + (d.priv ? " \u00b7 private tab" : ""), 12, a.cSub()));
        // Each pick() row writes its selection into the matching slot of choices: 0 network, 1
        // speed-limit index, 2 priority.
        pick(box, "Network", NETS, choices, 0);
        pick(box, "Speed limit", limits(), choices, 1);
        pick(box, "Priority", PRIOS, choices, 2);
        // Numeric keyboard only; queue() still checks the text, since pasted input can bypass the
        // input type.
        EditText delay = new EditText(a);
        delay.setSingleLine(); delay.setInputType(InputType.TYPE_CLASS_NUMBER); delay.setTextColor(a.cText());
        delay.setHint("Start after minutes (blank = now)");
        box.addView(delay);
        CheckBox charging = box(box, "Only while charging", false);
        // A private-tab draft starts ticked and the box is disabled, so its download cannot be
        // switched to a public save.
        CheckBox priv = box(box, "Save privately inside Rabex Browser", d.priv);
        priv.setEnabled(!d.priv);
        // Ticked by default but only visible when keep is true; queue() looks at it only in that
        // case.
        CheckBox keepBox = box(box, "Already in Downloads: keep that one, don't add again", true);
        keepBox.setVisibility(keep ? View.VISIBLE : View.GONE);
        ScrollView scroll = new ScrollView(a);
        scroll.addView(box);
        // Null listeners here; the real handlers are set on the buttons once the dialog shows,
        // which replaces AlertDialog's automatic dismiss so queue() can leave the dialog open to
        // show a field error.
        AlertDialog dialog = a.ab().setTitle("New download").setView(scroll)
                .setPositiveButton("Download", null).setNeutralButton("Queue", null).setNegativeButton("Cancel", null).create();
        // The show listener receives this instance together with every field and array the buttons
        // need later.
        a.addOnShow(dialog, new DlUiShowListener(this, dialog, name, field, keep, keepBox, onDone, prefix, suffix,
                delay, d, charging, priv, LIMITS, sizes, choices, stillValid));
        dialog.show();
    }

    /**
     * A row reading "Title: current label"; tapping it opens a single-choice list that stores the
     * pick in choices[k] and updates the row text.
     */
    TextView pick(LinearLayout box, String title, String[] labels, int[] choices, int k) {
        TextView t = a.tv(title + ": " + labels[choices[k]], 14, a.cText());
        t.setPadding(0, a.dp(10), 0, a.dp(10));
        t.setOnClickListener(v -> a.ab().setTitle(title).setSingleChoiceItems(labels, choices[k], (x, w) -> {
            choices[k] = w; t.setText(title + ": " + labels[w]); x.dismiss(); }).show());
        box.addView(t);
        return t;
    }

    /**
     * Adds a themed checkbox to the column and returns it so callers can read or hide it later.
     */
    CheckBox box(LinearLayout box, String label, boolean on) {
        CheckBox c = new CheckBox(a);
        c.setText(label); c.setTextColor(a.cText()); c.setChecked(on);
        box.addView(c);
        return c;
    }

    /** Shown: selects the name without its extension and wires Download (starts now) and Queue. */
    void __lambda_newDownloadOutput_13(AlertDialog dialog, String baseName, EditText nameField, boolean keepSource,
            CheckBox keepSourceBox, Runnable onDone, String prefix, String suffix, EditText delayField, DlCore.Item draft,
            CheckBox chargingBox, CheckBox privateBox, int[] limits, long[] sizes, int[] choices, BooleanSupplier stop,
            DialogInterface shown) {
        // Video Downloader items get their own dialog theme on top of the standard one.
        if (draft.videoDownloaderPolicy) VdTheme.dialog(a, dialog);
        nameField.requestFocus();
        // Selects only the base name, so typing replaces "report" and keeps ".pdf"; the clamp
        // keeps the selection inside the field.
        nameField.setSelection(0, Math.min(prefix.length(), nameField.length()));
        // Both buttons get the same state; Download and Queue differ only in the final now flag
        // given to queue().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new DlUiFirstClickListener(this, baseName,
                nameField, keepSource, keepSourceBox, onDone, prefix, suffix, delayField, draft, chargingBox, privateBox,
                limits, sizes, choices, dialog, stop));
        // Setting the neutral button's listener directly likewise keeps the dialog open until
        // queue() dismisses it.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new DlUiSecondClickListener(this, baseName,
                nameField, keepSource, keepSourceBox, onDone, prefix, suffix, delayField, draft, chargingBox, privateBox,
                limits, sizes, choices, dialog, stop));
    }

    /** Download: queued and started now. */
    void __lambda_newDownloadOutput_10(String baseName, EditText nameField, boolean keepSource, CheckBox keepSourceBox,
            Runnable onDone, String prefix, String suffix, EditText delayField, DlCore.Item draft, CheckBox chargingBox,
            CheckBox privateBox, int[] limits, long[] sizes, int[] choices, AlertDialog dialog, BooleanSupplier stop, View view) {
        // now = true: start at once unless a delay was typed.
        queue(baseName, nameField, keepSource, keepSourceBox, onDone, suffix, delayField, draft, chargingBox, privateBox,
                limits, sizes, choices, dialog, stop, true);
    }

    /** Queue: waits for a free slot, the schedule and the charger. */
    void __lambda_newDownloadOutput_12(String baseName, EditText nameField, boolean keepSource, CheckBox keepSourceBox,
            Runnable onDone, String prefix, String suffix, EditText delayField, DlCore.Item draft, CheckBox chargingBox,
            CheckBox privateBox, int[] limits, long[] sizes, int[] choices, AlertDialog dialog, BooleanSupplier stop, View view) {
        // now = false: wait for the engine's slots, schedule and charger rules.
        queue(baseName, nameField, keepSource, keepSourceBox, onDone, suffix, delayField, draft, chargingBox, privateBox,
                limits, sizes, choices, dialog, stop, false);
    }

    /**
     * Checks run in order, and each failure returns before anything is added; only validity,
     * keep-duplicate and success dismiss the dialog, while size and delay errors leave it open for
     * correction.
     */
    void queue(String baseName, EditText nameField, boolean keepSource, CheckBox keepSourceBox, Runnable onDone,
               String suffix, EditText delayField, DlCore.Item d, CheckBox chargingBox, CheckBox privateBox, int[] limits,
               long[] sizes, int[] choices, AlertDialog dialog, BooleanSupplier stop, boolean now) {
        // stop is the stillValid supplier passed through from the caller; false means the source
        // page or its permission changed, so the dialog closes with nothing queued.
        if (!stop.getAsBoolean()) { dialog.dismiss(); toast("Page or permission changed. Nothing queued"); return; }
        // Keeping the earlier download adds nothing new.
        if (keepSource && keepSourceBox.isChecked()) {
            dialog.dismiss();
            DlCore.Item old = e.findDuplicate(d.url, d.pageUrl, d.priv, d.noNormalCookies);
            // A finished duplicate opens its file; an unfinished one shows the manager page where
            // it already sits.
            if (old != null && old.status == 3) open(old); else show();
            return;
        }
        // The typed name is used if present, otherwise the proposal.
        String name = nameField.getText().toString().trim();
        // A name typed without an extension keeps the proposed one.
        name = DownloadType.safe(name.isEmpty() ? baseName : DownloadType.ext(name).isEmpty() ? name + suffix : name);
        // Free space is read again at confirm time, since it may have changed while the dialog was
        // open.
        sizes[1] = e.freeBytes();
        // With 3 GB expected and 2 GB free the field shows "Needs 3 GB; 2 GB free" (as
        // DlEngine.size formats them); an unknown size (-1) skips this check.
        if (sizes[0] > 0 && sizes[0] > sizes[1]) {
            nameField.setError("Needs " + DlEngine.size(sizes[0]) + "; " + DlEngine.size(sizes[1]) + " free");
            return;
        }
        String m = delayField.getText().toString().trim();
        // One to six digits only, so "1.5", "-3" and 1234567 are rejected; the largest value,
        // 999999 minutes, is about 6e10 ms and fits a long.
        if (!m.isEmpty() && !m.matches("[0-9]{1,6}")) { delayField.setError("Minutes, up to 999999"); return; }
        // For example "15" gives 15 × 60000 = 900000 ms.
        long delay = m.isEmpty() ? 0 : Long.parseLong(m) * 60000L;
        // The private flag cannot be cleared here: a private source stays private whatever the box
        // shows.
        boolean priv = d.priv || privateBox.isChecked();
        DlCore.Item i;
        // Holding the engine lock keeps tick() from launching the item before its plan and limit are set.
        synchronized (e) {
            // The start time is absolute (now plus delay, or 0), and start-now holds only for
            // Download with no delay, so a delayed Download behaves like a scheduled Queue.
            i = e.add(d.url, d.ua, d.referer, d.pageUrl, name, d.mime, priv, choices[0] == 1, chargingBox.isChecked(),
                    choices[2], delay > 0 ? System.currentTimeMillis() + delay : 0, now && delay == 0,
                    d.noNormalCookies, choices[0]);
            // Plan, Video Downloader flag and limit are set while still holding the engine lock,
            // so no launch sees the item without them.
            i.streamPlan = d.streamPlan;
            i.videoDownloaderPolicy = d.videoDownloaderPolicy;
            i.limitKBs = limits[choices[1]];
        }
        // Only non-Video Downloader choices are remembered, matching draft(), which forces Any for
        // those items.
        if (!d.videoDownloaderPolicy) a.sp.edit().putInt("dlNetworkChoice", choices[0]).apply();
        dialog.dismiss();
        // An item that comes back failed (status 4) straight from add is reported with its engine
        // error instead of a success toast.
        if (i.status == 4) toast(i.error);
        else if (d.videoDownloaderPolicy) VdTheme.added(a, i);
        else toast((delay > 0 ? "Scheduled: " : now ? "Downloading: " : "Queued: ") + i.name);
        // onDone runs only after a real add, not on the keep-duplicate or invalid paths.
        if (onDone != null) onDone.run();
        // Redraws the manager page if it is open and restarts its polling.
        after();
    }

    /** Add download: one link typed or pasted by the user, sent with the current tab's user agent. */
    void build() {
        // Single-line URI entry; validation happens in the Next handler.
        EditText u = new EditText(a);
        u.setSingleLine(); u.setHint("https://"); u.setTextColor(a.cText());
        u.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        a.ab().setTitle("Add download").setView(padded(u)).setPositiveButton("Next", (x, w) -> {
            String s = u.getText().toString().trim();
            if (!s.matches("(?i)https?://\\S+")) { toast("Enter an http or https link"); return; }
            // SessionRequest supplies the user agent and whether the current tab is private.
            SessionRequest r = new SessionRequest(a);
            // A typed link has no page, no plan and no preferred name, and is always treated as
            // valid.
            newDownloadPlanNamed(s, r.ua, null, null, "", r.privateSource, () -> true, "", false, null);
        }).setNegativeButton("Cancel", null).show();
    }

    /**
     * Wraps a field in a FrameLayout with 22 dp side and 8 dp top padding, matching the dialog
     * layouts.
     */
    View padded(View v) {
        FrameLayout f = new FrameLayout(a);
        f.setPadding(a.dp(22), a.dp(8), a.dp(22), 0);
        f.addView(v);
        return f;
    }

    /** Batch download: http(s) links found in the pasted text, de-duplicated, go to the chooser. */
    void batch() {
        EditText t = new EditText(a);
        t.setHint("Paste links, one per line"); t.setMinLines(4); t.setGravity(Gravity.TOP); t.setTextColor(a.cText());
        a.ab().setTitle("Batch download").setView(padded(t)).setPositiveButton("Next", (x, w) -> {
            List<String> links = new ArrayList<>();
            // Splits on any whitespace, so links separated by spaces, tabs or newlines all count.
            for (String s : t.getText().toString().split("\\s+"))
                if (s.matches("(?i)https?://\\S+") && !links.contains(s)) links.add(s);
            // Empty input or input without http(s) links shows a toast and opens no chooser.
            if (links.isEmpty()) toast("No http or https links found");
            else chooser(links, new SessionRequest(a));
        }).setNegativeButton("Cancel", null).show();
    }

    /**
     * "[count] links": up to 100 links at a time; links already in Downloads start unticked and show
     * their recorded size. Confirmed links go through the page's download permission first.
     */
    void chooser(List<String> links, SessionRequest request) {
        // Takes at most the first 100 links; with 250 links the choosers show 100, 100 and then
        // 50.
        List<String> entries = new ArrayList<>(links.subList(0, Math.min(100, links.size())));
        // The rest are copied so the next chooser gets its own list, independent of the original.
        List<String> remaining = new ArrayList<>(links.subList(entries.size(), links.size()));
        int n = entries.size();
        boolean[] flags = new boolean[n];
        DlCore.Item[] items = new DlCore.Item[n];
        long[] sizes = new long[n];
        String[] labels = new String[n];
        for (int k = 0; k < n; k++) {
            // The two-argument lookup matches on the link alone; a hit marks the link as already
            // downloaded.
            items[k] = e.findDuplicate(entries.get(k), null);
            // -1 means the size is unknown; only links already in Downloads carry a recorded
            // total.
            sizes[k] = items[k] == null ? -1 : items[k].total;
            // New links start ticked and known ones unticked, so accepting as shown queues only
            // new links.
            flags[k] = items[k] == null;
            labels[k] = DownloadType.name(null, entries.get(k), null, null, null)
                    + (items[k] == null ? "" : "  (in Downloads" + (sizes[k] > 0 ? ", " + DlEngine.size(sizes[k]) : "") + ")");
        }
        // The multi-choice callback writes straight into flags, which the Download handler reads.
        a.ab().setTitle(n + " links").setMultiChoiceItems(labels, flags, (x, w, on) -> flags[w] = on)
                .setPositiveButton("Download", (x, w) -> {
                    // The runnable carries the chooser's state; this page's download gate decides
                    // whether it runs here.
                    Runnable go = new DlUiChooserRunnable(this, entries, flags, request, items, sizes, remaining);
                    // go runs immediately only when downloadGate returns true; any other outcome
                    // is left to downloadGate.
                    if (a.t12().downloadGate(go)) go.run();
                }).setNegativeButton("Cancel", null).show();
    }

    /** Queues the ticked links; the next 100 follow in a new chooser. */
    void queueChosen(List<String> entries, boolean[] flags, SessionRequest request, DlCore.Item[] items,
                              long[] sizes, List<String> remaining) {
        // Only ticked links with a recorded size add to the total; new links count as 0.
        long known = 0;
        // Sizes are known only for links downloaded before; they are checked against free space.
        for (int k = 0; k < entries.size(); k++) if (flags[k] && sizes[k] > 0) known += sizes[k];
        // Two ticked known links of 1 GB each against 1.5 GB free refuse the whole batch, and
        // nothing is queued.
        if (known > e.freeBytes()) { toast("Not enough storage for the selected links"); return; }
        int added = 0;
        for (int k = 0; k < entries.size(); k++) {
            if (!flags[k]) continue;
            String u = entries.get(k);
            // The request's referer is sent as both referer and page URL; each link gets Normal
            // priority, no start time, no forced start, and the clamped saved network mode.
            e.add(u, request.ua, request.referer, request.referer, DownloadType.name(null, u, null, null, null), "",
                    request.privateSource, false, false, 1, 0, false, request.privateSource,
                    Math.max(0, Math.min(3, a.sp.getInt("dlNetworkChoice", 0))));
            added++;
        }
        // Counts only ticked links, so an all-unticked confirm reports "0 downloads queued".
        toast(added == 1 ? "1 download queued" : added + " downloads queued");
        after();
        // The next chooser opens only after this batch is queued and the page refreshed.
        if (!remaining.isEmpty()) chooser(remaining, request);
    }

    // ---- Download Manager page ----

    void show() {
        // A page already on screen is refreshed rather than built a second time.
        if (page != null && page.isShowing()) { after(); return; }
        LinearLayout b = a.mbody();
        // The page dialog wraps body b; the rows below are added to b.
        page = a.mpage("Download Manager", b);
        FrameLayout head = new FrameLayout(a);
        glow = new DownloadHeaderGlow(a);
        head.addView(glow, new FrameLayout.LayoutParams(-1, -1));
        summary = a.tv("", 13, a.cText());
        summary.setPadding(a.dp(16), a.dp(10), a.dp(16), a.dp(10));
        head.addView(summary, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER_VERTICAL));
        // The header is a fixed 84 dp high, with the glow filling it behind the summary text.
        b.addView(head, new LinearLayout.LayoutParams(-1, a.dp(84)));
        LinearLayout bar = new LinearLayout(a);
        bar.setPadding(0, a.dp(10), 0, a.dp(6));
        // Labels and actions are parallel arrays: position k of one runs position k of the other.
        String[] names = {"Add", "Batch", "Files", "More"};
        Runnable[] acts = {this::build, this::batch, this::files, this::more};
        for (int k = 0; k < names.length; k++) {
            TextView t = a.pbtn(names[k]);
            // Copied into a local per pass so each listener keeps its own action.
            Runnable r = acts[k];
            t.setOnClickListener(v -> r.run());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1);
            lp.setMargins(a.dp(3), 0, a.dp(3), 0);
            bar.addView(t, lp);
        }
        b.addView(bar);
        list = new LinearLayout(a);
        list.setOrientation(LinearLayout.VERTICAL);
        b.addView(list);
        page.show();
        // Cleared because list is new and empty; otherwise a matching fingerprint would skip
        // building any cards.
        shape = "";
        after();
    }

    /** Redraws now and polls again soon, after an action or a new download. */
    void after() {
        // Drops a pending poll first so at most one is ever queued.
        a.ui.removeCallbacks(poll);
        if (page == null) return;
        refresh();
        // 300 ms is a quick follow-up so the result of an action shows before the normal poll rate
        // resumes.
        a.ui.postDelayed(poll, 300);
    }

    /** Polls at PollPolicy.downloadMs: every second while the engine runs, else up to the next scheduled start. */
    void poll() {
        // Same guard as after(): one pending poll at a time.
        a.ui.removeCallbacks(poll);
        // A dismissed page ends polling and clears page, so later after() calls also stop at once.
        if (page == null || !page.isShowing()) { page = null; return; }
        refresh();
        boolean active = false;
        // next stays -1 when no queued item has a future start time.
        long next = -1, now = System.currentTimeMillis();
        for (DlCore.Item i : e.all()) {
            if (i.running) active = true;
            else if (i.status == 0 && i.startAt > now) next = next < 0 ? i.startAt - now : Math.min(next, i.startAt - now);
        }
        // PollPolicy chooses the delay from whether anything runs and from that wait.
        a.ui.postDelayed(poll, PollPolicy.downloadMs(active, next));
    }

    /** Stops polling; the activity is going away. */
    void close() { a.ui.removeCallbacks(poll); page = null; }

    /**
     * Rewrites the header each time but rebuilds rows only when the set of items or their states
     * change.
     */
    void refresh() {
        if (page == null || list == null) return;
        List<DlCore.Item> all = e.all();
        StringBuilder s = new StringBuilder();
        int running = 0, queued = 0, done = 0, failed = 0;
        for (DlCore.Item i : all) {
            // The fingerprint looks like "7:1true,8:0false,"; progress does not appear in it, so
            // byte counts alone never force a rebuild.
            s.append(i.id).append(':').append(i.status).append(i.running).append(',');
            // A running item counts as active whatever its status; otherwise statuses 0 and 5
            // count as queued, 3 as done and 4 as failed.
            if (i.running) running++; else if (i.status == 0 || i.status == 5) queued++;
            else if (i.status == 3) done++; else if (i.status == 4) failed++;
        }
        summary.setText(running + " active \u00b7 " + queued + " queued \u00b7 " + done + " done"
                + (failed > 0 ? " \u00b7 " + failed + " failed" : "") + "\n" + DlEngine.size(e.freeBytes()) + " free \u00b7 "
                + e.liveNetworkLabel() + (e.resumeNote.isEmpty() ? "" : "\n" + e.resumeNote));
        glow.setActive(running > 0);
        // Same fingerprint: only text and progress bars change, so existing cards update in place.
        if (s.toString().equals(shape)) { for (Card c : cards.values()) c.update(); return; }
        shape = s.toString();
        list.removeAllViews();
        cards.clear();
        // With no items at all the list shows a single empty-state row.
        if (all.isEmpty()) { list.addView(a.empty("No downloads yet")); return; }
        boolean header = false;
        // Two passes put every unfinished item first and every finished item second, each under
        // one header added before its first card.
        for (DlCore.Item i : all) if (i.status != 3) {
            if (!header) { list.addView(a.msec("In progress")); header = true; }
            // The Card constructor appends its view to list, so creation order is display order.
            cards.put(i.id, new Card(i));
        }
        header = false;
        for (DlCore.Item i : all) if (i.status == 3) {
            if (!header) { list.addView(a.msec("Completed")); header = true; }
            cards.put(i.id, new Card(i));
        }
    }

    /**
     * Maps a category to the icon index for RabexFileIcon; any unlisted category uses 5.
     */
    static int kind(DlCore.Item i) {
        switch (i.category) {
            case "Video": return 0;
            case "Audio": return 1;
            case "Image": return 2;
            case "App": return 3;
            case "Archive": return 4;
            default: return 5;
        }
    }

    /**
     * Builds the status line from live counters, so it is called on every refresh, not only on
     * rebuilds.
     */
    String line(DlCore.Item i) {
        // done is read once, so percent and byte text come from the same value.
        long d = i.done.get();
        String bytes = i.total > 0 ? DlEngine.size(d) + " / " + DlEngine.size(i.total) : DlEngine.size(d);
        String s;
        // A running item asked to stop (1 pause, 2 cancel) shows that state until the worker
        // actually finishes.
        if (i.running && i.stop == 1) s = "Pausing...";
        else if (i.running && i.stop == 2) s = "Cancelling...";
        else switch (i.status) {
            // Integer percent: 250 MB of 1000 MB gives 25, and it is truncated rather than
            // rounded; the percent is left out when the total is unknown.
            case 1: s = (i.total > 0 ? d * 100 / i.total + "% \u00b7 " : "") + bytes + " \u00b7 "
                    + DlEngine.size((long) i.speed) + "/s" + (DlEngine.eta(i).isEmpty() ? "" : " \u00b7 " + DlEngine.eta(i)); break;
            // A queued item shows why it is waiting, when the engine has recorded a reason.
            case 0: s = i.blocked.isEmpty() ? "Queued" : i.blocked; break;
            case 2: s = "Paused \u00b7 " + bytes; break;
            case 3: s = DlEngine.size(i.total) + " \u00b7 " + i.category
                    + (i.completedAt > 0 ? " \u00b7 " + a.ago(i.completedAt) : ""); break;
            case 4: s = "Failed" + (i.error == null || i.error.isEmpty() ? "" : " \u00b7 " + i.error); break;
            case 5: s = "Retrying \u00b7 " + bytes; break;
            case 7: s = "Saving file..."; break;
            default: s = "";
        }
        // Notes appear only on unfinished items.
        if (!i.note.isEmpty() && i.status != 3) s += "\n" + i.note;
        return s + (i.priv ? " \u00b7 Private" : "") + (i.limitKBs > 0 ? " \u00b7 " + limit(i.limitKBs) : "");
    }

    /** One download row: a progress wash behind icon, name, status line and progress bar. */
    final class Card {
        /**
         * The item is held by reference, so update() reads its current fields without a new
         * lookup.
         */
        final DlCore.Item i;
        final LinearLayout view;
        final TextView status;
        final DownloadProgress bar;

        /**
         * Building a card also appends it to list, so a Card must only be created after list
         * exists.
         */
        Card(DlCore.Item i) {
            this.i = i;
            view = new LinearLayout(a);
            view.setGravity(Gravity.CENTER_VERTICAL);
            view.setPadding(a.dp(12), a.dp(10), a.dp(2), a.dp(10));
            // The wash is bound to the row view it paints behind.
            DownloadCardWash wash = new DownloadCardWash(a, i, false);
            view.setBackground(wash);
            wash.bind(view);
            FrameLayout well = new FrameLayout(a);
            well.setBackground(DownloadPresentation.iconWell(a));
            well.addView(new RabexFileIcon(a, kind(i)), new FrameLayout.LayoutParams(a.dp(30), a.dp(30), Gravity.CENTER));
            view.addView(well, new LinearLayout.LayoutParams(a.dp(44), a.dp(44)));
            LinearLayout texts = new LinearLayout(a);
            texts.setOrientation(LinearLayout.VERTICAL);
            texts.setPadding(a.dp(10), 0, 0, 0);
            TextView name = a.tv(i.name, 14.5f, a.cText());
            name.setSingleLine(); name.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            texts.addView(name);
            status = a.tv(line(i), 12, a.cSub());
            status.setMaxLines(3);
            texts.addView(status);
            // Only unfinished items get a progress bar; finished cards keep bar null, which
            // update() checks.
            if (i.status != 3) {
                bar = new DownloadProgress(a, i);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, a.dp(10));
                lp.topMargin = a.dp(4);
                texts.addView(bar, lp);
            } else bar = null;
            view.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
            IconView more = new IconView(a, "dots", a.cText());
            more.setPadding(a.dp(12), a.dp(12), a.dp(12), a.dp(12));
            // Gives the icon-only options button a spoken label for screen readers.
            more.setContentDescription("Options for " + i.name);
            more.setOnClickListener(v -> menu(i));
            view.addView(more, new LinearLayout.LayoutParams(a.dp(46), a.dp(46)));
            // Tapping a finished row opens its file; tapping any other row opens its menu.
            view.setOnClickListener(v -> { if (i.status == 3) open(i); else menu(i); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
            lp.bottomMargin = a.dp(8);
            list.addView(view, lp);
        }

        /**
         * Refreshes text and bar, then invalidates so the background wash redraws too.
         */
        void update() {
            status.setText(line(i));
            if (bar != null) bar.update();
            view.invalidate();
        }
    }

    /** Page-level actions. */
    void more() {
        // Positions match the switch below; the last label falls to default and opens settings.
        String[] labels = {"Pause all", "Resume all", "Retry failed", "Clear finished from list", "Preview working files",
                "Stream recovery", "Download settings"};
        a.ab().setItems(labels, (x, w) -> {
            switch (w) {
                case 0: e.pauseAll(); break;
                case 1: resumeAll(); break;
                case 2: e.retryFailed(); break;
                case 3: e.clearCompleted(); break;
                // Opens the shared recovery UI.
                case 4: recoveryUi().show(); break;
                case 5: retained(); break;
                default: settings();
            }
            // Every choice ends with a redraw and fresh polling.
            after();
        }).show();
    }

    /**
     * Resumes what the engine can resume, then collects paused items that can only restart from
     * zero for one confirmation.
     */
    void resumeAll() {
        e.resumeAll();
        // The header's resume note is cleared once the user has acted on it.
        e.resumeNote = "";
        List<DlCore.Item> restart = new ArrayList<>();
        // An item needs a restart when the engine marked it so, or when it has saved bytes but no
        // range support.
        for (DlCore.Item i : e.all()) if (i.status == 2 && !i.running && (i.restartRequired || i.done.get() > 0 && !i.ranges)) restart.add(i);
        if (!restart.isEmpty()) bulkResume(restart);
    }

    /** Paused downloads whose server cannot resume: restarting them discards their partial bytes. */
    void bulkResume(List<DlCore.Item> restart) {
        // Lists each item with its saved bytes so the user sees what restarting throws away.
        StringBuilder s = new StringBuilder("These servers cannot continue from the saved bytes. Restart discards the partial files:\n");
        for (DlCore.Item i : restart) s.append("\n\u2022 ").append(i.name).append(" (").append(DownloadDiscard.partial(i).text()).append(')');
        // The title carries the count, e.g. "3 downloads need restart confirmation"; Keep paused
        // leaves every item unchanged.
        PlainPopupCard.present(a, a.ab(), restart.size() + " downloads need restart confirmation", s.toString())
                .setPositiveButton("Restart from zero", (x, w) -> { for (DlCore.Item i : restart) e.restartZero(i.id); after(); })
                .setNegativeButton("Keep paused", null).show();
    }

    /** Finished files in the public RABEX Browser folder, from MediaStore. */
    void files() {
        // API 29 and above filter MediaStore by relative path; older versions match the folder
        // inside the file path column.
        String folder = Build.VERSION.SDK_INT >= 29
                ? MediaStore.MediaColumns.RELATIVE_PATH + " LIKE '" + DlEngine.PUBLIC_RELATIVE_PATH + "%'"
                : MediaStore.MediaColumns.DATA + " LIKE '%/" + DlEngine.PUBLIC_FOLDER + "/%'";
        String[] labels = {"All files", "Videos", "Audio", "Images", "Documents and other"};
        // Filters line up with labels and are appended to the folder filter; the last one also
        // catches rows with no MIME type.
        String[] kinds = {"", " AND mime_type LIKE 'video/%'", " AND mime_type LIKE 'audio/%'", " AND mime_type LIKE 'image/%'",
                " AND (mime_type IS NULL OR (mime_type NOT LIKE 'video/%' AND mime_type NOT LIKE 'audio/%' AND mime_type NOT LIKE 'image/%'))"};
        // The chosen label becomes the list title and the combined filter its query.
        a.ab().setTitle("Files").setItems(labels, (x, w) -> new DownloadFileList(a, labels[w], folder + kinds[w])).show();
    }

    /**
     * Created once and reused so recovery state persists between openings.
     */
    VdPreviewRecoveryUi recoveryUi() {
        if (recovery == null) recovery = new VdPreviewRecoveryUi(this);
        return recovery;
    }

    /** Retained stream working sets; each can be exported or its retention finished. */
    void retained() {
        // Inventory and size reads touch storage, so they run on a named background thread; the
        // card is built back on the UI thread.
        new Thread(() -> {
            List<File> sets;
            String[] rows;
            try {
                sets = StreamRecovery.inventory(e.recoveryRoot());
                rows = new String[sets.size()];
                for (int k = 0; k < rows.length; k++)
                    rows[k] = StreamRecovery.detail(sets.get(k)).optString("phase") + " \u00b7 "
                            + DlEngine.size(StreamRecovery.bytes(sets.get(k)));
            } catch (Exception x) { recoveryUi().error(x); return; }
            // sets and rows are filled before this post and not changed afterwards, so the UI
            // thread reads complete data.
            a.ui.post(() -> {
                PlainPopupCard card = new PlainPopupCard(a, "Stream recovery");
                card.note(sets.isEmpty() ? "No retained stream working files." : "Retained working files are kept until you act. Phone storage is not freed.");
                for (int k = 0; k < rows.length; k++) {
                    File set = sets.get(k);
                    // Each row closes the card before opening that set's own recovery actions.
                    card.action("archive", set.getName(), rows[k], () -> { card.dialog.dismiss(); recoveryUi().retained(set); });
                }
                card.builder.setPositiveButton("Close", null);
                card.show();
            });
        }, "stream-recovery").start();
    }

    // ---- per-download menu ----

    void menu(DlCore.Item i) {
        // The id is captured for engine calls, which act on items by id.
        long id = i.id;
        // Example: 10 MB saved from a server without ranges means resuming is impossible, so only
        // a restart from zero is offered.
        boolean restart = i.restartRequired || i.done.get() > 0 && !i.ranges;
        List<String> l = new ArrayList<>();
        List<Runnable> r = new ArrayList<>();
        // Exactly one primary action is added: file actions when finished, Pause when running,
        // queued or retrying, Resume when paused and resumable, Retry when failed and not marked
        // for restart.
        if (i.status == 3) {
            l.add("Open"); r.add(() -> open(i));
            if (!i.priv) { l.add("Share"); r.add(() -> share(i)); }
            l.add("Verify file"); r.add(() -> menuVerify(i));
        } else if (i.running || i.status == 0 || i.status == 5) { l.add("Pause"); r.add(() -> e.pause(id)); }
        else if (i.status == 2 && !restart) { l.add("Resume"); r.add(() -> e.resume(id)); }
        else if (i.status == 4 && !i.restartRequired) { l.add("Retry"); r.add(() -> e.retry(id)); }
        // Restart from zero is offered for idle paused or failed items that cannot continue from
        // their bytes.
        if (!i.running && (i.status == 2 || i.status == 4) && restart) {
            l.add("Restart from zero"); r.add(() -> e.restartZero(id));
        }
        // Failed items also get an explanation entry.
        if (i.status == 4) { l.add("Why it failed"); r.add(() -> menuFailure(i)); }
        // Scheduling controls appear only for unfinished items; stored values are clamped before
        // indexing the label arrays.
        if (i.status != 3) {
            l.add("Priority: " + PRIOS[Math.max(0, Math.min(2, i.priority))]); r.add(() -> menuPriority(i));
            l.add("Speed limit: " + limit(i.limitKBs)); r.add(() -> limitDlg(i));
            l.add("Network: " + NETS[Math.max(0, Math.min(3, i.networkMode))]); r.add(() -> menuNetwork(i));
            l.add("Move up"); r.add(() -> e.move(id, -1));
            l.add("Move down"); r.add(() -> e.move(id, 1));
        }
        l.add("Details"); r.add(() -> menuDetails(i));
        // Copies the item's link to the clipboard as plain text under the label "Download link".
        l.add("Copy link"); r.add(() -> {
            ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("Download link", i.url));
            toast("Link copied");
        });
        // The same removal dialog is labelled Cancel while running and Remove otherwise.
        l.add(i.running ? "Cancel" : "Remove"); r.add(() -> menuRemove(i));
        // Labels and runnables share positions; each choice runs and then redraws the page.
        a.ab().setTitle(i.name).setItems(l.toArray(new String[0]), (x, w) -> { r.get(w).run(); after(); }).show();
    }

    void menuPriority(DlCore.Item i) {
        // Priority outside 0-2 is clamped for the initial selection; the pick is sent by id.
        a.ab().setTitle("Priority").setSingleChoiceItems(PRIOS, Math.max(0, Math.min(2, i.priority)), (x, w) -> {
            e.setPriority(i.id, w); x.dismiss(); after(); }).show();
    }

    void limitDlg(DlCore.Item i) {
        // A limit not in LIMITS shows No limit as selected.
        a.ab().setTitle("Speed limit for this download").setSingleChoiceItems(limits(), index(LIMITS, i.limitKBs), (x, w) -> {
            e.setLimit(i.id, LIMITS[w]); x.dismiss(); after(); }).show();
    }

    void menuNetwork(DlCore.Item i) {
        a.ab().setTitle("Network for this download").setSingleChoiceItems(NETS, Math.max(0, Math.min(3, i.networkMode)), (x, w) -> {
            x.dismiss();
            // When the engine refuses the change a toast says so, and the item keeps its mode.
            if (!e.changeNetwork(i.id, w)) toast("The network can't be changed for this download now");
            after();
        }).show();
    }

    /** Hash check of the saved file: MD5, SHA-1 or SHA-256 by length; blank shows its SHA-256. */
    void menuVerify(DlCore.Item i) {
        EditText h = new EditText(a);
        h.setSingleLine(); h.setTextColor(a.cText()); h.setHint("Publisher MD5, SHA-1 or SHA-256 (optional)");
        a.ab().setTitle("Verify file").setView(padded(h)).setPositiveButton("Verify", (x, w) -> {
            toast("Checking file...");
            // Hashing runs in the engine; the callback shows the result stored in i.verify and
            // refreshes the page.
            e.verify(i, h.getText().toString(), () -> {
                PlainPopupCard.present(a, a.ab(), "Verify file", i.name + "\n\n" + i.verify).setPositiveButton("OK", null).show();
                after();
            });
        }).setNegativeButton("Cancel", null).show();
    }

    void menuFailure(DlCore.Item i) {
        // Resuming is possible only with saved bytes, range support and no forced restart; the
        // advice text depends on it.
        boolean resumable = !i.restartRequired && i.ranges && i.done.get() > 0;
        PlainPopupCard card = new PlainPopupCard(a, "Download failed");
        card.row("info", "Error", i.error == null || i.error.isEmpty() ? "Unknown" : i.error)
                .row("download", "Saved bytes", DownloadDiscard.partial(i).text())
                .note(DownloadReliability.advice(i.error, resumable));
        card.builder.setPositiveButton("OK", null);
        card.show();
    }

    void menuDetails(DlCore.Item i) {
        PlainPopupCard card = new PlainPopupCard(a, i.name);
        card.row("file", "Saved to", e.savedLocation(i))
                .row("info", "Status", line(i))
                .row("link", "Link", PlainPopupCard.shortValue(i.url, 200));
        if (!i.pageUrl.isEmpty()) card.row("web", "Page", PlainPopupCard.shortValue(i.pageUrl, 200));
        // Active time shows whole seconds with the peak speed and the number of connections used,
        // singular for one.
        if (i.activeMs > 0) card.row("clock", "Active time", i.activeMs / 1000 + " s \u00b7 peak " + DlEngine.size((long) i.peak) + "/s \u00b7 "
                + i.usedConns + (i.usedConns == 1 ? " connection" : " connections"));
        // A verify result appears only after a check has run.
        if (!i.verify.isEmpty()) card.row("info", "Check", i.verify);
        card.builder.setPositiveButton("OK", null);
        card.show();
    }

    /** Removal says exactly which bytes go; a finished file can be kept or deleted with the row. */
    void menuRemove(DlCore.Item i) {
        // A finished item offers deleting the file or removing only the row; both texts are shown
        // so the difference is visible.
        if (i.status == 3) {
            PlainPopupCard.present(a, a.ab(), "Remove download?", DownloadDiscard.discardText(a, i, true)
                    + "\n\nKeep file removes only the row: " + DownloadDiscard.discardText(a, i, false))
                    .setPositiveButton("Delete file", (x, w) -> { e.remove(i.id, true); after(); })
                    .setNeutralButton("Keep file", (x, w) -> { e.remove(i.id, false); after(); })
                    .setNegativeButton("Cancel", null).show();
        } else {
            // An unfinished item is always removed with false for the file flag, the same call the
            // finished "Keep file" choice uses.
            PlainPopupCard.present(a, a.ab(), i.running ? "Cancel download?" : "Remove download?", DownloadDiscard.discardText(a, i, false))
                    .setPositiveButton(i.running ? "Cancel download" : "Remove", (x, w) -> { e.remove(i.id, false); after(); })
                    .setNegativeButton("Keep", null).show();
        }
    }

    // ---- settings ----

    void settings() {
        LinearLayout b = a.mbody();
        Dialog d = a.mpage("Download settings", b);
        b.addView(a.msec("Speed and connections"));
        // Defaults shown here (3, 8, 0 and 0 below) must match the defaults passed to
        // settingsPick, or the row and the chooser would disagree.
        b.addView(a.mrow("Simultaneous downloads", String.valueOf(e.sp.getInt("dlMaxActive", 3)),
                () -> settingsPick(d, "Simultaneous downloads", "dlMaxActive", 3, new int[]{1, 2, 3, 5, 8, 10, 15}, null)));
        b.addView(a.mrow("Max connections per file", String.valueOf(e.sp.getInt("dlMaxConn", 8)),
                () -> settingsPick(d, "Max connections per file", "dlMaxConn", 8, new int[]{1, 2, 4, 8, 16}, null)));
        b.addView(a.mrow("Global speed limit", limit(e.sp.getInt("dlLimitKBs", 0)),
                () -> settingsPick(d, "Global speed limit", "dlLimitKBs", 0, LIMITS, limits())));
        // 0 means the battery rule is off.
        int battery = e.sp.getInt("dlBatteryMin", 0);
        b.addView(a.mrow("Pause when battery is below", battery > 0 ? battery + "%" : "Off",
                () -> settingsPick(d, "Pause when battery is below", "dlBatteryMin", 0, new int[]{0, 10, 15, 20, 30},
                        new String[]{"Off", "10%", "15%", "20%", "30%"})));
        b.addView(a.msec("Network and alerts"));
        // Each toggle saves its preference and kicks the engine so queued downloads re-check their
        // rules at once.
        b.addView(a.mtog("Wi-Fi only", "Downloads on Any network wait for Wi-Fi", e.sp.getBoolean("wifiOnly", false),
                (x, v) -> { e.sp.edit().putBoolean("wifiOnly", v).apply(); e.kick(); }));
        b.addView(a.mtog("Pause on mobile data", "Queued downloads wait until Wi-Fi returns", e.sp.getBoolean("dlPauseMobile", false),
                (x, v) -> { e.sp.edit().putBoolean("dlPauseMobile", v).apply(); e.kick(); }));
        b.addView(a.mtog("Download notifications", "Progress, finished and failed", e.sp.getBoolean("dlNotif", true),
                (x, v) -> { e.sp.edit().putBoolean("dlNotif", v).apply(); e.kick(); }));
        b.addView(a.mrow("Automation", "Wi-Fi, mobile data, charging, storage and battery rules", () -> a.tl().automation()));
        d.show();
    }

    /** A value list for one setting; the page reopens so its rows show the new value. */
    void settingsPick(Dialog d, String title, String key, int def, int[] values, String[] labels) {
        // Without labels, the values themselves are shown as text.
        String[] shown = labels;
        if (shown == null) { shown = new String[values.length]; for (int k = 0; k < values.length; k++) shown[k] = String.valueOf(values[k]); }
        // The current value is preselected; a stored value not in the list selects the first
        // entry.
        a.ab().setTitle(title).setSingleChoiceItems(shown, index(values, e.sp.getInt(key, def)), (x, w) -> {
            // Save, let the engine apply the new settings, kick it, then close both the chooser
            // and the page.
            e.sp.edit().putInt(key, values[w]).apply();
            e.applySettings();
            e.kick();
            x.dismiss();
            d.dismiss();
            // Reopening rebuilds the page so its rows show the new value.
            settings();
        }).show();
    }
}
