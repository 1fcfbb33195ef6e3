package com.obvavik.base.logback;

import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The summary of one day of an XML log folder: the info, warning and error counts per group and
 * per ticket (or per hour), saved as {@code summary-<date>.xml}:
 *
 * <pre>{@code <summary date="2025-01-31"><group id="12"><ticket id="..." infos="3" warnings="0" errors="1"/></group></summary>}</pre>
 *
 * <p>Entries without a group are under group id 0, entries without a ticket under ticket id 0.</p>
 */
public final class DailySummary implements DailySummaryView {

  private static final Logger LOGGER = LoggerFactory.getLogger(DailySummary.class);

  /**
   * What the ticket rows of each group count: one row per ticket, or per hour of the day ("00" to
   * "23").
   */
  public enum GroupBy {
    TICKET,
    HOUR
  }

  private final File directory;

  private GroupBy groupBy = GroupBy.TICKET;

  private Date date = new Date();

  private @Nullable Long group = null;

  /**
   * Counts (infos, warnings, errors) by group id, then by ticket or hour.
   */
  private final Map<String, Map<String, long[]>> counts = new TreeMap<>();

  /**
   * @param directory the folder of the XML log files
   */
  public DailySummary(File directory) {
    this.directory = directory;
  }

  /**
   * @return the summary file of that day in that folder.
   */
  public static File getSummaryFile(File directory, String date) {
    return new File(directory, "summary-" + date + ".xml");
  }

  public void setGroupBy(GroupBy groupBy) {
    this.groupBy = groupBy;
  }

  /**
   * @param date the day to summarise, today by default
   */
  public void setDate(Date date) {
    this.date = date;
  }

  /**
   * @param group only count the entries of this group; all groups when null
   */
  public void setGroup(@Nullable Long group) {
    this.group = group;
  }

  /**
   * Counts the entries of the day's log files.
   *
   * @throws XLogException if a log file cannot be read
   */
  public void build() throws XLogException {
    this.counts.clear();
    Counter counter = new Counter();
    for (File file : XLogFiles.list(this.directory, this.date)) {
      try {
        XLogFiles.parse(file, counter);
      } catch (IOException ex) {
        throw new XLogException("Unable to read log file " + file.getName(), ex);
      } catch (SAXException ex) {
        // What was read before the fault is kept
        LOGGER.warn("Malformed log file {}, the rest is not counted", file.getName(), ex);
      }
    }
  }

  /**
   * Saves this summary as the summary file of its day.
   */
  public void save() throws IOException {
    File file = getSummaryFile(this.directory, ISO8601.DATE.format(this.date.getTime()));
    try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
      XMLWriter xml = new XMLWriterImpl(writer);
      toXML(xml);
      xml.flush();
    }
  }

  @Override
  public boolean isEmpty() {
    return this.counts.isEmpty();
  }

  /**
   * @return the day's totals.
   */
  public LogDaySummary toLogDaySummary() {
    long[] total = new long[3];
    for (Map<String, long[]> rows : this.counts.values()) {
      for (long[] row : rows.values()) {
        for (int i = 0; i < 3; i++) total[i] += row[i];
      }
    }
    return new LogDaySummary(total[0], total[1], total[2]);
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    xml.openElement("summary", true);
    xml.attribute("date", ISO8601.DATE.format(this.date.getTime()));
    for (Map.Entry<String, Map<String, long[]>> group : this.counts.entrySet()) {
      xml.openElement("group", true);
      xml.attribute("id", group.getKey());
      for (Map.Entry<String, long[]> row : group.getValue().entrySet()) {
        xml.openElement("ticket");
        xml.attribute("id", row.getKey());
        xml.attribute("infos", Long.toString(row.getValue()[0]));
        xml.attribute("warnings", Long.toString(row.getValue()[1]));
        xml.attribute("errors", Long.toString(row.getValue()[2]));
        xml.closeElement();
      }
      xml.closeElement();
    }
    xml.closeElement();
  }

  /**
   * Counts the top-level entries by level; other levels (DEBUG) are not counted.
   */
  private final class Counter extends DefaultHandler {

    private int depth = 0;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      // depth 0 is the wrapping root
      if (this.depth++ != 1 || !"entry".equals(qName)) return;
      int level = switch (Objects.toString(attributes.getValue("level"), "")) {
        case "INFO" -> 0;
        case "WARN" -> 1;
        case "ERROR" -> 2;
        default -> -1;
      };
      String groupId = Objects.toString(attributes.getValue("groupid"), "0");
      if (level < 0 || (DailySummary.this.group != null && !DailySummary.this.group.toString().equals(groupId))) return;
      String datetime = Objects.toString(attributes.getValue("datetime"), "");
      String key = DailySummary.this.groupBy == GroupBy.HOUR
          ? (datetime.length() >= 13 ? datetime.substring(11, 13) : "00")
          : Objects.toString(attributes.getValue("ticket"), "0");
      DailySummary.this.counts.computeIfAbsent(groupId, g -> new TreeMap<>())
          .computeIfAbsent(key, k -> new long[3])[level]++;
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      this.depth--;
    }
  }

}
