package com.privonex.ucturbo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.time.Duration;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

/** RABEX Vault and the password manager, driven through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class VaultPasswordsTest extends ScreenDriver {

    // ---- jobs ----

    @Test public void vaultPinNoteFileLockRecoveryAndWrongPin() throws Exception {
        MainActivity a = start();
        byte[] file = "report body 42".getBytes("UTF-8");
        a.showTools(); click("RABEX Vault");
        pin("123456"); pin("123456");
        until("recovery key", () -> screen().contains("Offline recovery key - shown once"));
        Matcher m = Pattern.compile("([0-9A-F]{8}-){7}[0-9A-F]{8}").matcher(screen());
        assertTrue(m.find());
        String recovery = m.group();
        click("I saved it"); click("Not now");
        click("Add private note");
        EditText[] note = fields();
        note[0].setText("Groceries"); note[1].setText("milk, eggs");
        click("Save");
        until("note listed", () -> screen().contains("Groceries"));
        // Import: the picker pauses the app, which locks the Vault; the import finishes after the PIN.
        click("Import file");
        Uri picked = Uri.parse("content://t1112.picker/report.bin");
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(file));
        picked(RabexVaultUi.IMPORT, picked);
        click("Unlock with PIN"); pin("123456");
        until("file imported", () -> screen().contains("Imported file"));
        click("Lock now");
        RabexVaultStore store = a.tools19.vault.store;
        assertFalse(store.unlocked());
        // A wrong PIN is refused and counted.
        a.showTools(); click("RABEX Vault"); click("Unlock with PIN"); pin("000000");
        until("refusal", () -> toasts.contains("Authentication failed or data unavailable; encrypted data kept."));
        assertFalse(store.unlocked());
        assertEquals(1, new RabexVaultRate(store.dir).failures);
        // The recovery key, typed as shown, unlocks and asks for a new PIN.
        a.showTools(); click("RABEX Vault"); click("Forgot PIN?"); click("Use offline recovery key");
        fields()[0].setText(recovery); click("Unlock");
        until("new PIN", () -> screen().contains("New Vault PIN"));
        pin("654321"); pin("654321");
        until("vault page", () -> screen().contains("Lock now"));
        assertEquals(0, new RabexVaultRate(store.dir).failures);
        click("Groceries"); click("Preview securely");
        until("note preview", () -> screen().contains("milk, eggs"));
        click("Close");
        // The file comes back through a cleartext export, after unlocking with the new PIN.
        click("Imported file"); click("Export cleartext copy"); click("Choose destination");
        Uri target = Uri.parse("content://t1112.picker/back.bin");
        ByteArrayOutputStream back = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(target, back);
        picked(RabexVaultUi.EXPORT, target);
        click("Unlock with PIN"); pin("654321");
        until("exported", () -> back.size() == file.length);
        assertArrayEquals(file, back.toByteArray());
    }

    @Test public void loginExportedAsCsvImportsIntoAnEmptyVault() throws Exception {
        MainActivity a = start();
        shadowOf(a.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        Security.addProvider(new DeviceKeys());
        a.showTools(); click("Passwords"); click("Unlock"); authenticate();
        until("vault page", () -> screen().contains("0 saved logins"));
        click("Add login");
        EditText[] f = fields();
        f[0].setText("https://Accounts.example.com/login"); f[1].setText("alice"); f[2].setText("s3cret,\"pw\""); f[3].setText("work");
        click("Save");
        until("login listed", () -> screen().contains("1 saved logins"));
        click("Export CSV"); click("Choose location"); authenticate();
        Uri csv = Uri.parse("content://t1112.picker/rabex-passwords.csv");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        shadowOf(a.getContentResolver()).registerOutputStream(csv, out);
        picked(LoginManager.EXPORT, csv);
        authenticate();
        until("exported", () -> toasts.toString().contains("CSV exported"));
        String text = out.toString("UTF-8");
        assertTrue(text, text.contains("\"alice\",\"s3cret,\"\"pw\"\"\""));
        // Reset to an empty vault, then import the file.
        a.showTools(); click("Passwords"); click("Reset vault"); authenticate();
        click("Continue"); click("Delete vault");
        until("reset", () -> toasts.toString().contains("Password vault reset"));
        a.showTools(); click("Passwords"); click("Unlock"); authenticate();
        until("empty vault", () -> screen().contains("0 saved logins"));
        click("Chrome CSV import");
        shadowOf(a.getContentResolver()).registerInputStreamSupplier(csv, () -> new ByteArrayInputStream(out.toByteArray()));
        picked(LoginManager.IMPORT, csv);
        authenticate();
        until("import offer", () -> screen().contains("1 valid HTTPS rows; 0 skipped"));
        click("Import");
        until("imported", () -> screen().contains("1 saved logins"));
        JSONObject row = a.logins().vault.records().getJSONObject(0);
        assertEquals("https://accounts.example.com", row.getString("origin"));
        assertEquals("alice", row.getString("username"));
        assertEquals("s3cret,\"pw\"", row.getString("password"));
        assertEquals("work", row.getString("note"));
    }

    // ---- rules ----

    @Test public void vaultStoreRefusalsAndLimits() throws Exception {
        MainActivity a = start();
        RabexVaultUi ui = new RabexVaultUi(a);
        RabexVaultStore s = ui.store;
        s.create("123456".toCharArray());
        s.add("Docs", "", "", new ByteArrayInputStream(new byte[0]), true);
        String docs = id(s, "Docs");
        s.add("Sub", "", docs, new ByteArrayInputStream(new byte[0]), true);
        String sub = id(s, "Sub");
        // Refusals whose message the Vault shows as is (RabexVaultUi.safe lets exactly these through).
        refused(ui, "Name must be 1-180 characters", true, () -> s.add(" ", "text/plain", "", new ByteArrayInputStream(new byte[1]), false));
        refused(ui, "Name must be 1-180 characters", true, () -> s.renameMove(docs, new String(new char[181]).replace('\0', 'x'), ""));
        refused(ui, "Invalid name", true, () -> s.add("a\u0007b", "text/plain", "", new ByteArrayInputStream(new byte[1]), false));
        refused(ui, "Folder is not empty. Move or delete its entries first.", true, () -> s.remove(docs));
        refused(ui, RabexVaultStore.HEX, true, () -> s.recover("12-34".toCharArray()));
        refused(ui, RabexVaultStore.HEX, true, () -> s.recover(new String(new char[65]).replace('\0', 'a').toCharArray()));
        // Other refusals show the generic line.
        refused(ui, "Folder cannot move into itself", false, () -> s.renameMove(docs, "Docs", sub));
        refused(ui, "Folder unavailable", false, () -> s.add("x", "text/plain", "missing", new ByteArrayInputStream(new byte[1]), false));
        refused(ui, "Vault already exists", false, () -> s.create("111111".toCharArray()));
        assertEquals(2, s.snapshot().length());
        // Limits: 500 entries, 512 MB in all.
        JSONArray many = new JSONArray();
        for (int i = 0; i < RabexVaultStore.MAX_ENTRIES; i++) many.put(new JSONObject().put("id", "e" + i).put("parent", "").put("size", 1));
        refused(ui, "Vault limit500 entries", true, () -> RabexVaultStore.room(new JSONObject().put("entries", many), ""));
        JSONObject full = new JSONObject().put("entries", new JSONArray().put(new JSONObject().put("id", "big").put("parent", "").put("size", RabexVaultStore.CAPACITY - 10)));
        assertEquals(10, RabexVaultStore.room(full, ""));
        refused(ui, "Vault capacity512MB", true, () -> RabexVaultStore.limit(new ByteArrayInputStream(new byte[11]), 10).read(new byte[11], 0, 11));
        // Locked: nothing reads; a wrong PIN does not unlock.
        s.lock();
        refused(ui, "Vault locked", false, s::snapshot);
        try { s.unlock("654321".toCharArray()); fail(); } catch (Exception e) { assertEquals(ui.safe(e), ui.safe(new Exception())); }
        assertFalse(s.unlocked());
        s.unlock("123456".toCharArray());
        assertEquals(2, s.snapshot().length());
    }

    @Test public void loginCsvParseKeepsValidHttpsRowsOnly() throws Exception {
        LoginCsv.Result r = LoginCsv.parse(new StringReader("\uFEFFName,URL,Username,Password,Note\r\n"
                + "a,https://Site.example:443/x,bob,\"p,w\"\"1\",\"two\nlines\"\r\n"
                + "b,http://plain.example/,bob,pw,\n"
                + "c,https://site.example/,bob,,\n"
                + "d,https://site.example/,bob\n"
                + "\n"
                + "e,https://other.example:8443/,,pw2,"));
        assertEquals(2, r.rows.size());
        assertEquals(3, r.skipped);
        LoginCsv.Row first = r.rows.get(0);
        assertEquals("https://site.example", first.origin);
        assertEquals("p,w\"1", first.password);
        assertEquals("two\nlines", first.note);
        assertEquals("https://other.example:8443", r.rows.get(1).origin);
        for (String[] bad : new String[][]{
                {"url,username\nhttps://a.example,b", "CSV needs url, username and password columns"},
                {"url,URL,username,password\n", "Duplicate CSV header"},
                {"url,username,password\n\"https://a.example,b,c", "Unclosed CSV quote"},
                {"url,username,password\n\"https://a.example\"x,b,c", "Invalid text after quote"},
                {"", "CSV is empty"}}) {
            try { LoginCsv.parse(new StringReader(bad[0])); fail(bad[1]); } catch (IOException e) { assertEquals(bad[1], e.getMessage()); }
        }
    }

    // ---- helpers ----

    interface Step { void run() throws Exception; }

    static void refused(RabexVaultUi ui, String message, boolean shown, Step step) {
        try { step.run(); fail("not refused: " + message); }
        catch (Exception e) {
            assertEquals(message, e.getMessage());
            assertEquals(message, shown, message.equals(ui.safe(e)));
        }
    }

    static String id(RabexVaultStore s, String name) throws Exception {
        JSONArray all = s.snapshot();
        for (int i = 0; i < all.length(); i++) if (name.equals(all.getJSONObject(i).getString("name"))) return all.getJSONObject(i).getString("id");
        throw new AssertionError(name);
    }

    /** Robolectric has no AndroidKeyStore: this test stand-in keeps the device keys in memory. */
    public static final class DeviceKeys extends Provider {
        static final Map<String, Key> keys = new HashMap<>();
        public DeviceKeys() {
            super("AndroidKeyStore", "1", "test device keys");
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }
        public static final class Generator extends KeyGeneratorSpi {
            String alias;
            @Override protected void engineInit(SecureRandom r) {}
            @Override protected void engineInit(int size, SecureRandom r) {}
            @Override protected void engineInit(AlgorithmParameterSpec p, SecureRandom r) { alias = ((KeyGenParameterSpec) p).getKeystoreAlias(); }
            @Override protected SecretKey engineGenerateKey() {
                byte[] k = new byte[32]; new SecureRandom().nextBytes(k);
                SecretKey key = new SecretKeySpec(k, "AES"); keys.put(alias, key); return key;
            }
        }
        public static final class Store extends KeyStoreSpi {
            @Override public Key engineGetKey(String alias, char[] p) { return keys.get(alias); }
            @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
            @Override public Certificate engineGetCertificate(String alias) { return null; }
            @Override public Date engineGetCreationDate(String alias) { return null; }
            @Override public void engineSetKeyEntry(String alias, Key key, char[] p, Certificate[] c) { keys.put(alias, key); }
            @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] c) { throw new UnsupportedOperationException(); }
            @Override public void engineSetCertificateEntry(String alias, Certificate c) { throw new UnsupportedOperationException(); }
            @Override public void engineDeleteEntry(String alias) { keys.remove(alias); }
            @Override public Enumeration<String> engineAliases() { return Collections.enumeration(keys.keySet()); }
            @Override public boolean engineContainsAlias(String alias) { return keys.containsKey(alias); }
            @Override public int engineSize() { return keys.size(); }
            @Override public boolean engineIsKeyEntry(String alias) { return keys.containsKey(alias); }
            @Override public boolean engineIsCertificateEntry(String alias) { return false; }
            @Override public String engineGetCertificateAlias(Certificate c) { return null; }
            @Override public void engineStore(OutputStream out, char[] p) {}
            @Override public void engineLoad(InputStream in, char[] p) {}
        }
    }

    @After public void dropDeviceKeys() { Security.removeProvider("AndroidKeyStore"); DeviceKeys.keys.clear(); }

    static ActivityController<MainActivity> ctrl;

    static MainActivity start() {
        RuntimeEnvironment.getApplication().getSharedPreferences("uct", 0).edit().putBoolean("onboarded", true).putBoolean("welcomed", true).commit();
        toasts.clear();
        ctrl = Robolectric.buildActivity(MainActivity.class).setup();
        act = ctrl.get();
        idle();
        return act;
    }

    /** A picker the app started returns while the app is paused, as on a device. */
    static void picked(int request, Uri uri) {
        ShadowActivity.IntentForResult[] r = {null};
        until("picker " + request, () -> (r[0] = shadowOf(act).getNextStartedActivityForResult()) != null);
        assertEquals(request, r[0].requestCode);
        ctrl.pause();
        shadowOf(act).receiveResult(r[0].intent, Activity.RESULT_OK, new Intent().setData(uri));
        ctrl.resume();
        idle();
    }

    /** The phone's fingerprint / screen-lock prompt succeeds. */
    static void authenticate() {
        until("device prompt", () -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
    }

    static void pin(String digits) {
        until("PIN prompt", () -> !dialogs().isEmpty() && fields().length == 1);
        fields()[0].setText(digits);
        click("Continue");
    }

}
