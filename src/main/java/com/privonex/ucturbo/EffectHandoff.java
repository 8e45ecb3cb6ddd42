/*
 * Hands audio effects over from in-app effects to an installed sound-effects panel and back.
 * SessionEffectState.current(owner, session) guards every step and external records the mode.
 * enter checks the session, panel and effects, snapshots their enabled states, turns each off,
 * opens the panel and sets external; if a step throws, it restores the snapshot in reverse. leave
 * turns every effect off and clears external.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.List;

final class EffectHandoff {
    interface LocalEffect {
        boolean controlled();
        boolean enabled();
        void enabled(boolean value);
    }

    interface Panel {
        boolean available();
        void open();
    }

    /**
     * restored reports whether in-app effect state can be relied on. enter sets it false only
     * after it changed effects and could not undo them all; leave sets it false on every failure.
     */
    static final class Result {
        final boolean ok;
        final boolean restored;
        final String detail;

        Result(boolean ok, boolean restored, String detail) {
            this.ok = ok;
            this.restored = restored;
            this.detail = detail;
        }
    }

    static Result enter(SessionEffectState state, Object owner, int session,
                        List<LocalEffect> effects, Panel panel) {
        // Nothing has been changed yet, so these refusals report restored as true.
        if (!state.current(owner, session) || state.external) {
            return new Result(false, true, "Audio session changed or already external");
        }
        // Snapshot entries share indexes with effects, which the rollback relies on.
        List<Boolean> snapshot = new ArrayList<Boolean>();
        try {
            if (!panel.available()) return new Result(false, true, "No installed sound-effects panel");
            for (LocalEffect effect : effects) {
                // Every effect must be controlled before any is touched, so one uncontrolled
                // effect aborts with nothing changed.
                if (!effect.controlled()) return new Result(false, true, "An in-app effect is controlled elsewhere");
                snapshot.add(effect.enabled());
            }
        } catch (RuntimeException unreadable) {
            return new Result(false, true, "Could not read effect state");
        }

        // changed is incremented before the setter runs, so an effect whose setter throws is
        // rolled back as well.
        int changed = 0;
        try {
            for (LocalEffect effect : effects) {
                // IllegalStateException is a RuntimeException, so a session change mid-loop goes
                // to the rollback below.
                if (!state.current(owner, session)) throw new IllegalStateException();
                changed++; effect.enabled(false);
            }
            if (!state.current(owner, session)) throw new IllegalStateException();
            panel.open();
            // Once the panel has opened, no rollback happens and external stays unset.
            if (!state.current(owner, session)) {
                return new Result(false, false, "Audio session changed while opening panel");
            }
            state.external = true;
            return new Result(true, true, "In-app effects off. Adjust sound in the installed panel.");
        } catch (RuntimeException unavailable) {
            // Roll back the effects switched off so far, newest first.
            boolean restored = true;
            for (int i = changed - 1; i >= 0; i--) {
                try {
                    // An effect is left alone if the session moved on or the effect lost control,
                    // and the result records that restore was incomplete.
                    if (!state.current(owner, session) || !effects.get(i).controlled())
                        { restored = false; continue; }
                    effects.get(i).enabled(snapshot.get(i));
                } catch (RuntimeException ignored) { restored = false; }
            }
            return new Result(false, restored, restored ?
                "Panel could not open; in-app state restored" :
                "Panel could not open; some in-app effects could not be restored");
        }
    }

    /**
     * Checks that all effects are controlled before changing any, then leaves them all off rather
     * than restoring a snapshot. If a setter throws midway, external stays true.
     */
    static Result leave(SessionEffectState state, Object owner, int session,
                        List<LocalEffect> effects) {
        if (!state.current(owner, session)) return new Result(false, false, "Audio session changed");
        try {
            for (LocalEffect effect : effects)
                if (!effect.controlled()) return new Result(false, false,
                    "An in-app effect is controlled elsewhere");
            for (LocalEffect effect : effects) effect.enabled(false);
            state.external = false;
            return new Result(true, true, "In-app effects available, off until you enable them");
        } catch (RuntimeException unavailable) {
            return new Result(false, false, "Could not safely leave external-effects mode");
        }
    }
}
