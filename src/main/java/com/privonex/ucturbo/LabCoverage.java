package com.privonex.ucturbo;

/**
 * Browser areas the Test Lab does not probe. Each is listed in the report as NOT TESTED with the
 * reason, so the report never reads as covering the whole browser.
 */
final class LabCoverage {
    /** {name, reason}; names differ from the lab's own test names. */
    static final String[][] AREAS = {
        {"Geolocation permission", "No location was requested. Requires a site asking for location and your answer to the prompt."},
        {"Private tabs (separate profile)", "No incognito tab was opened. Requires WebView profile support and a disposable private tab."},
        {"Ad and tracker blocking", "No blocked request was made. Requires a test page with known ad and tracker addresses."},
        {"Site settings and compatibility", "No per-site setting was changed. Requires a disposable site entry and a page reload."},
        {"Reader and night mode", "No page was transformed. Requires a loaded article page."},
        {"Video downloader", "No page was scanned for media and no file was saved. Requires a disposable media page and destination."},
        {"Media player", "No media was played. Requires a playable file you choose."},
        {"PDF and image tools", "No document or image was opened. Requires a disposable file you choose."},
        {"Text recognition (OCR)", "No image was read. Requires an image you choose and the installed language data."},
        {"Vault and passwords", "Never unlocked or read by the lab. Requires your PIN or device credential."},
        {"Backup and restore", "No backup was written or restored. Requires an explicit disposable backup file."},
        {"App update check", "No update server was contacted. Requires explicit disclosed network destinations."},
        {"Page monitor", "No watched page was checked. Requires a watched page and network access."}};
    static final String[] NAMES = new String[AREAS.length];
    static { for (int i = 0; i < AREAS.length; i++) NAMES[i] = AREAS[i][0]; }
    private LabCoverage() {}

    /** The reason an area is not tested; a name outside NAMES gets a general note. */
    static String detail(String name) {
        for (String[] r : AREAS) if (r[0].equals(name)) return r[1];
        return "Not covered by this lab.";
    }
}
