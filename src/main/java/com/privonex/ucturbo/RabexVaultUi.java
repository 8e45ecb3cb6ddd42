/*
 * Drives the Vault's dialogs and hands PIN, biometric, recovery, import, export, preview and erase
 * actions to the store, doing the heavy work on one background thread. Most store work goes
 * through run(), which sets busy, executes on the single-thread executor and returns results
 * through uiPost. uiPost drops a result if the session epoch changed or the screen left normal
 * foreground use. lock() is the central reset: it bumps uiEpoch, cancels the idle timer and any
 * biometric prompt, locks the store, dismisses tracked dialogs and recycles preview bitmaps.
 * Document pickers and the device-credential challenge return through result(), which parks the
 * choice in pending fields and resumes it through open() and afterAuthenticated() once the Vault
 * is unlocked.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.io.MemoryUsageSetting;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.rendering.PDFRenderer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Thin wiring between user interaction and the RabexVaultStore.
 * Vault windows are marked secure, PIN buffers are wiped after use and
 * cleartext leaves the Vault only through the explicit export flow to a
 * destination chosen by the user.
 */
final class RabexVaultUi {

    /**
     * A null window is ignored, so callers can pass a dialog's getWindow() straight in.
     */
    static void secureWindow(Window w) {
        if (w != null) w.addFlags(android.view.WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * The PIN arrives as a char array rather than a String so the digits can be overwritten with
     * zeros once the receiver has used them.
     */
    interface PinAction { void run(char[] pin); }
    /**
     * Work may throw; run() catches any Throwable and reports it through safe(), so a failed step
     * ends the task without crashing the worker.
     */
    interface Work { void run() throws Exception; }

    /**
     * Request codes for startActivityForResult; result() handles a code only when it equals
     * pendingRequest, so a stale or foreign result is passed back to the caller.
     */
    static final int IMPORT = 17840, EXPORT = 17841, PHONE = 17842;

    final MainActivity a;
    final RabexVaultStore store;
    final RabexVaultRate rate;
    /**
     * A single thread serializes store operations, and together with the busy flag at most one
     * run() task is in flight at a time.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Tracks shown Vault dialogs so lock() and dismissAll() can close them; dismiss listeners
     * remove entries, which is why both loops iterate over a copy.
     */
    final ArrayList<Dialog> dialogs = new ArrayList<>();
    /**
     * Decoded preview bitmaps currently on screen; lock() recycles any that are still live.
     */
    final ArrayList<Bitmap> bitmaps = new ArrayList<>();
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Idle auto-lock, scheduled and rescheduled by touch().
     */
    final Runnable timeout = () -> lock();
    /**
     * The current listing dialog; its dismiss listener compares itself with this field to tell a
     * user close from an internal one.
     */
    Dialog page;
    /**
     * Id of the folder being listed; the empty string is the Vault root.
     */
    String parent = "";
    /**
     * Picker results waiting for an unlock; afterAuthenticated consumes them once.
     */
    Uri importUri, exportUri;
    String pendingExportId, pendingParent = "";
    /**
     * Holds the marker "enablephone" when phone recovery should be enabled right after the next
     * successful unlock.
     */
    String afterUnlock;
    Runnable resumeAction;
    CancellationSignal biometric;
    boolean legacyApproved, resetRequired, busy, internalDismiss;
    boolean phoneEnable;
    int pendingRequest;
    /**
     * Session counter, volatile because the worker thread reads it; each lock() increments it so
     * work and posts from an earlier session can detect they are stale.
     */
    volatile long uiEpoch;
    /**
     * Set by run() on the worker thread so uiPost and postBitmap called inside a task compare
     * against the epoch at which the task was queued, not the one at post time.
     */
    final ThreadLocal<Long> workEpoch = new ThreadLocal<>();

    RabexVaultUi(MainActivity a) {
        this.a = a;
        store = new RabexVaultStore(a);
        // The attempt-rate state is kept in the store's directory and shared by PIN, recovery,
        // phone and legacy checks.
        rate = new RabexVaultRate(store.dir);
        a.watchPasswordScreen();
    }

    void uiPost(Runnable r) {
        // On the UI thread workEpoch is unset, so the current epoch is captured; inside run() the
        // task's starting epoch is used instead.
        Long ep = workEpoch.get();
        long epoch = ep == null ? uiEpoch : ep;
        // Example: a task queued at epoch 4 posts a result, but lock() has since moved the epoch
        // to 5, so the check fails and the runnable is dropped.
        a.ui.post(() -> {
            if (epoch == uiEpoch && foreground()) r.run();
        });
    }

    void toast(String s) {
        RabexToast.show(a, s, Toast.LENGTH_LONG);
    }

    boolean foreground() {
        // The Vault refuses to act while the activity is finishing, destroyed, motion-paused, in
        // the private world, or showing an incognito tab; having no tabs counts as normal mode.
        return !a.isFinishing() && !a.isDestroyed() && !a.motionPaused
                && !a.privateWorldActive
                && (a.tabs.isEmpty() || !a.tab().incognito);
    }

    /**
     * Registers the dialog, sets FLAG_SECURE both before and after show(), and installs a dismiss
     * listener that unregisters it and blanks its views. Callers that later set their own
     * listener, such as pin and showBitmap, replace this one and must unregister the dialog
     * themselves.
     */
    void secure(Dialog d) {
        dialogs.add(d);
        secureWindow(d.getWindow());
        d.setOnDismissListener(x -> { dialogs.remove(d); wipeView(d.getWindow().getDecorView()); });
        d.show();
        secureWindow(d.getWindow());
    }

    /**
     * Recursively blanks a view tree so dismissed dialogs do not keep decrypted text or images in
     * their views.
     */
    void wipeView(View v) {
        if (v instanceof ImageView) ((ImageView) v).setImageDrawable(null);
        // EditText is a TextView subclass, so it is checked first; its Editable is cleared in
        // place rather than replaced.
        if (v instanceof EditText) ((EditText) v).getText().clear();
        else if (v instanceof TextView) ((TextView) v).setText("");
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) wipeView(g.getChildAt(i));
        }
    }

    /**
     * cancelPending runs before lock so nothing resumes afterwards; shutdown still lets queued
     * tasks run, but they see the bumped epoch and fail in run() as expired.
     */
    void dispose() {
        cancelPending();
        lock();
        worker.shutdown();
    }

    void touch() {
        // Restarts the two-minute (120000 ms) idle timer on every Vault action; while the store is
        // locked only the removal happens, so no timer is pending.
        handler.removeCallbacks(timeout);
        if (store.unlocked()) handler.postDelayed(timeout, 120000);
    }

    void cancelPending() {
        // Clears picker, export, challenge and resume state so a later unlock does not finish an
        // import or export the user abandoned.
        importUri = null; exportUri = null; pendingExportId = null;
        pendingParent = ""; afterUnlock = null; resumeAction = null;
        phoneEnable = false; pendingRequest = 0;
    }

    /**
     * A user-driven lock, which also drops pending picker and challenge work; plain lock() keeps
     * those fields so an auto-lock can resume them after unlocking again.
     */
    void manualLock() {
        cancelPending();
        lock();
    }

    void lock() {
        // The epoch is bumped first so results already posted by workers are dropped when they
        // run.
        uiEpoch++;
        // Clears the idle timer; the handler is only given the timeout runnable in this class.
        handler.removeCallbacksAndMessages(null);
        if (biometric != null) { biometric.cancel(); biometric = null; }
        store.lock();
        resetRequired = false;
        busy = false;
        // Dismisses over a copy because each dismiss listener removes from dialogs; one failing
        // dismiss does not stop the rest.
        for (Dialog d : new ArrayList<>(dialogs)) {
            try { d.dismiss(); } catch (Throwable ignored) {}
        }
        // Setting page to null here means the listing's dismiss listener, which runs later, does
        // not treat this close as a user close.
        dialogs.clear(); page = null;
        for (Bitmap b : bitmaps) if (!b.isRecycled()) b.recycle();
        bitmaps.clear();
        // Resets navigation to the root and requires the legacy PIN again before any new Vault
        // creation.
        legacyApproved = false; parent = "";
    }

    void open() {
        // An erase marker left on disk means a previous erase did not finish, so setup is blocked
        // and the user is sent to the erase option instead.
        if (new File(store.dir, "erase.pending").exists()) {
            toast("Vault erase was interrupted. Finish erase from Forgot PIN before setup.");
            forgot(); return;
        }
        // A PIN reset that was started but not completed takes priority while the store is still
        // unlocked.
        if (resetRequired && store.unlocked()) { newPin(false); return; }
        if (a.privateWorldActive || (!a.tabs.isEmpty() && a.tab().incognito)) {
            toast("Return to Normal Mode to open RABEX Vault. Private tabs are separate."); return;
        }
        if (store.unlocked()) { show(); return; }
        // With no Vault yet, a stored legacy PIN hash forces that old PIN to be checked before a
        // new Vault is created; otherwise setup starts directly.
        if (!store.exists()) {
            if (a.sp.contains("vPinH") && !legacyApproved) {
                pin("Unlock old Vault to upgrade", false, p -> authenticateLegacy(p)); return;
            }
            newPin(true); return;
        }
        LinearLayout b = a.mbody();
        b.addView(a.tv("Encrypted on this device. No content enters normal search, gallery, history, insights or backups. Vault locks when you leave the app or after2 minutes without a Vault action.", 12, a.cSub()));
        // Shown only while an import or export choice is parked waiting for unlock.
        if (importUri != null || exportUri != null)
            b.addView(a.tv("Unlock to finish the file import/export you selected. Close or Cancel to stop it.", 12, a.cSub()));
        b.addView(a.mrow("Unlock with PIN", null, () -> pin("Vault PIN", false,
                p -> unlock(p, false), () -> cancelPending())));
        try {
            // The biometric row needs API 28+ and a "bio" entry in the store config; a config read
            // failure just hides the row.
            if (Build.VERSION.SDK_INT >= 28 && store.config().has("bio"))
                b.addView(a.mrow("Unlock with biometrics", "Authenticated Keystore key", () -> biometric(false)));
        } catch (Exception ignored) {}
        b.addView(a.mrow("Forgot PIN?", "Phone-lock recovery or your offline recovery key", this::forgot));
        // Closing the unlock menu also discards pending picker work.
        secure(a.ab().setTitle("RABEX Vault").setView(b).setNegativeButton("Close", (d, i) -> cancelPending()).create());
    }

    void pin(String title, boolean feedback, PinAction next) {
        pin(title, feedback, next, null);
    }
    void pin(String title, boolean feedback, PinAction next, Runnable onCancel) {
        EditText e = new EditText(a);
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        e.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        // A one-element array lets the button lambda mark that the PIN was handed off, so the
        // dismiss listener runs onCancel only for Cancel, back or outside taps.
        boolean[] handled = {false};
        Dialog d = a.ab().setTitle(title).setMessage(feedback
                ? "Use6–12 digits. No PIN or contents leave this device." : "Enter your existing PIN.")
                .setView(e).setPositiveButton("Continue", (i, w) -> {
                    // Copies the digits into a char array and clears the Editable, so no String of
                    // the PIN is created here.
                    int length = e.length();
                    char[] chars = new char[length];
                    e.getText().getChars(0, e.length(), chars, 0);
                    e.getText().clear();
                    boolean digits = true;
                    for (int k = 0; k < length; k++) {
                        if (chars[k] < '0' || chars[k] > '9') digits = false;
                    }
                    // Format rules apply only when feedback is on, that is when a new PIN is
                    // chosen; existing PINs go straight to the store. Example: "12345" fails on
                    // length 5, "1234567" passes.
                    if (feedback && (!digits || length < 6 || length > 12)) {
                        Arrays.fill(chars, '\0');
                        toast("Use6–12 digits"); return;
                    }
                    // Input is rejected and wiped while another task runs, because run() would
                    // silently drop the new work.
                    if (busy) {
                        Arrays.fill(chars, '\0');
                        toast("Wait for the current Vault operation"); return;
                    }
                    handled[0] = true;
                    next.run(chars);
                }).setNegativeButton("Cancel", null).create();
        secure(d);
        // Replaces the listener from secure() so the field is cleared and the cancel action can
        // run; this listener does its own unregistering.
        d.setOnDismissListener(x -> {
            dialogs.remove(d);
            e.getText().clear();
            if (!handled[0] && onCancel != null) onCancel.run();
        });
    }

    /**
     * created=true builds a new Vault; false resets the PIN of an unlocked Vault after recovery or
     * a verified change. In reset mode all dialogs close and resetRequired makes open() and show()
     * come back here until the change succeeds.
     */
    void newPin(boolean created) {
        if (!created) { dismissAll(); resetRequired = true; }
        pin(created ? "Create RABEX Vault PIN" : "New Vault PIN", true, first ->
                pin("Confirm PIN", true, second -> {
                    // The confirmation buffer is wiped at once; the first buffer is wiped on a
                    // mismatch or when the confirm dialog is cancelled.
                    boolean same = Arrays.equals(first, second);
                    Arrays.fill(second, '\0');
                    if (!same) {
                        Arrays.fill(first, '\0'); toast("PINs do not match");
                        // In reset mode a mismatch or cancel locks the Vault, which also clears
                        // resetRequired, so the unlocked session is not left open without a chosen
                        // PIN.
                        if (!created) lock();
                        return;
                    }
                    run(() -> {
                        if (created) {
                            // Creating the Vault returns the offline recovery key, which is shown
                            // once on the UI thread.
                            String key = store.create(first);
                            uiPost(() -> { if (store.unlocked() && foreground()) showRecovery(key); });
                        } else {
                            // On success resetRequired is cleared before afterAuthenticated so it
                            // resumes pending work instead of looping back to the PIN dialog.
                            store.changePin(first);
                            uiPost(() -> { if (store.unlocked() && foreground()) {
                                resetRequired = false; toast("PIN changed"); afterAuthenticated(); } });
                        }
                    }, "Could not set PIN; close and unlock again if needed");
                }, () -> { Arrays.fill(first, '\0'); if (!created) lock(); }),
                () -> { if (!created) lock(); });
    }

    void run(Work w, String fail) {
        // A second call while busy is ignored without feedback; the PIN dialog checks busy
        // beforehand to warn the user.
        if (busy) return;
        busy = true; touch();
        // The epoch is captured on the UI thread so the worker can tell whether lock() ran after
        // this task was queued.
        long epoch = uiEpoch;
        worker.execute(() -> {
            workEpoch.set(epoch);
            try {
                // A task that waited in the queue across a lock fails here instead of touching the
                // store.
                if (epoch != uiEpoch) throw new IOException("Vault session expired");
                w.run();
                // If lock() ran while the work was in progress, for example an unlock that
                // finished after auto-lock, the store is locked again so that session does not
                // reopen.
                if (epoch != uiEpoch) store.lock();
            } catch (Throwable e) {
                try {
                    // The error text is filtered through safe(), and busy is reset only within the
                    // same epoch because lock() has already reset it otherwise.
                    uiPost(() -> { if (epoch == uiEpoch && foreground()) toast(fail + ". " + safe(e)); });
                } finally {
                    uiPost(() -> { if (epoch == uiEpoch) { busy = false; touch(); } });
                    // Clearing the thread-local keeps a later task on this reused worker thread
                    // from seeing this task's epoch.
                    workEpoch.remove();
                }
                return;
            }
            uiPost(() -> { if (epoch == uiEpoch) { busy = false; touch(); } });
            workEpoch.remove();
        });
    }

    /**
     * Only known, exact user-facing messages are passed through, plus the countdown pattern; any
     * other failure becomes one generic message. Example: "Wrong old PIN" is not listed, so the
     * user sees the generic text.
     */
    String safe(Throwable e) {
        String m = e.getMessage();
        if (m != null) {
            for (String allowed : new String[]{
                    "Retry delay active", "Maximum128MB/item", "Vault capacity512MB", "Vault limit500 entries",
                    "Catalog limit", "Name must be 1-180 characters", "Invalid name",
                    "Folder is not empty. Move or delete its entries first.", "PINs do not match",
                    "Recovery key must contain64 hexadecimal characters", "Text preview limit100k characters",
                    "Protected PDF or over100pages. Storage kept; preview unavailable.",
                    "Encrypted storage works for this type. In-vault preview is not offered; explicit export is available."
            }) if (m.equals(allowed)) return allowed;
        }
        if (m != null && m.matches("Try again in [0-9]+ seconds")) return m;
        return "Authentication failed, session expired or data is unavailable; encrypted data kept.";
    }

    /**
     * Locks the store immediately on the calling thread, then runs the full UI lock on the main
     * thread unless another lock already happened since the call.
     */
    void failClosed() {
        long epoch = uiEpoch;
        store.lock();
        uiPost(() -> {
            if (uiEpoch == epoch) {
                lock();
                toast("Authentication failed or data unavailable; encrypted data kept.");
            }
        });
    }

    void unlock(char[] pin, boolean recovery) {
        run(() -> {
            try {
                // remaining() is the retry delay in milliseconds; zero or less means an attempt is
                // allowed.
                if (rate.remaining() <= 0) {
                    try {
                        if (recovery) store.recover(pin);
                        else store.unlock(pin);
                        // A success clears the attempt state; the posted step goes to PIN reset
                        // after recovery or to pending work after a normal unlock.
                        rate.success();
                        uiPost(() -> {
                            if (foreground() && store.unlocked()) {
                                dismissAll();
                                if (recovery) newPin(false);
                                else afterAuthenticated();
                            }
                        });
                        return;
                    } catch (Exception failure) {
                        // On any unlock failure the session is closed first, the failure counted,
                        // and the original exception rethrown so run() can report it.
                        failClosed();
                        rate.failed();
                        throw failure;
                    }
                } else throw new IOException("Try again in " + (rate.remaining() / 1000 + 1) + " seconds");
            } finally {
                // The finally wipes the PIN on every path, including the early return and the
                // delay exception.
                Arrays.fill(pin, '\0');
            }
        }, "Could not unlock");
    }

    /** Checks the legacy PIN before a new Vault is created for an existing user. */
    void authenticateLegacy(char[] pin) {
        run(() -> {
            // Same retry gate as the new Vault, so legacy guesses share one attempt counter.
            if (rate.remaining() > 0) throw new IOException("Retry delay active");
            String s = new String(pin);
            Arrays.fill(pin, '\0');
            String h = a.sp.getString("vPinH", "");
            // Recomputes the legacy hash with the stored salt and compares it with
            // MessageDigest.isEqual, whose time does not depend on where the bytes differ.
            String c = a.t19().hash(s, Base64.decode(a.sp.getString("vPinS", ""), Base64.DEFAULT));
            if (!MessageDigest.isEqual(h.getBytes("UTF-8"), c.getBytes("UTF-8"))) {
                rate.failed(); throw new IOException("Wrong old PIN");
            }
            rate.success();
            // Approval is kept in memory until the next lock, and leads straight into creating the
            // new Vault.
            uiPost(() -> { if (foreground()) { legacyApproved = true; newPin(true); } });
        }, "Could not unlock old Vault");
    }

    void showRecovery(String key) {
        dismissAll();
        // Inserts a hyphen after each group of eight characters except at the end; a 64-character
        // key becomes eight groups joined by seven hyphens.
        TextView code = a.tv(key.replaceAll("(.{8})(?!$)", "$1-"), 14, a.cText());
        code.setPadding(a.dp(16), a.dp(12), a.dp(16), a.dp(12));
        code.setTextIsSelectable(false);
        PlainPopupCard card = new PlainPopupCard(a, "Offline recovery key - shown once", a.ab());
        card.exactMessage("Write this key down and keep it away from the phone. It unlocks this Vault on this device if you forget the PIN. It cannot restore a lost phone/Keystore. No copy, upload or clipboard history. Next, optional phone-lock recovery is easier to remember.");
        card.body.addView(code);
        card.closeView.setVisibility(View.GONE);
        Dialog d = card.builder.setPositiveButton("I saved it", (i, w) -> {
            show(); offerPhoneRecovery();
        }).create();
        d.setCancelable(false);
        secure(d);
    }

    void dismissAll() {
        // Unlike lock(), this closes dialogs while keeping the store unlocked and the epoch
        // unchanged; internalDismiss is raised only for the duration of the loop.
        internalDismiss = true;
        try {
            for (Dialog d : new ArrayList<>(dialogs)) d.dismiss();
            dialogs.clear();
            // Clearing page makes the listing's dismiss listener, which Android runs later, see a
            // mismatch and skip manualLock.
            page = null;
        } finally {
            internalDismiss = false;
        }
    }

    void afterAuthenticated() {
        // Resumes at most one parked action, in the order import, export, phone-recovery enable,
        // listing; each is cleared before it is scheduled so it runs once.
        if (importUri != null) {
            Uri u = importUri; importUri = null; String p = pendingParent; pendingParent = "";
            runLater(() -> importFile(u, p));
        } else if (exportUri != null && pendingExportId != null) {
            Uri u = exportUri; String id = pendingExportId; exportUri = null; pendingExportId = null;
            runLater(() -> exportFile(id, u));
        } else if ("enablephone".equals(afterUnlock)) {
            afterUnlock = null;
            // Enabling phone recovery needs the unlocked store, so it is deferred until after the
            // user has unlocked following the device-credential challenge.
            runLater(() -> run(() -> {
                store.enablePhoneRecovery();
                uiPost(() -> { if (store.unlocked()) { toast("Phone-lock recovery enabled"); show(); } });
            }, "Could not enable phone recovery; retry system challenge"));
        } else show();
    }

    /**
     * Clears busy before running r, because r usually calls run(), which would otherwise be
     * dropped while busy.
     */
    void runLater(Runnable r) { uiPost(() -> { busy = false; r.run(); }); }

    void show() {
        // A pending PIN reset overrides the listing even when the screen is not in the foreground.
        if (resetRequired) { newPin(false); return; }
        if (!foreground() || !store.unlocked()) return;
        touch();
        // The listing is rebuilt from scratch each time; the old one and any menus are closed
        // first.
        dismissAll();
        LinearLayout b = a.mbody();
        page = a.mpage("RABEX Vault", b);
        // The page is registered directly rather than through secure(), so its own listener
        // handles unregistering, clearing and the page-stack removal.
        dialogs.add(page);
        secureWindow(page.getWindow());
        Dialog d = page;
        page.setOnDismissListener(x -> {
            dialogs.remove(d); a.pageStack.remove(d);
            wipeView(d.getWindow().getDecorView());
            // Only a user close of the main page ends the session. Closes from dismissAll or
            // lock() skip this: Android runs this listener later, after dismissAll has cleared page.
            if (page == d && store.unlocked()) manualLock();
        });
        b.addView(a.tv("Device-only encrypted container · no normal indexing or cloud backup", 12, a.cSub()));
        b.addView(a.mrow("Lock now", "Auto-lock: background/screen off or2-minute idle", this::manualLock));
        if (!parent.isEmpty()) b.addView(a.mrow("Up one folder", null, () -> {
            // Goes to the parent of the current folder; if that entry cannot be read, navigation
            // falls back to the root.
            try { parent = store.entry(parent).getString("parent"); show(); }
            catch (Exception e) { parent = ""; show(); }
        }));
        try {
            // Lists only entries whose parent equals the current folder; the count drives the
            // empty-folder message.
            JSONArray ents = store.snapshot();
            int count = 0;
            for (int i = 0; i < ents.length(); i++) {
                JSONObject e = ents.getJSONObject(i);
                if (!e.getString("parent").equals(parent)) continue;
                count++; String id = e.getString("id");
                b.addView(privateRow(e.optBoolean("folder") ? "Folder: " + e.getString("name") : e.getString("name"),
                        e.optBoolean("folder") ? "Encrypted folder" : e.getLong("size") + " bytes · " + e.getString("mime"),
                        () -> entryMenu(id)));
            }
            if (count == 0) b.addView(a.tv("This folder is empty.", 13, a.cSub()));
        } catch (Exception e) { toast("Could not read encrypted catalog"); lock(); return; }
        b.addView(a.mrow("Add private note", null, this::note));
        b.addView(a.mrow("New folder", null, () -> name("Folder name", "", n -> run(() -> {
            // A folder is stored as an empty entry with the folder flag set and an empty MIME
            // type.
            store.add(n, "", parent, new ByteArrayInputStream(new byte[0]), true);
            refresh();
        }, "Could not create folder"))));
        b.addView(a.mrow("Import file", "Notes/images/video/PDF/documents/downloads. Original stays untouched.128MB/item,512MB total.", this::pickImport));
        b.addView(a.mrow("Security & recovery", null, this::settings));
        try {
            // Offered only while the index has no legacyMigrated flag and legacy notes exist; any
            // read error hides the row.
            if (!store.index.optBoolean("legacyMigrated") && a.arr("vaultN").length() > 0)
                b.addView(a.mrow("Import old encrypted notes", "Requires old PIN. Old ciphertext stays intact until you choose to erase it.", () ->
                        pin("Old Vault PIN", false, p -> migrate(p))));
        } catch (Exception ignored) {}
        // FLAG_SECURE is set again after show(), as in secure().
        page.show();
        secureWindow(page.getWindow());
    }

    /**
     * Text cannot be selected or long-pressed, so listing and preview text offers no copy action.
     */
    TextView privateText(String value, float sp) {
        TextView t = new TextView(a);
        t.setText(value);
        t.setTextSize(sp);
        t.setTextColor(a.cText());
        t.setTextIsSelectable(false);
        t.setLongClickable(false);
        return t;
    }

    View privateRow(String title, String sub, Runnable action) {
        LinearLayout row = new LinearLayout(a);
        row.setGravity(android.view.Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(a.dp(50));
        TextView name = privateText(title, 14.5f);
        // The title takes the remaining width (weight 1); the subtitle is one line, ellipsized and
        // capped at 110 dp.
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (sub != null) {
            TextView size = privateText(sub, 12.5f);
            size.setTextColor(a.cSub());
            size.setSingleLine(true);
            size.setEllipsize(TextUtils.TruncateAt.END);
            size.setMaxWidth(a.dp(110));
            row.addView(size);
        }
        IconView chevron = new IconView(a, "fwd", a.cSub()).stroke(1.7f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(a.dp(18), a.dp(18));
        params.leftMargin = a.dp(6);
        params.rightMargin = a.dp(8);
        row.addView(chevron, params);
        a.crow(row, name);
        RabexMotion.press(row);
        // Each row click restarts the idle timer before running its action.
        row.setOnClickListener(v -> { touch(); action.run(); });
        return row;
    }

    interface NameAction { void got(String value); }

    void name(String title, String initial, NameAction n) {
        name(title, initial, "Save", n);
    }

    void name(String title, String initial, String action, NameAction n) {
        EditText e = new EditText(a);
        e.setText(initial);
        e.setLongClickable(false);
        // The 180-character cap matches the store's "Name must be 1-180 characters" message; an
        // empty name is still passed on for the store to reject.
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(180)});
        e.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        secure(a.ab().setTitle(title).setView(e).setPositiveButton(action, (i, w) -> {
            // The field is cleared before the callback runs so the name does not stay in the
            // dialog.
            String v = e.getText().toString(); e.getText().clear(); n.got(v);
        }).setNegativeButton("Cancel", null).create());
        touch();
    }

    void note() {
        LinearLayout b = new LinearLayout(a); b.setOrientation(LinearLayout.VERTICAL);
        EditText title = new EditText(a); EditText body = new EditText(a);
        title.setHint("Title");
        title.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        title.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        title.setLongClickable(false);
        title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(180)});
        body.setHint("Private note");
        body.setMinLines(4);
        body.setMaxLines(10);
        body.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        body.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
        body.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        body.setTextIsSelectable(false);
        body.setLongClickable(false);
        // The body is capped at 100000 characters, matching the text preview limit, so a saved
        // note can be previewed.
        body.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100000)});
        b.addView(title); b.addView(body);
        secure(a.ab().setTitle("Private note").setView(b).setPositiveButton("Save", (i, w) -> {
            // The note is turned into UTF-8 bytes and the fields cleared on the UI thread; the
            // worker stores the bytes and wipes them in finally, whether or not the save succeeds.
            byte[] data = body.getText().toString().getBytes(StandardCharsets.UTF_8);
            String noteTitle = title.getText().toString().trim();
            body.getText().clear();
            title.getText().clear();
            run(() -> {
                try {
                    // An empty or whitespace-only title is stored as "Untitled".
                    store.add(noteTitle.isEmpty() ? "Untitled" : noteTitle, "text/plain", parent,
                            new ByteArrayInputStream(data), false);
                    refresh();
                } finally {
                    RabexVaultCrypto.wipe(data);
                }
            }, "Could not save private note");
        }).setNegativeButton("Cancel", null).create());
        touch();
    }

    void refresh() {
        // Called from worker tasks; it clears busy and rebuilds the listing only if the Vault is
        // still unlocked and in the foreground.
        uiPost(() -> { if (foreground() && store.unlocked()) { busy = false; show(); } });
    }

    void entryMenu(String id) {
        if (!store.unlocked()) return;
        touch();
        try {
            JSONObject e = store.entry(id);
            boolean folder = e.optBoolean("folder");
            // Labels and actions are parallel lists, so the chosen item index picks the matching
            // runnable; folders get "Open folder" and files get preview and export.
            ArrayList<String> lab = new ArrayList<>();
            ArrayList<Runnable> go = new ArrayList<>();
            lab.add(folder ? "Open folder" : "Preview securely");
            go.add(() -> { if (folder) { parent = id; show(); } else preview(id); });
            lab.add("Rename");
            go.add(() -> name("Rename", e.optString("name"), n -> run(() -> {
                // Rename keeps the parent read when the menu opened, so only the name changes.
                store.renameMove(id, n, e.getString("parent"));
                refresh();
            }, "Could not rename")));
            lab.add("Move"); go.add(() -> move(id));
            if (!folder) { lab.add("Export cleartext copy"); go.add(() -> confirmExport(id)); }
            lab.add("Delete from Vault"); go.add(() -> secure(PlainPopupCard.present(a, a.ab(), "Delete this Vault item?",
                    "This permanently removes the selected encrypted item. Original imported files outside the Vault are untouched. Nonempty folders must be cleared first.")
                    .setPositiveButton("Delete", (i, w) -> run(() -> { store.remove(id); refresh(); },
                    "Could not delete item")).setNegativeButton("Cancel", null).create()));
            secure(a.ab().setTitle(e.getString("name")).setItems(lab.toArray(new String[0]),
                    (d, w) -> go.get(w).run()).create());
        } catch (Exception e) { toast("Vault locked or item unavailable"); }
    }

    void move(String id) {
        try {
            // Targets are the root, shown as "" in ids, plus each folder except the item itself;
            // the picked index maps into ids.
            JSONArray all = store.snapshot();
            ArrayList<String> lab = new ArrayList<>(); ArrayList<String> ids = new ArrayList<>();
            lab.add("Vault root"); ids.add("");
            for (int i = 0; i < all.length(); i++) {
                JSONObject e = all.getJSONObject(i);
                if (e.optBoolean("folder") && !e.getString("id").equals(id)) {
                    lab.add(e.getString("name")); ids.add(e.getString("id"));
                }
            }
            secure(a.ab().setTitle("Move to folder").setItems(lab.toArray(new String[0]),
                    (d, n) -> run(() -> {
                        // The current name is read again inside the task so a move does not rename
                        // the item.
                        store.renameMove(id, store.entry(id).getString("name"), ids.get(n));
                        refresh();
                    }, "Could not move item")).create());
        } catch (Exception e) { toast("Vault locked"); }
    }

    void pickImport() {
        // Records the folder at pick time so the file lands there even if the Vault locks and is
        // unlocked before import.
        pendingParent = parent;
        try {
            // pendingRequest is set before launching so result() accepts only this picker's reply.
            pendingRequest = IMPORT;
            a.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
                    .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT);
        } catch (Exception e) { pendingRequest = 0; toast("No document picker found"); }
    }

    void importFile(Uri source, String folder) {
        // The URI is checked again here because afterAuthenticated may run it long after result()
        // first accepted it.
        if (!a.safeDocumentUri(source)) {
            toast("Document source is not allowed"); return;
        }
        run(() -> {
            String mime = a.getContentResolver().getType(source);
            String name = "Imported file"; long size = -1;
            try (Cursor c = a.getContentResolver().query(source,
                    new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}, null, null, null)) {
                if (c != null && c.moveToFirst()) {
                    int ni = c.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    int si = c.getColumnIndex(OpenableColumns.SIZE);
                    if (ni >= 0) name = c.getString(ni);
                    // A provider that reports no SIZE leaves size at -1, which passes the check
                    // below.
                    if (si >= 0 && !c.isNull(si)) size = c.getLong(si);
                }
            }
            // 134217728 is 128 × 1024 × 1024, matching the "Maximum128MB/item" message that safe()
            // lets through.
            if (size > 134217728L) throw new IOException("Maximum128MB/item");
            // A missing name or one over the 180-character limit is replaced by a neutral default.
            if (name == null || name.length() > 180) name = "Imported file";
            try (InputStream in = a.getContentResolver().openInputStream(source)) {
                if (in == null) throw new IOException("File permission denied");
                store.add(name, mime, folder, in, false);
            }
            refresh();
        }, "Import failed; original untouched");
    }

    void confirmExport(String id) {
        try {
            // The entry is read first so the create-document picker suggests its stored MIME type
            // and name, with defaults when absent.
            JSONObject e = store.entry(id);
            secure(PlainPopupCard.present(a, a.ab(), "Export outside Vault?",
                    "A decrypted copy will leave Vault protection. The destination may be a cloud provider selected by you. RABEX does not upload it itself. Continue only if you want this cleartext copy.")
                    .setPositiveButton("Choose destination", (i, w) -> {
                        pendingExportId = id;
                        Intent in = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .setType(e.optString("mime", "application/octet-stream"))
                                .putExtra(Intent.EXTRA_TITLE, e.optString("name", "Vault-export"));
                        try { pendingRequest = EXPORT; a.startActivityForResult(in, EXPORT); }
                        catch (Exception ex) { pendingRequest = 0; pendingExportId = null; toast("No document picker found"); }
                    }).setNegativeButton("Cancel", null).create());
        } catch (Exception e) { toast("Item unavailable"); }
    }

    void exportFile(String id, Uri target) {
        // The destination is checked again because the export may resume only after a fresh
        // unlock.
        if (!a.safeDocumentUri(target)) {
            toast("Export destination is not allowed"); return;
        }
        run(() -> {
            try {
                // The entry is verified before the destination is opened, so a failed check leaves
                // the chosen file untouched.
                store.verify(id);
                // Mode "wt" truncates an existing destination, and decryption output is capped at
                // 128 MiB.
                try (OutputStream out = a.getContentResolver().openOutputStream(target, "wt")) {
                    if (out == null) throw new IOException("Destination unavailable");
                    store.decrypt(id, out, 134217728L);
                }
                uiPost(() -> { if (store.unlocked()) toast("Cleartext copy exported to the destination you chose"); });
                refresh();
            } catch (Exception e) {
                // On failure the destination is deleted as far as the provider allows and the
                // error rethrown for run() to report.
                try { a.getContentResolver().delete(target, null, null); } catch (Exception ignored) {}
                throw e;
            }
        }, "Export failed; partial destination removed when supported");
    }

    void preview(String id) {
        run(() -> {
            JSONObject e = store.entry(id);
            String mime = e.optString("mime");
            // Only images, text types and PDF get an in-vault preview; other types raise the
            // message safe() shows as-is.
            boolean supported = mime.startsWith("image/") || mime.startsWith("text/") || mime.equals("application/pdf");
            if (!supported) throw new IOException("Encrypted storage works for this type. In-vault preview is not offered; explicit export is available.");
            // Decrypted bytes are capped at 16 MiB and wiped in the finally below on every path.
            byte[] data = store.preview(id, 16 * 1024 * 1024);
            try {
                if (mime.startsWith("image/")) {
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    // The first decode reads only the dimensions so the sample size can be chosen
                    // before the full decode allocates pixels.
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inSampleSize = ImageEditPolicy.sample(bounds.outWidth, bounds.outHeight);
                    Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, opts);
                    if (bm != null) postBitmap(bm, "Private image");
                    else throw new IOException("Unsupported private image");
                } else if (mime.equals("application/pdf")) {
                    PDFBoxResourceLoader.init(a);
                    try (PDDocument doc = PDDocument.load(new ByteArrayInputStream(data),
                            MemoryUsageSetting.setupMainMemoryOnly(32 * 1024 * 1024))) {
                        if (doc.isEncrypted() || doc.getNumberOfPages() > 100)
                            throw new IOException("Protected PDF or over100pages. Storage kept; preview unavailable.");
                        PDRectangle box = doc.getPage(0).getCropBox();
                        // Scales the longest side of the first page to at most 1000 units and
                        // never enlarges: a 2000 by 1000 box gives 0.5, a 612 by 792 box gives 1.
                        float scale = Math.min(1f, 1000f / Math.max(box.getWidth(), box.getHeight()));
                        Bitmap bm = new PDFRenderer(doc).renderImage(0, scale);
                        postBitmap(bm, "Private PDF · first page only");
                    }
                } else {
                    String text = new String(data, "UTF-8");
                    // The 100000-character limit applies to the decoded text, not the byte count.
                    if (text.length() > 100000) throw new IOException("Text preview limit100k characters");
                    uiPost(() -> {
                        if (store.unlocked() && foreground()) {
                            TextView preview = privateText(text, 14);
                            preview.setTextIsSelectable(false);
                            preview.setLongClickable(false);
                            ScrollView s = new ScrollView(a);
                            s.addView(preview);
                            secure(PlainPopupCard.viewer(a, a.ab(), "Private note/document", s)
                                    .setPositiveButton("Close", null).create());
                        }
                    });
                }
            } finally {
                RabexVaultCrypto.wipe(data);
            }
        }, "Secure preview unavailable");
    }

    void postBitmap(Bitmap bitmap, String title) {
        // Works like uiPost, but a dropped bitmap is recycled instead of left for collection.
        Long ep = workEpoch.get(); long epoch = ep == null ? uiEpoch : ep;
        a.ui.post(() -> {
            if (epoch == uiEpoch && store.unlocked() && foreground()) showBitmap(bitmap, title);
            else bitmap.recycle();
        });
    }

    void showBitmap(Bitmap bitmap, String title) {
        // Tracked so lock() can recycle it if the Vault locks while the image is open.
        bitmaps.add(bitmap);
        ImageView image = new ImageView(a); image.setAdjustViewBounds(true); image.setImageBitmap(bitmap);
        Dialog d = a.ab().setTitle(title).setView(image).setPositiveButton("Close", null).create();
        secure(d);
        // Replaces the listener from secure(): it unregisters the dialog, detaches the image and
        // recycles the bitmap on close.
        d.setOnDismissListener(x -> {
            dialogs.remove(d); image.setImageDrawable(null); bitmaps.remove(bitmap);
            if (!bitmap.isRecycled()) bitmap.recycle();
        });
    }

    void settings() {
        LinearLayout b = a.mbody();
        b.addView(a.mrow("Change PIN", "Requires current PIN", () -> pin("Current Vault PIN", false, current -> run(() -> {
            try {
                if (rate.remaining() > 0) throw new IOException("Retry delay active");
                // Changing the PIN re-verifies the current one through store.unlock; a wrong PIN
                // closes the whole session and counts as a failed attempt.
                try { store.unlock(current); rate.success(); }
                catch (Exception e) { failClosed(); rate.failed(); throw e; }
                uiPost(() -> { if (store.unlocked()) newPin(false); });
            } finally {
                Arrays.fill(current, '\0');
            }
        }, "Current PIN was not accepted"))));
        // The enable row appears only when strong biometrics or, on API 28, a fingerprint feature
        // is present.
        if (biometricsAvailable()) b.addView(a.mrow("Enable biometric unlock", "Authenticated AndroidKeystore operation; invalidated enrollment can require PIN", () -> biometric(true)));
        b.addView(a.mrow("Enable phone-lock recovery", "Anyone who can pass your phone screen lock can reset your Vault PIN", this::offerPhoneRecovery));
        try {
            // Disable rows appear only for features present in the config; a read error hides
            // them.
            if (store.config.has("bio")) b.addView(a.mrow("Disable biometric unlock", null,
                    () -> run(() -> { store.disable("bio"); uiPost(() -> { toast("Biometric unlock disabled"); settings(); }); },
                            "Could not disable biometrics")));
            if (store.config.has("phoneRecovery")) b.addView(a.mrow("Disable phone-lock recovery", null,
                    () -> run(() -> { store.disable("phoneRecovery"); uiPost(() -> { toast("Phone-lock recovery disabled"); settings(); }); },
                            "Could not disable recovery")));
        } catch (Exception ignored) {}
        b.addView(a.mrow("Replace offline recovery key", "Requires current PIN. The old recovery key will stop working.", () ->
                pin("Current Vault PIN", false, current -> run(() -> {
                    try {
                        if (rate.remaining() > 0) throw new IOException("Retry delay active");
                        try { store.unlock(current); rate.success(); }
                        catch (Exception e) { failClosed(); rate.failed(); throw e; }
                        // The old recovery key is replaced only after the current PIN is verified,
                        // and the new one is shown once.
                        String key = store.rotateRecovery();
                        uiPost(() -> { if (store.unlocked()) showRecovery(key); });
                    } finally {
                        Arrays.fill(current, '\0');
                    }
                }, "Could not replace recovery key"))));
        b.addView(a.mrow("Forgot PIN policy", "Phone-lock recovery only if enabled, otherwise offline recovery key. No bypass or cloud recovery.", this::forgot));
        secure(a.ab().setTitle("Vault security").setView(b).setNegativeButton("Close", null).create());
        touch();
    }

    void forgot() {
        // Item index 0 uses phone-lock recovery, 1 the offline key and 2 full erase.
        secure(a.ab().setTitle("Forgot Vault PIN?").setItems(new String[]{"Use phone screen lock (if enabled)", "Use offline recovery key", "Erase Vault and start over"}, (d, n) -> {
            if (n == 0) phone(false);
            else if (n == 1) {
                EditText e = new EditText(a); e.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                e.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
                e.setImeOptions(android.view.inputmethod.EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
                e.setLongClickable(false);
                // Allows up to 100 characters so pasted or hyphenated keys fit; the store checks
                // the 64-hex-character format.
                e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(100)});
                secure(a.ab().setTitle("Offline recovery key")
                        .setMessage("Enter your64-character key. Nothing is sent off this device. A lost phone/Keystore cannot be restored.")
                        .setView(e).setPositiveButton("Unlock", (i, w) -> {
                            // The key is read into a char array and the field cleared; unlock
                            // wipes the array when done.
                            char[] key = new char[e.length()]; e.getText().getChars(0, e.length(), key, 0);
                            e.getText().clear(); unlock(key, true);
                        }).setNegativeButton("Cancel", null).create());
            } else erase();
        }).setNegativeButton("Cancel", null).create());
    }

    void offerPhoneRecovery() {
        secure(PlainPopupCard.present(a, a.ab(), "Enable phone-lock recovery?",
                "Recommended if you forget PINs: your real Android screen lock can reset this Vault PIN. Anyone who knows your phone lock can then unlock/reset Vault. No server or recovery email. Device/Keystore loss still loses access.")
                .setPositiveButton("Enable", (d, n) -> phone(true)).setNegativeButton("Not now", null).create());
    }

    void phone(boolean enable) {
        try {
            // The reset path only works if phone recovery was enabled earlier.
            if (!enable && !store.config().has("phoneRecovery")) {
                toast("Phone-lock recovery was not enabled. Use your offline recovery key."); return;
            }
            KeyguardManager km = (KeyguardManager) a.getSystemService(Context.KEYGUARD_SERVICE);
            if (km == null || !km.isDeviceSecure()) { toast("Set a secure Android screen lock first"); return; }
            // When enabling, the device-bound recovery key is prepared before the screen-lock
            // challenge starts.
            if (enable) store.recoveryDeviceKey(true);
            // Records the mode so result() knows whether the successful challenge was for enabling
            // or for a PIN reset.
            phoneEnable = enable;
            Intent in = km.createConfirmDeviceCredentialIntent("RABEX Vault recovery",
                    enable ? "Authenticate to enable phone-lock recovery" : "Authenticate to reset the Vault PIN");
            if (in == null) throw new IOException("System challenge unavailable");
            pendingRequest = PHONE;
            a.startActivityForResult(in, PHONE);
        } catch (Exception e) {
            pendingRequest = 0;
            toast("Phone-lock recovery unavailable; encrypted data kept");
        }
    }

    boolean biometricsAvailable() {
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                BiometricManager m = a.getSystemService(BiometricManager.class);
                // API 30+ asks for strong biometrics, API 29 uses the older canAuthenticate(), API
                // 28 only checks the fingerprint feature, and older versions or errors give false.
                return m != null && (Build.VERSION.SDK_INT >= 30
                        ? m.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                        : m.canAuthenticate()) == BiometricManager.BIOMETRIC_SUCCESS;
            }
            if (Build.VERSION.SDK_INT >= 28)
                return a.getPackageManager().hasSystemFeature(android.content.pm.PackageManager.FEATURE_FINGERPRINT);
        } catch (Exception ignored) {}
        return false;
    }

    void biometric(boolean enable) {
        if (Build.VERSION.SDK_INT < 28) {
            toast("Biometric Vault unlock needs Android9+");
            return;
        }
        // Enrolling biometrics needs an unlocked store.
        if (enable && !store.unlocked()) {
            toast("Unlock Vault with PIN first");
            return;
        }
        try {
            if (!enable && !store.config().has("bio")) { toast("Biometric unlock is not enabled. Use PIN."); return; }
            // The store supplies the cipher the prompt must authorize, in enroll or unlock mode.
            CipherHolder holder = new CipherHolder(store.biometric(enable));
            // The store epoch at prompt time is kept so a success that arrives after the store
            // moved on is rejected.
            long epoch = store.epoch;
            biometric = new CancellationSignal();
            @SuppressWarnings("deprecation")
            BiometricPrompt.Builder builder = new BiometricPrompt.Builder(a);
            if (Build.VERSION.SDK_INT >= 30) builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            @SuppressWarnings("deprecation")
            BiometricPrompt prompt = builder
                    .setTitle(enable ? "Enable Vault biometric unlock" : "Unlock RABEX Vault")
                    .setSubtitle("Device-authenticated local encryption key")
                    .setNegativeButton("Cancel", a.getMainExecutor(), (d, n) -> {}).build();
            // The signal is kept in a local because the field is cleared by the callbacks and by
            // lock(), which cancels the prompt through it.
            CancellationSignal signal = biometric;
            BiometricPrompt.CryptoObject object = new BiometricPrompt.CryptoObject(holder.cipher);
            prompt.authenticate(object, signal, a.getMainExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override public void onAuthenticationError(int code, CharSequence m) {
                            biometric = null; toast("Biometric cancelled/unavailable. Use PIN.");
                        }
                        @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                            biometric = null;
                            // The authorized cipher is used on the worker thread; the epoch check
                            // fails if the store changed while the prompt was open.
                            run(() -> {
                                if (epoch != store.epoch) throw new IOException("Authentication expired");
                                if (enable) store.enableBio(result.getCryptoObject().getCipher());
                                else store.unlockBio(result.getCryptoObject().getCipher(), epoch);
                                uiPost(() -> { if (store.unlocked() && foreground()) afterAuthenticated(); });
                            }, "Biometric unlock failed; use PIN");
                        }
                    });
        } catch (Exception e) { toast("Biometric key unavailable. Use PIN; data kept."); }
    }

    void resumed() {
        // A parked action runs once: it is cleared before posting, and uiPost still drops it if
        // the screen is not in normal foreground use.
        if (resumeAction != null) {
            Runnable r = resumeAction; resumeAction = null; uiPost(r);
        }
    }

    boolean result(int request, int result, Intent data) {
        // Returns false for codes not pending here so the activity can handle them itself.
        if (request != pendingRequest || (request != IMPORT && request != EXPORT && request != PHONE)) return false;
        pendingRequest = 0;
        // Any non-OK result discards that request's parked state and the phone and afterUnlock
        // markers.
        if (result != Activity.RESULT_OK) {
            if (request == IMPORT) { importUri = null; pendingParent = ""; }
            if (request == EXPORT) { exportUri = null; pendingExportId = null; }
            phoneEnable = false;
            afterUnlock = null;
            return true;
        }
        if (request == PHONE) {
            boolean enable = phoneEnable;
            phoneEnable = false;
            // The work is deferred to resume so it runs with the activity visible; enabling goes
            // through unlock, while a reset unlocks through phone recovery and then forces a new
            // PIN.
            resumeAction = () -> {
                if (enable) { afterUnlock = "enablephone"; open(); }
                else run(() -> {
                    if (rate.remaining() > 0) throw new IOException("Retry delay active");
                    try { store.unlockPhoneRecovery(); rate.success(); }
                    catch (Exception e) { failClosed(); rate.failed(); throw e; }
                    uiPost(() -> { if (store.unlocked() && foreground()) { dismissAll(); newPin(false); } });
                }, "Phone recovery failed; data kept");
            };
            if (foreground()) resumed();
            return true;
        }
        // A missing or disallowed URI discards the parked import or export.
        if (data == null || !a.safeDocumentUri(data.getData())) {
            if (request == IMPORT) importUri = null; else { exportUri = null; pendingExportId = null; }
            toast("No allowed document selected");
            return true;
        }
        if (request == IMPORT) importUri = data.getData();
        else exportUri = data.getData();
        // Import or export resumes through open(), which shows the listing or asks for unlock
        // first, then afterAuthenticated picks up the URI.
        resumeAction = () -> open();
        if (foreground()) resumed();
        return true;
    }

    void migrate(char[] pin) {
        run(() -> {
            // Migration checks the same legacy hash and shares the retry delay before copying old
            // notes.
            if (rate.remaining() > 0) throw new IOException("Retry delay active");
            String s = new String(pin);
            Arrays.fill(pin, '\0');
            String h = a.sp.getString("vPinH", "");
            String c = a.t19().hash(s, Base64.decode(a.sp.getString("vPinS", ""), Base64.DEFAULT));
            if (!MessageDigest.isEqual(h.getBytes("UTF-8"), c.getBytes("UTF-8"))) {
                rate.failed();
                throw new IOException("Wrong old PIN");
            }
            rate.success();
            // Legacy notes are decrypted and added to the current store; the legacy data itself is
            // not changed here.
            store.migrateLegacy(a.arr("vaultN"), store::legacyDecrypt);
            uiPost(() -> { if (store.unlocked()) toast("Old notes copied and authenticated. Old encrypted notes/PIN remain untouched."); });
            refresh();
        }, "Migration stopped; old ciphertext preserved; retry resumes by source fingerprint");
    }

    void erase() {
        name("Type ERASE VAULT to destroy Vault2", "", "Erase Vault", typed -> {
            // Only the exact, case-sensitive phrase starts the erase.
            if (!"ERASE VAULT".equals(typed)) {
                toast("Erase cancelled"); return;
            }
            // The Vault is locked and pending work dropped before files are deleted.
            manualLock();
            worker.execute(() -> {
                File marker = new File(store.dir, "erase.pending");
                boolean ok = false;
                try {
                    // The marker blocks setup until every Vault file is gone.
                    try (FileOutputStream stream = new FileOutputStream(marker)) {
                        stream.write(1);
                        // The marker is synced to disk before deletion starts, so open() still
                        // sees it after a crash mid-erase.
                        stream.getFD().sync();
                    }
                    File[] files = store.dir.listFiles();
                    if (files == null) throw new IOException("Vault directory unavailable");
                    for (File f : files) {
                        // Any entry that is not a file, or a file that cannot be deleted, aborts
                        // the erase with the marker still in place.
                        if (!f.equals(marker) && (!f.isFile() || !f.delete())) throw new IOException("Could not erase all files");
                    }
                    // Success requires the marker itself to be removed last.
                    ok = marker.delete();
                } catch (Exception ignored) {}
                boolean finalOk = ok;
                // Posted from a raw worker task without a task epoch, so uiPost checks against the
                // current epoch.
                uiPost(() -> toast(finalOk ? "Vault2 erased. Old legacy notes remain separate."
                        : "Erase incomplete. Setup stays blocked; retry Erase from Forgot PIN."));
            });
        });
    }

    /**
     * Wraps the cipher produced by the store before it is passed to the prompt's CryptoObject.
     */
    static final class CipherHolder {
        final Cipher cipher;

        CipherHolder(Cipher cipher) {
            this.cipher = cipher;
        }
    }
}
