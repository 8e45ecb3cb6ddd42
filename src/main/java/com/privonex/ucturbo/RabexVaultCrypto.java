/*
 * Derives a 256-bit key from a PIN with PBKDF2-HMAC-SHA256 and encrypts or decrypts a stream in
 * AES-GCM chunks. encrypt writes a 4-byte magic number. Each chunk of up to 64 KiB follows as its
 * length plus a sealed record made of a 12-byte IV, the ciphertext and a 16-byte tag, and a
 * zero-length sealed record ends the stream. Each record's associated data binds the entry name,
 * chunk index, plaintext offset and final flag, so decrypt rejects records that are reordered,
 * moved or cut off. The Gate is checked before every chunk.
 */
package com.privonex.ucturbo;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class RabexVaultCrypto {
    /**
     * check may throw to cancel encrypt or decrypt between chunks.
     */
    interface Gate { void check() throws IOException; }
    static final int ITERATIONS = 210_000, CHUNK = 64 * 1024;
    static final long MAX_FILE = 128L * 1024 * 1024;
    static final SecureRandom RANDOM = new SecureRandom();

    static byte[] random(int n) { byte[] b = new byte[n]; RANDOM.nextBytes(b); return b; }

    /**
     * Falls back to portableDerive when the platform lacks the PBKDF2 factory; the finally block
     * zeroes the caller's PIN array, so callers cannot reuse it afterwards.
     */
    static byte[] derive(char[] pin, byte[] salt) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(pin, salt, ITERATIONS, 256);
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(spec).getEncoded();
        } catch (NoSuchAlgorithmException unavailable) {
            return portableDerive(pin, salt, ITERATIONS);
        } finally {
            spec.clearPassword();
            Arrays.fill(pin, '\0');
        }
    }

    /** PBKDF2 with HMAC-SHA256 for devices lacking a SecretKeyFactory. */
    static byte[] portableDerive(char[] password, byte[] salt, int iterations)
            throws GeneralSecurityException {
        // Non-positive iteration counts and salts shorter than 8 bytes are rejected before any
        // work is done.
        if (iterations < 1 || salt.length < 8) throw new GeneralSecurityException("Invalid KDF parameters");
        byte[] pin = new byte[password.length];
        // The salt is followed by four bytes for the big-endian block number; only the last byte
        // is set, to 1, since one HMAC-SHA256 block supplies all 32 output bytes.
        byte[] block = Arrays.copyOf(salt, salt.length + 4);
        byte[] prior = null;
        byte[] output = null;
        try {
            for (int index = 0; index < password.length; index++) {
                // The vault PIN is numeric; only ASCII digits are accepted.
                if (password[index] < '0' || password[index] > '9') {
                    throw new GeneralSecurityException("Use numeric PIN digits");
                }
                pin[index] = (byte) password[index];
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(pin, "HmacSHA256"));
            block[block.length - 1] = 1; // intentionally one complete 256-bit PIN key
            prior = mac.doFinal(block);
            output = prior.clone();
            // U1 is the HMAC of salt plus block number, each further U is the HMAC of the previous
            // one, and the output is the XOR of all of them; with 210000 iterations this loop runs
            // 209999 times.
            for (int round = 1; round < iterations; round++) {
                byte[] next = mac.doFinal(prior);
                wipe(prior);
                prior = next;
                for (int index = 0; index < output.length; index++) output[index] ^= prior[index];
            }
            wipe(pin);
            wipe(block);
            wipe(prior);
            return output;
        } catch (Throwable failure) {
            wipe(pin);
            wipe(block);
            wipe(prior);
            wipe(output);
            throw failure;
        }
    }

    static byte[] seal(byte[] key, byte[] plain, String aad) throws GeneralSecurityException {
        // A fresh 12-byte IV for each record is placed in front of the ciphertext and tag, so a
        // 10-byte plaintext gives 12 + 10 + 16 = 38 bytes.
        byte[] iv = random(12);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = cipher.doFinal(plain);
        byte[] out = new byte[12 + sealed.length];
        System.arraycopy(iv, 0, out, 0, 12);
        System.arraycopy(sealed, 0, out, 12, sealed.length);
        return out;
    }

    static byte[] open(byte[] key, byte[] input, String aad) throws GeneralSecurityException {
        // 28 bytes is the minimum record: a 12-byte IV plus a 16-byte tag around an empty
        // ciphertext.
        if (input.length < 28) throw new GeneralSecurityException("Invalid authenticated data");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
                new GCMParameterSpec(128, input, 0, 12));
        cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(input, 12, input.length - 12);
    }

    static String aad(String entryName, int index, long offset, boolean last) {
        return "RABEX-VAULT2-FILE:" + entryName + ":" + index + ":" + offset
                + ":" + (last ? "END" : "DATA");
    }

    static long encrypt(byte[] key, String entryName, InputStream in, OutputStream out, Gate gate)
            throws Exception {
        DataOutputStream data = new DataOutputStream(out);
        data.writeInt(0x52564632);
        byte[] buffer = new byte[CHUNK];
        long total = 0;
        try {
            int index = 0;
            for (;; index++) {
                gate.check();
                int filled = 0;
                // Reads until the buffer is full or the stream ends, retrying zero-length reads,
                // so every data record except possibly the last holds exactly CHUNK bytes.
                while (filled < buffer.length) {
                    int read = in.read(buffer, filled, buffer.length - filled);
                    if (read == -1) break;
                    if (read != 0) filled += read;
                }
                if (filled == 0) break;
                // The limit is checked before sealing, so a source over 128 MB fails after earlier
                // chunks have already been written to out.
                if (total + filled > MAX_FILE) throw new IOException("Maximum 128MB per item");
                byte[] plain = Arrays.copyOf(buffer, filled);
                byte[] sealed;
                try {
                    sealed = seal(key, plain, aad(entryName, index, total, false));
                } finally { Arrays.fill(plain, (byte) 0); }
                // Each record is written as its plaintext length followed by the sealed bytes,
                // which are 28 bytes longer.
                data.writeInt(filled);
                data.write(sealed);
                total += filled;
            }
            gate.check();
            // A final, empty authenticated record is the EOF marker; otherwise a
            // whole-chunk truncation would be indistinguishable from a normal end.
            data.writeInt(0);
            // Here index is the next unused chunk number and total is the full length, so the end
            // record's aad ties it to the exact plaintext size.
            data.write(seal(key, new byte[0], aad(entryName, index, total, true)));
            data.flush();
            return total;
        } finally {
            Arrays.fill(buffer, (byte) 0);
        }
    }

    static long decrypt(byte[] key, String entryName, InputStream in, OutputStream out,
                        long recordedLength, Gate gate) throws Exception {
        DataInputStream data = new DataInputStream(in);
        if (data.readInt() != 0x52564632) throw new IOException("Unknown vault file format");
        long total = 0;
        for (int index = 0;; index++) {
            gate.check();
            int length = data.readInt();
            // Bounds are checked before allocating: the length must be 0 to CHUNK and keep the
            // running total within both recordedLength and MAX_FILE.
            if (length < 0 || length > CHUNK || total + length > recordedLength
                    || total + length > MAX_FILE) throw new IOException("Invalid vault file length");
            byte[] sealed = new byte[length + 28];
            data.readFully(sealed);
            // A zero length expects the END aad and any other length expects DATA at this index
            // and offset, so a swapped or dropped record fails authentication.
            byte[] plain = open(key, sealed, aad(entryName, index, total, length == 0));
            try {
                if (length == 0) {
                    // The final record must be empty and must be the last bytes of the stream; any
                    // trailing byte is rejected.
                    if (plain.length != 0 || data.read() != -1)
                        throw new IOException("Invalid final vault record");
                    return total;
                }
                // Each chunk is written only after it authenticates, but chunks from earlier
                // records are already in out if a later record fails.
                out.write(plain);
                total += length;
            } finally { Arrays.fill(plain, (byte) 0); }
        }
    }

    static void wipe(byte[] data) { if (data != null) Arrays.fill(data, (byte) 0); }
}
