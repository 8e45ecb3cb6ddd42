package com.privonex.ucturbo;

import android.app.AlertDialog;

/**
 * Foreground offer of a newer beta: keeps the last release a check found and offers it once, only
 * in normal, unlocked mode with automatic checks on. "Later" stores the code so neither this offer
 * nor the background notice repeats for it. Nothing is downloaded or installed from here.
 */
final class BetaAutoCheck {
    final MainActivity activity;
    BetaRelease pending;
    AlertDialog shown;

    BetaAutoCheck(MainActivity activity) { this.activity = activity; }

    /** A release that is not newer than the installed app clears the pending offer. */
    void remember(BetaRelease r) { pending = r != null && r.code > activity.verCode() ? r : null; }

    void offerPending() {
        BetaRelease r = pending;
        if (r == null || r.code <= activity.verCode() || !PageMonitorUpdates.enabled(activity.sp)
                || r.code == activity.sp.getInt("betaAutoDismissedCode", 0)) return;
        if (activity.privateWorldActive || activity.lockShowing || activity.isDestroyed() || activity.isFinishing()
                || (shown != null && shown.isShowing())) return;
        pending = null;
        activity.badges().offered(r.code);
        PlainPopupCard card = new PlainPopupCard(activity, activity.tr("RABEX update available"), activity.ab());
        card.note(String.format(activity.tr("Beta %s is available from rabex.in. Download and installation happen only if you choose them. Your installed app and data stay in place."), r.name));
        card.builder.setPositiveButton(activity.tr("Update"), (d, w) -> activity.betaUpdater().open())
                .setNegativeButton(activity.tr("Later"), (d, w) -> activity.sp.edit().putInt("betaAutoDismissedCode", r.code).apply());
        shown = card.show();
    }
}
