/*
 * Decides whether a navigation should be blocked as an ad. It blocks only when strict ad blocking
 * is fully on, there is no exemption or domain override, and a rule snapshot is loaded. Both hosts
 * must also be known, and within() must hold in neither direction between the target and page
 * hosts.
 */
package com.privonex.ucturbo;

final class NavigationPolicy {
    static RequestClassifier.Decision decide(RequestClassifier.Snapshot snapshot, String requestUrl, String pageUrl,
            boolean exempt, boolean adBlock, boolean global, boolean domain, boolean strictMode,
            boolean rollbackSafe) {
        if (exempt || !adBlock || !global || domain || !strictMode || !rollbackSafe || snapshot == null) {
            return RequestClassifier.PASS;
        }
        String candidate = RequestClassifier.host(requestUrl);
        String main = RequestClassifier.host(pageUrl);
        if (candidate.isEmpty() || main.isEmpty() || RequestClassifier.within(candidate, main)
                || RequestClassifier.within(main, candidate)) {
            return RequestClassifier.PASS;
        }
        // An empty rule name means no ad rule matched, which lets the navigation through.
        String rule = RequestClassifier.matching(candidate, snapshot.ads);
        return rule.isEmpty() ? RequestClassifier.PASS
                : new RequestClassifier.Decision(RequestClassifier.Kind.AD, rule);
    }
}
