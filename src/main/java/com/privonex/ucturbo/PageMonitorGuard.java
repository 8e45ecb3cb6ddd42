/*
 * Decides whether a host may be monitored. hostAllowed judges the host text before any request,
 * publicAddress classifies one IP address, and lookup wraps system DNS so that a name fails if any
 * address it resolves to is not public. PageMonitorFetch uses all three: hostAllowed on each hop,
 * and lookup as its client's resolver.
 */
package com.privonex.ucturbo;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Locale;

import okhttp3.Dns;

/** SSRF guard. A DNS public IP is never enough; every resolved address must be public. */
final class PageMonitorGuard {
    static final String REASON = "Local and private network addresses cannot be monitored";

    /**
     * Brackets and trailing dots are stripped first. A host containing ':', made only of digits
     * and dots, or written as 0x hex is handled as an IP literal; every other host is handled as a
     * name.
     */
    static boolean hostAllowed(String host) {
        if (host == null) return false;
        String h = host.trim().toLowerCase(Locale.ROOT);
        if (h.startsWith("[") && h.endsWith("]")) h = h.substring(1, h.length() - 1);
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        if (h.isEmpty()) return false;
        boolean lookalike = h.indexOf(':') >= 0 || h.matches("[0-9.]+")
            || h.matches("(?i)0x[0-9a-f]+");
        if (lookalike) {
            try {
                if (h.matches("[0-9]+") || h.matches("(?i)0x[0-9a-f]+")) return false;
                if (h.indexOf(':') < 0) {
                    String[] p = h.split("\\.", -1);
                    if (p.length != 4) return false;
                    for (String s : p) {
                        if (s.isEmpty() || s.length() > 3
                            || Integer.parseInt(s) > 255
                            || (s.length() > 1 && s.startsWith("0"))) return false;
                    }
                }
                // By this point the text is a strictly formed literal, which getByName parses into
                // an address. A colon form that does not yield an IPv6 address is refused.
                InetAddress address = InetAddress.getByName(h);
                if (h.indexOf(':') >= 0 && !(address instanceof java.net.Inet6Address))
                    return false;
                return publicAddress(address);
            } catch (Exception e) { return false; }
        }
        // Single-label names such as "printer" are refused, as are the listed local names and
        // suffixes.
        if (!h.contains(".")) return false;
        if (h.equals("localhost") || h.equals("home.arpa") || h.endsWith(".localhost")
            || h.endsWith(".local") || h.endsWith(".internal") || h.endsWith(".lan")
            || h.endsWith(".home") || h.endsWith(".home.arpa")
            || h.endsWith(".intranet") || h.endsWith(".corp")
            || h.endsWith(".localdomain")) return false;
        return true;
    }

    /** Conservative public-unicast predicate for IPv4 and IPv6. */
    static boolean publicAddress(InetAddress a) {
        if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress()
            || a.isSiteLocalAddress() || a.isMulticastAddress()) return false;
        byte[] b = a.getAddress();
        if (b.length == 4) {
            int x = b[0] & 255;
            int y = b[1] & 255;
            if (x == 0 || x >= 240) return false;
            // CGNAT 100.64/10, protocol assignments and benchmarking ranges.
            if (x == 100 && y >= 64 && y <= 127) return false;
            if (x == 192 && y == 0 && (b[2] & 255) == 0) return false;
            if (x == 198 && (y == 18 || y == 19)) return false;
            return true;
        }
        if (b.length == 16) {
            int x = b[0] & 255;
            boolean unspecified = true;
            // Any IPv6 address whose first 12 bytes are zero is refused, such as ::, ::1 or
            // ::7f00:1.
            for (int i = 0; i < 12; i++) if (b[i] != 0) {
                unspecified = false;
                break;
            }
            if (unspecified) return false;
            // NAT64 well-known and local-use, 6to4, Teredo, unique local, documentation.
            if (x == 0 && (b[1] & 255) == 100 && (b[2] & 255) == 255 && (b[3] & 255) == 155) return false;
            if (x == 32 && (b[1] & 255) == 2) return false;
            if (x == 32 && (b[1] & 255) == 1 && b[2] == 0 && b[3] == 0) return false;
            // Masking the low bit matches both 0xfc and 0xfd, which is fc00::/7.
            if ((x & 254) == 252) return false;
            if (x == 32 && (b[1] & 255) == 1 && (b[2] & 255) == 13 && (b[3] & 255) == 184) return false;
            return true;
        }
        // An address of any other byte length is refused.
        return false;
    }

    static List<InetAddress> lookup(String host) throws UnknownHostException {
        List<InetAddress> out = Dns.SYSTEM.lookup(host);
        // A single non-public answer rejects the whole name, even if the other answers are public.
        for (InetAddress a : out) if (!publicAddress(a)) throw new UnknownHostException("blocked local target");
        return out;
    }
}
