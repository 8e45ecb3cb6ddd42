/*
 * Maps a page title to a header variant. A fixed set of exact titles, or any title containing "qr
 * generator" in any case, gets the branded hero. A null title or either private title gets custom,
 * and all other titles get standard.
 */
package com.privonex.ucturbo;

import java.util.Locale;

/** Picks the header variant for a page from its title. */
final class RabexHeaders {
    /**
     * variantFor never returns IMMERSIVE.
     */
    static final int STANDARD = 0, BRANDED_HERO = 1, IMMERSIVE = 3, CUSTOM = 4;

    private RabexHeaders() { }

    static int variantFor(String title) {
        if (title == null) return CUSTOM;
        // Matches are exact and case-sensitive, except the QR check, which lowercases with the
        // root locale so the result does not depend on device language.
        if (title.equals("Settings") || title.equals("Themes") || title.equals("Speed Test")
                || title.equals("Video Downloader")
                || title.equals("Appearance")
                || title.equals("Network & Connectivity")
                || title.equals("Privacy & Security")
                || title.equals("Browser & Tabs")
                || title.equals("Downloads & Files")
                || title.equals("Sound")
                || title.equals("Accessibility")
                || title.equals("Advanced & System")
                || title.equals("About")
                || title.toLowerCase(Locale.ROOT).contains("qr generator"))
            return BRANDED_HERO;
        if (title.equals("Private Space") || title.equals("Private files"))
            return CUSTOM;
        return STANDARD;
    }
}
