/*
 * Android-free checks run before OCR: sample() picks a power-of-two decode downscale, and model()
 * validates one model name. language() validates a plus-joined language spec against the installed
 * models.
 */
package com.privonex.ucturbo;

/** Android-free OCR checks: decode sample size and language/model name validation. */
final class OcrPolicy {

    /** Smallest power-of-two sample size that keeps both sides at or below 2400px. */
    static int sample(int width, int height) {
        if (width < 1 || height < 1) throw new IllegalArgumentException("Invalid image");
        int sample = 1;
        while (true) {
            long s = sample;
            // Ceiling division: 5000x3000 fails at 1 (5000) and 2 (2500), and passes at 4
            // (1250x750).
            if ((width + s - 1L) / s <= 2400L && (height + s - 1L) / s <= 2400L) return sample;
            // Stops doubling at 2^29, which keeps sample within int range.
            if (sample > 1 << 28) throw new IllegalArgumentException("Image too large");
            sample *= 2;
        }
    }

    static boolean model(String language) {
        return language != null && language.matches("[A-Za-z0-9_]{2,24}");
    }

    static boolean language(String language, String[] installed) {
        if (language == null || language.isEmpty()) return false;
        // A limit of -1 keeps empty parts, so "eng+" fails model().
        String[] parts = language.split("\\+", -1);
        if (parts.length > 4) return false;
        for (String part : parts) {
            if (!model(part)) return false;
            boolean present = false;
            for (String value : installed) if (part.equals(value)) present = true;
            if (!present) return false;
        }
        return true;
    }
}
