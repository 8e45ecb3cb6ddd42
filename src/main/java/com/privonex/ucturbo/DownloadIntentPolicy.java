/*
 * Asks the user whenever behavior is 0 or no choice is remembered.
 */
package com.privonex.ucturbo;

final class DownloadIntentPolicy {
    static boolean ask(int behavior, boolean remembered) {
        return behavior == 0 || !remembered;
    }
}
