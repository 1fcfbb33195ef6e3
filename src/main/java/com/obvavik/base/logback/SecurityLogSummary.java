/*
 * Builds a per-day count of security log events, split by event type and level (info, warning,
 * error), and keeps it in LogSummaryCache or in a summary-YYYY-MM-DD.xml file in the security log
 * folder. get tries the cache first. On a miss, today's summary is built by scanning that day's
 * security log files and pushed into the cache. Past days are read from their XML file, or built
 * and then saved when no file exists. Handler reads back the same summary/events format that toXML
 * writes. The typeSummaries list is the shared state: build and getCached replace it, and load
 * refills it in place.
 */
package com.obvavik.base.logback;

import com.obvavik.base.util.XMLHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Optional;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Summary of the security logs for the day. Use:
 *
 * <pre>
 *   SecurityLogSummary summary = SecurityLogSummary.get(date);
 * </pre>
 */
public final class SecurityLogSummary implements XMLWritable {

  /**
   * Class logger
   */
  private final static Logger LOGGER = LoggerFactory.getLogger(SecurityLogSummary.class);

  /**
   * The date
   */
  private final LocalDate date;

  /**
   * The various summaries
   */
  private List<TypeSummary> typeSummaries = new ArrayList<>();

  public SecurityLogSummary(LocalDate date) {
    this.date = date;
  }

  public LocalDate getDate() {
    return this.date;
  }

  /**
   * Returns a file for the summary for this request date.
   *
   * @return a new file
   */
  public File getFile() {
    // LocalDate.toString gives the ISO form, so the file name is summary-YYYY-MM-DD.xml, matching
    // the date attribute written by toXML.
    return new File(SecurityLog.getFolder(), "summary-"+this.date+".xml");
  }

  /**
   * @return true if the summary file for this date exists.
   */
  public boolean isAvailable() {
    return getFile().exists();
  }

  /**
   * Returns the Log Summary for the requested date.
   *
   * @param date The date for the log summary
   *
   * @return The log summary for the specified date. Always returns a non null object
   * @throws IOException if an I/O error occurs while reading the summary.
   */
  public static SecurityLogSummary get(LocalDate date) throws IOException {
    // Try to retrieve from cache first
    SecurityLogSummary summary = getCached(date);
    if (summary != null) return summary;

    // Load the summary from file or create one
    summary = new SecurityLogSummary(date);
    // Today's summary is never written to disk. Its counts go to the cache instead, so later calls
    // for today are answered by getCached. Past days are built at most once and then reused from
    // their saved file.
    if (date.equals(LocalDate.now())) {
      summary.build();
      summary.populateCache();
    } else if (summary.isAvailable()) {
      summary.load();
    } else {
      summary.build();
      summary.save();
    }
    return summary;
  }

  private static @Nullable SecurityLogSummary getCached(LocalDate date) throws IOException {
    // The entry with a null code is the day total that populateCache stores. If it is absent,
    // nothing for the day is cached, and returning null sends get down the build or load path.
    if (LogSummaryCache.INSTANCE.get(SecurityLog.NAME, date, null).isEmpty()) return null;

    SecurityLogSummary summary = new SecurityLogSummary(date);
    EnumMap<SecurityLog.EventType, TypeSummary> counters = new EnumMap<>(SecurityLog.EventType.class);
    // A TypeSummary is created only for types that have a cache entry. EnumMap iterates in
    // EventType declaration order, so the rebuilt list follows that order.
    for (SecurityLog.EventType type : SecurityLog.EventType.values()) {
      Optional<LogDaySummary> cached = LogSummaryCache.INSTANCE.get(SecurityLog.NAME, date, type.code());
      if (!cached.isEmpty()) {
        TypeSummary counter = counters.computeIfAbsent(type, TypeSummary::new);
        counter.setInfos((int) cached.get().infos());
        counter.setWarnings((int) cached.get().warnings());
        counter.setErrors((int) cached.get().errors());
      }
    }
    summary.typeSummaries = new ArrayList<>(counters.values());
    return summary;
  }

  /**
   * Each type's counts are stored under its code, and their sum is stored under the null key that
   * getCached checks first. For example, AUTHENTICATION with 3 infos and CSRF with 1 error give a
   * total of (3, 0, 1).
   */
  private void populateCache() throws IOException {
    int infos = 0;
    int warnings = 0;
    int errors = 0;
    for (TypeSummary summary : this.typeSummaries) {
      LogSummaryCache.INSTANCE.populate(SecurityLog.NAME, summary.type.code(), summary.toLogDaySummary());
      infos += summary.infos;
      warnings += summary.warnings;
      errors += summary.errors;
    }
    LogSummaryCache.INSTANCE.populate(SecurityLog.NAME, null, new LogDaySummary(infos, warnings, errors));
  }

  public void build() throws IOException {
    // The day starts at midnight in the system default zone. getFiles returns that day's .log
    // files sorted, and throws IllegalArgumentException if the folder cannot be listed.
    Date dayStart = Date.from(this.date.atStartOfDay(ZoneId.systemDefault()).toInstant());
    List<File> logs = SecurityLog.getFiles(dayStart);
    EnumMap<SecurityLog.EventType, TypeSummary> counters = new EnumMap<>(SecurityLog.EventType.class);
    for (File log : logs) {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(log), StandardCharsets.UTF_8))) {
        String line;
        while ((line = reader.readLine()) != null) {
          // Lines that SecurityEvent.parse returns null for are skipped. Any other level, such as
          // DEBUG, still creates a TypeSummary through computeIfAbsent, but leaves all three of
          // its counts at zero.
          SecurityEvent e = SecurityEvent.parse(line);
          if (e != null) {
            TypeSummary counter = counters.computeIfAbsent(e.getEventType(), TypeSummary::new);
            switch (e.getLevel()) {
              case "INFO":  counter.infos++; break;
              case "WARN":  counter.warnings++; break;
              case "ERROR": counter.errors++; break;
            }
          }
        }
      }
    }
    // Replaces any earlier list rather than adding to it, so calling build twice does not double
    // the counts.
    this.typeSummaries = new ArrayList<>(counters.values());
  }

  public synchronized void save() throws IOException {
    File file = getFile();
    // Overwrites any existing summary file for this date.
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
      XMLWriterImpl xml = new XMLWriterImpl(writer);
      toXML(xml);
      xml.flush();
    }
  }

  public void load() throws IOException {
    SecurityLogSummary summary = parse(getFile());
    // If the file cannot be parsed (parse returns null) or holds a different date, the current
    // counts are kept unchanged. I/O errors while reading propagate to the caller.
    if (summary != null && summary.getDate().equals(this.date)) {
      this.typeSummaries.clear();
      this.typeSummaries.addAll(summary.typeSummaries);
    }
  }

  public static @Nullable SecurityLogSummary parse(File file) throws IOException {
    try {
      SAXParserFactory factory = XMLHelpers.safeSAXParserFactory();
      Handler handler = new Handler();
      factory.newSAXParser().parse(file, handler);
      return handler.getLogSummary();
    } catch (SAXException | ParserConfigurationException ex) {
      LOGGER.error("Unable to load security log summary", ex);
      return null;
    }
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("summary", true);
    xml.attribute("date", this.date.toString());
    for (TypeSummary summary : this.typeSummaries) {
      summary.toXML(xml);
    }
    xml.closeElement();
  }

  /**
   * Counts for a single event type. Only the SAX Handler and the enclosing class set these counts,
   * apart from the increments in build.
   */
  private static class TypeSummary implements XMLWritable {

    private final SecurityLog.EventType type;
    private int infos;
    private int warnings;
    private int errors;

    public TypeSummary(SecurityLog.EventType type) {
      this.type = type;
    }

    @Override
    public void toXML(XMLWriter xml) throws IOException {
      xml.openElement("events", true);
      // The type is written as its id, so ACCOUNT_CHANGE appears as "account-change". fromId maps
      // it back to the enum when the file is read.
      xml.attribute("type", this.type.id());
      xml.attribute("infos", this.infos);
      xml.attribute("warnings", this.warnings);
      xml.attribute("errors", this.errors);
      xml.closeElement();
    }

    public void setInfos(int infos) {
      this.infos = infos;
    }

    public void setWarnings(int warnings) {
      this.warnings = warnings;
    }

    public void setErrors(int errors) {
      this.errors = errors;
    }

    public LogDaySummary toLogDaySummary() {
      return new LogDaySummary(this.infos, this.warnings, this.errors);
    }
  }

  private static class Handler extends DefaultHandler {

    private @Nullable SecurityLogSummary summary;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
      // Any element other than summary or events aborts the whole parse, which parse then reports
      // as a null summary.
      switch(qName) {
        case "summary": startSummary(attrs);break;
        case "events" : startEvents(attrs);break;
        default:
          throw new SAXException("Invalid element: "+qName);
      }
    }

    void startSummary(Attributes attrs) throws SAXException {
      try {
        String date = attrs.getValue("date");
        this.summary = new SecurityLogSummary(LocalDate.parse(date));
      } catch (DateTimeException ex) {
        // A date that LocalDate.parse cannot read stops parsing, so load keeps its existing
        // counts.
        throw new SAXException("Invalid date value");
      }
    }

    void startEvents(Attributes attrs) throws SAXException {
      try {
        // fromId returns OTHER for an unknown or missing type id, so counts for unrecognised ids
        // are still kept, under OTHER.
        SecurityLog.EventType type = SecurityLog.EventType.fromId(attrs.getValue("type"));
        TypeSummary typeSummary = new TypeSummary(type);
        // A missing or non-numeric count makes parseInt throw NumberFormatException. That is an
        // IllegalArgumentException, so it surfaces as "Invalid attribute value".
        typeSummary.setInfos(Integer.parseInt(attrs.getValue("infos")));
        typeSummary.setWarnings(Integer.parseInt(attrs.getValue("warnings")));
        typeSummary.setErrors(Integer.parseInt(attrs.getValue("errors")));
        // An events element that appears before any summary element is parsed but then dropped.
        if (this.summary != null) this.summary.typeSummaries.add(typeSummary);
      } catch (NullPointerException ex) {
        throw new SAXException("Missing attribute value");
      } catch (IllegalArgumentException ex) {
        throw new SAXException("Invalid attribute value");
      }
    }

    public @Nullable SecurityLogSummary getLogSummary() {
      return this.summary;
    }
  }

}
