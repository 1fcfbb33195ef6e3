package com.obvavik.base.logback;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.ServletDoubles;
import com.obvavik.common.util.ISO8601;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The access log as the program writes it, its daily and overall summaries and the ticket log.
 */
class AccessLogTest {

  @BeforeAll
  static void logs() {
    SecurityLogTest.logs();
  }

  static void track(String method, String ticket, long group, int status) {
    AccessEvent event = AccessEvent.newInstance(ServletDoubles.request(Map.of("getMethod", method,
        "getRequestURI", "/ps/ui/home.html", "getRemoteAddr", "127.0.0.1", "header:X-Ticket", ticket)), "jdoe");
    event.setComponent("ui", "home");
    event.setGroup(group, "group" + group);
    event.setStatus(status);
    event.setPermission(AccessEvent.Permission.PUBLIC);
    AccessLogger.track(event);
  }

  static String compact(String xml) {
    return xml.replaceAll(">\\s+<", "><");
  }

  @Test
  void overallSummaryHasOneSummaryPerDayOptionallyForOneGroup() throws Exception {
    long group = System.currentTimeMillis();
    track("GET", "t1", group, 200);
    track("POST", "t1", group, 404);
    track("GET", "t2", group + 1, 200);
    // a past day holding the same entries
    File dir = AccessLogger.getInstance().getDirectory();
    Path past = dir.toPath().resolve("access-2001-02-04.0.xlog");
    List<String> lines = new ArrayList<>();
    for (File f : XLogFiles.list(dir, new java.util.Date())) {
      for (String line : Files.readAllLines(f.toPath())) {
        if (line.contains("groupid=\"" + group + "\"")) lines.add(line);
      }
    }
    Files.write(past, lines);
    File saved = DailySummary.getSummaryFile(dir, "2001-02-04");
    Files.deleteIfExists(saved.toPath());
    try {
      OverallSummaryBuilder builder = new OverallSummaryBuilder(AccessLogger.getInstance());
      builder.setGroup(group);
      builder.build();
      String xml = compact(SecurityLogTest.xml(builder));
      assertTrue(xml.contains("<summary date=\"" + ISO8601.today() + "\"><group id=\"" + group + "\">"
          + "<ticket id=\"t1\" infos=\"1\" warnings=\"1\" errors=\"0\"/></group></summary>"), xml);
      assertTrue(xml.matches(".*<summary date=\"2001-02-04\"><group id=\"" + group + "\">"
          + "<ticket id=\"\\d\\d\" infos=\"1\" warnings=\"1\" errors=\"0\"/></group></summary>.*"), xml);
      assertFalse(xml.contains("\"" + (group + 1) + "\""));
      assertTrue(saved.exists());

      builder = new OverallSummaryBuilder(AccessLogger.getInstance());
      builder.build();
      xml = compact(SecurityLogTest.xml(builder));
      assertTrue(xml.contains("<group id=\"" + (group + 1) + "\"><ticket id=\"t2\" infos=\"1\""), xml);
    } finally {
      Files.deleteIfExists(past);
      Files.deleteIfExists(saved.toPath());
    }
  }

  @Test
  void ticketLogFilters() throws Exception {
    long group = System.currentTimeMillis() + 7;
    String ticket = "tk-" + group;
    track("GET", ticket, group, 200);
    track("POST", ticket, group, 404);
    track("DELETE", ticket, group, 500);
    track("GET", "other-" + group, group, 200);
    AccessLogger logger = AccessLogger.getInstance();
    TicketLog log = new TicketLog(logger, ticket, group, null);
    assertEquals(3, count(log));
    log.setPagination(2, 2);
    String xml = SecurityLogTest.xml(log);
    assertTrue(xml.contains("total=\"3\" page=\"2\" pagesize=\"2\""), xml);
    assertEquals(1, xml.split("<entry ").length - 1);
    log.setPagination(1, 10);
    log.setAccessLogs(true);
    log.setMethods(List.of("post", "delete"));
    assertEquals(2, count(log));
    log.addExcludeType("WARN");
    assertEquals(1, count(log));
    log.setPermissions(List.of("admin"));
    assertEquals(0, count(log));

    log = new TicketLog(logger, ticket, group + 1, null);
    assertEquals(0, count(log));
    log = new TicketLog(logger, ticket, null, null);
    log.addIncludeType("ERROR");
    assertEquals(1, count(log));
    log.setLimits(LocalDateTime.now().plusMinutes(1), null);
    assertEquals(0, count(log));
    log = new TicketLog(logger, ticket, null, null);
    log.setDate("2001-02-05");
    assertEquals(0, count(log));
    log.setMultipleDays(true);
    assertEquals(3, count(log));
  }

  static int count(TicketLog log) throws IOException {
    String xml = SecurityLogTest.xml(log);
    return xml.split("<entry ").length - 1;
  }

}
