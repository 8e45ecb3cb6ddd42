/*
 * Runs the public-beta update sheet: a user-started metadata check, a download that keeps saved
 * bytes, verification of the saved APK, and a handoff to Android's package installer. The sheet
 * and its button callbacks run on the UI thread, while check, download and install each do their
 * network or file work on a new named thread and post results back. The busy flag blocks
 * overlapping tasks, alive and visible() stop stale callbacks from touching a closed or hidden
 * sheet, and release holds the offer the button acts on. The static synchronized methods share one
 * lock and keep the verified snapshot, which only problem() sets and which discarding or
 * downloading clears.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONObject;

/** Public-beta update sheet: manual check, resumable download, verification and handoff to Android's installer. */
final class BetaUpdater {
    /**
     * Set only when problem() passes every check; ready() compares it against the file on disk, so
     * any later write to the APK file changes its size or timestamp and makes ready() false.
     */
    static volatile Verified verified;

    /** Snapshot of the APK file that last passed verification. */
    static final class Verified {
        final String path;
        final long size, modified;
        Verified(File f) {
            path = f.getAbsolutePath();
            size = f.length();
            modified = f.lastModified();
        }
    }

    static synchronized void invalidate() {
        verified = null;
    }

    /**
     * Rebuilds the path as update.part under directory() and needs path, length and last-modified
     * time all equal to the snapshot; if the file is missing its length is 0 and the comparison
     * fails unless the snapshot also recorded 0.
     */
    static synchronized boolean ready(Context context) {
        Verified previous = verified;
        File file = new File(directory(context), "update.part");
        return UpdateChannelPolicy.publicBeta() && previous != null &&
                previous.path.equals(file.getAbsolutePath()) && previous.size == file.length() &&
                previous.modified == file.lastModified();
    }

    static File directory(Context context) { return new File(context.getFilesDir(), "beta-update"); }

    final MainActivity activity; BetaTransfer transfer; BetaRelease release;
    Dialog sheet; TextView state, action, discard; ProgressBar progress;
    /**
     * busy is volatile because worker threads and UI callbacks both read it; alive goes false when
     * the sheet is dismissed.
     */
    boolean alive; volatile boolean busy;

    BetaUpdater(MainActivity activity) { this.activity = activity; }

    /**
     * Skipped while a task runs, because refresh() would overwrite the task's progress text and
     * re-enable the button.
     */
    void resumed() { if (alive && !busy && state != null) refresh(); }

    /**
     * Only asks the transfer to stop; busy stays true until the worker thread posts its result, so
     * the sheet shows a pausing state meanwhile.
     */
    void pause() {
        if (transfer != null) transfer.pause();
        if (alive && busy && state != null) {
            state.setText("Pausing. Saved bytes kept.");
            action.setText("Pausing...");
        }
    }

    void open() {
        if (!UpdateChannelPolicy.publicBeta()) return;
        if (busy) { RabexToast.show(activity, "The previous update task is stopping. Try again shortly.", Toast.LENGTH_SHORT); return; }
        SharedPreferences p = activity.sp;
        // The flag is saved before the dialog shows, so the explanation appears once even if the
        // user picks Not now.
        if (!p.getBoolean("betaUpdateExplained", false)) {
            PlainPopupCard card = new PlainPopupCard(activity, "Beta updates", activity.ab());
            card.row("clock", activity.tr("At most once every hour"), activity.tr("RABEX checks rabex.in for newer beta metadata while open."))
                    .note(activity.tr("You can turn automatic checks off in Settings > General. Downloading uses your data and happens only when you choose it. Size, SHA-256 and app compatibility are checked before Android asks you to install. No automatic download or installation."));
            AlertDialog dialog = card.builder
                    .setPositiveButton("Continue", (dl, w) -> show())
                    .setNegativeButton("Not now", null)
                    .create();
            card.dialog = dialog;
            p.edit().putBoolean("betaUpdateExplained", true).apply();
            dialog.show();
        } else show();
    }

    void show() {
        if (!UpdateChannelPolicy.publicBeta()) return;
        // Resets per-sheet state; release is refilled below by refresh() when saved metadata
        // describes a newer build that already has bytes on disk.
        alive = true; release = null; busy = false;
        LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL);
        l.addView(activity.sheetHead("download", 0xFF2DB34A, "Check for beta updates", "Installed: " + activity.verName()));
        state = activity.tv("Ready. No network request until Check.", 14, activity.cText());
        state.setPadding(0, activity.dp(12), 0, activity.dp(10)); l.addView(state);
        progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100); progress.setVisibility(View.GONE);
        l.addView(progress, new LinearLayout.LayoutParams(-1, activity.dp(8)));
        LinearLayout actions = new LinearLayout(activity);
        TextView close = activity.sbtn("Close"); action = activity.pbtn("Check");
        actions.addView(close, new LinearLayout.LayoutParams(0, activity.dp(46), 1f));
        LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(0, activity.dp(46), 1f);
        ap.leftMargin = activity.dp(12); actions.addView(action, ap);
        LinearLayout.LayoutParams apcp = new LinearLayout.LayoutParams(-1, -2); apcp.topMargin = activity.dp(12); l.addView(actions, apcp);
        discard = activity.sbtn("Discard saved update");
        // Blocked while busy because deleting files under a running transfer would race with its
        // writes.
        discard.setOnClickListener(v -> {
            if (busy) { state.setText("Pause first and wait for the transfer to stop."); return; }
            PlainPopupCard card = new PlainPopupCard(activity, "Discard saved update?", activity.ab());
            card.row("info", "Saved update only", "Removes the downloaded update and its saved progress.")
                    .note("Your installed app and browsing data stay unchanged. A future download starts from zero only if you choose it.");
            card.builder.setPositiveButton("Discard", (dl, w) -> {
                        try {
                            discardFiles(new BetaTransfer(directory(activity)));
                            release = null; progress.setVisibility(View.GONE);
                            state.setText("Saved update discarded. No request sent."); action.setText("Check");
                        } catch (Exception e) { state.setText(e.getMessage()); }
                    }).setNegativeButton("Keep", null);
            card.show();
        });
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(-1, activity.dp(46)); dp.topMargin = activity.dp(12); l.addView(discard, dp);
        Dialog d = activity.bsheet(l); sheet = d;
        d.setOnDismissListener(x -> { alive = false; pause(); });
        close.setOnClickListener(x -> d.dismiss());
        // One button does four jobs: pause a running task, check when nothing is known, install
        // when the saved file already has the full release size, otherwise download or resume.
        action.setOnClickListener(x -> { if (busy) { pause(); state.setText("Pausing. Saved bytes kept..."); action.setEnabled(false); return; }
            if (release == null) { check(); return; }
            try {
                BetaTransfer transfer = new BetaTransfer(directory(activity));
                if (transfer.part.length() == release.size) { install(transfer); return; }
            } catch (Exception e) { state.setText(e.getMessage()); return; }
            download(); });
        // The deferred step marks a newer release as seen only if the sheet is still showing the
        // same release once layout has run.
        refresh(); d.show(); final BetaRelease visibleRelease=release; state.post(()->{if(visibleRelease!=null&&release==visibleRelease&&visible()&&
                visibleRelease.code>activity.verCode()) activity.badges().seen(visibleRelease.code);});
    }

    boolean visible() { return alive && activity.updateDialogVisible(sheet); }

    /**
     * Clears the snapshot first, so every failed return leaves ready() false. Runs in order:
     * metadata load, BetaRelease.verify on the saved file, UpdateGuard, then a comparison of the
     * APK's own version code and name with the metadata; any exception becomes a message, and null
     * means verified.
     */
    static synchronized String problem(Context context) {
        invalidate();
        if (!UpdateChannelPolicy.publicBeta()) return "Public beta updates are disabled for this build";
        try {
            BetaTransfer transfer=new BetaTransfer(directory(context)); JSONObject o=transfer.load();
            if(o==null) return "Update metadata is missing"; BetaRelease r=new BetaRelease(o); r.verify(transfer.part);
            String guard=UpdateGuard.problem(context,transfer.part.getAbsolutePath());
            if(guard!=null) return guard;
            PackageInfo information=context.getPackageManager().getPackageArchiveInfo(transfer.part.getAbsolutePath(),0);
            // API 28 added the long version code; older releases only expose the int field.
            long archiveCode = Build.VERSION.SDK_INT >= 28 ? information.getLongVersionCode() : information.versionCode;
            if(archiveCode!=r.code||!r.name.equals(information.versionName))
                return "APK version differs from the release information. Installation blocked.";
            verified=new Verified(transfer.part); return null;
        } catch(Exception error){ return "Update verification failed: "+error.getMessage(); }
    }

    void refresh() {
        // Resets the text only when idle with no known release, so a result already on screen is
        // not replaced.
        if (!busy && release == null) { state.setText("Ready. Check again for the current release."); action.setText("Check"); }
        try {
            BetaTransfer transfer = new BetaTransfer(directory(activity));
            JSONObject o = transfer.load();
            if (o != null) {
                BetaRelease found = new BetaRelease(o);
                // Saved metadata that is not newer than the installed build means the update was
                // installed or is stale, so its files are removed.
                if (found.code <= activity.verCode()) {
                    discardFiles(transfer); release = null; state.setText("Installed beta is current. Check for the next release."); action.setText("Check");
                } else if (transfer.part.length() > 0) {
                    release = found;
                    state.setText("Saved beta " + found.name + ": " + MainActivity.mb(transfer.part.length()) + " of " + MainActivity.mb(found.size) + ". Saved bytes kept.");
                    // Equal lengths mean the download finished; for example 24_000_000 saved of
                    // 24_000_000 shows Verify & install, while 10_000_000 shows Resume.
                    action.setText(transfer.part.length() == found.size ? "Verify & install" : "Resume");
                }
            }
            action.setEnabled(true);
        } catch (Exception e) { state.setText(e.getMessage() + ". Discard saved update to start a fresh check."); action.setEnabled(true); }
    }

    /**
     * Deletion failures of the APK or metadata throw so the caller can show them; the temporary
     * file is removed without checking the result.
     */
    static synchronized void discardFiles(BetaTransfer transfer) throws IOException {
        invalidate(); if(transfer.part.exists() && !transfer.part.delete()) throw new IOException("Could not discard saved APK");
        if(transfer.state.exists() && !transfer.state.delete()) throw new IOException("Could not discard saved metadata");
        File temporary = new File(transfer.root, "release.tmp");
        if (temporary.exists()) temporary.delete();
    }
    void check() {
        if (!UpdateChannelPolicy.publicBeta()) return;
        try { transfer = new BetaTransfer(directory(activity)); } catch (Exception e) { state.setText(e.getMessage()); return; }
        // The token identifies this check; a later begin() makes it stale, which the UI callback
        // tests with current(request).
        long request=activity.badges().requests.begin();
        busy = true; action.setEnabled(false); state.setText("Checking updates.example...");
        new Thread(() -> {
            String error = null; BetaRelease found = null;
            try { found = transfer.fetch(); } catch (Exception e) { error = e.getMessage(); }
            String finalError = error; BetaRelease finalRelease = found;
            activity.runOnUiThread(() -> {
                busy = false; if (!alive || activity.isDestroyed() || activity.isFinishing()) return;
                action.setEnabled(true);
                // A newer check has started since this one, so this result is dropped rather than
                // shown.
                if(!activity.badges().requests.current(request)) {
                    state.setText("Check superseded. Tap Check for the current release."); action.setText("Check"); return;
                }
                // A successful result is recorded in the badges and the auto-check store even when
                // the sheet is hidden, before the visibility test.
                if(finalError==null) {
                    activity.badges().found(finalRelease.code);
                    if(activity.betaAutoCheck!=null) activity.betaAutoCheck.remember(finalRelease);
                }
                if(!visible()) { state.setText("Check finished while hidden. Tap Check for the current release."); action.setText("Check"); return; }
                action.setEnabled(true);
                if (finalError != null) { state.setText("Could not check: " + finalError); action.setText("Try again"); }
                else if (finalRelease.code <= activity.verCode()) { state.setText(finalRelease.code == activity.verCode() ? "No newer beta is offered." : "Site release is older. Your app and data were not changed."); action.setText("Check again"); }
                else { release = finalRelease; state.setText("Beta " + finalRelease.name + " available. Download " + String.format(Locale.US, "%.2f MB", finalRelease.size / 1_000_000.0) + " from updates.example. Network charges may apply."); action.setText("Download");
                    state.post(()->{if(activity.badges().requests.current(request)&&visible()&&release==finalRelease) activity.badges().seen(finalRelease.code);}); }
            });
        }, "beta-update-check").start();
    }

    void download() {
        if (!UpdateChannelPolicy.publicBeta()) return;
        // The file is about to change, so the old snapshot must not let ready() pass.
        invalidate();
        try { transfer = new BetaTransfer(directory(activity)); } catch (Exception e) { state.setText(e.getMessage()); return; }
        busy = true; progress.setVisibility(View.VISIBLE); action.setText("Pause"); state.setText("Downloading. Saved bytes are kept if interrupted.");
        // expected pins the release this download serves; progress callbacks are ignored once
        // release points elsewhere.
        final BetaRelease expected=release; new Thread(() -> {
            String finalError = null;
            // Progress is a whole percent, for example 5_000_000 of 20_000_000 gives 25; after the
            // download, problem() verifies the file on the same worker thread and its message is
            // thrown so it shares the error path.
            try { transfer.download(expected, (done, total) -> activity.runOnUiThread(() -> { if (visible() && release == expected) { progress.setProgress((int) (100L * done / total)); state.setText("Downloading " + MainActivity.mb(done) + " of " + MainActivity.mb(total)); } })); String problemText=problem(activity); if(problemText!=null) throw new IOException(problemText); }
            catch (Exception e) { finalError = e.getMessage(); }
            final String error = finalError;
            activity.runOnUiThread(() -> { busy = false; if (!alive || activity.isDestroyed() || activity.isFinishing()) return; action.setEnabled(true);
                if (error == null) { progress.setProgress(100); state.setText("Verified beta " + expected.name + ". Install over the existing app; do not uninstall."); action.setText("Install"); }
                else { state.setText(error + "\nSaved progress was not reset. Close and reopen to resume."); action.setText("Resume"); } });
        }, "beta-update-download").start();
    }

    /**
     * Verification is repeated here because the file may have changed since the download finished.
     */
    void install(BetaTransfer verifiedTransfer) {
        if (!UpdateChannelPolicy.publicBeta()) return;
        busy = true; action.setEnabled(false); state.setText("Rechecking complete update...");
        new Thread(() -> {
            String problemText = problem(activity);
            Uri prepared = null;
            if (problemText == null) {
                try {
                    JSONObject o = verifiedTransfer.load();
                    if (o == null) throw new IOException("Update metadata unavailable");
                    prepared = BetaHandoff.prepare(activity, new BetaRelease(o), verifiedTransfer.part);
                } catch (Exception e) { problemText = "Installer preparation failed: " + e.getMessage(); }
            }
            String finalProblem = problemText; Uri finalContent = prepared; activity.runOnUiThread(() -> {
                busy = false; if (!alive || activity.isDestroyed() || activity.isFinishing()) return; action.setEnabled(true);
                if (!visible()) { state.setText("Verification finished. Return and tap Install."); action.setText("Verify & install"); return; }
                if (finalProblem != null) { state.setText(finalProblem); return; }
                // From API 26 the app needs the user's per-app permission to request installs, so
                // the user is sent to that settings page and must tap Install again afterwards.
                if (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls()) {
                    state.setText("Allow installs from RABEX Browser, then return and tap Install. Saved update kept.");
                    try { activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + activity.getPackageName()))); } catch (Exception e) { state.setText("Open Android Settings to allow this app to install updates."); }
                    return;
                }
                try {
                    if (finalContent == null) throw new IOException("Installer snapshot unavailable");
                    // The read-grant flag together with the ClipData lets the installer open the
                    // content URI prepared by BetaHandoff.
                    Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(finalContent, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.setClipData(ClipData.newRawUri("Beta update", finalContent)); activity.startActivity(intent);
                } catch (Exception e) { state.setText("Could not open Android's installer. Saved update kept."); }
            });
        }, "beta-update-verify").start();
    }
}
