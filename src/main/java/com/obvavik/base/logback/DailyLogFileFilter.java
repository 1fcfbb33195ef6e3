package com.obvavik.base.logback;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Selects the log files of one day: {@code <name>-<yyyy-MM-dd>.<n><ext>}, e.g.
 * {@code security-2025-01-31.0.log}.
 */
public final class DailyLogFileFilter implements FilenameFilter {

  private final Pattern pattern;

  /**
   * @param date the day, in the system time zone
   * @param ext  the extension with its dot, e.g. ".log" or ".xlog"
   */
  public DailyLogFileFilter(Date date, String ext) {
    String day = new SimpleDateFormat("yyyy-MM-dd").format(date);
    this.pattern = Pattern.compile("[^-]+-" + Pattern.quote(day) + "\\.\\d+" + Pattern.quote(ext));
  }

  @Override
  public boolean accept(File dir, String name) {
    return this.pattern.matcher(name).matches();
  }

}
