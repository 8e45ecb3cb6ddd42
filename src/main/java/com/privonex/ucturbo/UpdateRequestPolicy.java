package com.privonex.ucturbo;

/** Tracks request epochs so that only the latest request counts as current. */
final class UpdateRequestPolicy {
  private long epoch;

  /**
   * Each begin makes every earlier token stale.
   */
  synchronized long begin() { return ++epoch; }
  /**
   * A stale token's cancel has no effect.
   */
  synchronized void cancel(long token) { if (token == epoch) epoch++; }
  synchronized boolean current(long token) { return token == epoch; }
}
