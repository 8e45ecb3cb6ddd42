/*
 * Strips HTML comments and scripts, cuts the text at the first </head>, then scans link tags and
 * parses each tag's attributes into a map. Tags whose rel includes icon or apple-touch-icon are
 * resolved against the base, filtered to HTTPS on the same host and port, and stripped of any
 * fragment. A LinkedHashSet drops duplicates while keeping document order.
 */
package com.privonex.ucturbo;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Bounded, non-executing HTML icon discovery. Parses a size-capped <head>
 * fragment for same-host HTTPS icon links. It does not fetch the URL or run
 * page JavaScript; it only returns up to four ordered icon URLs.
 */
final class IconDiscovery {
    static final int MAX_HTML = 131072;
    static final int MAX_ICONS = 4;
    static final Pattern LINK = Pattern.compile("<link\\b[^>]{0,4096}>", Pattern.CASE_INSENSITIVE);
    static final Pattern ATTR = Pattern.compile("([a-zA-Z][a-zA-Z0-9_-]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

    static List<String> find(String baseUrl, String html) {
        LinkedHashSet<String> candidates = new LinkedHashSet<>();
        // Input over 131072 characters returns an empty list rather than a truncated scan.
        if (html == null || html.length() > MAX_HTML) return new ArrayList<>(candidates);
        // The $ alternatives let an unterminated comment or script swallow the rest of the input,
        // so its contents are never scanned.
        html = html.replaceAll("(?is)<!--.*?(?:-->|$)", "")
                .replaceAll("(?is)<script\\b[^>]*>.*?(?:</script\\s*>|$)", "");
        Matcher head = Pattern.compile("(?i)</head").matcher(html);
        int headEnd = head.find() ? head.start() : -1;
        if (headEnd >= 0) html = html.substring(0, headEnd);
        try {
            URI base = new URI(baseUrl + "/");
            Matcher links = LINK.matcher(html);
            int seen = 0;
            // seen++ runs only after a tag is found, so the scan stops after 128 tags or four
            // accepted icons, whichever comes first.
            while (links.find() && seen++ < 128 && candidates.size() < MAX_ICONS) {
                Map<String, String> attrs = new HashMap<>();
                String tag = links.group();
                Matcher m = ATTR.matcher(tag);
                while (m.find()) {
                    // Group 2 holds a double-quoted value, group 3 a single-quoted one and group 4
                    // an unquoted one. A repeated attribute name overwrites the earlier value.
                    String value = m.group(2) != null ? m.group(2)
                            : m.group(3) != null ? m.group(3) : m.group(4);
                    attrs.put(m.group(1).toLowerCase(java.util.Locale.ROOT), value);
                }
                String rel = attrs.get("rel"), href = attrs.get("href");
                if (rel == null || href == null || href.length() > 2048) continue;
                boolean icon = false;
                for (String token : rel.toLowerCase(java.util.Locale.ROOT).split("\\s+"))
                    if (token.equals("icon") || token.equals("apple-touch-icon")) icon = true;
                if (!icon) continue;
                try {
                    // Only the three common ampersand escapes are decoded before resolving.
                    URI resolved = base.resolve(href.replace("&amp;", "&").replace("&#38;", "&")
                            .replace("&#x26;", "&").trim());
                    if (!"https".equalsIgnoreCase(resolved.getScheme()) || resolved.getUserInfo() != null
                            || resolved.getHost() == null || !base.getHost().equalsIgnoreCase(resolved.getHost())
                            || port(base) != port(resolved)) continue;
                    String out = resolved.toASCIIString();
                    int fragment = out.indexOf('#');
                    if (fragment >= 0) out = out.substring(0, fragment);
                    candidates.add(out);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return new ArrayList<>(candidates);
    }
    /**
     * An absent port (-1) is treated as the HTTPS default 443.
     */
    static int port(URI u) { return u.getPort() < 0 ? 443 : u.getPort(); }
}
