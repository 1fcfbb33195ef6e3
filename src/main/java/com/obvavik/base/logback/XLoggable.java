package com.obvavik.base.logback;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * Objects implementing this interface can be logged via an {@link XLoggerAdaptor}.
 */
public interface XLoggable {

  /**
   * Enumeration of the type of logs and equivalent XML tags
   */
  enum TYPE {

    /**
     * Phase of the logged operation. For the "index" adaptor, errors of type FAIL or END are
     * logged but not counted in the summary cache.
     */
    START,
    END,
    FAIL
  }

  /**
   * Writes the log message to XML.
   *
   * @param out The appendable writer to write to.
   *
   * @throws IOException if writing causes an I/O exception
   */
  void toXMLLog(Appendable out) throws IOException;

  /**
   * Returns the ticket for this loggable instance if any
   *
   * @return The ticket literal
   */
  @Nullable String getTicket();

  /**
   * Returns the group identifier
   *
   * @return The group ID
   */
  @Nullable Long getGroupID();

  /**
   * Returns the group for this loggable instance if any
   *
   * @return The group
   */
  @Nullable String getGroup();

  /**
   * Returns the user for this loggable instance if any
   *
   * @return The user
   */
  @Nullable String getUser();

  /**
   * Returns the title for this loggable instance if any
   *
   * @return The title
   */
  @Nullable String getTitle();

  /**
   * Returns the type for this loggable instance if any
   *
   * @return The type for the loggable instance
   */
  @Nullable TYPE getType();
}
