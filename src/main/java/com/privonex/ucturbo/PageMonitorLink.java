/*
 * Handles the intent that reopens MainActivity from the update notification. It refreshes the
 * monitor schedule first. If the intent carries an update code, it removes that code and, after a
 * delay, offers the beta update, but only if the stored release still matches.
 */
package com.privonex.ucturbo;

import android.content.Intent;
import android.os.Bundle;

final class PageMonitorLink {
    static final String EXTRA_UPDATE = "pmon_update_code";

    static boolean handle(MainActivity activity, Intent intent) {
        // Passing false keeps any existing periodic work, and a scheduling failure never stops
        // intent handling.
        try { PageMonitorScheduler.ensure(activity, false); } catch (Throwable ignored) {}
        if (intent == null) return false;
        Bundle extras = intent.getExtras();
        if (extras == null) return false;
        if (extras.containsKey(EXTRA_UPDATE)) {
            int code = extras.getInt(EXTRA_UPDATE, 0);
            // The extra and the action are cleared so that handling the same Intent object again
            // finds no code.
            intent.removeExtra(EXTRA_UPDATE);
            intent.setAction(null);
            // After 1200 ms every condition is checked again: the stored release must match the
            // code and be newer than the installed version, the beta channel must be public, and
            // the activity must still be alive. The method returns true once this is posted,
            // whatever the delayed check later decides.
            activity.ui.postDelayed(() -> {
                try {
                    BetaRelease r = PageMonitorUpdates.stored(activity.sp);
                    if (r == null || r.code != code || r.code <= activity.verCode()
                        || !UpdateChannelPolicy.publicBeta()
                        || activity.isDestroyed() || activity.isFinishing()) return;
                    if (activity.betaAutoCheck == null)
                        activity.betaAutoCheck = new BetaAutoCheck(activity);
                    activity.badges().found(r.code);
                    activity.betaAutoCheck.remember(r);
                    activity.betaAutoCheck.offerPending();
                } catch (Throwable ignored) {}
            }, 1200);
            return true;
        }
        return false;
    }
}
