package com.privonex.ucturbo;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Clipboard history rules: text shaped like a secret is never kept, and entries live for 7 days.
 * Tools17.sensitive catches secrets named by words; this catches them by their shape.
 */
final class ClipboardPolicy {
    static final long RETENTION_MS = 7L * 24 * 60 * 60 * 1000;
    /** A whole clip of 4-8 digits, or two groups of 3-4 split by one space or dash ("123 456"): PINs and OTP codes. */
    static final Pattern CODE = Pattern.compile("\\d{4,8}|\\d{3,4}[ -]\\d{3,4}");
    /** A 4-8 digit number standing alone inside a message about a code. */
    static final Pattern CODE_IN_TEXT = Pattern.compile("(?<![\\d.,])\\d{4,8}(?!\\d|[.,]\\d)");
    static final Pattern CODE_WORDS = Pattern.compile("\\b(code|verification|verify|one[- ]time|2fa|otp)\\b");
    /** 13-19 digits, optionally grouped by spaces or dashes; a match counts only when the Luhn check passes. */
    static final Pattern CARD = Pattern.compile("(?<!\\d)\\d(?:[ -]?\\d){12,18}(?!\\d)");
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private ClipboardPolicy() {}

    static boolean sensitive(String s) {
        if (s == null) return false;
        String x = s.trim(), lower = x.toLowerCase(Locale.ROOT);
        if (CODE.matcher(x).matches()) return true;
        if (CODE_WORDS.matcher(lower).find() && CODE_IN_TEXT.matcher(x).find()) return true;
        for (Matcher m = CARD.matcher(x); m.find(); ) if (luhn(m.group().replaceAll("[ -]", ""))) return true;
        if (lower.contains("private key-----")) return true;
        return passwordLike(x);
    }

    /**
     * One word of 8-128 characters, not a link or an e-mail address, that mixes at least three of
     * lower case, upper case, digits and symbols.
     */
    static boolean passwordLike(String x) {
        if (x.length() < 8 || x.length() > 128 || x.contains("://") || x.toLowerCase(Locale.ROOT).startsWith("www.") || EMAIL.matcher(x).matches()) return false;
        boolean lo = false, up = false, dg = false, sy = false;
        for (int i = 0; i < x.length(); i++) { char c = x.charAt(i);
            if (Character.isWhitespace(c)) return false;
            if (Character.isLowerCase(c)) lo = true; else if (Character.isUpperCase(c)) up = true; else if (Character.isDigit(c)) dg = true; else sy = true; }
        return (lo ? 1 : 0) + (up ? 1 : 0) + (dg ? 1 : 0) + (sy ? 1 : 0) >= 3;
    }

    static boolean luhn(String d) {
        int sum = 0;
        for (int i = d.length() - 1, k = 0; i >= 0; i--, k++) { int n = d.charAt(i) - '0'; if (k % 2 == 1) { n *= 2; if (n > 9) n -= 9; } sum += n; }
        return sum % 10 == 0;
    }

    /** An entry saved at savedAt is gone once 7 days have passed; a missing (0) or future time counts as expired. */
    static boolean expired(long savedAt, long now) { return savedAt <= 0 || savedAt > now || now - savedAt >= RETENTION_MS; }
}
