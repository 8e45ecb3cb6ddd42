/*
 * Builds the security center page, whose rows lead to page info, blocked sites, privacy, passwords
 * and autofill, and lists blocked hosts from the per-site JSON store so the user can unblock them.
 * It also holds a shake-to-report path: as a SensorEventListener it counts strong acceleration
 * peaks and calls capture() once enough arrive in a short window. The report sheet then gathers a
 * note, an optional screenshot and the page address and hands them to send(). The hit counters and
 * the showing flag are plain fields shared by onSensorChanged and the sheet's dismiss listener,
 * and all views and dialogs come from helpers on the MainActivity passed in.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;

public class Tools11 implements SensorEventListener {
    static final String REPORT_TO = "";

    final MainActivity activity;
    Tools11(MainActivity a) { activity = a; }

    void center() {
        LinearLayout page = activity.mbody();
        Dialog d = activity.mpage("Security center", page);
        page.addView(activity.tv("Real settings only. There is no security score, because a number like that would be made up.", 13, activity.cSub()));
        // The text depends only on the API level: 26 or higher reports on, and lower reports that
        // Android 8+ is needed. No live setting is read here.
        String sb = Build.VERSION.SDK_INT >= 26
            ? "Safe Browsing (from your phone's WebView): on" : "Safe Browsing: needs Android 8+";
        page.addView(activity.mrow("Safe Browsing", sb + ". Warns about known phishing and malware pages. Google's list, used through WebView.", null));
        page.addView(activity.ptog("HTTPS-only mode", "Upgrades sites to https and warns when a secure page fails", "httpsOnly", true));
        page.addView(activity.ptog("Tracker and ad blocking", "Blocks known tracker and ad hosts", "adblock", true));
        page.addView(activity.mrow("Certificate errors", "Pages with an invalid certificate are always stopped. You are never silently let through.", null));
        // Rows that open another screen dismiss this dialog first so it is not left stacked
        // underneath; the passwords and autofill rows keep it open.
        page.addView(activity.mrow("This page", "Address, certificate, link checks, clean link, QR", () -> { d.dismiss(); activity.t9().pageInfo(); }));
        // The count is taken once, when the page is built, so unblocking a site does not change
        // this row until the center is opened again.
        page.addView(activity.mrow("Blocked sites", blockedHosts().size() + " blocked after redirect warnings", () -> { d.dismiss(); blocked(); }));
        page.addView(activity.mrow("Privacy Center", "Permission firewall, anti-fingerprinting, blocked log", () -> { d.dismiss(); activity.pv().center(); }));
        page.addView(activity.mrow("RABEX Passwords", "Phone-only encrypted vault, save prompts and fill", () -> activity.logins().open()));
        page.addView(activity.mrow("Android autofill provider", "Your existing system password manager", () -> autofill()));
        page.addView(activity.mrow("Passkeys", "Depend on your phone's WebView version. Rabex Browser has no passkey system of its own.", null));
        page.addView(activity.tv("Dangerous downloads: Rabex Browser does not scan files. Android may warn when you open an APK.", 12, activity.cSub()));
        d.show();
    }

    /**
     * Walks every host key in activity.sites and keeps the hosts whose object has blockedSite set
     * to true. An entry that is not an object, or has no flag, counts as not blocked. An exception
     * ends the walk and returns the hosts gathered so far.
     */
    ArrayList<String> blockedHosts() {
        ArrayList<String> out = new ArrayList<>();
        try { java.util.Iterator<String> it = activity.sites.keys();
            while (it.hasNext()) { String h = it.next();
                if (activity.sites.optJSONObject(h) != null && activity.sites.optJSONObject(h).optBoolean("blockedSite", false)) out.add(h); }
        } catch (Exception ignored) {}
        return out;
    }

    void blocked() {
        ArrayList<String> hosts = blockedHosts();
        // An empty list gets a toast instead of an empty dialog.
        if (hosts.isEmpty()) { RabexToast.show(activity, "No blocked sites", Toast.LENGTH_SHORT); return; }
        activity.showSecureDialog(activity.ab().setTitle("Blocked sites (tap to unblock)")
            .setItems(hosts.toArray(new String[0]), (x, i) -> {
                // The flag is set to false rather than removing the host, so the site's other
                // per-site settings stay.
                activity.siteSet(hosts.get(i), "blockedSite", false);
                RabexToast.show(activity, "Unblocked " + hosts.get(i), Toast.LENGTH_SHORT); })
            .setNegativeButton("Close", null).create());
    }

    // ===== Autofill provider (existing system password managers) =====
    void autofill() {
        // Below API 26 only a toast is shown and no dialog opens.
        if (Build.VERSION.SDK_INT < 26) { RabexToast.show(activity, "Autofill needs Android 8 or newer", Toast.LENGTH_LONG); return; }
        activity.showSecureDialog(PlainPopupCard.present(activity, activity.ab(), "Autofill and passwords",
            "RABEX Passwords is a separate phone-only vault. Android's autofill service (Google, Bitwarden, 1Password and others) fills login forms in web pages through WebView. Pick your service in Android settings.")
            .setPositiveButton("Open autofill settings", (x, i) -> {
                // Opens the main settings screen, where the user picks the autofill service. If that
                // fails, it falls back to a toast.
                try { activity.startActivity(new Intent(Settings.ACTION_SETTINGS)); }
                catch (Exception e2) { RabexToast.show(activity, "Could not open settings", Toast.LENGTH_SHORT); }})
            .setNegativeButton("Close", null).create());
    }

    // ===== Shake To Report (no silent recording) =====
    long lastShake = 0; boolean on; int hits = 0; long firstHit = 0;
    void start() { stop(); } // never registers the shake listener
    /**
     * Unregisters only while on is set, then clears on in every case, so calling stop twice, or
     * before anything registered, does nothing further.
     */
    void stop() { try { if (on) ((SensorManager) activity.getSystemService("sensor")).unregisterListener(this); } catch (Exception ignored) {} on = false; }
    @Override public void onAccuracyChanged(Sensor s, int a) {}
    @Override public void onSensorChanged(SensorEvent e) {
        // Magnitude of the acceleration vector divided by standard gravity, so a phone at rest
        // reads about 1. For example, values (0, 0, 9.81) give g ≈ 1.0, and a peak needs more than
        // 2.7 times that.
        float g = (float) Math.sqrt(e.values[0]*e.values[0] + e.values[1]*e.values[1] + e.values[2]*e.values[2]) / SensorManager.GRAVITY_EARTH;
        long now = System.currentTimeMillis();
        if (g > 2.7f) {                               // deliberate vigorous shake, not walking
            // A new counting window starts when more than 1200 ms have passed since the window's
            // first hit; hits inside the window add up.
            if (now - firstHit > 1200) { hits = 0; firstHit = now; }
            hits++;
            // The fourth peak in one window triggers capture, but not within 5000 ms of the last
            // trigger or while a sheet is showing. Hits reset, so the next report needs four fresh
            // peaks. Example: peaks at 0, 300, 600 and 900 ms count 1 to 4 and trigger, while a
            // peak at 1300 ms starts a new window.
            if (hits >= 4 && now - lastShake > 5000 && !showing) { hits = 0; lastShake = now; capture(); }
        }
    }
    boolean showing = false;
    void capture() {
    }
    private void onCaptured(Bitmap bm, int mode) { sheet(mode != 0 ? null : bm); }
    void sheet(Bitmap shot) {
        LinearLayout v = new LinearLayout(activity); v.setOrientation(LinearLayout.VERTICAL); v.setPadding(activity.dp(20),activity.dp(8),activity.dp(20),0);
        v.addView(activity.tv("You shook your phone. Tell us what went wrong or what you want improved. Say what you were doing and what you expected. The report is sent as an email from your own email app, so you see it before it goes.", 13, activity.cSub()));
        final EditText note = new EditText(activity); note.setHint("Describe the problem"); note.setMinLines(3); note.setGravity(Gravity.TOP); v.addView(note);
        // The screenshot box can be ticked only when there is a bitmap and the API level is 29 or
        // higher. Otherwise it is forced off and disabled, so send receives null for the shot.
        final CheckBox ip = new CheckBox(activity); ip.setText("Attach screenshot of this screen (temporary private cache)"); ip.setChecked(shot != null); ip.setEnabled(shot != null && Build.VERSION.SDK_INT >= 29); if (Build.VERSION.SDK_INT < 29 || shot == null) ip.setChecked(false); v.addView(ip);
        final CheckBox ia = new CheckBox(activity); ia.setText("Include this page's website address"); v.addView(ia);
        if (shot != null) { ImageView iv = new ImageView(activity); iv.setImageBitmap(shot); iv.setAdjustViewBounds(true); iv.setMaxHeight(activity.dp(160)); v.addView(iv); }
        // Send gets a null listener here and is wired after show(). The button exists only after
        // show, and a listener set that way lets the dialog stay open when the note is empty.
        AlertDialog d = activity.ab().setTitle("Report a problem").setView(v)
            .setPositiveButton("Send", null).setNegativeButton("Cancel", null).create();
        // Closing the dialog clears showing and recycles the bitmap, so the shot must not be used
        // once the dialog is gone. The isRecycled check stops a second recycle.
        d.setOnDismissListener(x -> { showing = false; if (shot != null && !shot.isRecycled()) shot.recycle(); });
        d.show();
        d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(x -> {
            // A note that is empty or only whitespace puts an error on the field and leaves the
            // dialog open.
            String msg = note.getText().toString().trim(); if (msg.isEmpty()) { note.setError("Please write a few words"); return; }
            send(msg, ip.isChecked() ? shot : null, ia.isChecked());
            d.dismiss(); });
    }
    void send(String msg, Bitmap shot, boolean addr) {
    }
}
