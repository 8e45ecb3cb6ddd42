/*
 * Puts vault access behind device authentication and ties each prompt to a LoginAttempt lease, so
 * lifecycle events cancel it. On API 30 and later it shows a BiometricPrompt that accepts strong
 * biometrics or the device credential. Below that it launches the confirm-credential activity,
 * whose answer arrives through result() and is guarded by a 90-second timer. After success, start
 * either runs the pending action directly for authentication-only requests, or unlocks a new
 * LoginVault on a worker thread. That vault is adopted on the UI handler only if the lease still
 * allows install.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.SystemClock;

final class LoginAuth {
    static final int REQUEST = 7798;
    final MainActivity activity; final LoginVault vault; final LoginAttempt lease = new LoginAttempt(SystemClock::elapsedRealtime);
    CancellationSignal signal; Runnable after, deadline; long legacyToken; boolean authenticationOnly;
    LoginAuth(MainActivity a, LoginVault v) { activity = a; vault = v; }
    boolean keyguard() {
        KeyguardManager m = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing KeyguardManager counts as locked, which makes foreground() return false.
        return m == null || m.isKeyguardLocked();
    }
    /**
     * Paused motion, a showing lock screen, finishing or destroyed state, the keyguard, or
     * multi-window mode each block both prompting and install.
     */
    boolean foreground() { return !activity.motionPaused && !activity.lockShowing && !activity.isDestroyed() && !activity.isFinishing() && !keyguard() && !activity.isInMultiWindowMode(); }
    void cancelSignal() { if (signal != null) { signal.cancel(); signal = null; } if (deadline != null) { activity.ui.removeCallbacks(deadline); deadline = null; } }
    void cancelReady() { lease.revoke(); after = null; cancelSignal(); }
    /**
     * A pending legacy prompt survives pause, because launching the confirm-credential activity
     * pauses this activity.
     */
    void paused() { lease.pause(); if (!lease.pending()) { after = null; cancelSignal(); } }
    void stopped() { lease.stop(); if (!lease.pending()) { after = null; cancelSignal(); } }
    void home() { lease.home(); after = null; cancelSignal(); }
    void screenOff() { lease.screenOff(); after = null; cancelSignal(); }
    /**
     * Locks the vault first, so the action runs only after a new authentication.
     */
    void freshDeviceAuth(Runnable r) { vault.lock(); openInternal(r, true); }
    void reauth(Runnable r) { openInternal(r, true); }
    void open(Runnable r) { openInternal(r, false); }
    void openInternal(Runnable r, boolean authOnly) {
        if (!foreground()) return;
        // A plain open runs the action at once when the vault is already unlocked;
        // authentication-only requests always prompt.
        if (!authOnly && vault.unlocked) { r.run(); return; }
        cancelReady();
        try {
            KeyguardManager km = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
            if (km == null || !km.isDeviceSecure()) { note("Set a secure phone PIN, pattern or password first."); return; }
            if (!authOnly) vault.prepareKey(); authenticationOnly = authOnly; after = r;
            // The lease is marked resumed right away, so a successful biometric callback can start
            // work without waiting for another resume.
            boolean legacy = Build.VERSION.SDK_INT < 30; long t = lease.begin(legacy); lease.resume(false);
            if (!legacy) {
                signal = new CancellationSignal();
                new BiometricPrompt.Builder(activity).setTitle("Unlock RABEX Passwords").setSubtitle("Use your phone fingerprint or screen lock")
                        .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL).build()
                        .authenticate(signal, activity.getMainExecutor(), new BiometricPrompt.AuthenticationCallback() {
                            @Override public void onAuthenticationError(int c, CharSequence m) { if (lease.error(t)) { after = null; cancelSignal(); } }
                            @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult x) {
                                if (lease.success(t)) start(t);
                            }
                        });
            } else {
                // The timer runs 1 ms after the lease's 90,000 ms deadline and acts only if this
                // same attempt is still prompting.
                legacyToken = t; deadline = () -> { if (lease.id == t && lease.state == LoginAttempt.State.PROMPTING) { lease.revoke(); after = null; vault.lock(); note("Phone unlock expired. Try again."); } };
                activity.ui.postDelayed(deadline, 90_001L);
                Intent i = km.createConfirmDeviceCredentialIntent("Unlock RABEX Passwords", "Use your phone screen lock");
                if (i == null) { cancelReady(); note("Phone authentication is unavailable."); return; }
                activity.startActivityForResult(i, REQUEST);
            }
        } catch (Exception e) { cancelReady(); vault.lock(); note("Could not unlock the vault. No passwords were changed."); }
    }
    boolean result(int request, int result) {
        if (request != REQUEST) return false;
        if (lease.state == LoginAttempt.State.PROMPTING && lease.pendingLegacy) {
            // The keyguard being locked at return revokes the attempt. On success the action does
            // not run here; it runs when the next resume() calls start.
            boolean ok = lease.result(legacyToken, result == Activity.RESULT_OK, keyguard());
            if (deadline != null) { activity.ui.removeCallbacks(deadline); deadline = null; }
            if (!ok) { after = null; cancelSignal(); }
        }
        return true;
    }
    /**
     * This is also how a legacy prompt continues: after result() sets AUTHED, the following resume
     * calls start with the current lease id.
     */
    void resume() { lease.resume(keyguard()); if (!foreground()) { cancelReady(); vault.lock(); return; } start(lease.id); }
    /**
     * startWorker moves AUTHED to WORKING only once, so repeated resumes or callbacks cannot run
     * the action twice.
     */
    void start(long t) { if (!foreground() || !lease.startWorker(t)) return; Runnable r = after; boolean authOnly = authenticationOnly; after = null;
        if (authOnly) { if (foreground() && lease.install(t, keyguard())) { cancelSignal(); if (r != null) r.run(); } return; }
        // Unlocking into a separate vault leaves the live vault untouched until install confirms
        // the attempt is still current.
        LoginVault staged = new LoginVault(activity);
        new Thread(() -> {
            boolean ok; try { staged.unlock(); ok = true; } catch (Exception e) { staged.lock(); ok = false; }
            final boolean succeeded = ok;
            activity.ui.post(() -> {
                // Checked again on the UI handler, because lifecycle events during the background
                // unlock may have revoked the lease.
                if (!foreground() || !lease.install(t, keyguard())) { staged.lock(); return; }
                cancelSignal();
                // staged is locked in every branch, including after it has been adopted.
                if (succeeded) { try { vault.adopt(staged); if (r != null) r.run(); } catch (Exception e) { vault.lock(); note("Unlock expired; try again."); } finally { staged.lock(); } }
                else { vault.lock(); note("Vault unlock failed. Encrypted data is kept; device key changes can make it unavailable."); }
            });
        }, "rabex-vault-stage").start();
    }
    void note(String m) { RabexToast.show(activity, m, android.widget.Toast.LENGTH_LONG); }
}
