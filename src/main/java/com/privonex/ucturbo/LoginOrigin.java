/*
 * Normalizes a URL string to an https origin made of the lowercased ASCII host plus any
 * non-default port, and returns an empty string for anything rejected or unparseable. `same`
 * compares two values by that origin, and an empty origin never matches.
 */
package com.privonex.ucturbo;

import java.net.IDN;
import java.net.URI;
import java.util.Locale;

final class LoginOrigin {
    static String https(String value) {
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getRawUserInfo() != null) return "";
            if (uri.getHost() == null) return "";
            String host = IDN.toASCII(uri.getHost(), IDN.USE_STD3_ASCII_RULES)
                .toLowerCase(Locale.ROOT);
            if (host.isEmpty() || host.endsWith(".") || host.indexOf(':') >= 0) return "";
            int port = uri.getPort();
            if (port != -1 && (port < 1 || port > 65535)) return "";
            return "https://" + host + (port == -1 || port == 443 ? "" : ":" + port);
        } catch (Exception ignored) { return ""; }
    }

    static boolean same(String first, String second) {
        String origin = https(first);
        return !origin.isEmpty() && origin.equals(https(second));
    }
}
