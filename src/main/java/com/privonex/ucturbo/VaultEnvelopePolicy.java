/*
 * Computes the serialized size of a vault entry from its plaintext size by adding a fixed envelope
 * overhead and a wrapped-key prefix. It rejects entries whose size would exceed a caller-supplied
 * limit.
 */
package com.privonex.ucturbo;

import java.io.IOException;

final class VaultEnvelopePolicy {
    /**
     * Equals the AAD, nonce and tag sizes below added together: 33 bytes.
     */
    static final int ENVELOPE_OVERHEAD_BYTES = 1 + 4 + 12 + 16;
    static final int GCM_NONCE_BYTES = 12;
    static final int GCM_TAG_BYTES = 16;
    static final int AAD_BYTES = 1 + 4;
    /**
     * 60 bytes placed in front of the envelope.
     */
    static final int WRAPPED_PREFIX_BYTES = 4 + 32 + 12 + 12;

    /**
     * Plaintext of 1000 bytes gives 1093. Negative or overflowing input returns Long.MAX_VALUE, so
     * requireFits rejects it.
     */
    static long serializedFileBytes(long plainBytes) {
        return plainBytes < 0L || plainBytes > Long.MAX_VALUE - ENVELOPE_OVERHEAD_BYTES - WRAPPED_PREFIX_BYTES
            ? Long.MAX_VALUE : plainBytes + ENVELOPE_OVERHEAD_BYTES + WRAPPED_PREFIX_BYTES;
    }

    static void requireFits(long plainBytes, int limitBytes) throws IOException {
        if (serializedFileBytes(plainBytes) > limitBytes) {
            throw new IOException("Vault entry exceeds 8MiB file limit");
        }
    }
}
