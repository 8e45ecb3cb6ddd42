/*
 * Builds the standard intent that opens a system audio-effects panel for the playback session,
 * checks that some app can handle it, and launches it, returning a user-facing reason instead of
 * throwing.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.content.Intent;

/** Shares the session with Android's DisplayAudioEffectControlPanel contract. */
final class PlayerSystemEffects {
    static final int REQUEST = 4731;

    static Intent panel(Activity a, int session) {
        return new Intent(
                "android.media.action.DISPLAY_AUDIO_EFFECT_CONTROL_PANEL")
                .putExtra("android.media.extra.AUDIO_SESSION", session)
                .putExtra("android.media.extra.PACKAGE_NAME", a.getPackageName())
                .putExtra("android.media.extra.CONTENT_TYPE", 0);
    }

    /**
     * Reports unavailable for hidden playback, a session id of 0 or below, or when no installed
     * activity resolves the intent.
     */
    static boolean available(Activity a, int session, boolean hidden) {
        return !hidden && session > 0 && panel(a, session)
                .resolveActivity(a.getPackageManager()) != null;
    }

    /** Returns an empty message on success, or a user-visible reason. */
    static String launch(Activity a, int session, boolean hidden) {
        // Hidden is checked here and false is passed to available, so the private-playback case
        // gets its own message.
        if (hidden) return "External sound effects are disabled for private playback";
        if (!available(a, session, false)) return "No compatible system sound-effects app is installed";
        try {
            // Any RuntimeException from starting the activity, such as ActivityNotFoundException,
            // becomes a message instead of propagating.
            a.startActivityForResult(panel(a, session), REQUEST);
            return "";
        } catch (RuntimeException ignored) {
            return "System sound-effects panel could not open";
        }
    }
}
