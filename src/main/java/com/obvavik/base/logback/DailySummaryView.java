package com.obvavik.base.logback;

import org.obvavik.xmlwriter.XMLWritable;

/**
 * One day of a log summary, written as a {@code <summary date>} element.
 */
public interface DailySummaryView extends XMLWritable {

  /**
   * @return true if the day has no counted event.
   */
  boolean isEmpty();

}
