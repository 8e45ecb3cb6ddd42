/*
 * Resolves a redirect Location against the current URL and decides which referer may follow it. A
 * blank location, or a target that is not http or https with a host, yields null, while
 * unparseable targets and targets carrying user info throw.
 */
package com.privonex.ucturbo;

import java.io.IOException;
import java.net.URI;
import java.util.Locale;

final class RedirectPlan {
    final String url, referer;

    private RedirectPlan(String url, String referer) {
        this.url = url;
        this.referer = referer;
    }

    static RedirectPlan resolve(String base, String location, String referer) throws IOException {
        if (location == null || location.trim().isEmpty()) return null;
        URI next;
        try {
            // Relative locations resolve against base, and normalize() removes dot segments.
            next = new URI(base).resolve(location.trim()).normalize();
        } catch (Exception malformed) {
            throw new IOException("Refusing malformed redirect", malformed);
        }
        String scheme = next.getScheme() == null ? "" : next.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https") || next.getHost() == null) return null;
        if (next.getRawUserInfo() != null) throw new IOException("Refusing unsafe redirect");
        String candidate = next.toASCIIString();
        // The referer is passed on only when the target shares its scheme, host and port;
        // otherwise it is blanked.
        return new RedirectPlan(candidate, sameOrigin(referer, candidate) ? referer : "");
    }

    static boolean sameOrigin(String left, String right) {
        try {
            URI first = new URI(left == null ? "" : left), second = new URI(right == null ? "" : right);
            String firstScheme = first.getScheme() == null ? "" : first.getScheme().toLowerCase(Locale.ROOT);
            String secondScheme = second.getScheme() == null ? "" : second.getScheme().toLowerCase(Locale.ROOT);
            String firstHost = first.getHost() == null ? "" : first.getHost().toLowerCase(Locale.ROOT);
            String secondHost = second.getHost() == null ? "" : second.getHost().toLowerCase(Locale.ROOT);
            // Scheme and host compare without case, and a missing scheme or host on either side
            // means not the same origin.
            return !firstScheme.isEmpty() && firstScheme.equals(secondScheme)
                    && !firstHost.isEmpty() && firstHost.equals(secondHost)
                    && port(first, firstScheme) == port(second, secondScheme);
        } catch (Exception malformed) {
            return false;
        }
    }

    /**
     * Fills in default ports, so an https URL with no port matches one with explicit port 443;
     * other schemes without a port get -1.
     */
    private static int port(URI uri, String scheme) {
        if (uri.getPort() >= 0) return uri.getPort();
        return scheme.equals("https") ? 443 : scheme.equals("http") ? 80 : -1;
    }
}
