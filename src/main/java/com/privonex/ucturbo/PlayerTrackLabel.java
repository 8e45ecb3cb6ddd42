/*
 * Turns raw track metadata into menu labels, preferring a resolvable language name, then the
 * cleaned title, then a numbered fallback, with a channel layout added for audio.
 */
package com.privonex.ucturbo;

import java.util.Locale;

final class PlayerTrackLabel {
    static String clean(String s) {
        if (s == null) return "";
        // Removes control and format characters, trims, and caps the text at 80 chars; text with
        // no letter or digit counts as empty.
        String c = s.replaceAll("[\\p{Cntrl}\\p{Cf}]", "").trim();
        if (c.length() > 80) c = c.substring(0, 80).trim();
        boolean alphanumeric = false;
        for (int i = 0; i < c.length(); i++) {
            if (Character.isLetterOrDigit(c.charAt(i))) { alphanumeric = true; break; }
        }
        return alphanumeric ? c : "";
    }
    /** Presents raw format tags as Player track-menu labels. */
    static String label(String raw, String lang, int position, int channels,
                        boolean audio) {
        String language = clean(lang);
        String code = "";
        // "und" and "zxx" never name a language. The display name is used only when it differs
        // from both the code and the tag, e.g. "fr" gives "French" under an English default
        // locale.
        if (!language.isEmpty() && !language.equalsIgnoreCase("und")
                && !language.equalsIgnoreCase("zxx")) {
            String tag = language.replace('_', '-');
            Locale locale = Locale.forLanguageTag(tag);
            String languageCode = locale.getLanguage();
            String name = locale.getDisplayLanguage(Locale.getDefault());
            if (!languageCode.isEmpty() && !name.equalsIgnoreCase(languageCode)
                    && !name.equalsIgnoreCase(tag)) code = name;
        }
        String base = code;
        if (base.isEmpty()) base = clean(raw);
        // Position is zero-based, so audio track 0 with no usable name becomes "Audio 1"; with 6
        // channels it reads "Audio 1 (6 channels)".
        if (base.isEmpty()) base = (audio ? "Audio " : "Subtitle ") + (position + 1);
        if (audio && channels > 0) {
            String layout = channels == 1 ? "Mono" : channels == 2 ? "Stereo"
                    : channels + " channels";
            base += " (" + layout + ")";
        }
        return base;
    }
}
