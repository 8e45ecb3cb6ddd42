/*
 * Validates a page URL and decides which later tab URLs count as the same page. checked accepts
 * only http or https with a host, no user info, at most 8192 characters and no control or format
 * characters. code extracts a post code for instagram.com hosts. matches then compares either that
 * code over https, or the exact scheme, host, port, raw path and raw query, ignoring the fragment.
 */
package com.privonex.ucturbo;

import java.net.URI;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Page the resolver may follow: the same Instagram post over https, or otherwise
 * the same scheme, host, port, path and query.
 */
final class VdPageTarget {
    final String original;
    final URI uri;
    final String instagramCode;

    /**
     * The constructor throws IllegalArgumentException for any unsupported URL.
     */
    VdPageTarget(String url) { uri = checked(original = url); instagramCode = code(uri); }

    static URI checked(String url) {
        try {
            URI parsed = new URI(url);
            String scheme = parsed.getScheme(), host = parsed.getHost();
            // Characters are rejected by comparing the URL with a copy stripped of control and
            // format characters; any difference fails.
            if ((!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) ||
                host == null || parsed.getRawUserInfo() != null || url.length() > 8192 ||
                !url.equals(url.replaceAll("[\\p{Cntrl}\\p{Cf}]", "")))
                throw new IllegalArgumentException("Unsupported page URL");
            return parsed;
        } catch (Exception invalid) { throw new IllegalArgumentException("Unsupported page URL"); }
    }

    static String code(URI uri) {
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        if (!host.equals("instagram.com") && !host.endsWith(".instagram.com")) return "";
        String path = uri.getPath();
        Matcher exact = Pattern.compile("^/(?:p|reel|reels|tv)/([A-Za-z0-9_-]+)/?$")
            .matcher(path == null ? "" : path);
        // "/reel/AbC_1/" yields "AbC_1", while "/p/AbC/extra" yields "" because the pattern must
        // match the whole path.
        return exact.matches() ? exact.group(1) : "";
    }

    boolean matches(String candidate) {
        try {
            URI other = checked(candidate);
            if (!instagramCode.isEmpty())
                return instagramCode.equals(code(other)) && "https".equalsIgnoreCase(other.getScheme());
            return Objects.equals(uri.getScheme(), other.getScheme()) &&
                Objects.equals(uri.getHost(), other.getHost()) && uri.getPort() == other.getPort() &&
                Objects.equals(uri.getRawPath(), other.getRawPath()) &&
                Objects.equals(uri.getRawQuery(), other.getRawQuery());
        } catch (Exception invalid) { return false; }
    }
}
