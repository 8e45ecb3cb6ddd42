/*
 * Turns a web address into readable warning notes and a one-line status verdict. reasons parses
 * the address with java.net.URI and collects notes, while status combines those notes with flags
 * the caller observed about the connection. Because status calls reasons itself, any address that
 * yields even one note can never be reported as SAFE.
 */
package com.privonex.ucturbo;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class GuardianSignals {
    /**
     * Missing, non-http(s) and hostless addresses end early with a single note, so the later
     * checks can rely on a lowercased host; otherwise several notes may accumulate, and a URI
     * parse failure becomes one "could not be parsed" note.
     */
    static List<String> reasons(String address) {
        List<String> out = new ArrayList<>();
        if (address == null || address.isEmpty()) { out.add("No web address"); return out; }
        try {
            URI uri = new URI(address);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            if (!scheme.equals("http") && !scheme.equals("https")) {
                out.add("Non-web scheme: " + scheme); return out;
            }
            String host = uri.getHost();
            if (host == null) {
                // SECURITY/TRANSPARENCY: do not silently erase a hostname the
                // platform hostname parser could not normalize; report it so
                // the address remains visibly inspectable.
                out.add("Host is not a standard ASCII hostname; inspect the actual address");
                return out;
            }
            String lowerHost = host.toLowerCase(Locale.ROOT);
            if (scheme.equals("http")) out.add("HTTP has no transport encryption");
            if (uri.getUserInfo() != null) out.add("Address contains a user@ prefix");
            if (lowerHost.matches("[0-9]+(\\.[0-9]+){3}") || lowerHost.contains(":")) out.add("Raw IP address; may be a local device, not proof of harm");
            if (lowerHost.contains("xn--")) out.add("Internationalized hostname; compare actual spelling carefully");
            // For example, "a.b.c.d.e.example.com" splits into seven labels and is flagged.
            if (lowerHost.split("\\.").length > 5) out.add("Many subdomains; verify the real destination");
            if (address.length() > 300) out.add("Long address; inspect destination before signing in");
            // getPort is -1 when no port is written, so only explicit ports other than 80 and 443
            // add this note.
            if (uri.getPort() != -1 && uri.getPort() != 80 && uri.getPort() != 443) out.add("Nonstandard network port");
        } catch (Exception e) { out.add("Address could not be parsed"); }
        return out;
    }

    /** Public-status classifier. It reports only checks the caller actually
     *  observed; absent evidence is UNKNOWN, not a positive malware verdict. */
    static String status(String address, boolean secure, boolean basic, boolean tlsBlocked, boolean observedRisk) {
        // The checks run in priority order: no http(s) prefix gives UNKNOWN, then a blocked
        // certificate outranks everything else, then any observed risk or address note gives
        // CAUTION. SAFE needs both secure and basic true.
        if (address == null || address.isEmpty() || (!address.startsWith("https://") && !address.startsWith("http://")))
            return "UNKNOWN - no web connection evidence";
        if (tlsBlocked) return "DANGEROUS - certificate connection blocked";
        if (observedRisk || !reasons(address).isEmpty()) return "CAUTION - review observed signals";
        if (secure && basic) return "SAFE - basic connection checks only";
        return "UNKNOWN - connection evidence incomplete";
    }
}
