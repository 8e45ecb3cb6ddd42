/*
 * Manages up to three optional effects, bass boost, virtualizer and a DynamicsProcessing
 * input-gain stage, for one owner and audio session held in state. Every setter and probe first
 * asks state.local whether this owner and session still apply. It then creates its effect lazily,
 * keeping it only if it has control and can be switched off, and hands its release to state.track.
 * Outcomes come back as Result values with an ok flag and user-facing text; RuntimeExceptions from
 * the framework become failed Results rather than escaping. localEffects exposes whichever effects
 * exist as EffectHandoff.LocalEffect wrappers.
 */
package com.privonex.ucturbo;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.DynamicsProcessing;
import android.media.audiofx.Virtualizer;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Owns the optional Bass/Virtualizer/Preamp effects for an audio session.
 * Each effect is created disabled and is only kept once it starts safely off.
 */
final class PlayerOptionalEffects {
    /**
     * Shared owner/session binding; every operation checks it before touching an effect, and each
     * created effect's release is registered here.
     */
    final SessionEffectState state = new SessionEffectState();
    BassBoost bass;
    Virtualizer virtualizer;
    /**
     * Holds only values returned by Api28.preamp and is cast to Preamp at each use.
     */
    Object preamp;

    /**
     * When state.current already reports this owner and session, the existing effects are kept;
     * otherwise the fields are dropped before state.bind runs, so an effect from an old session is
     * never reused for a new one.
     */
    boolean bind(Object owner, int session) {
        if (state.current(owner, session)) return true;
        clear();
        return state.bind(owner, session);
    }

    /**
     * Compared by identity: a release call from an owner that is no longer bound leaves the
     * effects untouched.
     */
    void release(Object owner) { if (state.owner == owner) clear(); }

    /**
     * After this, the next setter or probe recreates any effect it needs from scratch.
     */
    void clear() { state.clear(); bass = null; virtualizer = null; preamp = null; }

    Result bass(Object owner, int session, int value, boolean enabled) {
        if (!state.local(owner, session))
            return fail("Audio session changed or external effects selected");
        try {
            // The effect is kept only if this app controls it and it accepts being disabled;
            // otherwise it is released at once, so nothing half set up stays attached to the
            // session.
            if (bass == null) { BassBoost b = new BassBoost(0, session); if (!b.hasControl() || b.setEnabled(false) != AudioEffect.SUCCESS) { b.release(); return fail("Bass could not start safely off"); } bass = b; state.track(b::release); }
            if (!bass.hasControl()) return fail("Bass control is held by another app");
            // On devices without adjustable strength only the extremes pass: 0 or 1000 continue,
            // while 500 fails before anything is changed.
            if (!bass.getStrengthSupported() && value != 0 && value != 1000)
                return fail("This device has a fixed bass strength");
            bass.setStrength(SessionEffectState.strength(value));
            // Strength is set before the enable state changes; the message reports the rounded
            // strength read back from the effect, which can differ from the requested value.
            if (bass.setEnabled(enabled) != AudioEffect.SUCCESS) return fail("Bass state did not change");
            return new Result(true, "Bass strength " + bass.getRoundedStrength() + " / 1000");
        } catch (RuntimeException ignored) {}
        // Reached after any RuntimeException in the try block; an effect created before the
        // failure stays stored for later calls.
        return fail("Bass is not available for this audio session");
    }

    Result virtualizer(Object owner, int session, int value, boolean enabled) {
        if (!state.local(owner, session))
            return fail("Audio session changed or external effects selected");
        try {
            if (virtualizer == null) { Virtualizer v = new Virtualizer(0, session); if (!v.hasControl() || v.setEnabled(false) != AudioEffect.SUCCESS) { v.release(); return fail("Virtualizer could not start safely off"); } virtualizer = v; state.track(v::release); }
            if (!virtualizer.hasControl()) return fail("Virtualizer control is held by another app");
            if (!virtualizer.getStrengthSupported() && value != 0 && value != 1000)
                return fail("This device has a fixed virtualizer strength");
            virtualizer.setStrength(SessionEffectState.strength(value));
            if (virtualizer.setEnabled(enabled) != AudioEffect.SUCCESS) return fail("Virtualizer state did not change");
            return new Result(true, "Virtualizer strength " + virtualizer.getRoundedStrength() + " / 1000");
        } catch (RuntimeException ignored) {}
        return fail("Virtualizer is not available for this audio session/output");
    }

    Result preGain(Object owner, int session, int channels, float db, boolean enabled) {
        if (!state.local(owner, session))
            return fail("Audio session changed or external effects selected");
        // DynamicsProcessing exists only from API 28, so older devices get a message before Api28
        // is touched.
        if (Build.VERSION.SDK_INT < 28)
            return fail("PRE requires Android 9 or a verified software processor");
        // An unknown count such as 0, or anything above 8, fails here instead of building a
        // mismatched effect.
        if (channels < 1 || channels > 8)
            return fail("Actual audio channel count is not established");
        try {
            Preamp p = (Preamp) preamp;
            if (p == null) {
                // Api28.preamp throws IllegalStateException on lost control, a channel mismatch or
                // a refused disable; the catch below turns that into a failure and preamp stays
                // null, so the next call tries again.
                p = Api28.preamp(session, channels);
                preamp = p;
                state.track(p);
            }
            if (!p.control()) return fail("PRE control is held by another app");
            p.gain(SessionEffectState.preGain(db));
            p.enabled(enabled);
            // Reports the gain read back from channel 0 with its sign, e.g. 3.0 becomes "PRE +3.0
            // dB".
            return new Result(true, String.format(Locale.US, "PRE %+.1f dB", p.gain()));
        } catch (RuntimeException ignored) {}
        return fail("PRE is not available for this audio session");
    }

    /**
     * Uses the same creation steps as bass but sets no strength or enable state; a newly created
     * effect is left disabled and stored for later bass calls.
     */
    Result probeBass(Object o, int session) {
        if (!state.local(o, session)) return fail("External effects selected or session changed");
        try {
            if (bass == null) {
                BassBoost b = new BassBoost(0, session);
                if (!b.hasControl() || b.setEnabled(false) != AudioEffect.SUCCESS) { b.release(); return fail("Bass could not start safely off"); }
                bass = b;
                state.track(b::release);
            }
            if (!bass.hasControl()) return fail("Controlled by another app");
            return new Result(true, bass.getStrengthSupported() ? "Available" : "Fixed strength on this device");
        } catch (RuntimeException ignored) {}
        return fail("Not available on this device/session");
    }

    Result probeVirtualizer(Object o, int session) {
        if (!state.local(o, session)) return fail("External effects selected or session changed");
        try {
            if (virtualizer == null) {
                Virtualizer v = new Virtualizer(0, session);
                if (!v.hasControl() || v.setEnabled(false) != AudioEffect.SUCCESS) { v.release(); return fail("Virtualizer could not start safely off"); }
                virtualizer = v;
                state.track(v::release);
            }
            if (!virtualizer.hasControl()) return fail("Controlled by another app");
            return new Result(true, virtualizer.getStrengthSupported()
                    ? "Available" : "Fixed strength on this device");
        } catch (RuntimeException ignored) {}
        return fail("Not available on this device/output");
    }

    /**
     * Applies the same API-level and channel-count checks as preGain before creating the effect.
     */
    Result probePre(Object o, int session, int channels) {
        if (!state.local(o, session)) return fail("External effects selected or session changed");
        if (Build.VERSION.SDK_INT < 28) return fail("Not available: Android 9+ required");
        if (channels < 1 || channels > 8) return fail("Audio channel count not available");
        try {
            if (preamp == null) { Preamp p = Api28.preamp(session, channels); preamp = p; state.track(p); }
            return ((Preamp) preamp).control() ? new Result(true, "Available") : fail("Controlled by another app");
        } catch (RuntimeException ignored) {}
        return fail("Not available on this device/session");
    }

    boolean active() {
        try {
            // True if any created effect reports itself enabled; if reading the state throws, the
            // effects are treated as active.
            return (bass != null && bass.getEnabled())
                    || (virtualizer != null && virtualizer.getEnabled())
                    || (preamp != null && ((Preamp) preamp).enabled());
        } catch (RuntimeException ignored) { return true; }
    }

    List<EffectHandoff.LocalEffect> localEffects() {
        // Order is bass, virtualizer, preamp, with only created effects included; the list is
        // empty when none exist.
        List<EffectHandoff.LocalEffect> out = new ArrayList<>();
        if (bass != null) out.add(wrap(bass));
        if (virtualizer != null) out.add(wrap(virtualizer));
        if (preamp != null) { Preamp p = (Preamp) preamp; out.add(new EffectHandoff.LocalEffect() {
            public boolean controlled() { return p.control(); } public void enabled(boolean v) { p.enabled(v); } public boolean enabled() { return p.enabled(); }}); }
        return out;
    }
    static EffectHandoff.LocalEffect wrap(AudioEffect x) { return new EffectHandoff.LocalEffect() {
        public boolean controlled() { return x.hasControl(); }
        // A non-SUCCESS status from setEnabled becomes an IllegalStateException, so callers see a
        // failed change as an exception rather than a status code.
        public void enabled(boolean v) { if (x.setEnabled(v) != AudioEffect.SUCCESS) throw new IllegalStateException("Could not change audio effect"); }
        public boolean enabled() { return x.getEnabled(); }}; }
    static Result fail(String d) { return new Result(false, d); }
    static final class Result { final boolean ok; final String detail; Result(boolean ok, String d){this.ok=ok; detail=d;}}

    interface Preamp extends SessionEffectState.Effect {
        boolean control(); float gain(); void gain(float value); void enabled(boolean value); boolean enabled();
    }
    static final class Api28 {
        static Preamp preamp(int session, int channels) {
            // Builder arguments: frequency-resolution variant, the decoded channel count, then
            // pre-EQ, multiband compressor, post-EQ and limiter all off with zero bands, so only
            // the input-gain stage is active.
            DynamicsProcessing.Config cfg = new DynamicsProcessing.Config.Builder(
                    DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION,
                    channels, false, 0, false, 0, false, 0, false).build();
            DynamicsProcessing dp = new DynamicsProcessing(0, session, cfg);
            // The effect must control the session and report exactly the requested channel count;
            // otherwise it is released before throwing so it does not stay attached.
            if (!dp.hasControl() || dp.getChannelCount() != channels) {
                dp.release();
                throw new IllegalStateException("Effect channel count differs from decoded audio");
            }
            // Like the other effects, it must accept starting disabled or it is released.
            if (dp.setEnabled(false) != AudioEffect.SUCCESS) { dp.release(); throw new IllegalStateException(); }
            return new Preamp() {
                public boolean control() { return dp.hasControl(); }
                // The setter writes one value to every channel, so channel 0 stands for all of
                // them.
                public float gain() { return dp.getInputGainByChannelIndex(0); }
                public void gain(float value) { dp.setInputGainAllChannelsTo(value); }
                public void enabled(boolean v) { if (dp.setEnabled(v) != AudioEffect.SUCCESS) throw new IllegalStateException(); }
                public boolean enabled() { return dp.getEnabled(); }
                public void close() { dp.release(); }
            };
        }
    }
}
