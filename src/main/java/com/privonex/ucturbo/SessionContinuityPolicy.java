/*
 * Allows a session to continue only when it is not exiting, busy or failed, the request is
 * committed, connectivity is available, and the exit code is 1, 3, 10, 11, 15 or 16.
 */
package com.privonex.ucturbo;

final class SessionContinuityPolicy {
    static boolean benignExit(int exitCode) {
        return exitCode == 1 || exitCode == 3 || exitCode == 10 || exitCode == 11 || exitCode == 15 || exitCode == 16;
    }

    static boolean canContinue(boolean exiting, boolean busy, boolean failed, int exitCode,
            boolean requestCommitted, boolean connectivityAvailable) {
        return !exiting && !busy && !failed && benignExit(exitCode) && requestCommitted && connectivityAvailable;
    }
}
