package com.obvavik.layout;

import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.logback.GetDailyLog;
import com.obvavik.base.logback.XLoggerAdaptor;
import com.obvavik.base.util.PublicAPI;

/**
 * Export a daily access log file.
 *
 * <p>Uses the access logger, and a group is always required.</p>
 */
@PublicAPI
public final class GetDailyAccessLog extends GetDailyLog {

  @Override
  public XLoggerAdaptor getLogger() {
    return AccessLogger.getInstance();
  }

  /**
   * Returning false makes a group mandatory, so access log exports are always scoped to a single
   * group.
   */
  @Override
  public boolean allowNoGroup() {
    return false;
  }

  @Override
  public boolean isAccessLogs() {
    return true;
  }

}
