package com.obvavik.base.logback;

import com.obvavik.base.util.WrappingReader;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.time.LocalDate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Build an overall summary from all available logs for a logger
 *
 * <p>This class only reads -- or creates, if required -- the available daily summary files, or
 * uses the cached daily totals when available.</p>
 *
 * <p>This file requires the collaboration of {@link XLoggerAdaptor}.</p>
 *
 *
 */
public final class OverallSummaryBuilder implements XMLWritable {

  /**
   * The logback logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(OverallSummaryBuilder.class);

  /**
   * Compare the age of files based on last modified date.
   */
  private static final Comparator<File> FILE_AGE = (f1, f2) -> {
    // Uses the sign of the long difference rather than casting it to int, which could overflow and
    // invert the order. Oldest files sort first.
    long diff = f1.lastModified() - f2.lastModified();
    return (diff > 0) ? 1 : (diff < 0) ? -1 : 0;
  };

  /**
   * A file filter that accepts only summary XML files
   */
  public static final FilenameFilter SUMMARY_FILTER = (dir, name) -> name.startsWith("summary") && name.endsWith(".xml");

  /**
   * Directory from which the daily summaries can be retrieved.
   */
  private final File directory;

  /**
   * Log file name
   */
  private final String logFileName;

  /**
   * The log directory name (corresponds to the log type)
   */
  private final String logType;

  /**
   * Group ID
   */
  private @Nullable Long group = null;

  /**
   * The current day's summary
   */
  private @Nullable DailySummaryView todaySummary = null;

  /**
   * The summaries for the past days.
   */
  private final Map<String, DailySummaryView> pastSummaries = new HashMap<>();

  /**
   *
   * @param xlogger The logger providing the log directory and file name.
   */
  public OverallSummaryBuilder(XLoggerAdaptor xlogger) {
    // The directory, file name and type are read once, at construction.
    this.directory = xlogger.getDirectory();
    this.logFileName = xlogger.getLogFileName();
    this.logType = xlogger.getLogDirectory();
  }

  /**
   * While unset, the group is null and all groups are included. Set it before build(), since the
   * cache lookups and today's summary use it.
   */
  public void setGroup(Long group) {
    this.group = group;
  }

  public @Nullable Long getGroup() {
    return this.group;
  }

  /**
   * Rebuild all the summary dates.
   *
   * @throws XLogException If rebuilding the daily summaries goes wrong.
   */
  public void build() throws XLogException {
    // Ensure the log rollover has happened before listing the log files
    XLoggerAdaptor.ensureRollover();
    // Today is excluded here and handled after the loop.
    List<String> dates = getLogFileDates(this.directory);
    // Build all the daily summary for past dates (if available)
    this.pastSummaries.clear();
    for(String date : dates) {
      File f = DailySummary.getSummaryFile(this.directory, date);
      LocalDate pastDate = LocalDate.parse(date);
      // A warm-cache hit means this day's summary file is neither read nor generated.
      Optional<LogDaySummary> cached = LogSummaryCache.INSTANCE.get(this.logType, pastDate, this.group);
      if (cached.isPresent()) {
        this.pastSummaries.put(date, new CachedDailyTotals(cached.get(), pastDate, this.group));
        continue;
      }
      // Only missing summary files are generated. An existing file is reused as is and read later
      // in toXML.
      if (!f.exists()) {
        LOGGER.info("Generating daily summary for {} in {}", date, this.directory.getName());
        DailySummary daily = new DailySummary(this.directory);
        // No group is set, so the saved file covers all groups; GroupFilter selects the requested
        // group when the file is read.
        daily.setGroupBy(DailySummary.GroupBy.HOUR);
        try {
          daily.setDate(ISO8601.parseAuto(date));
          daily.build();
          daily.save();
        } catch (ParseException ex) {
          throw new XLogException(ex);
        } catch (IOException ex) {
          throw new XLogException("Unable to save the summary for " + date, ex);
        }
      }
    }
    // Build the one for today (if one exists)
    LocalDate today = LocalDate.now();
    // On a hit, today's totals come from the hot or group tier instead of the log file.
    Optional<LogDaySummary> cached = LogSummaryCache.INSTANCE.get(this.logType, today, this.group);
    if (cached.isPresent()) {
      this.todaySummary = new CachedDailyTotals(cached.get(), today, this.group);
    } else {
      DailySummary todays = new DailySummary(this.directory);
      todays.setGroup(this.group);
      todays.build();
      this.todaySummary = todays;
      // An empty result is not cached, so the next build reads today's log again.
      if (!todays.isEmpty()) {
        LogSummaryCache.INSTANCE.populate(this.logType, this.group, todays.toLogDaySummary());
      }
    }
  }

  /**
   * Returns the dates for which there are log files in the directory, excluding today.
   *
   * @param directory The directory to list.
   * @return The log file dates in the order the files are listed.
   */
  private List<String> getLogFileDates(File directory) {
    List<String> dates = new ArrayList<>();
    String today = ISO8601.today();
    // Build a list of log file dates
    String[] logFiles = directory.list();
    if (logFiles == null) throw new IllegalStateException("Unable to list files in log directory!");
    for (String name : logFiles) {
      int dashIndex = name.indexOf('-');
      if (name.endsWith(".xlog") && dashIndex > 0) {
        // The date is the text between the first '-' and the first '.', e.g.
        // "app-<yyyy-MM-dd>.0.xlog". This only works if the prefix contains neither character.
        String date = name.substring(dashIndex + 1, name.indexOf('.'));
        // Several files for one day give a single date, and today's date is skipped.
        if (!dates.contains(date) && !today.equals(date))
          dates.add(date);
      }
    }
    return dates;
  }

  /**
   * Make the overall summary at the current date.
   *
   * <p>If a cached summary exists for past dates, then it is used. Otherwise, the daily summary
   * files are parsed on-the-fly.</p>
   *
   *
   * @param xml   The writer to use.
   * @throws IOException           Any I/O exception that occurs during the build.
   */
  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("root", true);
    // Check the daily summaries for all logs before today
    File[] summaries = this.directory.listFiles(SUMMARY_FILTER);
    if (summaries == null) throw new IllegalStateException("Unable to list file in log directory!");
    // Go through each summary sorted by age
    Arrays.sort(summaries, FILE_AGE);
    GroupFilter filter = new GroupFilter(xml, this.group);
    try {
      // First write today if any
      if (this.todaySummary != null && !this.todaySummary.isEmpty())
        this.todaySummary.toXML(xml);
      // Cached daily totals for past days.
      for (DailySummaryView cached : this.pastSummaries.values()) {
        if (!cached.isEmpty()) {
          cached.toXML(xml);
        }
      }
      // Parse the summary files for days that were not cached
      SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
      // Elements are matched by qName only, so namespaces and validation are not needed.
      factory.setNamespaceAware(false);
      factory.setValidating(false);
      SAXParser parser = factory.newSAXParser();
      for (File summary : summaries) {
        // Check if we have it in our list
        String date = getSummaryDate(summary);
        // This date has already been written
        if (!this.pastSummaries.containsKey(date)) {
          // Does the associated log file exist?
          String logName = this.logFileName.replace(".", "-" + date + ".0.");
          // Every '.' is replaced, so "app.xlog" becomes "app-<date>.0.xlog". This matches the log
          // file only when the name has a single dot.
          File logFile = new File(this.directory, logName);
          if (logFile.exists()) {
            parse(summary, parser, filter);
          } else {
            LOGGER.debug("Deleting summary log file {} as log file {} does not exist",
                summary.getName(), logFile.getName());
            // A summary whose log file no longer exists is deleted rather than shown.
            deleteOldSummary(summary);
          }
        }
      }
    } catch (SAXException | ParserConfigurationException ex) {
      // parse() handles its own SAXException, so this catches mostly parser set-up failures. The
      // root is still closed afterwards.
      LOGGER.error("Unable to generate log summary", ex);
    }
    xml.closeElement();
  }

  /**
   * @param summary a summary XML file
   * @return the date of the summary as per its file name
   */
  public static String getSummaryDate(File summary) {
    int dash = summary.getName().indexOf('-');
    // Without a '-', indexOf returns -1 and the date starts at the first character; e.g.
    // "summary-<date>.xml" gives "<date>".
    return summary.getName().substring(dash + 1, summary.getName().indexOf('.'));
  }

  /**
   * Deletes a summary log and logs a warning if unable to do so.
   *
   * @param summary the summary to delete
   */
  private void deleteOldSummary(File summary) {
    try {
      // Files.delete throws on failure rather than returning false, so the failure can be logged.
      Files.delete(summary.toPath());
    } catch (IOException ex) {
      LOGGER.warn("Failed to delete summary log file {}", summary.getName(), ex);
    }
  }

  /**
   * Parse the specified XML summary file.
   */
  private static void parse(File summary, SAXParser parser, DefaultHandler handler) throws IOException {
    try (FileInputStream in = new FileInputStream(summary)) {
      // Transform into a Reader and wrap
      Reader reader = new WrappingReader(new InputStreamReader(in, StandardCharsets.UTF_8), "<events>", "</events>");
      InputSource source = new InputSource(reader);
      parser.parse(source, handler);
    } catch (SAXException ex) {
      // A malformed file is logged and skipped. Output already written for it stays, and the
      // remaining files are still parsed.
      LOGGER.error("unable to generate log summary", ex);
    }
  }

  /**
   * Process the log file elements below groups.
   *
   */
  private static class GroupFilter extends DefaultHandler {

    /**
     * Kept as text to compare directly with the id attribute.
     */
    private final @Nullable String groupId;
    private final XMLWriter xml;
    private @Nullable String date;

    private final Deque<String> elements = new ArrayDeque<>();

    /**
     * State: whether the current element is within an included group
     */
    private boolean include;
    /**
     * True while an output summary element is open. It is opened on the first matching group, so a
     * summary without a match writes nothing.
     */
    private boolean inSummary;

    public GroupFilter(XMLWriter xml, @Nullable Long group) {
      this.xml = xml;
      this.groupId = group != null ? group.toString() : null;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      try  {
        if ("summary".equals(qName)) {
          // Kept until a matching group opens the output summary element.
          this.date = attributes.getValue("date");
        } else if ("group".equals(qName)) {
          // A null group includes all groups
          if (this.groupId == null || this.groupId.equals(attributes.getValue("id"))) {
            this.include = true;
            // Several matching groups in one summary share a single output summary element.
            if (!this.inSummary) {
              this.xml.openElement("summary", true);
              this.xml.attribute("date", this.date);
              this.inSummary = true;
            }
          }
        }
        // If inside the right group, then include
        if (this.include) {
          // Copies the group element and everything below it, with all attributes.
          this.xml.openElement(qName, true);
          for (int i = 0; i < attributes.getLength(); i++) {
            String name = attributes.getQName(i);
            String value = attributes.getValue(i);
            this.xml.attribute(name, value);
          }
        }
      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
      this.elements.push(qName);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      // remove() takes the head, matching push(), so peek() always returns the innermost open
      // element.
      this.elements.remove();
      try  {
        // Closes the copy of this element, the group included, before include is cleared.
        if (this.include) this.xml.closeElement();
        if ("group".equals(qName))
          this.include = false;
        else if (this.inSummary && "summary".equals(qName)) {
          this.xml.closeElement();
          this.inSummary = false;
        }
      } catch (IOException ex) {
        throw new SAXException("Error while filtering log content", ex);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      String element = this.elements.peek();
      // Text directly inside a group element, such as whitespace between its children, is dropped.
      if (this.include && !"group".equals(element)) {
        try {
          this.xml.writeText(ch, start, length);
        } catch (IOException ex) {
          throw new SAXException("Error while filtering log content", ex);
        }
      }
    }
  }

}
