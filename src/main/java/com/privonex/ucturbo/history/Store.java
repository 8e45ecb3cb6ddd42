package com.privonex.ucturbo.history;

/** Backing storage of the serialized history. Failures are reported as RuntimeException. */
public interface Store {
    /** Returns the stored bytes, never more than maxBytes: an oversized value fails or is cut. */
    byte[] read(int maxBytes);
    /** Replaces the stored bytes. */
    void write(byte[] canonicalBytes);
}
