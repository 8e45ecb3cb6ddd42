/*
 * Keeps private tab state as a JSON file sealed with a random 32-byte data key, which is itself
 * wrapped by an AES-GCM Android Keystore key that needs device-credential authentication for each
 * use. Callers first get a cipher from authenticationCipher, which loads the stored wrapped key
 * and payload or prepares a new wrap. They then pass that cipher, once authenticated, to unlock;
 * save needs the unlocked key, and lock zeroes it. The file holds a 12-byte IV, 48 bytes of
 * wrapped key and tag, then the encrypted payload.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;
import org.json.JSONObject;

/** Encrypted private tab state file whose data key is wrapped by an authentication-bound Android Keystore key. */
final class PrivateWorldVault {
    static final String ALIAS = "rabex-private-world-wrap-v1";
    static final int MAX = 2 * 1024 * 1024;
    final AtomicFile file;
    byte[] key;
    byte[] wrapped;
    byte[] encrypted;
    boolean unlocked;

    PrivateWorldVault(Context c) { file = new AtomicFile(new File(c.getNoBackupFilesDir(), "rabex-private-world-v1.enc")); }
    /**
     * AtomicFile may leave a .bak copy after an interrupted write, and openRead falls back to it,
     * so either file counts as stored state.
     */
    boolean exists() { return file.getBaseFile().exists() || new File(file.getBaseFile().getPath() + ".bak").exists(); }

    Cipher authenticationCipher() throws Exception {
        // Drops any earlier key and buffers, so the state read below is the only one in use.
        lock();
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (!store.containsAlias(ALIAS)) {
            // A freshly generated key could not unwrap the existing data key, so the file is kept
            // and paired with no new key.
            if (exists()) {
                throw new GeneralSecurityException("Private key unavailable; data kept");
            }
            KeyGenerator g = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore");
            // A timeout of 0 requires a fresh device-credential authentication for each cipher
            // use, and enrolling a new biometric invalidates the key.
            g.init(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setKeySize(256)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setUserAuthenticationRequired(true)
                    .setUserAuthenticationParameters(0,
                            KeyProperties.AUTH_DEVICE_CREDENTIAL)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build());
            g.generateKey();
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        SecretKey wrapper = (SecretKey) store.getKey(ALIAS, null);
        if (exists()) {
            try (InputStream in = file.openRead();
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                byte[] c = new byte[4096];
                for (int n; (n = in.read(c)) != -1; ) {
                    // The size cap is checked before each append, so a file over 2 MiB is refused
                    // without buffering all of it.
                    if (buffer.size() + n > MAX) {
                        throw new IOException("Private metadata too large");
                    }
                    buffer.write(c, 0, n);
                }
                byte[] all = buffer.toByteArray();
                // The file must hold at least 93 bytes in all, beginning with the 60-byte wrapped
                // key.
                if (all.length < 12 + 32 + 16 + 33) {
                    throw new IOException("Invalid private metadata");
                }
                wrapped = Arrays.copyOf(all, 12 + 32 + 16);
                encrypted = Arrays.copyOfRange(all, wrapped.length, all.length);
            }
            cipher.init(Cipher.DECRYPT_MODE, wrapper,
                    new GCMParameterSpec(128, Arrays.copyOf(wrapped, 12)));
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, wrapper);
        }
        // Both modes bind the same AAD, so wrapping and unwrapping must agree on it.
        cipher.updateAAD(LoginCipher.AAD);
        return cipher;
    }

    JSONObject unlock(Cipher cipher) throws Exception {
        if (wrapped != null) {
            // Skips the 12-byte IV and decrypts the 48-byte rest into the 32-byte data key.
            key = cipher.doFinal(Arrays.copyOfRange(wrapped, 12, wrapped.length));
            byte[] b = LoginCipher.decrypt(key, encrypted);
            try {
                JSONObject o = new JSONObject(new String(b, "UTF-8"));
                // A missing tabs array also throws here, leaving unlocked false.
                if (o.optInt("schema") != 1 || o.getJSONArray("tabs").length() > 200
                        || o.toString().length() > MAX) {
                    throw new IOException("Invalid private tab state");
                }
                unlocked = true;
                return o;
            } finally {
                Arrays.fill(b, (byte) 0);
                encrypted = null;
            }
        }
        // With no stored file, a new data key is made and wrapped, and an empty state is saved at
        // once so the file and the wrap persist.
        key = new byte[32];
        new SecureRandom().nextBytes(key);
        byte[] c = cipher.doFinal(key);
        byte[] iv = cipher.getIV();
        if (iv.length != 12 || c.length != 48) {
            throw new IOException("Invalid wrapped key");
        }
        wrapped = new byte[12 + c.length];
        System.arraycopy(iv, 0, wrapped, 0, iv.length);
        System.arraycopy(c, 0, wrapped, iv.length, c.length);
        unlocked = true;
        JSONObject empty = new JSONObject().put("schema", 1).put("tabs", new JSONArray())
                .put("current", 0);
        save(empty);
        return empty;
    }

    synchronized void save(JSONObject state) throws Exception {
        if (!unlocked || key == null || wrapped == null) {
            throw new GeneralSecurityException("Private mode locked");
        }
        byte[] plain = state.toString().getBytes("UTF-8");
        try {
            // The payload is capped at MAX minus 128 bytes before encryption.
            byte[] blob = plain.length <= MAX - 128 ? LoginCipher.encrypt(key, plain) : null;
            if (blob == null) {
                throw new IOException("Private metadata limit");
            }
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                out.write(wrapped);
                out.write(blob);
                file.finishWrite(out);
            } catch (Exception e) {
                if (out != null) {
                    // failWrite discards the partial write and keeps the previous file.
                    file.failWrite(out);
                }
                throw e;
            }
        } finally {
            Arrays.fill(plain, (byte) 0);
        }
    }

    synchronized void lock() {
        unlocked = false;
        if (key != null) {
            Arrays.fill(key, (byte) 0);
        }
        key = null;
        wrapped = null;
        encrypted = null;
    }
}
