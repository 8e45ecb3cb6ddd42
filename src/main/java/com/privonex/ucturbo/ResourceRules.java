/*
 * Parses user-written allow/block rules for page resources and answers, for one request, whether a
 * rule allows it, blocks it or says nothing. The constructor validates each line, indexes rules by
 * exact host and keeps the accepted lines as source. match() walks the request host's parents
 * through that index, using a resource type from type() and the first-party tests of
 * RequestClassifier.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ResourceRules {
    static final int MAX = 256;
    final Map<String, List<Rule>> index; final int count; final String source;
    static ResourceRules empty() { return new ResourceRules("");
    }
    ResourceRules(String raw) {
        // Text over 65536 chars, or null, is refused before parsing.
        if (raw == null || raw.length() > 64 * 1024) throw new IllegalArgumentException("Rule text too large");
        HashMap<String, List<Rule>> rules = new HashMap<>(); StringBuilder kept = new StringBuilder(); int n = 0;
        for (String line : raw.split("\\r?\\n")) {
            String trimmed = line.trim(); if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            String[] parts = trimmed.split("\\s+");
            // Each line needs five whitespace-separated fields, e.g. "block ads.example.com /js/
            // script cross-host"; blank lines and # comments are skipped, and one bad line rejects
            // the whole text.
            if (parts.length != 5 || (!parts[0].equals("allow") && !parts[0].equals("block"))) throw new IllegalArgumentException("Use: block host /path type scope");
            String host = RequestClassifier.domain(parts[1]);
            // Comparing with the lowercased input refuses names domain() would change beyond case,
            // such as a trailing dot or a Unicode name needing punycode.
            if (host.isEmpty() || !host.equals(parts[1].toLowerCase(Locale.ROOT))) throw new IllegalArgumentException("Use a plain ASCII domain");
            if (!parts[2].startsWith("/") || parts[2].length() > 512 || parts[2].contains("?") || parts[2].contains("#") || parts[2].contains("*") || parts[2].contains("\\")) throw new IllegalArgumentException("Use a literal path prefix, no wildcard/query");
            if (!java.util.Arrays.asList("any", "script", "style", "image", "media", "font").contains(parts[3])) throw new IllegalArgumentException("Unknown resource hint");
            if (!parts[4].equals("any") && !parts[4].equals("cross-host")) throw new IllegalArgumentException("Scope: any or cross-host");
            // Only accepted lines count, so the 257th valid rule throws.
            if (++n > MAX) throw new IllegalArgumentException("Maximum 256 rules");
            Rule rule = new Rule(parts[0].equals("allow"), host, parts[2], parts[3], parts[4].equals("cross-host"));
            rules.computeIfAbsent(host, x -> new ArrayList<>()).add(rule); kept.append(trimmed).append('\n');
        }
        HashMap<String, List<Rule>> frozen = new HashMap<>(); for (Map.Entry<String, List<Rule>> e : rules.entrySet()) frozen.put(e.getKey(), Collections.unmodifiableList(e.getValue()));
        index = Collections.unmodifiableMap(frozen); count = n; source = kept.toString().trim();
    }
    static final class Rule {
        final boolean allow; final String host, path, type; final boolean cross;
        Rule(boolean allow, String host, String path, String type, boolean cross) { this.allow = allow; this.host = host; this.path = path; this.type = type; this.cross = cross; }
    }
    /**
     * A known Sec-Fetch-Dest header value wins; otherwise the lowercase path extension decides,
     * e.g. "/a/app.MJS" gives script, and anything else, including an unparsable URL, is unknown.
     */
    static String type(String url, Map<String, String> headers) {
        String dest = ""; if (headers != null) for (Map.Entry<String,String> h : headers.entrySet()) if ("sec-fetch-dest".equalsIgnoreCase(h.getKey())) dest = h.getValue() == null ? "" : h.getValue().toLowerCase(Locale.ROOT);
        if (dest.equals("script")) return "script"; if (dest.equals("style")) return "style"; if (dest.equals("image")) return "image";
        if (dest.equals("video") || dest.equals("audio")) return "media"; if (dest.equals("font")) return "font";
        try {
            String path = new java.net.URI(url).getRawPath(); if (path == null) return "unknown"; path = path.toLowerCase(Locale.ROOT);
            if (path.matches(".*\\.(js|mjs)$")) return "script"; if (path.endsWith(".css")) return "style"; if (path.matches(".*\\.(png|jpe?g|gif|webp|svg|ico|avif)$")) return "image";
            if (path.matches(".*\\.(mp4|webm|mp3|m4a|m3u8|mpd|ogg|wav)$")) return "media"; if (path.matches(".*\\.(woff2?|ttf|otf)$")) return "font";
        } catch (Exception ignored) {}
        return "unknown";
    }
    // 1 = allowed, -1 = blocked, 0 = no matching rule; an allow rule at any scope wins over blocks.
    int match(String target, String document, String type) {
        String host = RequestClassifier.host(target), main = RequestClassifier.host(document); if (host.isEmpty()) return 0;
        // A missing or empty path is treated as "/", so a "/" rule covers a bare host URL.
        String path; try { path = new java.net.URI(target).getRawPath(); } catch (Exception e) { return 0; } if (path == null || path.isEmpty()) path = "/";
        boolean cross = !main.isEmpty() && !RequestClassifier.within(host, main) && !RequestClassifier.within(main, host);
        int verdict = 0;
        for (String scope = host; scope.contains("."); scope = scope.substring(scope.indexOf('.') + 1)) {
            List<Rule> candidates = index.get(scope); if (candidates == null) continue;
            for (Rule r : candidates) if (path.startsWith(r.path) && (r.type.equals("any") || r.type.equals(type)) && (!r.cross || cross)) {
                if (r.allow) return 1; verdict = -1;
            }
        }
        return verdict;
    }
}
