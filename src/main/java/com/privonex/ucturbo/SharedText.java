/*
 * Trims shared text to at most 4000 characters and finds the first valid http or https link in it.
 */
package com.privonex.ucturbo;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class SharedText {
    private static final int MAX = 4000;
    static final Pattern URL = Pattern.compile("https?://[^\\s<>\"']+", Pattern.CASE_INSENSITIVE);
    static String bounded(CharSequence value) {
        if (value == null) return "";
        return value.subSequence(0, Math.min(value.length(), MAX)).toString().trim();
    }
    static String url(String text) {
        Matcher matcher = URL.matcher(text);
        while (matcher.find()) {
            // Trailing periods, commas, semicolons and closing parentheses are removed before
            // validation; an empty result moves on to the next match.
            String clean = ExternalUrl.valid(matcher.group().replaceAll("[.,;)]+$", ""));
            if (!clean.isEmpty()) return clean;
        }
        return "";
    }
}
