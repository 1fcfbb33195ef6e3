package com.obvavik.common.util;

import java.text.ParseException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * ISO 8601 formats of dates and times, in the system time zone.
 */
public enum ISO8601 {

  DATE("yyyy-MM-dd"),

  DATETIME("yyyy-MM-dd'T'HH:mm:ssXXX");

  private final DateTimeFormatter formatter;

  ISO8601(String pattern) {
    this.formatter = DateTimeFormatter.ofPattern(pattern).withZone(ZoneId.systemDefault());
  }

  public String format(long millis) {
    return this.formatter.format(Instant.ofEpochMilli(millis));
  }

  /**
   * @return the current date and time.
   */
  public static String now() {
    return DATETIME.format(System.currentTimeMillis());
  }

  /**
   * @return the current date as yyyy-MM-dd.
   */
  public static String today() {
    return DATE.format(System.currentTimeMillis());
  }

  /**
   * Parses a date, a date and time with an offset, or a local date and time.
   */
  public static Date parseAuto(String text) throws ParseException {
    try {
      if (text.length() <= 10) {
        return Date.from(LocalDate.parse(text).atStartOfDay(ZoneId.systemDefault()).toInstant());
      }
      try {
        return Date.from(OffsetDateTime.parse(text).toInstant());
      } catch (DateTimeParseException ex) {
        return Date.from(LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant());
      }
    } catch (DateTimeParseException ex) {
      throw new ParseException("Unparseable date: " + text, ex.getErrorIndex());
    }
  }

}
