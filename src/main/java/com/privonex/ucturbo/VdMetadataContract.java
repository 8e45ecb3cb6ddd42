package com.privonex.ucturbo;

/** Limits for metadata values. */
final class VdMetadataContract {
  private VdMetadataContract() {}

  /**
   * Long.MAX_VALUE / 1,000,000 rounded down, so a valid value times 1,000,000 fits in a long.
   */
  static final long MAX_FINITE_DURATION_SECONDS = 9_223_372_036_854L;

  /**
   * Accepts only positive, integral second values no larger than
   * MAX_FINITE_DURATION_SECONDS.
   */
  static boolean validDuration(double seconds) {
    return !Double.isNaN(seconds)
        && !Double.isInfinite(seconds)
        && seconds > 0d
        && seconds == Math.rint(seconds)
        && seconds <= (double) MAX_FINITE_DURATION_SECONDS;
  }
}
