/*
 * Counts host switches among navigations less than 1.2 s apart; a longer gap or a clock going
 * backward starts a new chain.
 */
package com.privonex.ucturbo;

final class RedirectChain {
    String previous = "";
    long last;
    int count;
    boolean warned;

    void reset() { last = 0; count = 0; warned = false; previous = ""; }

    boolean started(String url, long now) {
        String host = RequestClassifier.host(url);
        if (host.isEmpty()) return false;
        if (last == 0 || now < last || now - last >= 1_200) {
            count = 0;
            warned = false;
            previous = "";
        }
        if (!host.equals(previous)) count++;
        previous = host;
        last = now;
        // Returns true only once per chain, when the sixth host is reached.
        if (count >= 6 && !warned) {
            warned = true;
            return true;
        }
        return false;
    }
}
