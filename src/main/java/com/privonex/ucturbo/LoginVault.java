package com.privonex.ucturbo;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

final class LoginVault {
    static final String ALIAS = "rabex-login-wrap-v1";
    static final int MAX = 8 * 1024 * 1024;
    final Context context;
    final AtomicFile file;
    byte[] sessionKey; byte[] wrapped; JSONObject payload; boolean unlocked;

    LoginVault(Context context) {
        this.context = context;
        file = new AtomicFile(new File(context.getNoBackupFilesDir(), "rabex-login-v1.enc"));
    }

    void prepareKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        if (store.containsAlias(ALIAS)) return;
        if (exists()) throw new GeneralSecurityException("Vault key is unavailable");
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(ALIAS,
            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true);
        if (Build.VERSION.SDK_INT >= 30) b.setUserAuthenticationParameters(15,
            KeyProperties.AUTH_BIOMETRIC_STRONG | KeyProperties.AUTH_DEVICE_CREDENTIAL);
        else b.setUserAuthenticationValidityDurationSeconds(15);
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        g.init(b.build()); g.generateKey();
    }

    SecretKey wrappingKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null); return (SecretKey) store.getKey(ALIAS, null);
    }

    // Wrapped session key layout: 12-byte nonce followed by the GCM ciphertext and tag.
    byte[] wrap(boolean wrap, byte[] input) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKey key = wrappingKey(); if (key == null) throw new GeneralSecurityException("Vault key is unavailable");
        if (wrap) {
            cipher.init(Cipher.ENCRYPT_MODE, key); cipher.updateAAD(LoginCipher.AAD);
            byte[] ciphertext = cipher.doFinal(input); byte[] nonce = cipher.getIV();
            if (nonce.length != 12) throw new GeneralSecurityException("Unsupported nonce");
            byte[] blob = new byte[nonce.length + ciphertext.length];
            System.arraycopy(nonce, 0, blob, 0, nonce.length);
            System.arraycopy(ciphertext, 0, blob, nonce.length, ciphertext.length); return blob;
        }
        if (input.length != 60) throw new GeneralSecurityException("Invalid wrapped key");
        cipher.init(Cipher.DECRYPT_MODE, key,
            new GCMParameterSpec(128, java.util.Arrays.copyOf(input, 12)));
        cipher.updateAAD(LoginCipher.AAD);
        return cipher.doFinal(input, 12, input.length - 12);
    }

    boolean exists() { return file.getBaseFile().exists()
        || new File(file.getBaseFile().getPath() + ".bak").exists(); }

    synchronized void unlock() throws Exception {
        lock();
        if (exists()) {
            byte[] blob;
            try (InputStream in = file.openRead()) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096]; int n;
                while ((n = in.read(buffer)) != -1) {
                    if (output.size() + n > MAX) throw new IOException("Vault is too large");
                    output.write(buffer, 0, n);
                }
                blob = output.toByteArray();
            }
            if (blob.length < 93) throw new GeneralSecurityException("Invalid vault");
            wrapped = java.util.Arrays.copyOf(blob, 60); sessionKey = wrap(false, wrapped);
            byte[] plain = LoginCipher.decrypt(sessionKey,
                java.util.Arrays.copyOfRange(blob, 60, blob.length));
            try { payload = new JSONObject(new String(plain, "UTF-8"));
                if (payload.getInt("schema") != 1
                    || payload.getJSONArray("records").length() > LoginCsv.MAX_ROWS)
                    throw new GeneralSecurityException("Unsupported vault"); }
            finally { java.util.Arrays.fill(plain, (byte) 0); }
        } else {
            sessionKey = new byte[32]; new SecureRandom().nextBytes(sessionKey);
            wrapped = wrap(true, sessionKey); payload = new JSONObject();
            payload.put("schema", 1).put("records", new JSONArray()).put("never", new JSONArray()); write(payload);
        }
        unlocked = true;
    }

    synchronized void adopt(LoginVault prepared) throws Exception {
        if (!prepared.unlocked || prepared.sessionKey == null)
            throw new GeneralSecurityException("Unlock expired");
        lock(); sessionKey = prepared.sessionKey; payload = prepared.payload;
        wrapped = prepared.wrapped; unlocked = true;
        prepared.sessionKey = null; prepared.payload = null; prepared.wrapped = null;
        prepared.unlocked = false;
    }

    synchronized void lock() {
        unlocked = false; if (sessionKey != null) java.util.Arrays.fill(sessionKey, (byte) 0);
        sessionKey = null; payload = null; wrapped = null;
    }

    synchronized JSONArray metadata() throws Exception {
        require(); JSONArray result = new JSONArray(), records = payload.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) { JSONObject row = records.getJSONObject(i);
            result.put(new JSONObject().put("id", row.optString("id"))
                .put("origin", row.optString("origin")).put("username", row.optString("username"))
                .put("url", row.optString("url", row.optString("origin")))
                .put("note", row.optString("note"))); } return result;
    }

    synchronized int reusedCount() throws Exception {
        require(); JSONArray records = payload.getJSONArray("records");
        Map<String, Integer> counts = new HashMap<>();
        for (int i = 0; i < records.length(); i++) { String password = records.getJSONObject(i).optString("password");
            counts.put(password, 1 + (counts.containsKey(password) ? counts.get(password) : 0)); }
        int reused = 0; for (int count : counts.values()) if (count > 1) reused += count;
        counts.clear(); return reused;
    }

    synchronized void reset() throws Exception {
        lock(); KeyStore store = KeyStore.getInstance("AndroidKeyStore"); store.load(null);
        file.delete(); store.deleteEntry(ALIAS);
    }

    synchronized JSONArray records() throws Exception {
        require(); return new JSONArray(payload.getJSONArray("records").toString());
    }

    synchronized boolean never(String origin) throws Exception {
        require(); JSONArray items = payload.optJSONArray("never");
        for (int i = 0; items != null && i < items.length(); i++)
            if (origin.equals(items.optString(i))) return true;
        return false;
    }

    synchronized void neverSite(String origin) throws Exception {
        require(); JSONObject next = new JSONObject(payload.toString());
        JSONArray never = next.getJSONArray("never"); if (!never(origin)) never.put(origin);
        write(next); payload = next;
    }

    synchronized void save(String origin, String username, String password, String replaceId) throws Exception {
        require(); if (LoginOrigin.https(origin).isEmpty() || username.length() > 2048
            || password.isEmpty() || password.length() > 4096)
            throw new GeneralSecurityException("Invalid login");
        JSONObject next = new JSONObject(payload.toString()); JSONArray records = next.getJSONArray("records");
        boolean done = false;
        for (int i = 0; i < records.length(); i++) {
            JSONObject row = records.getJSONObject(i);
            if (replaceId == null || !replaceId.equals(row.optString("id"))) continue;
            if (!origin.equals(row.optString("origin"))
                || !username.equals(row.optString("username")))
                throw new GeneralSecurityException("Login mismatch");
            row.put("password", password).put("modified", System.currentTimeMillis()); done = true; break;
        }
        if (!done) {
            for (int i = 0; i < records.length(); i++) { JSONObject row = records.getJSONObject(i);
                if (origin.equals(row.optString("origin")) && username.equals(row.optString("username")))
                    throw new GeneralSecurityException("An account already exists; use Update"); }
            if (records.length() >= LoginCsv.MAX_ROWS)
                throw new IOException("Vault record limit reached");
            records.put(record(origin, username, password));
        }
        write(next); payload = next;
    }

    JSONObject record(String origin, String username, String password) throws Exception {
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("origin", origin)
            .put("username", username).put("password", password)
            .put("modified", System.currentTimeMillis());
    }

    synchronized JSONObject get(String replaceId) throws Exception {
        require(); JSONArray records = payload.getJSONArray("records");
        for (int i = 0; i < records.length(); i++)
            if (replaceId.equals(records.getJSONObject(i).optString("id")))
                return new JSONObject(records.getJSONObject(i).toString());
        throw new GeneralSecurityException("Login unavailable");
    }

    synchronized void edit(String replaceId, String url, String username, String password, String note)
            throws Exception {
        require(); String origin = LoginOrigin.https(url);
        if (origin.isEmpty() || url.length() > 4096 || username.length() > 2048
            || password.isEmpty() || password.length() > 4096 || note.length() > 4096)
            throw new GeneralSecurityException("Invalid login fields");
        JSONObject next = new JSONObject(payload.toString()); JSONArray records = next.getJSONArray("records");
        JSONObject target = null;
        for (int i = 0; i < records.length(); i++) { JSONObject row = records.getJSONObject(i);
            if (replaceId != null && replaceId.equals(row.optString("id"))) { target = row; continue; }
            if (origin.equals(row.optString("origin")) && username.equals(row.optString("username")))
                throw new GeneralSecurityException("Duplicate account"); }
        if (target == null) { if (replaceId != null) throw new GeneralSecurityException("Login unavailable");
            if (records.length() >= LoginCsv.MAX_ROWS)
                throw new GeneralSecurityException("Vault record limit reached");
            target = record(origin, username, password); records.put(target); }
        target.put("url", url).put("origin", origin).put("username", username)
            .put("password", password).put("note", note)
            .put("modified", System.currentTimeMillis());
        write(next); payload = next;
    }

    synchronized byte[] csvBytes() throws Exception {
        require();
        // Buffer that wipes its contents after use and caps the export size.
        class ClearBuffer extends java.io.ByteArrayOutputStream {
            void clear() { java.util.Arrays.fill(buf, (byte) 0); reset(); }
            @Override public synchronized void write(int b) {
                if (count >= 16 * 1024 * 1024)
                    throw new IllegalStateException("CSV export is too large");
                super.write(b);
            }
            @Override public synchronized void write(byte[] b, int off, int len) {
                if (count + len > 16 * 1024 * 1024)
                    throw new IllegalStateException("CSV export is too large");
                super.write(b, off, len);
            }
        }
        ClearBuffer output = new ClearBuffer();
        OutputStreamWriter writer = new OutputStreamWriter(output, "UTF-8");
        try { exportCsv(writer); writer.flush(); return output.toByteArray(); }
        finally { output.clear(); }
    }

    synchronized void exportCsv(Writer output) throws Exception {
        require(); output.write("name,url,username,password,note\r\n");
        JSONArray records = payload.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) {
            JSONObject row = records.getJSONObject(i);
            output.write(csv(row.optString("origin")) + ","
                + csv(row.optString("url", row.optString("origin"))) + ","
                + csv(row.optString("username")) + "," + csv(row.optString("password")) + ","
                + csv(row.optString("note")) + "\r\n");
        }
        output.flush();
    }

    static String csv(String value) { return "\"" + value.replace("\"", "\"\"") + "\""; }

    synchronized void delete(String itemId) throws Exception {
        require(); JSONObject next = new JSONObject(payload.toString()); JSONArray kept = new JSONArray();
        JSONArray records = next.getJSONArray("records");
        for (int i = 0; i < records.length(); i++) if (!itemId.equals(records.getJSONObject(i).optString("id")))
            kept.put(records.getJSONObject(i)); next.put("records", kept); write(next); payload = next;
    }

    synchronized int[] importRows(List<LoginCsv.Row> rows, boolean overwrite) throws Exception {
        require(); JSONObject next = new JSONObject(payload.toString()); JSONArray records = next.getJSONArray("records");
        Map<String, JSONObject> index = new HashMap<>();
        for (int i = 0; i < records.length(); i++) { JSONObject item = records.getJSONObject(i);
            index.put(item.optString("origin") + "\u0000" + item.optString("username"), item); }
        int added = 0, skipped = 0, conflicts = 0;
        for (LoginCsv.Row row : rows) {
            String key = row.origin + "\u0000" + row.username; JSONObject existing = index.get(key);
            if (existing != null) {
                if (row.password.equals(existing.optString("password"))) { skipped++; continue; }
                conflicts++;
                if (overwrite) { existing.put("password", row.password)
                    .put("modified", System.currentTimeMillis()); }
                continue;
            }
            if (records.length() >= LoginCsv.MAX_ROWS)
                throw new IOException("Vault record limit reached");
            JSONObject created = record(row.origin, row.username, row.password).put("url", row.url)
                .put("note", row.note);
            records.put(created); index.put(key, created); added++;
        }
        write(next); payload = next; return new int[]{added, skipped, conflicts};
    }

    void require() throws GeneralSecurityException {
        if (!unlocked || sessionKey == null || payload == null) throw new GeneralSecurityException("Vault is locked");
    }

    void write(JSONObject next) throws Exception {
        byte[] plain = next.toString().getBytes("UTF-8");
        try {
            VaultEnvelopePolicy.requireFits(plain.length, MAX);
            byte[] sealed = LoginCipher.encrypt(sessionKey, plain);
            FileOutputStream out = null;
            try { out = file.startWrite(); out.write(wrapped); out.write(sealed); file.finishWrite(out); }
            catch (Exception e) { if (out != null) file.failWrite(out); throw e; }
        } finally { java.util.Arrays.fill(plain, (byte) 0); }
    }
}
