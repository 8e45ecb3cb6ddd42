/*
 * Accepts a URI only when its scheme is "content" in any case and its authority is non-empty and
 * contains no "@". The authority also must not equal the package name or start with it plus a dot.
 * For example, with package com.app the authority com.app.files is rejected.
 */
package com.privonex.ucturbo;

import java.util.Locale;

final class AndroidInputPolicy {
    static boolean content(String scheme, String authority, String packageName) {
        if (!"content".equalsIgnoreCase(scheme) || authority == null ||
                packageName == null) return false;
        String target = authority.toLowerCase(Locale.ROOT), browser =
                packageName.toLowerCase(Locale.ROOT);
        return !target.isEmpty() && !target.contains("@") &&
                !target.equals(browser) && !target.startsWith(browser + ".");
    }
}
