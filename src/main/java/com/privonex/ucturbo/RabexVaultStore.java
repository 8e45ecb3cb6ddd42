package com.privonex.ucturbo;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * RABEX Vault2 storage in a no-backup directory. One random 256-bit master key seals the catalog
 * and every file. vault.json holds that master key wrapped by the PIN-derived key, by the offline
 * recovery key and, when enabled, by the Keystore keys for biometrics ("bio") and phone-lock
 * recovery ("phoneRecovery"). Files are &lt;id&gt;.bin; names, folders, sizes and times live only
 * in the sealed index.enc.
 */
final class RabexVaultStore {
    /** Opens one legacy note and returns its plaintext. */
    interface Legacy { byte[] open(JSONObject note) throws Exception; }

    static final int MAX_ENTRIES = 500, NAME = 180, CATALOG = 1024 * 1024;
    static final long CAPACITY = 512L * 1024 * 1024;
    static final String KEY = "RABEX-VAULT2-KEY:", INDEX = "RABEX-VAULT2-INDEX",
            LEGACY_ALIAS = "rabex-vault-v1", HEX = "Recovery key must contain64 hexadecimal characters";
    final File dir;
    final AtomicFile cfg, idx;
    /** Bumped by every lock() and unlock, so work and prompts from an older session fail. */
    volatile long epoch;
    volatile JSONObject config, index;
    volatile byte[] master;

    RabexVaultStore(Context c) {
        dir = new File(c.getNoBackupFilesDir(), "rabex-vault2");
        dir.mkdirs();
        cfg = new AtomicFile(new File(dir, "vault.json"));
        idx = new AtomicFile(new File(dir, "index.enc"));
    }

    /** An interrupted AtomicFile write can leave only the .bak copy, which still counts. */
    boolean exists() {
        return cfg.getBaseFile().exists() || new File(cfg.getBaseFile().getPath() + ".bak").exists();
    }

    boolean unlocked() { return master != null && index != null; }

    JSONObject config() throws Exception {
        return config = new JSONObject(new String(cfg.readFully(), StandardCharsets.UTF_8));
    }

    synchronized void lock() {
        epoch++;
        RabexVaultCrypto.wipe(master);
        master = null; index = null;
    }

    // ===== Keys ==================================================================

    /** Returns the 64-character recovery key; the Vault is left unlocked. */
    String create(char[] pin) throws Exception {
        if (exists()) throw new IOException("Vault already exists");
        byte[] salt = RabexVaultCrypto.random(16), k = RabexVaultCrypto.derive(pin, salt);
        byte[] m = RabexVaultCrypto.random(32), r = RabexVaultCrypto.random(32);
        try {
            dir.mkdirs();
            JSONObject c = new JSONObject().put("version", 2).put("salt", b64(salt))
                    .put("pin", b64(RabexVaultCrypto.seal(k, m, KEY + "pin")))
                    .put("recovery", b64(RabexVaultCrypto.seal(r, m, KEY + "recovery")));
            synchronized (this) {
                lock(); master = m;
                // The index comes first: without vault.json the Vault does not exist yet.
                commit(new JSONObject().put("entries", new JSONArray()).put("legacy", new JSONArray()));
                save(c);
            }
            return hex(r);
        } catch (Exception e) {
            lock(); RabexVaultCrypto.wipe(m); throw e;
        } finally {
            RabexVaultCrypto.wipe(k); RabexVaultCrypto.wipe(r);
        }
    }

    void unlock(char[] pin) throws Exception {
        JSONObject c = config();
        byte[] k = RabexVaultCrypto.derive(pin, b64(c.getString("salt")));
        try { install(RabexVaultCrypto.open(k, b64(c.getString("pin")), KEY + "pin")); }
        finally { RabexVaultCrypto.wipe(k); }
    }

    /** Hyphens and spaces are ignored, so the key may be typed as shown. */
    void recover(char[] key) throws Exception {
        byte[] r = new byte[32];
        try {
            int n = 0;
            for (char ch : key) {
                if (ch == '-' || ch == ' ') continue;
                int d = ch < 128 ? Character.digit(ch, 16) : -1;
                if (d < 0 || n == 64) throw new IOException(HEX);
                r[n >> 1] |= d << (n % 2 == 0 ? 4 : 0);
                n++;
            }
            if (n != 64) throw new IOException(HEX);
            install(RabexVaultCrypto.open(r, b64(config().getString("recovery")), KEY + "recovery"));
        } finally { RabexVaultCrypto.wipe(r); }
    }

    void changePin(char[] pin) throws Exception {
        byte[] salt = RabexVaultCrypto.random(16), k = RabexVaultCrypto.derive(pin, salt);
        try {
            synchronized (this) {
                require();
                save(config().put("salt", b64(salt)).put("pin", b64(RabexVaultCrypto.seal(k, master, KEY + "pin"))));
            }
        } finally { RabexVaultCrypto.wipe(k); }
    }

    /** The old recovery key stops working once the new wrap is saved. */
    synchronized String rotateRecovery() throws Exception {
        require();
        byte[] r = RabexVaultCrypto.random(32);
        try {
            save(config().put("recovery", b64(RabexVaultCrypto.seal(r, master, KEY + "recovery"))));
            return hex(r);
        } finally { RabexVaultCrypto.wipe(r); }
    }

    /** Enabling starts from a fresh Keystore key; unlocking returns a cipher for the stored wrap. */
    Cipher biometric(boolean enable) throws Exception {
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        if (enable) { require(); c.init(Cipher.ENCRYPT_MODE, deviceKey("bio", true)); }
        else {
            byte[] w = b64(config().getString("bio"));
            c.init(Cipher.DECRYPT_MODE, deviceKey("bio", false), new GCMParameterSpec(128, w, 0, 12));
        }
        return c;
    }

    synchronized void enableBio(Cipher c) throws Exception {
        require();
        save(config().put("bio", wrap(c, "bio")));
    }

    /** Refused when the store was locked or unlocked again since the prompt began. */
    synchronized void unlockBio(Cipher c, long expected) throws Exception {
        if (expected != epoch) throw new IOException("Authentication expired");
        install(unwrap(c, "bio", b64(config().getString("bio"))));
    }

    /** With create, a fresh key is made before the system challenge; its 60 s window covers enabling. */
    SecretKey recoveryDeviceKey(boolean create) throws Exception { return deviceKey("phoneRecovery", create); }

    synchronized void enablePhoneRecovery() throws Exception {
        require();
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, recoveryDeviceKey(false));
        save(config().put("phoneRecovery", wrap(c, "phoneRecovery")));
    }

    void unlockPhoneRecovery() throws Exception {
        byte[] w = b64(config().getString("phoneRecovery"));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, recoveryDeviceKey(false), new GCMParameterSpec(128, w, 0, 12));
        install(unwrap(c, "phoneRecovery", w));
    }

    /** kind is "bio" or "phoneRecovery": its wrap and its Keystore key are removed. */
    synchronized void disable(String kind) throws Exception {
        require();
        JSONObject c = config(); c.remove(kind); save(c);
        keystore().deleteEntry(alias(kind));
    }

    SecretKey deviceKey(String kind, boolean fresh) throws Exception {
        if (!fresh) {
            SecretKey k = (SecretKey) keystore().getKey(alias(kind), null);
            if (k == null) throw new GeneralSecurityException("Vault device key unavailable");
            return k;
        }
        // A new key makes any earlier wrap under this alias unreadable, so that entry goes too.
        synchronized (this) {
            if (exists()) { JSONObject c = config(); if (c.has(kind)) { c.remove(kind); save(c); } }
        }
        KeyGenParameterSpec.Builder b = new KeyGenParameterSpec.Builder(alias(kind),
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(256).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true);
        if (kind.equals("bio")) {
            // Every use needs a strong biometric through BiometricPrompt; new enrollments void it.
            if (Build.VERSION.SDK_INT >= 30) b.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
            else b.setUserAuthenticationValidityDurationSeconds(-1);
            b.setInvalidatedByBiometricEnrollment(true);
        } else if (Build.VERSION.SDK_INT >= 30) b.setUserAuthenticationParameters(60, KeyProperties.AUTH_DEVICE_CREDENTIAL);
        else b.setUserAuthenticationValidityDurationSeconds(60);
        KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        g.init(b.build());
        return g.generateKey();
    }

    /** Keystore wrap layout: the 12-byte nonce the Keystore chose, then ciphertext and tag. */
    String wrap(Cipher c, String kind) throws Exception {
        c.updateAAD((KEY + kind).getBytes(StandardCharsets.UTF_8));
        byte[] w = c.doFinal(master), iv = c.getIV();
        if (iv.length != 12) throw new GeneralSecurityException("Unsupported nonce");
        byte[] out = new byte[12 + w.length];
        System.arraycopy(iv, 0, out, 0, 12);
        System.arraycopy(w, 0, out, 12, w.length);
        return b64(out);
    }

    static byte[] unwrap(Cipher c, String kind, byte[] w) throws Exception {
        c.updateAAD((KEY + kind).getBytes(StandardCharsets.UTF_8));
        return c.doFinal(w, 12, w.length - 12);
    }

    /** Takes ownership of the master key: it is kept on success and wiped on failure. */
    synchronized void install(byte[] key) throws Exception {
        try {
            byte[] plain = RabexVaultCrypto.open(key, idx.readFully(), INDEX);
            JSONObject i;
            try { i = new JSONObject(new String(plain, StandardCharsets.UTF_8)); }
            finally { RabexVaultCrypto.wipe(plain); }
            lock();
            master = key; index = i;
        } catch (Exception e) { RabexVaultCrypto.wipe(key); throw e; }
    }

    // ===== Catalog ===============================================================

    synchronized JSONArray snapshot() throws Exception {
        require();
        return new JSONArray(index.getJSONArray("entries").toString());
    }

    synchronized JSONObject entry(String id) throws Exception {
        require();
        return new JSONObject(find(index, id).toString());
    }

    void add(String name, String mime, String parent, InputStream in, boolean folder) throws Exception {
        add(name, mime, parent, in, folder, null);
    }

    /** source, when given, is a legacy note fingerprint recorded in the same index write. */
    void add(String name, String mime, String parent, InputStream in, boolean folder, String source) throws Exception {
        String n = name(name), id = hex(RabexVaultCrypto.random(16));
        long e, room; byte[] k;
        synchronized (this) { require(); e = epoch; room = room(index, parent); k = master.clone(); }
        File tmp = new File(dir, id + ".tmp"), out = file(id);
        try {
            long size = 0;
            if (!folder) {
                try (FileOutputStream o = new FileOutputStream(tmp)) {
                    size = RabexVaultCrypto.encrypt(k, id, limit(in, room), o, gate(e));
                    o.getFD().sync();
                }
                if (!tmp.renameTo(out)) throw new IOException("Could not store item");
            }
            synchronized (this) {
                gate(e).check();
                JSONObject next = copy();
                if (size > room(next, parent)) throw new IOException("Vault capacity512MB");
                long now = System.currentTimeMillis();
                next.getJSONArray("entries").put(new JSONObject().put("id", id).put("parent", parent)
                        .put("name", n).put("folder", folder).put("size", size)
                        .put("mime", folder ? "" : mime == null || mime.isEmpty() ? "application/octet-stream" : mime)
                        .put("created", now).put("modified", now));
                if (source != null) {
                    if (!next.has("legacy")) next.put("legacy", new JSONArray());
                    next.getJSONArray("legacy").put(source);
                }
                commit(next);
            }
        } catch (Exception x) {
            tmp.delete(); out.delete(); throw x;
        } finally { RabexVaultCrypto.wipe(k); }
    }

    synchronized void renameMove(String id, String name, String parent) throws Exception {
        String n = name(name);
        require();
        JSONObject next = copy(), e = find(next, id);
        // Walks up from the destination, so a folder cannot move into itself or below itself.
        for (String p = parent; !p.isEmpty(); p = find(next, p).getString("parent"))
            if (p.equals(id)) throw new IOException("Folder cannot move into itself");
        if (!parent.isEmpty() && !find(next, parent).optBoolean("folder")) throw new IOException("Folder unavailable");
        e.put("name", n).put("parent", parent).put("modified", System.currentTimeMillis());
        commit(next);
    }

    synchronized void remove(String id) throws Exception {
        require();
        JSONObject next = copy();
        JSONArray all = next.getJSONArray("entries"), kept = new JSONArray();
        boolean found = false;
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            if (id.equals(e.getString("parent"))) throw new IOException("Folder is not empty. Move or delete its entries first.");
            if (id.equals(e.getString("id"))) found = true; else kept.put(e);
        }
        if (!found) throw new IOException("Item unavailable");
        commit(next.put("entries", kept));
        file(id).delete();
    }

    // ===== Contents ==============================================================

    /** Authenticates every chunk of the item without writing plaintext anywhere. */
    void verify(String id) throws Exception {
        decrypt(id, new OutputStream() {
            @Override public void write(int b) {}
            @Override public void write(byte[] b, int off, int len) {}
        }, RabexVaultCrypto.MAX_FILE);
    }

    void decrypt(String id, OutputStream out, long max) throws Exception {
        long e; byte[] k; long size;
        synchronized (this) {
            require();
            JSONObject entry = find(index, id);
            if (entry.optBoolean("folder")) throw new IOException("Item unavailable");
            size = entry.getLong("size");
            if (size > max) throw new IOException("Item over size limit");
            e = epoch; k = master.clone();
        }
        try (InputStream in = new BufferedInputStream(new FileInputStream(file(id)))) {
            // The catalog size caps the output, and a file ending early does not match it.
            if (RabexVaultCrypto.decrypt(k, id, in, out, size, gate(e)) != size)
                throw new IOException("Invalid vault file length");
        } finally { RabexVaultCrypto.wipe(k); }
    }

    /** Decrypts into one exactly sized array, so no partial copies are left behind. */
    byte[] preview(String id, int max) throws Exception {
        long size = entry(id).getLong("size");
        if (size > max) throw new IOException("Item over preview limit");
        byte[] data = new byte[(int) size];
        int[] at = {0};
        try {
            decrypt(id, new OutputStream() {
                @Override public void write(int b) { data[at[0]++] = (byte) b; }
                @Override public void write(byte[] b, int off, int len) {
                    System.arraycopy(b, off, data, at[0], len); at[0] += len;
                }
            }, size);
            return data;
        } catch (Exception e) { RabexVaultCrypto.wipe(data); throw e; }
    }

    // ===== Legacy notes ==========================================================

    /**
     * Copies each old note into the Vault root. Notes whose fingerprint is already in the index
     * are skipped, so a stopped migration resumes where it ended.
     */
    void migrateLegacy(JSONArray notes, Legacy legacy) throws Exception {
        for (int i = 0; i < notes.length(); i++) {
            JSONObject note = notes.getJSONObject(i);
            String source = hex(MessageDigest.getInstance("SHA-256")
                    .digest(note.getString("c").getBytes(StandardCharsets.UTF_8)));
            JSONArray done;
            synchronized (this) { require(); done = index.optJSONArray("legacy"); }
            boolean seen = false;
            for (int j = 0; done != null && j < done.length(); j++) if (source.equals(done.getString(j))) seen = true;
            if (seen) continue;
            String title = note.optString("t").replaceAll("\\p{Cc}", " ").trim();
            if (title.isEmpty()) title = "Old note";
            if (title.length() > NAME) title = title.substring(0, NAME);
            byte[] plain = legacy.open(note);
            try { add(title, "text/plain", "", new ByteArrayInputStream(plain), false, source); }
            finally { RabexVaultCrypto.wipe(plain); }
        }
        synchronized (this) { require(); commit(copy().put("legacyMigrated", true)); }
    }

    /** An old note is {"t": title, "c": Base64 of nonce + AES-GCM ciphertext} under the old Keystore key. */
    byte[] legacyDecrypt(JSONObject note) throws Exception {
        SecretKey k = (SecretKey) keystore().getKey(LEGACY_ALIAS, null);
        if (k == null) throw new GeneralSecurityException("Old Vault key unavailable");
        byte[] d = Base64.decode(note.getString("c"), Base64.DEFAULT);
        if (d.length < 28) throw new GeneralSecurityException("Invalid old note");
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, k, new GCMParameterSpec(128, d, 0, 12));
        return c.doFinal(d, 12, d.length - 12);
    }

    // ===== Helpers ===============================================================

    void require() throws IOException { if (!unlocked()) throw new IOException("Vault locked"); }

    RabexVaultCrypto.Gate gate(long e) {
        return () -> { if (e != epoch) throw new IOException("Vault session expired"); };
    }

    JSONObject copy() throws Exception { return new JSONObject(index.toString()); }

    File file(String id) { return new File(dir, id + ".bin"); }

    static String alias(String kind) { return "rabex-vault2-" + kind; }

    static KeyStore keystore() throws Exception {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        return ks;
    }

    static JSONObject find(JSONObject ix, String id) throws Exception {
        JSONArray all = ix.getJSONArray("entries");
        for (int i = 0; i < all.length(); i++) if (id.equals(all.getJSONObject(i).getString("id"))) return all.getJSONObject(i);
        throw new IOException("Item unavailable");
    }

    static String name(String name) throws IOException {
        String n = name == null ? "" : name.trim();
        if (n.isEmpty() || n.length() > NAME) throw new IOException("Name must be 1-180 characters");
        for (int i = 0; i < n.length(); i++) if (Character.isISOControl(n.charAt(i))) throw new IOException("Invalid name");
        return n;
    }

    /** Checks the destination folder and the entry limit; returns the bytes one new item may use. */
    static long room(JSONObject ix, String parent) throws Exception {
        JSONArray all = ix.getJSONArray("entries");
        long used = 0;
        boolean folder = parent.isEmpty();
        for (int i = 0; i < all.length(); i++) {
            JSONObject e = all.getJSONObject(i);
            used += e.optLong("size");
            if (parent.equals(e.getString("id")) && e.optBoolean("folder")) folder = true;
        }
        if (!folder) throw new IOException("Folder unavailable");
        if (all.length() >= MAX_ENTRIES) throw new IOException("Vault limit500 entries");
        return Math.max(0, Math.min(RabexVaultCrypto.MAX_FILE, CAPACITY - used));
    }

    /** Fails as soon as more than room bytes have been read, naming the limit that was hit. */
    static InputStream limit(InputStream in, long room) {
        return new FilterInputStream(in) {
            long n;
            @Override public int read(byte[] b, int off, int len) throws IOException {
                int r = super.read(b, off, len);
                if (r > 0 && (n += r) > room)
                    throw new IOException(n > RabexVaultCrypto.MAX_FILE ? "Maximum128MB/item" : "Vault capacity512MB");
                return r;
            }
        };
    }

    /** Seals and writes the index; the caller holds the lock and an unlocked session. */
    void commit(JSONObject next) throws Exception {
        byte[] plain = next.toString().getBytes(StandardCharsets.UTF_8);
        try {
            if (VaultEnvelopePolicy.serializedFileBytes(plain.length) > CATALOG) throw new IOException("Catalog limit");
            atomic(idx, RabexVaultCrypto.seal(master, plain, INDEX));
            index = next;
        } finally { RabexVaultCrypto.wipe(plain); }
    }

    void save(JSONObject c) throws IOException {
        atomic(cfg, c.toString().getBytes(StandardCharsets.UTF_8));
        config = c;
    }

    /** AtomicFile write: an interrupted write leaves either the old or the new content. */
    static void atomic(AtomicFile f, byte[] data) throws IOException {
        FileOutputStream out = f.startWrite();
        try { out.write(data); f.finishWrite(out); }
        catch (IOException e) { f.failWrite(out); throw e; }
    }

    static String b64(byte[] b) { return Base64.encodeToString(b, Base64.NO_WRAP); }

    static byte[] b64(String s) { return Base64.decode(s, Base64.NO_WRAP); }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder(b.length * 2);
        for (byte x : b) s.append(Character.forDigit((x >> 4) & 15, 16)).append(Character.forDigit(x & 15, 16));
        return s.toString().toUpperCase(java.util.Locale.ROOT);
    }
}
