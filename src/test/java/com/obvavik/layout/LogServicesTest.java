/*
 * Checks the access log from two sides. Pages fetched through the running server with an X-Ticket
 * header must show up when the GetTicketLog generator is run in-process for that ticket. A group's
 * access-log API must list only that group's pages. Members and groups are inserted with SQL under
 * unique names. ticketLog wires a Berlioz request over a servlet double to an XML writer and
 * returns an empty string when the generator sets an error status.
 */
package com.obvavik.layout;

import static com.obvavik.group.GroupTestData.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.ServletDoubles;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.layout.ui.BerliozGeneratorRequest;
import com.obvavik.layout.ui.BerliozGeneratorResponse;
import com.obvavik.test.WebAppServer;

import java.io.StringWriter;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * The access log through the running program: page requests, the ticket log and a group's daily
 * access log. Members and groups are put in with plain SQL.
 */
class LogServicesTest {

  private static final String PASSWORD = "secret-Pa55";

  @BeforeAll
  static void start() throws Exception {
    WebAppServer.start();
  }

  @Test
  void pageRequestsLeaveEntriesThatTheTicketLogGives() throws Exception {
    // A unique ticket means only this request carries it, which is why the log below must report
    // total="1".
    String ticket = "logtk" + unique();
    WebAppServer.Client admin = signedIn(member("A"));
    // start() is used here for the base address it returns; the ticket travels in the X-Ticket
    // header.
    HttpResponse<String> page = admin.send(HttpRequest.newBuilder(URI.create(WebAppServer.start() + "/ui/account/home.html"))
        .header("X-Ticket", ticket).GET());
    assertEquals(200, page.statusCode());
    // the system admin service asks for the licence the program does not have: its generator is run
    String log = ticketLog(Map.of("ticket", ticket));
    // matches needs the whole string: a log root with total 1, an INFO entry for the ticket, and
    // an access element with the path and status; ".*" lets the rest vary.
    assertTrue(log.matches("<log name=\"access\" ticket=\"" + ticket + "\" date=\"[-0-9]+\" total=\"1\">"
        + "<entry [^>]*level=\"INFO\" ticket=\"" + ticket + "\"[^>]*><access [^>]*path=\"/ps/ui/account/home.html\" status=\"200\".*"), log);
    // A day in dd/MM/yyyy form with no entries for the ticket gives no XML.
    assertTrue(ticketLog(Map.of("ticket", ticket, "date", "31/01/2001")).isEmpty());
    // A ticket with angle brackets makes process throw instead of setting an error status.
    assertThrows(IllegalArgumentException.class, () -> ticketLog(Map.of("ticket", "<bad>")));
  }

  @Test
  void editorGetsTheDailyAccessLogOfAGroup() throws Exception {
    String group = "log-group" + unique();
    String other = "log-other" + unique();
    long groupId = insert("INSERT INTO groups (name) VALUES (?) RETURNING groupid", group);
    insert("INSERT INTO groups (name) VALUES (?) RETURNING groupid", other);
    WebAppServer.Client admin = signedIn(member("A"));
    // The administrator is not a member of either group yet gets 200, and each visit leaves one
    // entry in today's log.
    assertEquals(200, admin.get("/ui/g/" + group + "/home.html").statusCode());
    assertEquals(200, admin.get("/ui/g/" + other + "/home.html").statusCode());
    HttpResponse<String> log = admin.get("/ui/api/g/" + group + "/access-log.xml");
    assertEquals(200, log.statusCode());
    assertTrue(log.body().contains("<log name=\"access\" group=\"" + groupId + "\""), log.body());
    assertTrue(log.body().contains("path=\"/ps/ui/g/" + group + "/home.html\""), log.body());
    // The other group's name is absent, so the log is filtered to this group.
    assertFalse(log.body().contains(other), log.body());
    // A date that cannot be read gives 400, and a plain member gets 402.
    assertEquals(400, admin.get("/ui/api/g/" + group + "/access-log.xml?date=never").statusCode());
    assertEquals(402, signedIn(member(null)).get("/ui/api/g/" + group + "/access-log.xml").statusCode());
  }

  /** @return the XML of GetTicketLog for these parameters, empty if it sets an error. */
  private static String ticketLog(Map<String, String> parameters) throws Exception {
    // The servlet double has no stubbed values; the parameters go onto the Berlioz request itself.
    BerliozGeneratorRequest req = new BerliozGeneratorRequest(ServletDoubles.request(Map.of()));
    req.putParameters(parameters);
    StringWriter out = new StringWriter();
    BerliozGeneratorResponse res = new BerliozGeneratorResponse(new XMLWriterImpl(out));
    new GetTicketLog().process(req, res);
    return res.getStatus().isError() ? "" : out.toString();
  }

  private static String unique() {
    return Long.toString(System.nanoTime(), 36);
  }

  private static WebAppServer.Client signedIn(String username) throws Exception {
    WebAppServer.Client client = WebAppServer.client();
    assertEquals(200, client.post("/api/authenticate", Map.of("username", username, "password", PASSWORD)).statusCode());
    return client;
  }

  private static String member(String flags) throws Exception {
    String username = "logmember" + unique();
    insert("INSERT INTO member (username, email, password, flags) VALUES (?, ?, ?, ?) RETURNING memberid",
        username, username + "@example.org", Passwords.hash(PASSWORD.toCharArray()), flags);
    return username;
  }

}
