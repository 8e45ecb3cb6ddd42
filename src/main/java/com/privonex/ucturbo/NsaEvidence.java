/*
 * Reports confirmation only when both counts match and are non-negative, state equals 2, and the
 * timed span is between zero and eight seconds.
 */
package com.privonex.ucturbo;

final class NsaEvidence {
    static boolean confirmed(int sampled, int live, long started, long ended, int state) {
        return sampled >= 0 && sampled == live && started > 0 && ended >= started
                && ended - started <= 8_000 && state == 2;
    }
}
