package com.obvavik.base.logback;

import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The entries of an XML log for one ticket (or for all tickets), one day or all days, filtered and
 * paginated:
 *
 * <pre>{@code <log name="access" ticket=".." group=".." date="2025-01-31" total="120" page="1" pagesize="100"><entry .../>...</log>}</pre>
 *
 * <p>For access logs, the methods and permissions filters apply to the {@code method} and
 * {@code permission} attributes of the element inside each entry.</p>
 */
public final class TicketLog implements XMLWritable {

  /**
   * What a ticket id may hold.
   */
  private static final Pattern TICKET = Pattern.compile("[\\w.:-]{1,100}");

  private static final int DEFAULT_PAGE_SIZE = 100;

  private final File directory;
  private final String name;
  private final @Nullable String ticket;
  private final @Nullable Long group;
  private @Nullable Date date;
  private boolean accessLogs = false;
  private boolean multipleDays = false;
  private final Set<String> includeTypes = new HashSet<>();
  private final Set<String> excludeTypes = new HashSet<>();
  private int page = 1;
  private int pageSize = -1;
  private @Nullable LocalDateTime from;
  private @Nullable LocalDateTime to;
  private List<String> permissions = List.of();
  private List<String> methods = List.of();

  /**
   * @param logger the log to read
   * @param ticket the ticket of the entries, all entries when null
   * @param group  only the entries of this group, when not null
   * @param date   the day, today when null
   *
   * @throws IllegalArgumentException if the ticket is not a ticket id
   */
  public TicketLog(XLoggerAdaptor logger, @Nullable String ticket, @Nullable Long group, @Nullable Date date) {
    if (ticket != null && !TICKET.matcher(ticket).matches())
      throw new IllegalArgumentException("Invalid ticket id");
    this.directory = logger.getDirectory();
    this.name = logger.getLogDirectory();
    this.ticket = ticket;
    this.group = group;
    this.date = date;
  }

  /**
   * @param accessLogs whether the entries are access events, to which the methods and
   *                   permissions filters apply
   */
  public void setAccessLogs(boolean accessLogs) {
    this.accessLogs = accessLogs;
  }

  /**
   * @param type a level (e.g. INFO) whose entries are left out
   */
  public void addExcludeType(String type) {
    this.excludeTypes.add(type.trim().toUpperCase());
  }

  /**
   * @param type a level (e.g. ERROR) to include; once one is added, only those levels are included
   */
  public void addIncludeType(String type) {
    this.includeTypes.add(type.trim().toUpperCase());
  }

  /**
   * @param multipleDays whether to read the log files of every day rather than just one
   */
  public void setMultipleDays(boolean multipleDays) {
    this.multipleDays = multipleDays;
  }

  /**
   * @param page     the page from 1 (first page when not positive)
   * @param pageSize the entries per page (100 when not positive)
   */
  public void setPagination(int page, int pageSize) {
    this.page = Math.max(page, 1);
    this.pageSize = pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
  }

  /**
   * @param date the day, as yyyy-MM-dd
   * @throws ParseException if the date cannot be parsed
   */
  public void setDate(String date) throws ParseException {
    this.date = ISO8601.parseAuto(date);
  }

  /**
   * @param from the earliest entry time, or null
   * @param to   the latest entry time, or null
   */
  public void setLimits(@Nullable LocalDateTime from, @Nullable LocalDateTime to) {
    this.from = from;
    this.to = to;
  }

  /**
   * @param permissions the permissions (lower-case) of the access entries to include; all when empty
   */
  public void setPermissions(List<String> permissions) {
    this.permissions = permissions;
  }

  /**
   * @param methods the HTTP methods (lower-case) of the access entries to include; all when empty
   */
  public void setMethods(List<String> methods) {
    this.methods = methods;
  }

  @Override
  public void toXML(XMLWriter xml) throws IOException {
    Date day = this.date != null ? this.date : new Date();
    Collector collector = new Collector();
    for (File file : XLogFiles.list(this.directory, this.multipleDays ? null : day)) {
      try {
        XLogFiles.parse(file, collector);
      } catch (SAXException ex) {
        throw new IOException("Malformed log file " + file.getName(), ex);
      }
    }
    List<String> entries = collector.entries;
    xml.openElement("log", true);
    xml.attribute("name", this.name);
    if (this.ticket != null) xml.attribute("ticket", this.ticket);
    if (this.group != null) xml.attribute("group", this.group.toString());
    if (!this.multipleDays) xml.attribute("date", ISO8601.DATE.format(day.getTime()));
    xml.attribute("total", entries.size());
    int first = 0;
    int last = entries.size();
    if (this.pageSize > 0) {
      xml.attribute("page", this.page);
      xml.attribute("pagesize", this.pageSize);
      first = (int) Math.min((long) (this.page - 1) * this.pageSize, entries.size());
      last = Math.min(first + this.pageSize, entries.size());
    }
    for (String entry : entries.subList(first, last)) {
      xml.writeXML(entry);
    }
    xml.closeElement();
  }

  /**
   * @return whether an entry passes the filters that its attributes decide.
   */
  private boolean accepts(Attributes entry) {
    if (this.ticket != null && !this.ticket.equals(entry.getValue("ticket"))) return false;
    if (this.group != null && !this.group.toString().equals(entry.getValue("groupid"))) return false;
    String level = Objects.toString(entry.getValue("level"), "");
    if (this.excludeTypes.contains(level)) return false;
    if (!this.includeTypes.isEmpty() && !this.includeTypes.contains(level)) return false;
    if (this.from != null || this.to != null) {
      try {
        LocalDateTime datetime = LocalDateTime.parse(Objects.toString(entry.getValue("datetime"), ""));
        if (this.from != null && datetime.isBefore(this.from)) return false;
        if (this.to != null && datetime.isAfter(this.to)) return false;
      } catch (DateTimeParseException ex) {
        return false;
      }
    }
    return true;
  }

  /**
   * @return whether an access entry passes the method and permission filters.
   */
  private boolean acceptsAccess(@Nullable String method, @Nullable String permission) {
    if (!this.accessLogs) return true;
    if (!this.methods.isEmpty() && !this.methods.contains(Objects.toString(method, "").toLowerCase())) return false;
    return this.permissions.isEmpty() || this.permissions.contains(Objects.toString(permission, "").toLowerCase());
  }

  /**
   * Keeps the entries that pass the filters, each serialized again as XML.
   */
  private final class Collector extends DefaultHandler {

    private final List<String> entries = new ArrayList<>();
    private final StringBuilder entry = new StringBuilder();
    private int depth = 0;
    private boolean keep = false;
    private boolean child = false;
    private @Nullable String method;
    private @Nullable String permission;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
      int d = this.depth++;
      if (d == 1) {
        this.keep = "entry".equals(qName) && accepts(attributes);
        this.entry.setLength(0);
        this.child = false;
        this.method = null;
        this.permission = null;
      } else if (d == 2 && !this.child) {
        this.child = true;
        this.method = attributes.getValue("method");
        this.permission = attributes.getValue("permission");
      }
      if (d == 0 || !this.keep) return;
      this.entry.append('<').append(qName);
      for (int i = 0; i < attributes.getLength(); i++) {
        this.entry.append(' ').append(attributes.getQName(i)).append("=\"")
            .append(XLogEncoder.escape(attributes.getValue(i))).append('"');
      }
      this.entry.append('>');
    }

    @Override
    public void characters(char[] ch, int start, int length) {
      if (this.keep && this.depth > 1) this.entry.append(XLogEncoder.escape(new String(ch, start, length)));
    }

    @Override
    public void endElement(String uri, String localName, String qName) {
      int d = --this.depth;
      if (d == 0 || !this.keep) return;
      this.entry.append("</").append(qName).append('>');
      if (d == 1 && acceptsAccess(this.method, this.permission)) this.entries.add(this.entry.toString());
    }
  }

}
