/*
 * Decides whether a request should be blocked as an ad or tracker by matching its host against
 * domain sets held in an immutable Snapshot. Rule lists and request URLs both go through domain(),
 * so lookups compare the same normalized ASCII form. classify() passes everything when blocking is
 * off or the request is first-party, and checks the ad set before the tracker set.
 */
package com.privonex.ucturbo;

import java.net.IDN;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class RequestClassifier {
    enum Kind { PASS, AD, TRACKER }
    static final class Decision {
        final Kind kind; final String rule;
        Decision(Kind kind, String rule) { this.kind = kind; this.rule = rule; }
        boolean blocked() { return kind != Kind.PASS; }
    }
    /**
     * Shared result for unblocked requests; its empty rule string means nothing matched.
     */
    static final Decision PASS = new Decision(Kind.PASS, "");
    static final class Snapshot {
        final Set<String> ads;
        final Set<String> trackers;
        final long version;
        Snapshot(Collection<String> ads, Collection<String> trackers, long version) {
            this.ads = clean(ads); this.trackers = clean(trackers); this.version = version;
        }
        /**
         * Entries that domain() rejects are dropped silently, and duplicates collapse in the set.
         */
        static Set<String> clean(Collection<String> input) {
            HashSet<String> out = new HashSet<>();
            for (String value : input) { String domain = domain(value); if (!domain.isEmpty()) out.add(domain); }
            return Collections.unmodifiableSet(out);
        }
    }
    /**
     * Returns the lowercase ASCII (punycode) host, or an empty string when there is a colon, slash
     * or '@', more than 253 chars, no dot, only digits and dots as in an IPv4 address, or an empty
     * or over-63-char label; one trailing dot is removed first, so "Example.COM." gives
     * "example.com".
     */
    static String domain(String raw) {
        try {
            String input = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
            if (input.endsWith(".")) input = input.substring(0, input.length() - 1);
            if (input.isEmpty() || input.indexOf(':') >= 0 || input.indexOf('/') >= 0 ||
                    input.indexOf('@') >= 0 || input.length() > 253) return "";
            String ascii = IDN.toASCII(input, IDN.USE_STD3_ASCII_RULES).toLowerCase(Locale.ROOT);
            if (!ascii.contains(".") || ascii.matches("[0-9.]+")) return "";
            for (String part : ascii.split("\\.", -1)) {
                if (part.isEmpty() || part.length() > 63) return "";
            }
            return ascii;
        } catch (Exception e) { return ""; }
    }
    static String host(String url) {
        try {
            URI uri = new URI(url);
            if (!"https".equalsIgnoreCase(uri.getScheme()) && !"http".equalsIgnoreCase(uri.getScheme())) return "";
            return domain(uri.getHost());
        } catch (Exception e) { return ""; }
    }
    static boolean within(String host, String root) {
        return !host.isEmpty() && !root.isEmpty() && (host.equals(root) || host.endsWith("." + root));
    }
    /**
     * Tries the host and then each parent, e.g. "a.b.example.com", "b.example.com", "example.com",
     * stopping before the bare "com", so a rule never matches on a single label.
     */
    static String matching(String host, Set<String> rules) {
        for (String candidate = host; !candidate.isEmpty();) {
            if (rules.contains(candidate)) return candidate;
            int dot = candidate.indexOf('.');
            if (dot < 0) return "";
            candidate = candidate.substring(dot + 1);
            if (!candidate.contains(".")) return "";
        }
        return "";
    }
    static Decision classify(Snapshot rules, String target, String document, boolean skip, boolean blockAds, boolean blockTrackers, boolean eligible) {
        if (rules == null || skip || !eligible || !(blockAds || blockTrackers)) return PASS;
        String host = host(target), main = host(document);
        // Either host lying under the other counts as first-party, so "cdn.example.com" on an
        // "example.com" page passes; an empty page host makes within() false and the request is
        // still checked.
        if (host.isEmpty() || within(host, main) || within(main, host)) return PASS;
        String rule = blockAds ? matching(host, rules.ads) : "";
        if (!rule.isEmpty()) return new Decision(Kind.AD, rule);
        rule = blockTrackers ? matching(host, rules.trackers) : "";
        return rule.isEmpty() ? PASS : new Decision(Kind.TRACKER, rule);
    }
}
