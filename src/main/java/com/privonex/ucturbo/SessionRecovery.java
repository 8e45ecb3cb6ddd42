/*
 * Keeps a version 2 JSON snapshot of normal tabs in an atomic file, and decides once per process
 * whether an unclean previous run should lead to a restore prompt. The constructor records the run
 * as started and unclean in preferences. cleanExit marks it clean, and offer weighs those flags
 * and the snapshot through SessionRecoveryPolicy. While a prompt is pending, routine checkpoints
 * from queue and write are held back so the interrupted snapshot survives. restore and discard
 * write a resolved snapshot before clearing the p08Pending barrier. enrich and hydrate store and
 * read per-tab scroll and serialized navigation state.
 */
package com.privonex.ucturbo;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.text.format.DateFormat;
import android.util.AtomicFile;
import android.util.Base64;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class SessionRecovery {
    /**
     * Snapshot size limit in bytes (2,097,152). Reads give up past it, and writes first drop nav
     * state and then fail.
     */
    static final int MAX_BYTES = 2 * 1024 * 1024;
    /**
     * Limit on one tab's marshalled navigation Bundle, 196,608 bytes. Larger state is left out
     * rather than truncated.
     */
    static final int MAX_STATE = 192 * 1024;
    /**
     * processStarted guards the one-time start bookkeeping. assessed records that offer has
     * already judged this process, so the unclean-exit arm of the policy applies only on the first
     * assessment.
     */
    static boolean processStarted, previousClean, assessed; // verdict survives Activity recreation
    /**
     * Epoch-millisecond starts of the previous and current process. Together they bound which exit
     * records and Java crash timestamps belong to the previous run.
     */
    static long previousStart, currentStart;
    final MainActivity a;
    final AtomicFile file;
    long lastWrite;
    /**
     * pending means a prompt is outstanding and checkpoints wait. ready means offer has run.
     * resolving means restore or discard is rebuilding tabs, so offer returns at once.
     */
    boolean pending, ready, resolving;
    /**
     * Snapshot under consideration, read from the file or rebuilt from legacy preferences. It is
     * null when neither parses.
     */
    JSONObject saved;
    final Runnable checkpoint;

    SessionRecovery(MainActivity main) {
        a = main;
        // Debounced target of queue. It does nothing before offer has run or while the Activity is
        // finishing.
        checkpoint = () -> { if (ready && !a.isFinishing()) a.persistTabs(); };
        file = new AtomicFile(new File(a.getFilesDir(), "normal-session-v2.json"));
        // The class lock plus processStarted make this run once per process. The previous values
        // are read before being overwritten, and commit writes synchronously, so a crash right
        // after still leaves this run marked unclean.
        synchronized (SessionRecovery.class) {
            if (!processStarted) {
                previousStart = a.sp.getLong("p08Start", 0);
                previousClean = a.sp.getBoolean("p08Clean", false);
                currentStart = System.currentTimeMillis();
                a.sp.edit().putLong("p08Start", currentStart)
                    .putBoolean("p08Clean", false).commit();
                processStarted = true;
            }
        }
    }

    JSONObject read() {
        try (InputStream in = file.openRead()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) != -1) {
                // Checked before each append, so a file over 2 MiB yields null instead of partial
                // JSON.
                if (data.size() + n > MAX_BYTES) return null;
                data.write(b, 0, n);
            }
            JSONObject root = new JSONObject(data.toString("UTF-8"));
            // A missing file, bad JSON, another version or an absent tabs array all end in null.
            return root.optInt("version") == 2 && root.optJSONArray("tabs") != null
                ? root : null;
        } catch (Exception ignored) { return null; }
    }

    boolean offer(boolean launch) {
        // During restore or discard the tab rebuild must not prompt again. It only re-enables
        // checkpoints.
        if (resolving) { ready = true; return false; }
        saved = read();
        if (saved == null) {
            try {
                // Fallback when no valid file exists: it wraps the preference tabs in the version
                // 2 shape with time 0, which show renders as time unavailable. It is never marked
                // resolved.
                JSONArray legacy = new JSONArray(a.sp.getString("tabs", "[]"));
                saved = new JSONObject().put("version", 2).put("tabs", legacy)
                    .put("cur", a.sp.getInt("curTab", 0))
                    .put("workspace", a.sp.getString("ws2Active", ""))
                    .put("time", 0);
            } catch (Exception ignored) {}
        }
        // Whether an earlier call already assessed this process, captured before assessed is set
        // below.
        boolean fresh = assessed;
        // When the previous exit allows continuing and the live tabs match the snapshot exactly,
        // no prompt is shown.
        if (continueNormal(launch, fresh)) {
            assessed = true;
            pending = false;
            ready = true;
            return false;
        }
        // The policy prompts only for non-launch calls with at least one normal tab. It does so
        // when the barrier is set on an unresolved snapshot, or on the first assessment after an
        // unclean previous run.
        pending = SessionRecoveryPolicy.offer(launch, assessed,
            previousStart, previousClean, a.sp.getBoolean("p08Pending", false),
            saved != null && saved.optBoolean("resolved", false),
            saved == null ? 0 : SessionRecoveryPolicy.normal(saved.optJSONArray("tabs")).length());
        assessed = true;
        // A launch call never prompts, so it also drops any leftover barrier.
        if (launch) a.sp.edit().putBoolean("p08Pending", false).commit();
        ready = true;
        if (!pending) {
            // On a later non-launch assessment, a resolved snapshot is copied back into
            // preferences so they match what restore or discard chose.
            if (saved != null && saved.optBoolean("resolved", false) && !launch && !fresh)
                a.sp.edit().putString("tabs", saved.optJSONArray("tabs").toString())
                    .putInt("curTab", saved.optInt("cur"))
                    .putString("ws2Active", saved.optString("workspace", ""))
                    .putBoolean("p08Pending", false).commit();
            return false;
        }
        try {
            // Narrows the offered list to normal tabs with cur remapped. If this throws, the
            // unfiltered list stays.
            JSONObject recovered = SessionRecoveryPolicy.select(saved.optJSONArray("tabs"), saved.optInt("cur"), null);
            saved.put("tabs", recovered.getJSONArray("tabs"))
                .put("cur", recovered.getInt("cur"));
        } catch (Exception ignored) {}
        // The barrier is committed before the blank tab appears, so a stop before the user answers
        // prompts again next run.
        a.sp.edit().putBoolean("p08Pending", true).commit();
        // Starts with one empty tab. Saved tabs load only through restore.
        a.tabs.add(new MainActivity.Tab()); a.cur = 0; a.showTab(0);
        // The prompt comes 2.4 seconds later, and show re-checks its conditions then.
        a.ui.postDelayed(this::show, 2400);
        return true;
    }

    /**
     * Returns the first exit reason, among at most 16 records, whose process name equals the
     * package and whose timestamp lies in [previousStart, currentStart). It returns -1 below API
     * 30, when none match, or on any error.
     */
    int priorExitReason() {
        if (Build.VERSION.SDK_INT < 30) return -1;
        try {
            for (ApplicationExitInfo e : ((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE))
                    .getHistoricalProcessExitReasons(a.getPackageName(), 0, 16))
                if (a.getPackageName().equals(e.getProcessName()) && e.getTimestamp() >= previousStart
                        && e.getTimestamp() < currentStart)
                    return e.getReason();
        } catch (Throwable ignored) {}
        return -1;
    }

    /**
     * True only when the continuity policy allows it and the live tabs, cur and workspace equal
     * the snapshot, with all tabs normal. The file bytes must also re-parse to the same snapshot,
     * and a hash-named held copy must match byte for byte. Only then is the barrier cleared.
     */
    boolean continueNormal(boolean launch, boolean fresh) {
        try {
            long jt = a.sp.getLong("p08JavaAt", 0);
            // A Java crash counts only if its timestamp is positive and falls in the previous
            // run's window.
            boolean java = jt >= previousStart && jt < currentStart && jt > 0;
            if (saved == null || saved.optBoolean("resolved", false) ||
                    !SessionContinuityPolicy.canContinue(launch, fresh, java, priorExitReason(), true, true))
                return false;
            JSONArray live = new JSONArray(a.sp.getString("tabs", "[]"));
            JSONArray snapshot = saved.getJSONArray("tabs");
            // Comparing each array with its normal() result rejects any list holding incognito or
            // local document tabs. The serialized texts must also match exactly.
            if (live.length() == 0 || live.length() != SessionRecoveryPolicy.normal(live).length()
                    || snapshot.length() != SessionRecoveryPolicy.normal(snapshot).length()
                    || !live.toString().equals(snapshot.toString()) || a.sp.getInt("curTab", 0) !=
                    saved.optInt("cur") || !a.sp.getString("ws2Active", "")
                    .equals(saved.optString("workspace", ""))) return false;
        } catch (Exception e) { return false; }
        byte[] encoded; try (InputStream in = file.openRead()) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] b = new byte[4096]; int n;
            while ((n = in.read(b)) != -1) {
                if (data.size() + n > MAX_BYTES) return false;
                data.write(b, 0, n);
            }
            encoded = data.toByteArray();
            // Catches a file that changed since read(). A legacy-built snapshot has no file, so it
            // fails here.
            if (!new JSONObject(new String(encoded, "UTF-8")).toString().equals(saved.toString()))
                return false;
        } catch (Exception e) { return false; }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            StringBuilder hex = new StringBuilder();
            // Hex-encodes the digest to 64 lowercase characters that name the held copy, so
            // identical bytes reuse one file.
            for (byte b : digest.digest(encoded)) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            AtomicFile held = new AtomicFile(new File(a.getNoBackupFilesDir(),
                "normal-session-held-" + hex + ".json"));
            // An existing held file for this hash is not rewritten, but it is still verified
            // below.
            if (!held.getBaseFile().exists()) {
                FileOutputStream out = null;
                try { out = held.startWrite(); out.write(encoded); held.finishWrite(out); }
                catch (Exception e) { if (out != null) held.failWrite(out); return false; }
            }
            try (InputStream verify = held.openRead()) {
                ByteArrayOutputStream copy = new ByteArrayOutputStream();
                byte[] b = new byte[4096]; int n;
                while ((n = verify.read(b)) != -1) {
                    if (copy.size() + n > MAX_BYTES) return false;
                    copy.write(b, 0, n);
                }
                if (!Arrays.equals(encoded, copy.toByteArray())) return false;
            }
            // Older held copies under other hashes are superseded by the one just verified.
            File[] old = a.getNoBackupFilesDir().listFiles();
            // Every held file whose name does not begin with the current hashed name is deleted.
            // Delete results are ignored.
            if (old != null) for (File f : old)
                if (f.getName().startsWith("normal-session-held-")
                        && !f.getName().startsWith("normal-session-held-" + hex)) f.delete();
            // Clear the barrier only after exact live, primary and held bytes have been compared.
            return a.sp.edit().putBoolean("p08Pending", false).commit();
        } catch (Exception e) { return false; }
    }

    /**
     * Each call cancels the waiting checkpoint and reschedules it 1.5 seconds out, so a burst of
     * changes writes once.
     */
    void queue() {
        if (!ready || pending || a.privateWorldActive) return;
        a.ui.removeCallbacks(checkpoint);
        a.ui.postDelayed(checkpoint, 1500);
    }

    /**
     * Persists first, then commits p08Clean, which the next process reads as previousClean to skip
     * the unclean-exit arm.
     */
    void cleanExit() {
        a.persistTabs();
        a.sp.edit().putBoolean("p08Clean", true).commit();
    }

    /**
     * Builds the reason text for the prompt. Unlike continueNormal, timestamps here have no upper
     * bound, so anything since the previous start counts, and the first matching exit record
     * decides.
     */
    String reason() {
        long jt = a.sp.getLong("p08JavaAt", 0);
        if (jt >= previousStart && jt > 0) return "Java crash recorded";
        if (Build.VERSION.SDK_INT >= 30) try {
            for (ApplicationExitInfo e : ((ActivityManager) a.getSystemService(Context.ACTIVITY_SERVICE))
                    .getHistoricalProcessExitReasons(a.getPackageName(), 0, 16))
                if (a.getPackageName().equals(e.getProcessName()) && e.getTimestamp() >= previousStart)
                    switch (e.getReason()) {
                        case ApplicationExitInfo.REASON_LOW_MEMORY: return "Android reported low memory";
                        case ApplicationExitInfo.REASON_CRASH:
                        case ApplicationExitInfo.REASON_CRASH_NATIVE: return "Android reported an app crash";
                        case ApplicationExitInfo.REASON_USER_REQUESTED: return "Android reported a user-requested process stop";
                        default: return "Android reported process stop (reason " + e.getReason() + ")";
                    }
        } catch (Throwable ignored) {}
        return "unexpected stop / reason unavailable";
    }

    void show() {
        // A delayed call may arrive after conditions changed. Safe mode also suppresses the prompt
        // but leaves it pending.
        if (!pending || a.isFinishing() || a.sp.getBoolean("safeMode", false)) return;
        if (saved == null) saved = read();
        if (saved == null) {
            // pending stays true and nothing is rewritten, so the stored tabs remain.
            RabexToast.show(a, "Recovery snapshot unavailable. Existing saved tabs are kept.", Toast.LENGTH_LONG);
            return;
        }
        JSONArray tabs = saved.optJSONArray("tabs");
        PlainPopupCard d = new PlainPopupCard(a, "Restore previous session?", a.ab());
        d.row("tabsq", "Saved normal session", "RABEX stopped unexpectedly. Reason: " + reason() + ".\n\n" +
            tabs.length() + " normal tabs saved \u00b7 " + (saved.optLong("time") > 0 ?
            DateFormat.format("h:mm a", saved.optLong("time")) : "time unavailable") +
            "\nWorkspace: " + (saved.optString("workspace", "").isEmpty() ? "None" : saved.optString("workspace")) +
            "\n\nPrivate tabs are never restored here. Back history and scroll restore when WebView supports it; otherwise the saved address reloads.");
        // Restore all passes a null selection, which select treats as every normal tab. Dismissing
        // the prompt leaves pending and the barrier set, so the next process asks again.
        d.builder.setPositiveButton("Restore all", (x, y) -> restore(null))
         .setNeutralButton("Choose tabs", (x, y) -> choose())
         .setNegativeButton("Discard session", (x, y) -> {
            // Second confirmation. Its Cancel reopens the main prompt.
            PlainPopupCard c = new PlainPopupCard(a, "Discard saved session?", a.ab());
            c.row("info", "Saved tabs will not open", "This cannot be undone.");
            c.builder.setPositiveButton("Discard", (k, l) -> discard())
               .setNegativeButton("Cancel", (k, l) -> show()); c.show();
        }).setOnCancelListener(x -> RabexToast.show(a, "Recovery kept. Reopen RABEX to choose later.", Toast.LENGTH_LONG));
        d.show();
    }

    void choose() {
        // Labels and checks are indexed like the saved tabs, so the array handed to restore lines
        // up with select.
        JSONArray tabs = saved.optJSONArray("tabs"); String[] names = new String[tabs.length()]; boolean[] sel = new boolean[tabs.length()];
        // Null and incognito entries start unchecked.
        for (int i = 0; i < tabs.length(); i++) { JSONObject t = tabs.optJSONObject(i); names[i] = t == null ? "Unavailable tab" :
            t.optString("title", "New tab") + "\n" + t.optString("url", ""); sel[i] = t != null && !t.optBoolean("incognito"); }
        a.ab().setTitle("Choose tabs to restore").setMultiChoiceItems(names, sel, (x, i, checked) -> sel[i] = checked)
            .setPositiveButton("Restore selected", (x, y) -> { boolean any = false; for (boolean b : sel) any |= b;
                if (any) restore(sel); else { RabexToast.show(a, "Select at least one tab", Toast.LENGTH_SHORT); choose(); } })
            .setNegativeButton("Cancel", (x, y) -> show()).setOnCancelListener(x -> show()).show();
    }

    /**
     * Writes the chosen tabs as a resolved snapshot, then commits them to preferences and clears
     * the barrier. Only after both writes does it tear down open tabs and rebuild from
     * preferences. If either write fails, the open tabs are left untouched.
     */
    void restore(boolean[] selection) {
        try {
            JSONObject selected = SessionRecoveryPolicy.select(saved.getJSONArray("tabs"), saved.optInt("cur"), selection);
            JSONArray selectedTabs = selected.getJSONArray("tabs");
            int selectedCur = selected.getInt("cur");
            if (!writeSnapshot(selectedTabs, selectedCur, true))
                throw new IOException();
            if (!a.sp.edit().putString("tabs", selectedTabs.toString()).putInt("curTab", selectedCur)
                    .putString("ws2Active", saved.optString("workspace", ""))
                    .putBoolean("p08Pending", false).commit()) throw new IOException();
            // resolving is raised across restoreTabs so a nested offer call does not prompt.
            // WebViews are destroyed before the list is cleared.
            pending = false; resolving = true; a.shownTab = null; for (MainActivity.Tab t : a.tabs) if (t.wv != null) t.wv.destroy();
            a.tabs.clear(); a.restoreTabs(); resolving = false; a.persistTabs();
        } catch (Exception e) { resolving = false; RabexToast.show(a, "Restore did not finish. Saved selection is kept for next launch.", Toast.LENGTH_LONG); }
    }

    /**
     * Commits an empty resolved snapshot first. If that write fails, nothing else changes and the
     * prompt state remains.
     */
    void discard() {
        if (!writeSnapshot(new JSONArray(), 0, true)) return;
        // Clear the interruption barrier only after the empty tombstone is committed durably.
        if (!a.sp.edit().putString("tabs", "[]").putInt("curTab", 0).putBoolean("p08Pending", false)
                .remove("ws2Active").commit()) {
            RabexToast.show(a, "Discard was saved but could not finish. Reopen RABEX.", Toast.LENGTH_LONG); return;
        }
        // Reached only after both writes succeed. The same rebuild as restore then runs on empty
        // preferences.
        pending = false;
        saved = null;
        a.shownTab = null; for (MainActivity.Tab t : a.tabs) if (t.wv != null) t.wv.destroy(); a.tabs.clear();
        resolving = true; a.restoreTabs(); resolving = false; a.persistTabs();
    }

    /**
     * Adds scroll position and icon origin to the tab JSON. It also adds the navigation Bundle as
     * Base64, but only when its marshalled size fits MAX_STATE.
     */
    void enrich(JSONObject j, MainActivity.Tab t) {
        // Scroll is always retained; serialized navigation is optional and size-capped.
        // Incognito and local documents are never serialized.
        if (t.incognito || t.localDocument || a.privateWorldActive) return;
        try {
            // Without a live WebView, the scroll last restored for the tab is written.
            j.put("sx", t.wv == null ? t.restoreX : t.wv.getScrollX()); j.put("sy", t.wv == null ? t.restoreY : t.wv.getScrollY());
            j.put("iconOrigin", SiteIcons.origin(j.optString("url")));
            // With clearExit set, no navigation state is saved. Otherwise a live WebView's fresh
            // saveState replaces the stored Bundle, and a null result leaves none.
            Bundle state = a.sp.getBoolean("clearExit", false) ? null : t.state;
            if (t.wv != null && !a.sp.getBoolean("clearExit", false)) {
                Bundle fresh = new Bundle(); state = t.wv.saveState(fresh) != null ? fresh : null;
            }
            if (state != null) {
                Parcel p = Parcel.obtain(); try { p.writeBundle(state); byte[] raw = p.marshall();
                // Oversized state is dropped while the rest of the entry is kept. finally recycles
                // the Parcel on every path.
                if (raw.length <= MAX_STATE) j.put("nav", Base64.encodeToString(raw, Base64.NO_WRAP)); }
                finally { p.recycle(); }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Reverse of enrich: sets scroll clamped to zero or more, then unmarshals the nav Bundle into
     * t.state when present and within limits.
     */
    void hydrate(JSONObject j, MainActivity.Tab t) {
        if (j.optBoolean("incognito") || j.optBoolean("localDocument")) return;
        t.restoreX = Math.max(0, j.optInt("sx")); t.restoreY = Math.max(0, j.optInt("sy"));
        t.restoreScroll = t.restoreX > 0 || t.restoreY > 0;
        String raw64 = j.optString("nav", "");
        // Character cap before decoding: 196,608 bytes encode to 262,144 Base64 characters, under
        // the 393,216 allowed. The decoded length is checked again below.
        if (raw64.isEmpty() || raw64.length() > MAX_STATE * 2) return;
        Parcel p = Parcel.obtain();
        try {
            byte[] raw = Base64.decode(raw64, Base64.NO_WRAP);
            if (raw.length > MAX_STATE) return;
            p.unmarshall(raw, 0, raw.length); p.setDataPosition(0);
            t.state = p.readBundle(a.getClassLoader());
        } catch (Throwable ignored) { t.state = null; } finally { p.recycle(); }
    }

    /**
     * Strips nav state from all tabs once their JSON text exceeds 1,048,576 characters, half of
     * MAX_BYTES.
     */
    static void bound(JSONArray tabs) { SessionRecoveryPolicy.bound(tabs, MAX_BYTES / 2); }

    /**
     * Routine checkpoint: skipped while a prompt is pending, before offer has run, or in private
     * mode. It is always written unresolved.
     */
    void write(JSONArray tabs, int cur) { if (!pending && ready && !a.privateWorldActive) writeSnapshot(tabs, cur, false); }

    boolean writeSnapshot(JSONArray tabs, int cur, boolean resolved) {
        FileOutputStream out = null;
        try {
            // A resolved snapshot takes its workspace from saved, or empty when no tabs remain. An
            // unresolved one copies the live ws2Active preference.
            JSONObject root = new JSONObject().put("version", 2).put("resolved", resolved)
                .put("time", System.currentTimeMillis()).put("cur", cur)
                .put("workspace", resolved ? (tabs.length() == 0 ? "" : saved.optString("workspace", "")) : a.sp.getString("ws2Active", ""))
                .put("tabs", tabs);
            byte[] encoded = root.toString().getBytes("UTF-8");
            if (encoded.length > MAX_BYTES) {
                // root holds the same tab objects, so removing nav here shrinks the re-encoded
                // text. The caller's array loses nav too.
                for (int i = 0; i < tabs.length(); i++) tabs.getJSONObject(i).remove("nav");
                encoded = root.toString().getBytes("UTF-8");
            }
            if (encoded.length > MAX_BYTES) throw new IOException("snapshot too large");
            // On failure, failWrite in the catch abandons the partial write, so the previous file
            // stays intact.
            out = file.startWrite(); out.write(encoded); file.finishWrite(out);
            lastWrite = System.currentTimeMillis(); return true;
        } catch (Exception e) { if (out != null) file.failWrite(out); RabexToast.show(a, "Session checkpoint failed. Previous recovery copy kept.", Toast.LENGTH_SHORT); return false; }
    }
}
