/*
 * Integer rules that decide which offered version code counts as an update and whether that update
 * still needs the user's attention.
 */
package com.privonex.ucturbo;

final class UpdateAvailablePolicy {
    static int current(int installedCode, int offeredCode) {
        // Codes that are not newer than the installed version count as no update.
        return offeredCode > installedCode ? offeredCode : 0;
    }

    static boolean pending(int installedCode, int availableCode, int seenCode) {
        return availableCode > installedCode && availableCode > seenCode;
    }

    static boolean pending(int installedCode, int availableCode, int seenCode, int offeredAttentionCode) {
        // Example: with installed 10, available 12 and seen 12, the result is pending only if the
        // offered attention code is also 12.
        return availableCode > installedCode && (availableCode > seenCode || availableCode == offeredAttentionCode);
    }

    /**
     * Taking the maximum keeps the seen code from moving backward when an older code is shown.
     */
    static int seen(int currentSeenCode, int shownAvailableCode) {
        return Math.max(currentSeenCode, shownAvailableCode);
    }
}
