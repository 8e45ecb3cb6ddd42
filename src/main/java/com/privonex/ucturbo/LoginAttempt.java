/*
 * Tracks one authentication attempt at a time as a synchronized state machine. begin issues a new
 * id, and each later step must present that id and find the expected state, so callbacks from an
 * older attempt do nothing. revoke increments an epoch that success, startWorker and install
 * compare with the epoch saved at begin, so any revoke after begin blocks those steps. Legacy
 * attempts carry a 90-second deadline that pending() checks when called. pause and stop keep a
 * legacy attempt alive while it is pending; home, screenOff and destroy always end the attempt.
 */
package com.privonex.ucturbo;

final class LoginAttempt {
    interface Clock { long now(); }
    enum State { IDLE, PROMPTING, AUTHED, WORKING, DONE, REVOKED }
    final Clock clock;
    /**
     * epoch counts revokes; startEpoch is the value it had right after begin, whose own revoke
     * runs before the snapshot.
     */
    long id, epoch, startEpoch, deadline;
    boolean pendingLegacy, resumed;
    State state = State.IDLE;
    LoginAttempt(Clock clock) { this.clock = clock; }
    synchronized long begin(boolean legacy) {
        revoke(); id++; startEpoch = epoch; pendingLegacy = legacy;
        // Non-legacy attempts get a deadline of 0, which is never read because pending() checks
        // the deadline only while pendingLegacy is set.
        deadline = legacy ? clock.now() + 90_000L : 0; state = State.PROMPTING; return id;
    }
    synchronized void revoke() { epoch++; pendingLegacy = false; state = State.REVOKED; }
    synchronized boolean pending() {
        // Expiry is checked on each call. For example, a legacy attempt begun at 1000 ms stops
        // being pending after 91000 ms and is revoked.
        if (pendingLegacy && clock.now() > deadline) { revoke(); return false; }
        return pendingLegacy;
    }
    synchronized void pause() { resumed = false; if (!pending()) revoke(); }
    synchronized void stop() { resumed = false; if (!pending()) revoke(); }
    synchronized void home() { resumed = false; revoke(); }
    synchronized void screenOff() { resumed = false; revoke(); }
    synchronized void destroy() { resumed = false; revoke(); }
    synchronized boolean result(long id, boolean ok, boolean locked) {
        if (id != this.id) return false;
        if (!ok || locked) { revoke(); return false; }
        // Succeeds only for a legacy attempt that is still pending and in PROMPTING. Clearing
        // pendingLegacy lets the attempt move on through startWorker.
        if (id != this.id || state != State.PROMPTING || !pending()) return false;
        pendingLegacy = false; state = State.AUTHED; return true;
    }
    synchronized boolean success(long attempt) {
        // A legacy attempt is refused here while its flag is set; legacy attempts reach AUTHED
        // through result instead.
        if (attempt != id || state != State.PROMPTING || startEpoch != epoch || pendingLegacy) return false;
        state = State.AUTHED; return true;
    }
    synchronized boolean error(long attempt) {
        if (attempt != id || state != State.PROMPTING) return false;
        revoke(); return true;
    }
    synchronized void resume(boolean locked) { resumed = true; if (locked) revoke(); else pending(); }
    synchronized boolean startWorker(long attempt) {
        // Also requires a resume since the last pause, stop or teardown, because each of those
        // clears resumed.
        if (attempt != id || state != State.AUTHED || startEpoch != epoch || !resumed) return false;
        state = State.WORKING; return true;
    }
    synchronized boolean install(long attempt, boolean locked) {
        if (locked || attempt != id || state != State.WORKING || !resumed || startEpoch != epoch) return false;
        state = State.DONE; return true;
    }
    synchronized boolean active(long attempt) { return attempt == id && state == State.PROMPTING; }
}
