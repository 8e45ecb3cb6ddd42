/*
 * Encrypts and decrypts vault data with AES-GCM, using a 128-bit tag and a new random 12-byte IV
 * for each encryption. The output is a 5-byte header, the IV, then the ciphertext with its tag.
 * The header is also bound as additional authenticated data, so changing it makes decryption fail.
 */
package com.privonex.ucturbo;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class LoginCipher {
    static final byte[] AAD = new byte[]{'R', 'B', 'L', 'V', 1};
    static byte[] encrypt(byte[] key, byte[] plain) throws GeneralSecurityException {
        byte[] iv = new byte[12]; new SecureRandom().nextBytes(iv);
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        c.updateAAD(AAD); byte[] enc = c.doFinal(plain);
        // 17 is 5 header bytes plus 12 IV bytes. For example, 10 bytes of plaintext give 17 + 10 +
        // 16 = 43 bytes.
        byte[] out = new byte[17 + enc.length];
        System.arraycopy(AAD, 0, out, 0, 5); System.arraycopy(iv, 0, out, 5, 12); System.arraycopy(enc, 0, out, 17, enc.length);
        return out;
    }
    static byte[] decrypt(byte[] key, byte[] data) throws GeneralSecurityException {
        // Envelope: 5-byte header, 12-byte IV, then ciphertext with GCM tag; capped at 8 MiB.
        if (data.length < 33 || data.length > 8_388_608 || !Arrays.equals(AAD, Arrays.copyOf(data, 5))) throw new GeneralSecurityException("Invalid vault envelope");
        // The 33-byte minimum is the header, the IV and a 16-byte tag, which is an empty
        // plaintext. doFinal throws if the key, IV, header or ciphertext do not authenticate.
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOfRange(data, 5, 17)));
        c.updateAAD(AAD); return c.doFinal(data, 17, data.length - 17);
    }
}
