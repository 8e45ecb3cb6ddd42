/*
 * Holds user allow and block domain rules, limited to 256 across both lists. parse turns text into
 * a list of distinct domains, text renders a set sorted and newline-joined, and match decides a
 * request: 1 for allowed, -1 for blocked, 0 for no opinion.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class DomainOverrides {
    static final int MAX = 256;
    final Set<String> allow, block;

    DomainOverrides(Collection<String> a, Collection<String> b) {
        allow = RequestClassifier.Snapshot.clean(a);
        block = RequestClassifier.Snapshot.clean(b);
        // The limit applies to the cleaned sets combined. For example, 200 allow rules plus 57
        // block rules is 257 and throws.
        if (allow.size() + block.size() > MAX) throw new IllegalArgumentException("Maximum 256 rules");
    }
    static DomainOverrides empty() { return new DomainOverrides(Collections.emptyList(), Collections.emptyList()); }

    static List<String> parse(String text) {
        if (text == null || text.length() > 65536) throw new IllegalArgumentException("Rule list too large");
        LinkedHashSet<String> out = new LinkedHashSet<>();
        for (String line : text.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue;
            String domain = RequestClassifier.domain(trimmed);
            // Each line must equal the extracted domain after lowercasing and removing one
            // trailing dot. Any other difference rejects the whole text.
            if (domain.isEmpty() || !domain.equals(trimmed.toLowerCase(Locale.ROOT).replaceFirst("\\.$", ""))) throw new IllegalArgumentException("Use plain domains only, one per line");
            out.add(domain);
            // Duplicates count once because the set keeps the first occurrence, so only the 257th
            // distinct domain throws.
            if (out.size() > MAX) throw new IllegalArgumentException("Maximum 256 rules");
        }
        return new ArrayList<>(out);
    }
    static String text(Set<String> value) { List<String> sorted = new ArrayList<>(value); Collections.sort(sorted); return String.join("\n", sorted); }

    int match(String url, String ignored, boolean topLevel, boolean thirdParty, boolean networkScope) {
        // Only third-party subresources in network scope are judged, and the second argument is
        // not used.
        if (topLevel || !thirdParty || !networkScope) return 0;
        String host = RequestClassifier.host(url);
        if (host.isEmpty()) return 0;
        // Allow is checked first, so a host in both lists is allowed.
        if (!RequestClassifier.matching(host, allow).isEmpty()) return 1;
        return RequestClassifier.matching(host, block).isEmpty() ? 0 : -1;
    }
}
