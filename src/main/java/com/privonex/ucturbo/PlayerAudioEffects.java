/*
 * Holds at most one Equalizer in static fields, tied to one ExoPlayer and audio session. attach
 * reuses it when both match; otherwise it releases the old one and builds a new one left disabled.
 * release and clear drop it and reset the owner and session.
 */
package com.privonex.ucturbo;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import androidx.media3.exoplayer.ExoPlayer;

final class PlayerAudioEffects {

    static ExoPlayer owner;

    static Equalizer eq;

    static int session;

    static Equalizer attach(ExoPlayer player, int audioSession) {
        // A null player or a session of zero or below returns null, and clears only when that
        // player is the current owner, so another player's effect is kept.
        if (player == null || audioSession <= 0) {
            if (owner == player) {
                clear();
            }
            return null;
        }
        if (eq != null && owner == player && session == audioSession) {
            return eq;
        }
        clear();
        try {
            eq = new Equalizer(0, audioSession);
            // If another holder has control of the effect or disabling fails, the new equalizer is
            // released and nothing is kept.
            if (!eq.hasControl() || eq.setEnabled(false) != AudioEffect.SUCCESS) {
                clear();
                return null;
            }
            owner = player;
            session = audioSession;
            return eq;
        } catch (RuntimeException ex) {
            clear();
            return null;
        }
    }

    static void release(ExoPlayer player) {
        if (player == owner) {
            clear();
        }
    }

    static void clear() {
        if (eq != null) {
            try {
                eq.release();
            } catch (RuntimeException ignored) {
            }
        }
        eq = null;
        session = 0;
        owner = null;
    }
}
