package com.privonex.ucturbo;

import android.app.Dialog;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** RABEX Vault entry point, the old Vault PIN hash and the Security Guardian page. */
public class Tools19 {
    final MainActivity a;
    /** Created on first open and kept, so results and lifecycle calls can be forwarded to it. */
    RabexVaultUi vault;

    Tools19(MainActivity a) { this.a = a; }

    void openVault() {
        if (vault == null) vault = new RabexVaultUi(a);
        vault.open();
    }

    /** Old Vault PIN hash (vPinH): Base64 of SHA-256 over the salt (vPinS) followed by the PIN's UTF-8 bytes. */
    String hash(String pin, byte[] salt) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        md.update(salt);
        return Base64.encodeToString(md.digest(pin.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
    }

    /**
     * Numeric PIN prompt in a secure window. The digits reach next as a char array and the field
     * is cleared; next owns the array and must wipe it.
     */
    void askPin(String title, RabexVaultUi.PinAction next) {
        EditText e = new EditText(a);
        e.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});
        e.setLongClickable(false);
        Dialog d = a.ab().setTitle(title).setView(e).setPositiveButton("Continue", (i, w) -> {
            char[] pin = new char[e.length()];
            e.getText().getChars(0, e.length(), pin, 0);
            e.getText().clear();
            next.run(pin);
        }).setNegativeButton("Cancel", null).create();
        d.setOnDismissListener(x -> e.getText().clear());
        RabexVaultUi.secureWindow(d.getWindow());
        d.show();
    }

    // ===== SECURITY GUARDIAN — observed findings only, no score =====================

    static final String RISKY = "apk|xapk|apks|exe|msi|bat|cmd|scr|vbs|js|jar|ps1|sh";

    static String riskyType(String name) {
        String n = name == null ? "" : name.toLowerCase(Locale.ROOT);
        String ext = n.contains(".") ? n.substring(n.lastIndexOf('.') + 1) : "";
        return ext.matches(RISKY) ? ext : "";
    }

    void guardian() {
        MainActivity.Tab t = a.tabs.isEmpty() ? null : a.tab();
        String u = t == null ? null : t.wv != null && t.wv.getUrl() != null ? t.wv.getUrl() : t.url;
        String host = u == null ? "" : a.hostOf(u);
        LinearLayout b = a.mbody();
        Dialog d = a.mpage("Security Guardian", b);
        b.addView(a.tv("Real findings for this page and your downloads. No score: a finding is something observed, not proof of harm.", 13, a.cSub()));
        // Each world sees only its own downloads. A risky file fetched from this page's site
        // counts as an observed risk for the page.
        boolean fromPage = false;
        LinearLayout files = new LinearLayout(a);
        files.setOrientation(LinearLayout.VERTICAL);
        for (DlCore.Item i : DlEngine.get(a).all()) {
            String ext = riskyType(i.name);
            if (i.priv != a.privateWorldActive || ext.isEmpty()) continue;
            String from = i.pageUrl == null || i.pageUrl.isEmpty() ? i.url : i.pageUrl;
            if (!host.isEmpty() && from != null && host.equals(a.hostOf(from))) fromPage = true;
            files.addView(a.mrow(i.name, "Risky file type ." + ext + " · Why am I seeing this?", () -> why(i.name,
                    "The file name ends in ." + ext + ", a type that installs an app or runs code. Rabex Browser does not scan files. "
                    + "Open it only if you trust where it came from"
                    + (from == null || from.isEmpty() ? "." : ": " + PlainPopupCard.shortValue(from, 120) + "."))));
        }
        b.addView(a.msec("This page"));
        boolean https = u != null && u.startsWith("https://");
        boolean cert = t != null && t.wv != null && t.wv.getCertificate() != null;
        // A stopped certificate error leaves no record on the tab, so it is never claimed here.
        b.addView(a.mrow(GuardianSignals.status(u, https && cert, t != null && t.pageCompleted, false, fromPage),
                u == null ? "No page open" : PlainPopupCard.shortValue(u, 100), null));
        for (String r : GuardianSignals.reasons(u)) {
            b.addView(a.mrow(r, "Why am I seeing this?", () -> why(r,
                    "Found by a fixed rule about this page's address"
                    + (u == null ? "." : ": " + PlainPopupCard.shortValue(u, 160) + ".")
                    + " It is shown because it was observed, not because the site is known to be harmful.")));
        }
        b.addView(a.msec("Downloads"));
        if (files.getChildCount() == 0) b.addView(a.tv("No downloads with risky file types.", 13, a.cSub()));
        else b.addView(files);
        d.show();
    }

    void why(String finding, String explanation) {
        PlainPopupCard.present(a, a.ab(), finding, explanation).setPositiveButton("OK", null).show();
    }
}
