package com.obvavik.base.logback;

import com.obvavik.base.logback.config.Location;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.db.model.Member;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.slf4j.Marker;
import org.slf4j.MarkerFactory;

/**
 * A static utility accessor to log security events.
 */
public final class SecurityLog {

  /**
   * Logger for the security logs.
   */
  private final static Logger LOGGER = LoggerFactory.getLogger("OBVAVIK.Security");

  /**
   * Name of the security log.
   */
  public static final String NAME = "security";

  /**
   * Event types for the security log.
   */
  public enum EventType {

    /**
     * Each code is the key its counts are stored under in LogSummaryCache, so codes must stay
     * unique and unchanged. OTHER takes 0 and is also the fallback of fromId.
     */
    AUTHENTICATION(1),
    ACCOUNT_CHANGE(2),
    CSRF(3),
    DELETION(4),
    EMAIL_CHANGE(5),
    FORBIDDEN_ACCESS(6),
    USERNAME_CHANGE(7),
    PASSWORD_CHANGE(8),
    CONFIGURATION_CHANGE(9),
    OTHER(0);

    private final String id;
    private final Marker marker;
    private final int code;

    private EventType(int code) {
      // The id is the lower-case name with dashes, e.g. USERNAME_CHANGE becomes "username-change".
      // It is used both as the marker name and as the type attribute in summary files.
      this.id = name().toLowerCase().replace('_', '-');
      this.marker = MarkerFactory.getMarker(this.id);
      this.code = code;
    }

    public String id() {
      return this.id;
    }

    public Marker marker() {
      return this.marker;
    }

    public long code() {
      return this.code;
    }

    /**
     * Never returns null: a null or unknown id maps to OTHER.
     */
    public static EventType fromId(String id) {
      for (EventType type : EventType.values()) {
        if (type.id.equals(id)) return type;
      }
      return OTHER;
    }
  }

  private SecurityLog() {
    // Prevent instantiation
  }

  /**
   * Delete old summary files not associated with a log file.
   */
  public static void deleteOldSummaryFiles() {
    deleteOldSummaryFiles(getFolder());
  }

  /**
   * Delete old access summary files not associated with a log file.
   */
  public static void deleteOldAccessSummaryFiles() {
    File logs = Location.getFolder();
    deleteOldSummaryFiles(new File(logs, "access"));
  }

  /**
   * Delete old summary files not associated with a log file.
   */
  public static void deleteOldSummaryFiles(File dir) {
    // listFiles returns null when the folder is missing or unreadable, which is treated as nothing
    // to delete.
    File[] summaries = dir.listFiles(OverallSummaryBuilder.SUMMARY_FILTER);
    String dirName = dir.getName();
    if (summaries == null) return;
    for (File summary : summaries) {
      String date = OverallSummaryBuilder.getSummaryDate(summary);

      // A summary is kept only while the first log file of its day exists, e.g.
      // "security-<date>.0.log". Every folder other than "security" is expected to hold ".xlog"
      // files.
      String logName = dirName + '-' + date + (NAME.equals(dirName) ? ".0.log" : ".0.xlog");
      File logFile = new File(dir, logName);
      if (!logFile.exists()) {
        try {
          // A failed delete is logged and skipped so the remaining summaries are still checked.
          Files.delete(summary.toPath());
        } catch (IOException ex) {
          LOGGER.warn("Failed to delete {} log file {}", dirName, summary.getName(), ex);
        }
      }
    }
  }

  /**
   * @return the security log directory.
   */
  public static File getFolder() {
    File logs = Location.getFolder();
    return new File(logs, NAME);
  }

  /**
   * @param date The date for the requested log files.
   *
   * @return the security log files for the given date, sorted.
   */
  @SuppressWarnings("SameReturnValue")
  public static List<File> getFiles(Date date) {
    DailyLogFileFilter filter = new DailyLogFileFilter(date, ".log");
    File[] logFiles = getFolder().listFiles(filter);
    // Unlike deleteOldSummaryFiles, a missing or unreadable folder is an error here, not an empty
    // result.
    if (logFiles == null) throw new IllegalArgumentException("Unable to list files in security log directory!");
    // Arrays.asList gives a fixed-size list backed by the array, so callers cannot add or remove
    // files. Sorting is by path name, which is lexicographic.
    List<File> files = Arrays.asList(logFiles);
    Collections.sort(files);
    return files;
  }


  /**
   * Sets the user context for the security log.
   *
   * @param req The HTTP request.
   */
  public static void setup(HttpServletRequest req) {
    // MDC values are per thread and stay until overwritten, so this must run on the thread that
    // logs for the request.
    MDC.put("path", req.getRequestURI());
    MDC.put("method", req.getMethod());
    MDC.put("ip", SecurityUtils.getRemoteIP(req));
    MDC.put("useragent", SecurityUtils.getUserAgent(req));

    // Does not create a session when there is none.
    HttpSession session = req.getSession(false);
    if (session != null) {
      // Basic user information stored in session: username and member ID
      Object memberId = session.getAttribute("ps-memberid");
      Object username = session.getAttribute("ps-username");
      // Both attributes are required. Otherwise the user keys are removed, so a user left on a
      // reused thread is not attached to this request.
      if (memberId != null && username != null) {
        setUserMDC(memberId.toString(), username.toString());
        return;
      }
    }

    // Reset to remove user information
    resetUserMDC();
  }

  /**
   * Sets the user context for the security log.
   *
   * @param member The member to setup.
   */
  public static void setupUser(Member member) {
    // Sets only the user keys; request keys from setup are left as they are.
    setUserMDC(member.getId().toString(), member.getUsername());
  }

  private static void setUserMDC(String memberId, String username) {
    MDC.put("memberid", memberId);
    MDC.put("username", username);
  }

  private static void resetUserMDC() {
    MDC.remove("memberid");
    MDC.remove("username");
  }

  /**
   * Appends an entry to the security log.
   *
   * @param type    The event type
   * @param message The message
   */
  public static void error(EventType type, String message) {
    LOGGER.error(toMarker(type), message);
    // The count is added whether or not the logger has ERROR enabled. The three counts are infos,
    // warnings, errors, in that order.
    LogSummaryCache.INSTANCE.incrementAlways(NAME, type.code(), 0L, 0L, 1L);
  }

  /**
   * Appends an entry to the security log.
   *
   * @param type    The event type
   * @param message The message
   * @param args    The arguments to use if any
   */
  public static void error(EventType type, String message, @Nullable Object... args) {
    LOGGER.error(toMarker(type), message, args);
    LogSummaryCache.INSTANCE.incrementAlways(NAME, type.code(), 0L, 0L, 1L);
  }

  /**
   * Appends an entry to the security log.
   *
   * @param type    The event type
   * @param message The message
   */
  public static void warn(EventType type, String message) {
    LOGGER.warn(toMarker(type), message);
    LogSummaryCache.INSTANCE.incrementAlways(NAME, type.code(), 0L, 1L, 0L);
  }

  /**
   * Appends an entry to the security log.
   *
   * @param type    The event type
   * @param message The message
   * @param args    The arguments to use if any
   */
  public static void warn(EventType type, String message, @Nullable Object... args) {
    LOGGER.warn(toMarker(type), message, args);
    LogSummaryCache.INSTANCE.incrementAlways(NAME, type.code(), 0L, 1L, 0L);
  }

  /**
   * Appends an entry to the security log.
   *
   * @param type    The event type
   * @param message The message
   */
  public static void info(EventType type, String message) {
    LOGGER.info(toMarker(type), message);
    LogSummaryCache.INSTANCE.incrementAlways(NAME, type.code(), 1L, 0L, 0L);
  }

  /**
   * Appends an entry to the security log.
   *
   * @param type    The event type
   * @param message The message
   * @param args    The arguments to use if any
   */
  public static void info(EventType type, String message, @Nullable Object... args) {
    LOGGER.info(toMarker(type), message, args);
    LogSummaryCache.INSTANCE.incrementAlways(NAME, type.code(), 1L, 0L, 0L);
  }

  /**
   * Appends an entry to the security log.
   *
   * @param type    The event type
   * @param message The message
   */
  public static void debug(EventType type, String message) {
    // Debug events are never counted in the summary cache.
    LOGGER.debug(toMarker(type), message);
  }

  /**
   * Appends an entry to the security log.
   *
   * @param type    The event type
   * @param message The message
   * @param args    The arguments to use if any
   */
  public static void debug(EventType type, String message, @Nullable Object... args) {
    LOGGER.debug(toMarker(type), message, args);
  }

  private static Marker toMarker(EventType type) {
    return type.marker();
  }
}
