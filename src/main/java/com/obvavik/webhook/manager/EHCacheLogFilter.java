package com.obvavik.webhook.manager;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.filter.Filter;
import ch.qos.logback.core.spi.FilterReply;

/**
 * Detect messages from EHCache about an unclean shutdown.
 */
public final class EHCacheLogFilter extends Filter<ILoggingEvent> {

  /**
   * The name of the EHCache logger.
   */
  private static final String EHCACHE_LOGGER_PREFIX = "org.ehcache";

  /**
   * Flag to indicate that a warning was recorded.
   */
  private static volatile boolean ehcacheWarning = false;

  @Override
  public FilterReply decide(ILoggingEvent event) {
    // Matches on the raw message pattern, before any arguments are substituted, and only for
    // loggers under org.ehcache.
    if (event.getLoggerName().startsWith(EHCACHE_LOGGER_PREFIX) && event.getMessage() != null
        && event.getMessage().contains("unclean shutdown")) {
      ehcacheWarning = true;
    }
    // NEUTRAL means the filter only records the warning and never drops or forces an event.
    return FilterReply.NEUTRAL;
  }

  /**
   * @return <code>true</code> if an EHCache warning was recorded; <code>false</code> otherwise.
   */
  public static synchronized boolean hasEHCacheWarning() {
    return ehcacheWarning;
  }

  /**
   * Clears any recorded EHCache warning flag.
   */
  public static synchronized void clearEHCacheWarning() {
    ehcacheWarning = false;
  }

}
