package com.privonex.ucturbo;

import java.util.Locale;

/** Decision rules for navigation that may leave the browser. */
final class ExternalNavigation {

    /** Both signals must be present. */
    static boolean gesture(boolean touchConfirmed, boolean overflowCommitted){
        // Touch alone or overflow alone is never enough.
        return touchConfirmed && overflowCommitted;
    }

    /**
     * Returns true only for a non-empty scheme that is not local, script, inline, internal
     * or an intent URL.
     */
    static boolean target(String scheme){
        if(scheme==null||scheme.isEmpty())return false;
        // Compared case-insensitively, so "JavaScript" is refused like "javascript"; any other
        // scheme passes.
        String s=scheme.toLowerCase(Locale.ROOT);
        return !s.equals("file") && !s.equals("content") && !s.equals("javascript")
            && !s.equals("data") && !s.equals("about") && !s.equals("intent") && !s.equals("ucturbo");
    }
}
