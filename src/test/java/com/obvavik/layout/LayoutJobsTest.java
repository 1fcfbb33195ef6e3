/*
 * Drives the web application's UI routes end to end over HTTP. Each test creates its own members
 * or groups straight in the database, signs in through /api/authenticate, then checks status
 * codes, redirect targets and fragments of the returned XML or access log. The server is started
 * before any test runs. Every member shares one password and gets a name made unique by a base-36
 * nanosecond suffix, so repeated inserts never reuse a name. The private helpers assert redirects,
 * read an attribute from XML with a regex and count log lines that hold given parts.
 */
package com.obvavik.layout;

import static com.obvavik.group.GroupTestData.insert;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.properties.Settings;
import com.obvavik.test.WebAppServer;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The UI jobs run in the web application (filters, LayoutServlet, Berlioz services, sign-in).
 * Members and groups are put in with plain SQL.
 */
class LayoutJobsTest {

  /**
   * Plain-text password of every member this class creates; member() stores its hash and
   * signedIn() sends it as is.
   */
  private static final String PASSWORD = "secret-Pa55";

  @BeforeAll
  static void start() throws Exception {
    WebAppServer.start();
  }

  @Test
  void homePageAndShortcuts() throws Exception {
    WebAppServer.Client anonymous = WebAppServer.client();
    // An anonymous request for the root goes to sign-in with the page it stood for, URL-encoded,
    // in location; assertRedirect only checks the end of the Location header, so the scheme and
    // host are not pinned.
    assertRedirect(anonymous.get("/"), "/ps/ui/signin.html?location=%2Fps%2Fui%2Fhome.html");
    WebAppServer.Client client = signedIn(member(null));
    assertTrue(client.get("/").body().contains("<root service=\"home\">"));
    assertTrue(client.get("/index.html").body().contains("<root service=\"home\">"));
    // The shortcuts need no existing group or project: only the redirect target is checked, with
    // home.html or .html appended under /ps.
    assertRedirect(client.get("/ui"), "/ps/ui/account/home.html");
    assertRedirect(client.get("/ui/g/acme-team/"), "/ps/ui/g/acme-team/home.html");
    assertRedirect(client.get("/ui/p/acme/admin"), "/ps/ui/p/acme/admin.html");
    // A group parameter holding a slash is refused with 400.
    assertEquals(400, client.post("/email/unsubscribe?group=a/b", Map.of()).statusCode());
  }

  @Test
  void signInAndOut() throws Exception {
    String username = member(null);
    WebAppServer.Client client = WebAppServer.client();
    // Before sign-in the HTML page redirects to sign-in, while the .json and .xml forms answer
    // 401; a wrong password also answers 401.
    assertRedirect(client.get("/ui/account/home.html"), "/ps/ui/signin.html?location=%2Fps%2Fui%2Faccount%2Fhome.html");
    assertEquals(401, client.get("/ui/account/home.json").statusCode());
    assertEquals(401, client.post("/api/authenticate", Map.of("username", username, "password", "wrong")).statusCode());
    assertEquals(401, client.get("/ui/account/home.xml").statusCode());
    // Signing in with the email address instead of the username works, and the location parameter
    // turns the answer into a redirect to that page.
    HttpResponse<String> signin = client.post("/api/authenticate",
        Map.of("username", username + "@example.org", "password", PASSWORD, "location", "/ps/ui/account/home.html"));
    assertRedirect(signin, "/ps/ui/account/home.html");
    HttpResponse<String> page = client.get("/ui/account/home.xml");
    assertEquals(200, page.statusCode());
    assertTrue(page.body().contains("<root service=\"account-home\">"));
    assertTrue(page.body().contains("username=\"" + username + "\""));
    // Signing out through a GET answers with a signed-out authenticate element, and the same
    // client then gets 401 again.
    HttpResponse<String> signout = client.get("/ui/signout.html");
    assertTrue(signout.body().contains("<authenticate status=\"signed-out\"/>"), signout.body());
    assertEquals(401, client.get("/ui/account/home.xml").statusCode());
  }

  @Test
  void accountLocksAfterFailedPasswords() throws Exception {
    String username = member(null);
    WebAppServer.Client client = WebAppServer.client();
    // After five wrong passwords in a row, even the right password is refused with 403.
    for (int i = 0; i < 5; i++) {
      assertEquals(401, client.post("/api/authenticate", Map.of("username", username, "password", "bad")).statusCode());
    }
    assertEquals(403, client.post("/api/authenticate", Map.of("username", username, "password", PASSWORD)).statusCode());
  }

  @Test
  void groupPagesFollowMembership() throws Exception {
    String group = "uiproj-g" + unique();
    String other = "uiproj-o" + unique();
    long groupId = insert("INSERT INTO groups (name) VALUES (?) RETURNING groupid", group);
    insert("INSERT INTO groups (name) VALUES (?) RETURNING groupid", other);
    String username = member(null);
    // member() returns only the username, so the membership row looks up its memberid by username.
    insert("INSERT INTO memberforgroup (memberid, groupid, role) SELECT memberid, ?, 'reviewer' FROM member WHERE username = ? RETURNING memberforgroupid",
        groupId, username);
    WebAppServer.Client client = signedIn(username);
    HttpResponse<String> home = client.get("/ui/g/" + group + "/home.xml");
    assertEquals(200, home.statusCode());
    assertTrue(home.body().contains("<group id=\"" + groupId + "\" name=\"" + group + "\""), home.body());
    // A reviewer gets the view-group and add-xlinks flags on the group page, but not edit-uri.
    assertTrue(home.body().contains("view-group=\"true\"") && home.body().contains("add-xlinks=\"true\""));
    assertFalse(home.body().contains("edit-uri=\"true\""), "a reviewer does not edit");
    // refused to a signed-in member: the unlicensed program asks for payment
    assertEquals(402, client.get("/ui/g/" + other + "/home.html").statusCode());
    // A group name never inserted gives 404, unlike the 402 of an existing group the member is not
    // in.
    assertEquals(404, client.get("/ui/g/uiproj-missing" + unique() + "/home.html").statusCode());
  }

  @Test
  void unknownPageShowsErrorDetails() throws Exception {
    // No sign-in is needed; the error page reports the code and the request URI with its /ps
    // prefix.
    HttpResponse<String> page = WebAppServer.client().get("/ui/no-such-page.html");
    assertEquals(404, page.statusCode());
    assertTrue(page.body().contains("<root service=\"error\">"));
    assertTrue(page.body().contains("<http-code>404</http-code>"));
    assertTrue(page.body().contains("<request-uri>/ps/ui/no-such-page.html</request-uri>"));
  }

  @Test
  void postNeedsTheCsrfToken() throws Exception {
    WebAppServer.Client client = signedIn(member(null));
    // A POST without csrf-token answers 419 even in a signed-in session; the token is the
    // csrf-token attribute of the account page XML.
    assertEquals(419, client.post("/ui/signout.html", Map.of()).statusCode());
    String token = attribute(client.get("/ui/account/home.xml").body(), "csrf-token");
    HttpResponse<String> signout = client.post("/ui/signout.html", Map.of("csrf-token", token));
    assertEquals(200, signout.statusCode());
    assertEquals(401, client.get("/ui/account/home.xml").statusCode());
  }

  @Test
  void adminPageNeedsALicence() throws Exception {
    // Both an administrator and a plain member get 402, so the flag does not decide this page.
    assertEquals(402, signedIn(member("A")).get("/ui/admin.html").statusCode());
    assertEquals(402, signedIn(member(null)).get("/ui/admin.html").statusCode());
  }

  @Test
  void serverMessageAndAnalyticsInLayoutInfo() throws Exception {
    String message = "Maintenance " + unique();
    // Spaces become + in the query. An anonymous client later reads the message, so it outlives
    // the administrator's session, and the plain member's "ignored" does not replace it.
    signedIn(member("A")).get("/ui/signin.html?ps-servermessage=" + message.replace(' ', '+'));
    // ignored for a member who is not an administrator
    signedIn(member(null)).get("/ui/signin.html?ps-servermessage=ignored");
    String page = WebAppServer.client().get("/ui/signin.html").body();
    // The message is wrapped with an md5 attribute of 32 hex digits; group 1 captures its text.
    Matcher m = Pattern.compile("<server-message md5=\"[0-9a-f]{32}\">([^<]*)</server-message>").matcher(page);
    assertTrue(m.find(), page);
    assertEquals(message, m.group(1));
    assertTrue(page.contains("<analytics/>"), page);
  }

  @Test
  void eachRequestLeavesOneAccessLogEntry() throws Exception {
    String username = member(null);
    WebAppServer.Client client = signedIn(username);
    String missing = "/ps/ui/g/uiproj-log" + unique() + "/home.html";
    // substring(3) drops "/ps", because client paths are given without it while the log records
    // the full path.
    client.get(missing.substring(3));
    client.get("/ui/account/home.html?x=" + unique());
    // Today's log file; LocalDate.toString gives the yyyy-MM-dd form.
    File log = new File(Settings.getDataFolder(), "logs/access/access-" + java.time.LocalDate.now() + ".0.xlog");
    String entries = Files.readString(log.toPath());
    // Each request must leave exactly one line: the 404 page's path once, its 404 status with a
    // time on that same line, and the account page's 200 with this member's user attribute.
    assertEquals(1, count(entries, "path=\"" + missing + "\""));
    assertEquals(1, count(entries, "status=\"404\" time=\"", missing));
    assertEquals(1, count(entries, "path=\"/ps/ui/account/home.html\" status=\"200\"", "user=\"" + username + "\""));
  }

  /** Counts the lines holding all the parts. */
  private static long count(String lines, String... parts) {
    // A line counts only when it contains every part; with no parts, every line counts.
    return lines.lines().filter(l -> {
      for (String p : parts) if (!l.contains(p)) return false;
      return true;
    }).count();
  }

  private static void assertRedirect(HttpResponse<String> res, String location) {
    assertEquals(302, res.statusCode());
    // On failure the message shows the actual Location, or "none" when the header is missing.
    assertTrue(res.headers().firstValue("Location").orElse("").endsWith(location),
        res.headers().firstValue("Location").orElse("none"));
  }

  private static WebAppServer.Client signedIn(String username) throws Exception {
    WebAppServer.Client client = WebAppServer.client();
    // Fails the test at sign-in if authentication does not answer 200.
    assertEquals(200, client.post("/api/authenticate", Map.of("username", username, "password", PASSWORD)).statusCode());
    return client;
  }

  private static String attribute(String xml, String name) {
    // name goes into the regex unescaped, and the first match anywhere wins, so a name can also
    // match the end of a longer attribute name.
    Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
    assertTrue(m.find(), xml);
    return m.group(1);
  }

  private static String unique() {
    // For example, a nanoTime of 1000000 gives "lfls".
    return Long.toString(System.nanoTime(), 36);
  }

  /**
   * @param flags the member's flags ("A" for an administrator)
   *
   * @return the username of a new member with the test password.
   */
  private static String member(String flags) throws Exception {
    String username = "uimember" + unique();
    // The email is the username at example.org, which is what signInAndOut uses to sign in by
    // email.
    insert("INSERT INTO member (username, email, password, flags) VALUES (?, ?, ?, ?) RETURNING memberid",
        username, username + "@example.org", Passwords.hash(PASSWORD.toCharArray()), flags);
    return username;
  }

}
