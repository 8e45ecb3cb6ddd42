/*
 * Builds the What's New page and a step-by-step guide for each listed change. open lists the
 * manifest changes up to the installed version, newest version first. It stores a SHA-256
 * fingerprint of that list under "whatsNewSeenContent", so unseen reports new content only when
 * the list changes. Tapping a change calls guide, which shows one dialog per step of the path from
 * path(). On Next it opens the matching screen, calls highlight to tint the entry for the
 * following step, then recurses.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Release presentation and interactive update guidance owned by MainActivity. */
final class WhatsNewPage {
    final MainActivity activity;

    WhatsNewPage(MainActivity activity) { this.activity = activity; }

    /**
     * Hashes each change's version, id, title, description, screen and target, joined by "|" and
     * ended by a newline, in the order since returns them. The digest comes out as 64 lowercase
     * hex characters; a null state or any exception gives an empty string.
     */
    String fingerprint() {
        UpdateExperienceState state = activity.experience().state; if (state == null) return "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (ReleaseManifest.Change c : state.manifest.since(0, state.installed))
                md.update((c.version + "|" + c.id + "|" + c.title + "|" + c.description + "|" + c.screen + "|" + c.target + "\n").getBytes("UTF-8"));
            StringBuilder out = new StringBuilder();
            for (byte b : md.digest()) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception ignored) { return ""; }
    }

    boolean unseen() {
        String current = fingerprint();
        // An empty fingerprint never counts as unseen, so a missing state or a hashing failure
        // shows no new content.
        return !current.isEmpty() && !current.equals(activity.sp.getString("whatsNewSeenContent", ""));
    }

    void open() {
        activity.experience().stop(false);
        LinearLayout body = activity.mbody(); Dialog dialog = activity.mpage("What's New", body);
        UpdateExperienceState state = activity.experience().state;
        body.addView(activity.tv("Installed features below reflect shipped code. Device/runtime verification remains pending where noted in release notes; site compatibility is not guaranteed.", 12, activity.cSub()));
        // Without state the page shows only the notice and returns before the seen markers are
        // written.
        if (state == null) {
            body.addView(activity.tv("Update details are unavailable", 14, activity.cSub()));
            dialog.show();
            return;
        }
        body.addView(activity.tv("Choose a change. We'll show its path one step at a time. "
                + "No settings or files change automatically.", 13, activity.cSub()));
        List<ReleaseManifest.Change> changes =
                new ArrayList<>(state.manifest.since(0, state.installed));
        // Sorting newest first keeps changes of one version together, which the header loop below
        // relies on.
        Collections.sort(changes, (left, right) ->
                Integer.compare(right.version, left.version));
        int currentVersion = -1;
        for (ReleaseManifest.Change change : changes) {
            if (currentVersion != change.version) {
                currentVersion = change.version;
                // A header is emitted only when the version differs from the previous row; version
                // 5 is shown as "Version 1.0.4".
                body.addView(activity.msec("Version 1.0." + (currentVersion - 1)));
            }
            // Each row closes this page before starting its guide at step 0.
            body.addView(activity.mrow(change.title, change.kindLabel, () -> {
                dialog.dismiss(); guide(change, 0);
            }));
        }
        dialog.show();
        // Seen markers are written after show, storing the same fingerprint that unseen later
        // compares against.
        activity.badges().seen(activity.verCode());
        activity.sp.edit().putString("whatsNewSeenContent", fingerprint()).apply();
    }

    /**
     * Maps a change to the labels a user follows, first screen first. A known target picks a fixed
     * path; otherwise the screen field decides. The last fallback depends on whether the current
     * tab has a WebView.
     */
    String[] path(ReleaseManifest.Change change) {
        switch (change.target) {
            case "alert-theme": return new String[] { "Settings", "Advanced", "Diagnostics" };
            case "main-menu-theme": return new String[] { "Main menu", "RABEX Player" };
            case "full-report-theme": return new String[] { "Settings", "Advanced", "Diagnostics" };
            case "status-save": return new String[] { "My Tools", "WhatsApp Status" };
            case "my-tools-icons": return new String[] { "My Tools", "QR Code Generator" };
            case "download-network": return new String[] { "Settings", "Download Manager" };
            case "home-icons": return new String[] { "Browser Home", "Saved Speed Dial tiles" };
            case "settings-menu-surface": return new String[] { "Settings", "General" };
            case "settings-controls": return new String[] { "Settings", "General", "Browser preferences", "Night starts / Night ends" };
            case "speed-safety": return new String[] { "My Tools", "Network Speed Test" };
            // These three targets share one route and differ only in the final label.
            case "resource-rules": case "domain-overrides": case "ad-shield":
                return new String[] { "Settings", "Ad Block & Tracking Protection", change.target.equals("domain-overrides") ? "Domain allowlist / blocklist" : change.target.equals("resource-rules") ? "URL / resource rules" : "RABEX Ad Shield" };
            case "live-network-access": return new String[] { "Settings", "Download Manager" };
            case "pdf-viewer": case "pdf-visual": case "document-shares": return new String[] { "Settings", "General", "Browser preferences", "PDF studio" };
            case "guardian-state": return new String[] { "Settings", "Privacy tools", "Security Guardian" };
            case "legal-pages": return new String[] { "Settings", "About", "Terms of Use / Privacy Policy" };
            case "private-profile": return new String[] { "Settings", "Privacy & Security", "Private session status" };
            case "webapp-guard": return new String[] { "Settings", "Home, tabs and toolbar", "Web apps" };
            case "original-art-restore": return new String[] { "Settings", "About" };
            case "password-tools": return new String[] { "Settings", "Passwords" };
            case "whats-new-list": return new String[] { "Settings", "What's New" };
        }
        if (change.screen.equals("downloads")) return new String[] { "Settings", "Download Manager" };
        if (change.screen.equals("videos")) return new String[] { "Settings", "RABEX Player" };
        if (change.screen.equals("settings")) return new String[] { "Settings", "Ad Block & Tracking Protection" };
        if (change.screen.equals("tabs")) return new String[] { "Settings", "Tabs" };
        if (change.screen.equals("search")) return new String[] { "Browser Home", "Search" };
        return activity.tab().wv != null ? new String[] { "Browser", "Desktop site" } : new String[] { "Browser", "RABEX Player" };
    }

    void guide(ReleaseManifest.Change change, int step) {
        // Guidance refuses to run while the lock screen is up, motion is paused or the current tab
        // is incognito.
        if (activity.lockShowing || activity.motionPaused || activity.tab().incognito) {
            RabexToast.show(activity, "Open update guidance outside private browsing", Toast.LENGTH_SHORT);
            return;
        }
        String[] path = path(change);
        // Each call builds a fresh dialog for a single step. last marks the final label, which
        // turns Next into Show entry.
        LinearLayout host = activity.mbody(); boolean last = step == path.length - 1;
        Dialog guide = PlainPopupCard.viewer(activity, activity.ab(), change.title, host).setNegativeButton("Stop", null).create();
        host.addView(activity.msec("Step " + (step + 1) + " of " + path.length));
        host.addView(activity.tv(String.join(" > ", path), 13, activity.cSub()));
        TextView target = activity.tv(path[step], 17, activity.cText());
        target.setTypeface(Typeface.DEFAULT_BOLD); target.setPadding(0, activity.dp(16), 0, activity.dp(12)); host.addView(target);
        // Step 0 shows the change description, the final step a reminder that nothing changes, and
        // middle steps what Next will do.
        host.addView(activity.tv(step == 0 ? change.description : last
                ? "Use the highlighted entry yourself. Guidance never changes settings, imports files or starts a download."
                : "Next opens this screen and highlights the entry for the following step.", 14, activity.cSub()));
        if (step == 0 && path[0].equals("Browser Home")) host.addView(activity.tv("Next opens a new normal Home tab and keeps your current tab.", 12, activity.cSub()));
        TextView next = activity.pbtn(last ? "Show entry" : "Next"); next.setPadding(activity.dp(12), activity.dp(14), activity.dp(12), activity.dp(14)); host.addView(next);
        next.setOnClickListener(v -> {
            guide.dismiss();
            // Step 0 opens the top-level screen named by path[0]. Later steps navigate only inside
            // Settings; for other roots they only highlight.
            if (step == 0) {
                if (path[0].equals("Main menu")) activity.showMenu();
                else if (path[0].equals("Browser")) { if (activity.tab().wv != null) activity.showPageMenu(); else activity.showMenu(); }
                else if (path[0].equals("Settings")) activity.showSettings();
                else if (path[0].equals("My Tools")) activity.showTools();
                else if (path[0].equals("Browser Home")) {
                    // The stack is copied first so the loop does not walk pageStack while dialogs
                    // are closing; then a new tab goes home.
                    List<Dialog> open = new ArrayList<>(activity.pageStack);
                    for (Dialog d : open) d.dismiss();
                    activity.newTab(false); activity.goHome();
                }
            } else if (path[0].equals("Settings")) {
                if (path[step].equals("General")) activity.rabexGeneral();
                else if (path[step].equals("Advanced")) activity.showGroup("Advanced");
                else if (path[step].equals("Browser preferences")) activity.showGeneral();
                else if (path[step].equals("Ad Block & Tracking Protection")) activity.showAdSettings();
                else if (path[step].equals("Privacy & Security")) activity.showPrivacy();
                else if (path[step].equals("Privacy tools")) activity.showGroup("Privacy tools");
                else if (path[step].equals("Home, tabs and toolbar")) activity.showGroup("Home, tabs and toolbar");
                else if (path[step].equals("Download Manager")) activity.showHub(0);
                else if (path[step].equals("RABEX Player")) activity.showVideos();
                else if (path[step].equals("About")) activity.showAbout();
            }
            // Highlights the label of the next step, or the current one on the last step. For
            // "settings-controls", step 2 opens Browser preferences and highlights "Night starts /
            // Night ends".
            int nextStep = step + 1; highlight(nextStep < path.length ? path[nextStep] : path[step]);
            // Recursion stops after the last label or when the activity is ending, locked or
            // motion-paused.
            if (nextStep < path.length && !activity.isFinishing() && !activity.isDestroyed()
                    && !activity.lockShowing && !activity.motionPaused) guide(change, nextStep);
        });
        // The dialog is registered with the activity before it is shown.
        activity.regPage(guide); guide.show();
    }

    /** Visual-only: tints and scrolls to the matching entry without clicking it or changing a setting. */
    void highlight(String targetText) {
        // The search window is the showing menu dialog, else the topmost page in pageStack, else
        // the activity window.
        Window window = activity.menuDlg != null && activity.menuDlg.isShowing() ? activity.menuDlg.getWindow()
                : (activity.pageStack.isEmpty() ? activity.getWindow()
                : activity.pageStack.get(activity.pageStack.size() - 1).getWindow());
        View root = window.getDecorView();
        // The activity holds the home search and speed dial views itself, so when present they are
        // tinted directly, with no tree search.
        if ((targetText.equals("Saved Speed Dial tiles") || targetText.equals("Search"))
                && (targetText.equals("Search") ? activity.homeSearch : activity.dial) != null) {
            View v = targetText.equals("Search") ? activity.homeSearch : activity.dial;
            v.setBackground(activity.round(activity.dark() ? 0xFF234568 : 0xFFDDEEFF, 12));
            v.requestRectangleOnScreen(new Rect(0, 0, v.getWidth(), v.getHeight()), true);
            v.announceForAccessibility("Update guidance: " + targetText); return;
        }
        // The search is posted to the root's queue, so it runs after the navigation call in
        // progress has returned.
        root.post(() -> {
            View target = find(root, targetText);
            if (target != null) {
                // The matched text's parent is tinted when it is a View. A failed search falls
                // back to a toast naming the label.
                View visual = target.getParent() instanceof View ? (View) target.getParent() : target;
                visual.setBackground(activity.round(activity.dark() ? 0xFF234568 : 0xFFDDEEFF, 12));
                visual.requestRectangleOnScreen(new Rect(0, 0, visual.getWidth(), visual.getHeight()), true);
                visual.announceForAccessibility("Update guidance: " + targetText);
            }
            else RabexToast.show(activity, "Look for " + targetText, Toast.LENGTH_LONG);
        });
    }

    /**
     * Depth-first search that returns the first TextView whose text equals the target, ignoring
     * case, or null if none matches.
     */
    View find(View root, String text) {
        if (root instanceof TextView) {
            String shown = ((TextView) root).getText().toString();
            // A target such as "Night starts / Night ends" matches either label.
            for (String label : text.split(" / ")) if (shown.equalsIgnoreCase(label)) return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View child = find(group.getChildAt(i), text); if (child != null) return child;
            }
        }
        return null;
    }
}
