/*
 * Gates a probe channel on one approved origin and screens metrics reports before they are passed
 * on. messageAllowed and injectAllowed each combine a support flag and one more boolean with
 * approvedOrigin. sanitizeReport either returns its input string unchanged or null.
 */
package com.privonex.ucturbo;

import java.net.URI;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class RabexProbeGuard {
  static final int MAX_REPORT = 512;
  private static final Set<String> KEYS = new HashSet<>(Arrays.asList(
    "fps", "p95ms", "jankPct", "missPct", "sfps", "sp95",
    "sjank", "smiss", "t2fms", "longtasks"));
  private static final Pattern PAIR = Pattern.compile("\"([A-Za-z0-9]+)\":(\\d+)");

  private RabexProbeGuard() {}

  /**
   * Accepts only an https URI whose host is the one fixed name, with no explicit port (even 443 is
   * rejected) and no user info; any parse failure returns false.
   */
  static boolean approvedOrigin(String value) {
    if (value == null) return false;
    URI u;
    try {
      u = new URI(value);
    } catch (Exception e) {
      return false;
    }
    if (!"https".equals(u.getScheme())) return false;
    if (!"probe.example".equals(u.getHost())) return false;
    if (u.getPort() != -1) return false;
    return u.getRawUserInfo() == null;
  }

  static boolean messageAllowed(boolean supported, String origin,
                                boolean targetIncognito) {
    return supported && !targetIncognito && approvedOrigin(origin);
  }

  static boolean injectAllowed(boolean supported, boolean finalNavigation,
                               String finalUrl) {
    return supported && finalNavigation && approvedOrigin(finalUrl);
  }

  /**
   * Accepts a flat object of one to ten distinct known keys with unsigned integer values of at
   * most ten digits, e.g. {"fps":60,"p95ms":18}. Spaces, quoted values, signs, decimals, nesting,
   * an empty object or a trailing comma all give null.
   */
  static String sanitizeReport(String raw) {
    if (raw == null || raw.length() > MAX_REPORT || raw.length() < 2 ||
        raw.charAt(0) != '{' || raw.charAt(raw.length() - 1) != '}') {
      return null;
    }
    String body = raw.substring(1, raw.length() - 1);
    if (body.isEmpty()) return null;
    String[] parts = body.split(",", -1);
    if (parts.length > KEYS.size()) return null;
    Set<String> seen = new HashSet<>();
    for (String part : parts) {
      Matcher m = PAIR.matcher(part);
      if (!m.matches()) return null;
      if (!KEYS.contains(m.group(1)) || !seen.add(m.group(1))) return null;
      if (m.group(2).length() > 10) return null;
    }
    return raw;
  }
}
