package com.obvavik.base.logback;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.base.logback.SecurityLog.EventType;
import com.obvavik.base.logback.config.Location;
import com.obvavik.common.ServletDoubles;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * The security log as the program writes it (shipped logback configuration, with the log folder
 * of the settings) and its summaries.
 */
public class SecurityLogTest {

  @BeforeAll
  static void logs() {
    Settings.setConfigFolder(new File("src/main/webapp/WEB-INF/config"));
    Location.configure();
  }

  public static String xml(XMLWritable writable) throws IOException {
    StringWriter out = new StringWriter();
    XMLWriterImpl xml = new XMLWriterImpl(out);
    writable.toXML(xml);
    xml.flush();
    return out.toString();
  }

  /** @return infos, warnings, errors of a type in today's summary. */
  public static long[] today(String type) throws IOException {
    Matcher m = Pattern.compile("type=\"" + type + "\" infos=\"(\\d+)\" warnings=\"(\\d+)\" errors=\"(\\d+)\"")
        .matcher(xml(SecurityLogSummary.get(LocalDate.now())));
    return m.find() ? new long[] {Long.parseLong(m.group(1)), Long.parseLong(m.group(2)), Long.parseLong(m.group(3))} : new long[3];
  }

  @Test
  void eventsAreWrittenAndCountedByTypeAndLevel() throws IOException {
    long[] before = today("password-change");
    SecurityLog.setup(ServletDoubles.request(Map.of("getMethod", "POST", "getRequestURI", "/ps/ui/account.html",
        "getRemoteAddr", "10.1.2.3", "header:User-Agent", "Mozilla/5.0 \"x\"")));
    SecurityLog.warn(EventType.PASSWORD_CHANGE, "Wrong password for {}", "jdoe");
    SecurityLog.info(EventType.PASSWORD_CHANGE, "Password changed\nfor jdoe");
    SecurityLog.debug(EventType.PASSWORD_CHANGE, "not counted");
    long[] after = today("password-change");
    assertArrayEquals(new long[] {before[0] + 1, before[1] + 1, before[2]}, after);

    // the lines as written, in the form SecurityEvent.parse reads
    List<File> files = SecurityLog.getFiles(new java.util.Date());
    List<String> lines = Files.readAllLines(files.getLast().toPath());
    String warn = lines.get(lines.size() - 2);
    assertTrue(warn.matches("\\S+ \\S+ WARN  POST /ps/ui/account.html 10.1.2.3 password-change :anonymous \"Mozilla/5.0 x\" - Wrong password for jdoe"), warn);
    assertTrue(lines.getLast().endsWith(" - Password changed for jdoe"));
    SecurityEvent event = SecurityEvent.parse(warn);
    assertEquals(EventType.PASSWORD_CHANGE, event.getEventType());
    assertEquals("WARN", event.getLevel());
  }

  @Test
  void pastDayIsSummarisedFromItsFileAndSaved() throws IOException {
    LocalDate day = LocalDate.of(2001, 2, 3);
    Path log = SecurityLog.getFolder().toPath().resolve("security-2001-02-03.0.log");
    SecurityLogSummary summary = new SecurityLogSummary(day);
    Files.deleteIfExists(summary.getFile().toPath());
    String head = "2001-02-03 10:00:00,000 ";
    String tail = " GET /ps/x 127.0.0.1 ";
    Files.createDirectories(log.getParent());
    Files.write(log, List.of(
        head + "INFO " + tail + "csrf 1:jdoe \"UA\" - a",
        head + "WARN " + tail + "csrf :anonymous \"UA\" - b",
        head + "ERROR" + tail + "deletion 1:jdoe \"\" - c",
        head + "DEBUG" + tail + "deletion 1:jdoe \"UA\" - not counted",
        head + "INFO " + tail + "unknown-type 1:jdoe \"UA\" - other",
        "not a security line at all, it is too short"));
    try {
      String expected = "<summary date=\"2001-02-03\">"
          + "<events type=\"csrf\" infos=\"1\" warnings=\"1\" errors=\"0\"/>"
          + "<events type=\"deletion\" infos=\"0\" warnings=\"0\" errors=\"1\"/>"
          + "<events type=\"other\" infos=\"1\" warnings=\"0\" errors=\"0\"/></summary>";
      assertEquals(expected, xml(SecurityLogSummary.get(day)).replaceAll(">\\s+<", "><"));
      assertTrue(summary.isAvailable());
      // then read from the saved summary, even once the log is gone
      Files.write(log, List.of());
      assertEquals(expected, xml(SecurityLogSummary.get(day)).replaceAll(">\\s+<", "><"));
    } finally {
      Files.deleteIfExists(log);
      Files.deleteIfExists(summary.getFile().toPath());
    }
  }

  @Test
  void parseRules() throws IOException {
    SecurityEvent e = SecurityEvent.parse("2025-01-31 13:15:00,123 INFO  GET /ps/x 1.2.3.4 csrf 7:jdoe \"UA - x\" - m - n");
    assertTrue(xml(e).contains("member=\"7\" username=\"jdoe\" message=\"m - n\" user-agent=\"UA - x\""));
    assertEquals("INFO", e.getLevel());
    assertEquals(EventType.CSRF, e.getEventType());
    assertEquals(EventType.OTHER, SecurityEvent.parse("2025-01-31 13:15:00,123 WARN  GET /ps/x 1.2.3.4 nope jdoe \"\" - m").getEventType());
    assertNull(SecurityEvent.parse("2025-01-31 13:15:00,123 WARN"));
    assertNull(SecurityEvent.parse("2025-01-31 13:15:00,123 WARN  GET /ps/x 1.2.3.4 csrf 7:jdoe no dash here"));
    assertNull(SecurityEvent.parse("2025-01-31 13:15:00,123 WARN  GET /ps/x 1.2.3.4 csrf 7:jdoe \"open - m"));
  }

  @Test
  void oldSummariesGoWithTheirLogs(@TempDir Path temp) throws IOException {
    Path dir = Files.createDirectories(temp.resolve("security"));
    Files.createFile(dir.resolve("security-2001-01-01.0.log"));
    Files.createFile(dir.resolve("summary-2001-01-01.xml"));
    Files.createFile(dir.resolve("summary-2001-01-02.xml"));
    SecurityLog.deleteOldSummaryFiles(dir.toFile());
    List<String> left = new ArrayList<>(List.of(dir.toFile().list()));
    left.sort(null);
    assertEquals(List.of("security-2001-01-01.0.log", "summary-2001-01-01.xml"), left);
    assertFalse(Files.exists(dir.resolve("summary-2001-01-02.xml")));
  }

}
