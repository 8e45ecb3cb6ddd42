/*
 * Remembers one http(s) page and its history index as a return point.
 */
package com.privonex.ucturbo;

final class NavigationRecovery {
    String checkpoint = "";
    int index = -1;
    boolean suspicious;

    void capture(String url, int historyIndex) {
        if (url == null || (!url.startsWith("https://") && !url.startsWith("http://")) || historyIndex < 0) return;
        checkpoint = url;
        index = historyIndex;
        suspicious = false;
    }

    void trap() {
        suspicious = true;
    }

    /**
     * Example: a checkpoint at index 2, a current index of 5 and the same URL give -3; any other
     * case gives 0.
     */
    int offset(int currentIndex, String currentUrl) {
        if (index < 0 || index >= currentIndex || !checkpoint.equals(currentUrl)) return 0;
        return index - currentIndex;
    }

    void clear() {
        checkpoint = "";
        index = -1;
        suspicious = false;
    }
}
