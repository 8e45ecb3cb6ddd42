/*
 * Reduces a URL string to a lowercase http or https origin with an explicit port.
 */
package com.privonex.ucturbo;

import java.net.URI;
import java.util.Locale;

final class WebOrigin {
    // Returns "scheme://host:port" for http(s) URLs without user info, filling in the
    // default port; null for anything else.
    static String normalize(String value) {
        // Any URI parse error falls to the catch and yields null.
        try {
            URI u = new URI(value);
            String scheme = u.getScheme(), host = u.getHost();
            if (scheme == null || host == null || u.getRawUserInfo() != null) return null;
            scheme = scheme.toLowerCase(Locale.ROOT);
            if (!scheme.equals("https") && !scheme.equals("http")) return null;
            host = host.toLowerCase(Locale.ROOT);
            int port = u.getPort();
            if (port == -1) port = "https".equals(scheme) ? 443 : 80;
            if (port < 1 || port > 65535) return null;
            return scheme + "://" + host + ":" + port;
        } catch (Exception not_origin) { return null; }
    }
}
