/*
 * Maps a chosen network behavior to the one in effect, and gives the waiting message, which is
 * empty when the download may proceed.
 */
package com.privonex.ucturbo;

final class DownloadNetworkPolicy {
    /** Without Wi-Fi but with a mobile network, the default behavior 0 becomes behavior 1. */
    static int effective(int behavior, boolean wifi, boolean mobile,
            boolean nrClaim, boolean nsaClaim) {
        return behavior == 0 && !wifi
                && (mobile || nrClaim || nsaClaim)
                ? 1 : behavior;
    }

    static String reason(int behavior, boolean wifi, boolean mobile, boolean currentNr) {
        if (behavior == 1 && !wifi) return "Waiting for Wi-Fi";
        if (behavior == 2 && !mobile)
            return "Waiting for mobile data";
        // Behavior 3 needs both mobile data and currentNr; with no Wi-Fi and only nrClaim set,
        // behavior 0 already became 1 in effective.
        if (behavior == 3 && (!mobile || !currentNr))
            return "Waiting for confirmed 5G (NR / fresh NSA; unknown paused)";
        return "";
    }
}
