/*
 * Ties tracked closeable effects to one owner object and positive session number. Binding a
 * different owner or session, passing null or a non-positive session, or releasing the owner
 * closes every effect and resets the state.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.List;

final class SessionEffectState {
    interface Effect { void close(); }

    Object owner; int session; boolean external; private final List<Effect> effects = new ArrayList<>();

    boolean bind(Object candidate, int candidateSession) {
        if (candidate == null || candidateSession <= 0) { clear(); return false; }
        if (owner == candidate && session == candidateSession) return true;
        clear(); owner = candidate; session = candidateSession; return true;
    }
    boolean current(Object candidate, int candidateSession) {
        return owner == candidate && session == candidateSession && candidate != null && candidateSession > 0;
    }
    boolean local(Object candidate, int candidateSession) { return current(candidate, candidateSession) && !external; }
    void track(Effect effect) { if (effect != null) effects.add(effect); }
    void release(Object candidate) { if (owner == candidate) clear(); }
    void clear() {
        // An effect that throws on close is skipped, so the remaining effects still close.
        for (Effect effect : effects) try { effect.close(); } catch (RuntimeException ignored) {}
        effects.clear(); owner = null; session = 0; external = false;
    }
    /**
     * Clamps to 0..1000; for example 1500 becomes 1000.
     */
    static short strength(int value) { return (short) Math.max(0, Math.min(1000, value)); }
    /**
     * NaN or infinity gives 0; other values are clamped to -12..6, so 9.5 becomes 6.
     */
    static float preGain(float value) { return Float.isNaN(value) || Float.isInfinite(value) ? 0f : Math.max(-12f, Math.min(6f, value)); }
}
