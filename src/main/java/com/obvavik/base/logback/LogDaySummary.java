package com.obvavik.base.logback;

import java.io.Serializable;

/**
 * Per-day summary classified by event type.
 *
 * <p>This is the cheap, cached-form of a daily log summary: just the three level counters (infos,
 * warnings, errors) for a single (logger type, day, optional group). It is intentionally a
 * primitive carrier so it can be cached in memory and serialized to the warm cache without
 * referencing {@link DailySummary} directly.
 *
 * @param infos    the count of INFO events
 * @param warnings the count of WARNING events
 * @param errors   the count of ERROR events
 *
 */
public record LogDaySummary(long infos, long warnings, long errors) implements Serializable {

  /**
   * Keep this fixed while the components stay the same, so summaries already stored in the warm
   * cache can still be read back.
   */
  private static final long serialVersionUID = 1L;

  /**
   * @return {@code true} if all three counters are zero
   */
  public boolean isEmpty() {
    // An empty summary has no events at any level.
    return this.infos == 0 && this.warnings == 0 && this.errors == 0;
  }

}
