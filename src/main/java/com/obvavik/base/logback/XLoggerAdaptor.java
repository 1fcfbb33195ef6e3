package com.obvavik.base.logback;

import com.obvavik.base.logback.config.Location;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MarkerFactory;

/**
 * Class used to log into the default log file.
 */
public abstract class XLoggerAdaptor {

  /**
   * Pattern to log the argument itself.
   */
  private static final String SELF = "{}";

  /**
   * All adaptors created, in a thread-safe list.
   */
  private static final List<XLoggerAdaptor> ADAPTORS = new CopyOnWriteArrayList<>();

  /**
   * The last time this adaptor logged something.
   */
  private long lastLogged = 0L;

  /**
   * Name of this module.
   */
  private final String name;

  /**
   * The folder where this module logs are stored.
   */
  private final File directory;

  /**
   * The associated logger.
   */
  private final Logger logger;


  // constructors
  // ======================================================================================================

  /**
   * Creates a new adaptor instance.
   *
   * @param name the name of this adaptor
   *
   * @throws IllegalStateException If the log directory cannot be created or is a not a directory
   */
  protected XLoggerAdaptor(String name) {
    // Lower-cased for the folder, file and cache key, while the logger keeps the given case:
    // "Index" gives folder "index" and logger "OBVAVIK.Index".
    this.name      = name.toLowerCase();
    this.logger    = LoggerFactory.getLogger("OBVAVIK."+name);
    // Must come after name is set, because getLogDirectory returns it.
    this.directory = new File(Location.getFolder(), getLogDirectory());
    if (!this.directory.exists() && !this.directory.mkdirs()) {
      throw new IllegalStateException("Invalid log directory: "+this.directory.getAbsolutePath());
    }
    // Also catches a path that exists but is a file.
    if (!this.directory.isDirectory()) {
      throw new IllegalStateException("Invalid log directory (not a folder): "+this.directory.getAbsolutePath());
    }
    this.logger.info(MarkerFactory.getMarker("comment"), "ObvaVik restarting");

    // Registered only after the folder checks pass. The list is never cleared, so every adaptor is
    // checked by ensureRollover for the life of the class.
    ADAPTORS.add(this);
  }



  // getter methods
  // ======================================================================================================

  /**
   * Return the name of the log directory.
   *
   * @return the name of this module
   */
  public final String getLogDirectory() {
    return this.name;
  }


  /**
   * @return the directory in which to store the xml log files for this module
   */
  public final File getDirectory() {
    return this.directory;
  }


  /**
   * @return the file name to use when logging
   */
  public final String getLogFileName() {
    return this.name + ".xlog";
  }

  /**
   * @return the SLF4J Logger instance associate with this XLoggerAdaptor
   */
  public final Logger getLogger() {
    return this.logger;
  }


  // logging methods
  // ======================================================================================================

  /**
   * Log a string only if in debug mode.
   *
   * @param xlog The data to put in the log file.
   */
  public final void debug(XLoggable xlog) {
    // Updated even when debug is off, so it counts as activity for ensureRollover although nothing
    // may be written.
    this.lastLogged = System.currentTimeMillis();
    this.logger.debug(SELF, xlog);
  }

  /**
   * Log a string.
   *
   * @param xlog The data to put in the log file.
   */
  public final void info(XLoggable xlog) {
    this.lastLogged = System.currentTimeMillis();
    this.logger.info(SELF, xlog);
    // Counted under the group ID, which may be null.
    LogSummaryCache.INSTANCE.increment(this.name, xlog.getGroupID(), 1, 0, 0);
  }

  /**
   * Log a string.
   *
   * @param xlog The data to put in the log file.
   */
  public final void warn(XLoggable xlog) {
    this.lastLogged = System.currentTimeMillis();
    this.logger.warn(SELF, xlog);
    LogSummaryCache.INSTANCE.increment(this.name, xlog.getGroupID(), 0, 1, 0);
  }

  /**
   * Log a string.
   *
   * @param xlog The data to put in the log file.
   */
  public final void error(XLoggable xlog) {
    this.lastLogged = System.currentTimeMillis();
    this.logger.error(SELF, xlog);
    if ("index".equals(this.name) && (xlog.getType() == XLoggable.TYPE.FAIL || xlog.getType() == XLoggable.TYPE.END)) return;
    LogSummaryCache.INSTANCE.increment(this.name, xlog.getGroupID(), 0, 0, 1);
  }


  /**
   * Log a string only if in debug mode.
   *
   * @param xlog The data to put in the log file.
   */
  public final void debug(XLoggable xlog, Throwable cause) {
    this.lastLogged = System.currentTimeMillis();
    // SLF4J treats a trailing Throwable with no placeholder left as the exception, so the cause is
    // logged with its stack trace, not formatted into the message.
    this.logger.debug(SELF, xlog, cause);
  }

  /**
   * Log a string.
   *
   * @param xlog The data to put in the log file.
   */
  public final void info(XLoggable xlog, Throwable cause) {
    this.lastLogged = System.currentTimeMillis();
    this.logger.info(SELF, xlog, cause);
    LogSummaryCache.INSTANCE.increment(this.name, xlog.getGroupID(), 1, 0, 0);
  }

  /**
   * Log a string.
   *
   * @param xlog The data to put in the log file.
   */
  public final void warn(XLoggable xlog, Throwable cause) {
    this.lastLogged = System.currentTimeMillis();
    this.logger.warn(SELF, xlog, cause);
    LogSummaryCache.INSTANCE.increment(this.name, xlog.getGroupID(), 0, 1, 0);
  }

  /**
   * Log a string.
   *
   * @param xlog The data to put in the log file.
   */
  public final void error(XLoggable xlog, Throwable cause) {
    this.lastLogged = System.currentTimeMillis();
    this.logger.error(SELF, xlog, cause);
    if ("index".equals(this.name) && (xlog.getType() == XLoggable.TYPE.FAIL || xlog.getType() == XLoggable.TYPE.END)) return;
    LogSummaryCache.INSTANCE.increment(this.name, xlog.getGroupID(), 0, 0, 1);
  }

  /**
   * Ensure rollover for the xlogs by logging a silent entry for adaptors idle for over an hour.
   */
  protected static void ensureRollover() {
    // 60 × 60 × 1000 = 3,600,000 ms.
    long oneHour = 60 * 60 * 1000L;
    long now = System.currentTimeMillis();
    for (XLoggerAdaptor adaptor : ADAPTORS) {
      // lastLogged starts at 0 and the constructor's restart entry does not set it, so the first
      // run logs a silent entry for every new adaptor.
      if (now - adaptor.lastLogged > oneHour) {
        // Logged directly on the logger, so this entry is not counted in the summary cache.
        adaptor.logger.info(MarkerFactory.getMarker("silent"), "");
        adaptor.lastLogged = now;
      }
    }
  }
}
