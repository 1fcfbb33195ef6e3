/*
 * Exercises each OAuth job through the running server: client registration by members and OAuth
 * managers, the authorization-code grant with and without PKCE, the password, refresh-token and
 * client-credentials grants, OpenID id tokens, revocation and the manager tools. Members are
 * inserted with SQL, with flag "O" making an OAuth manager. A Session signs one in and keeps the
 * CSRF token read from its account page, which every form POST through it carries.
 * Session.register creates a client and returns its database id, public identifier and secret, and
 * Session.authorize follows /oauth/authorize to take the code from the redirect. Tokens are
 * checked by fetching the page of a fresh group the member belongs to with a Bearer header.
 */
package com.obvavik.oauth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.oauth.HTTP;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.test.WebAppServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The OAuth jobs, one test each, through the web application; members and OAuth managers are put
 * in with SQL.
 */
class OAuthFlowsTest {

  /**
   * Plain-text password of every member created here; member() stores its hash.
   */
  static final String PASSWORD = "secret-Pa55";

  /**
   * Registered for every client; the redirect is never followed, authorize only reads the Location
   * header.
   */
  static final String REDIRECT = "http://localhost:9/cb";

  /**
   * Base address returned by WebAppServer.start, used for requests built by hand with HttpRequest.
   */
  static String base;

  @BeforeAll
  static void start() throws Exception {
    base = WebAppServer.start();
  }

  @Test
  void registerAndUpdateClient() throws Exception {
    Member owner = member(null);
    Session s = new Session(owner);
    HttpResponse<String> created = s.post("/ui/api/account/oauth/clients.xml", "name", "app" + unique(),
        "redirect-uri", REDIRECT, "scope", "openid profile");
    assertEquals(201, created.statusCode(), created.body());
    // The answer gives the generated secret, at least 22 characters long, and the owning member's
    // username.
    assertTrue(attribute(created.body(), "secret").length() >= 22);
    assertTrue(created.body().contains("username=\"" + owner.name + "\""), created.body());
    // The leading space keeps the regex from matching an attribute whose name only ends in "id".
    String id = attribute(created.body(), " id");
    String name = "renamed" + unique();
    HttpResponse<String> updated = s.post("/ui/api/account/oauth/clients/" + id + ".xml", "name", name);
    assertEquals(200, updated.statusCode(), updated.body());
    // The rename is checked in the oauth_client table, where the id is a number.
    assertEquals(name, queryString("SELECT name FROM oauth_client WHERE clientid = ?", Long.parseLong(id)));
    // an OAuth manager registers a client for another member, which a plain member cannot
    Member other = member(null);
    // A manager may name another member as owner, while the plain member's session gets 403 for
    // the same request.
    HttpResponse<String> forOther = new Session(member("O")).post("/ui/api/account/oauth/clients.xml",
        "name", "app" + unique(), "member", other.name);
    assertEquals(201, forOther.statusCode(), forOther.body());
    assertTrue(forOther.body().contains("username=\"" + other.name + "\""), forOther.body());
    assertEquals(403, s.post("/ui/api/account/oauth/clients.xml", "name", "app" + unique(), "member", other.name).statusCode());
  }

  @Test
  void authorizationCodeWithPkce() throws Exception {
    Member member = member(null);
    Session s = new Session(member);
    // A non-confidential client sends no secret to the token endpoint, so the PKCE verifier is
    // what proves the request.
    Client client = s.register("confidential", "false", "scope", "profile");
    String verifier = Passwords.randomBytes(32, com.obvavik.common.util.BinaryFormat.BASE_64_URL);
    // challenge() gives the S256 form: the unpadded base64url SHA-256 of the verifier.
    String code = s.authorize(client, challenge(verifier));
    HttpResponse<String> token = WebAppServer.client().post("/oauth/token", Map.of("grant_type", "authorization_code",
        "code", code, "client_id", client.identifier, "code_verifier", verifier));
    assertEquals(200, token.statusCode(), token.body());
    assertTrue(json(token.body(), "refresh_token").length() > 20);
    // The access token opens a group page of the member, and a refresh token is issued as well.
    assertEquals(200, bearer(json(token.body(), "access_token"), groupPage(member)).statusCode());
    // single use
    HttpResponse<String> again = WebAppServer.client().post("/oauth/token", Map.of("grant_type", "authorization_code",
        "code", code, "client_id", client.identifier, "code_verifier", verifier));
    // A code is used up by its first exchange, so the second answers invalid_grant.
    assertEquals("invalid_grant", json(again.body(), "error"));
    // wrong verifier
    String other = s.authorize(client, challenge(verifier));
    HttpResponse<String> wrong = WebAppServer.client().post("/oauth/token", Map.of("grant_type", "authorization_code",
        "code", other, "client_id", client.identifier, "code_verifier", verifier + "x"));
    // The verifier with one extra character is refused.
    assertEquals("invalid_grant", json(wrong.body(), "error"));
    // ...which leaves the code live for the right one
    assertEquals(200, WebAppServer.client().post("/oauth/token", Map.of("grant_type", "authorization_code",
        "code", other, "client_id", client.identifier, "code_verifier", verifier)).statusCode());
    // anonymous users are sent to sign in
    HttpResponse<String> anonymous = WebAppServer.client().get("/oauth/authorize?response_type=code&client_id=" + client.identifier);
    assertEquals(302, anonymous.statusCode());
    assertTrue(location(anonymous).contains("/ps/ui/signin.html?location=%2Fps%2Foauth%2Fauthorize%3Fresponse_type%3Dcode"), location(anonymous));
  }

  @Test
  void passwordAndRefreshTokenGrants() throws Exception {
    Member member = member(null);
    Client client = new Session(member).register("grant-type", "password", "refresh-token-max-age", "120");
    HttpResponse<String> token = WebAppServer.client().post("/oauth/token", Map.of("grant_type", "password",
        "username", member.name + "@example.org", "password", PASSWORD, "client_id", client.identifier, "client_secret", client.secret));
    assertEquals(200, token.statusCode(), token.body());
    // A substring check, so the field order and the 3600-second lifetime are both pinned.
    assertTrue(token.body().contains("\"token_type\":\"bearer\",\"expires_in\":3600,"), token.body());
    String refresh = json(token.body(), "refresh_token");
    HttpResponse<String> refreshed = WebAppServer.client().post("/oauth/token", Map.of("grant_type", "refresh_token",
        "refresh_token", refresh, "client_id", client.identifier, "client_secret", client.secret));
    assertEquals(200, refreshed.statusCode(), refreshed.body());
    assertEquals(200, bearer(json(refreshed.body(), "access_token"), groupPage(member)).statusCode());
    // the refresh token was rotated
    HttpResponse<String> old = WebAppServer.client().post("/oauth/token", Map.of("grant_type", "refresh_token",
        "refresh_token", refresh, "client_id", client.identifier, "client_secret", client.secret));
    // Once used, a refresh token is refused, since a new one came with the refreshed token.
    assertEquals("invalid_grant", json(old.body(), "error"));
  }

  @Test
  void clientCredentialsGrant() throws Exception {
    Member member = member(null);
    Client client = new Session(member).register("grant-type", "client_credentials");
    // The client authenticates with a Basic header instead of form fields; the body is written by
    // hand, so its Content-Type is set too.
    HttpResponse<String> token = WebAppServer.client().send(HttpRequest.newBuilder(URI.create(base + "/oauth/token"))
        .header("Authorization", HTTP.toBasicAuth(client.identifier, client.secret))
        .header("Content-Type", "application/x-www-form-urlencoded")
        .POST(HttpRequest.BodyPublishers.ofString("grant_type=client_credentials")));
    assertEquals(200, token.statusCode(), token.body());
    // This grant issues no refresh token.
    assertTrue(!token.body().contains("refresh_token"), token.body());
    String page = groupPage(member);
    assertEquals(401, bearer("no-such-token", page).statusCode());
    assertEquals(200, bearer(json(token.body(), "access_token"), page).statusCode());
  }

  @Test
  void openidGivesAnIdTokenSignedWithTheClientSecret() throws Exception {
    Member member = member(null);
    Session s = new Session(member);
    Client client = s.register("scope", "openid profile email");
    String code = s.authorize(client, null);
    HttpResponse<String> token = WebAppServer.client().post("/oauth/token", Map.of("grant_type", "authorization_code",
        "code", code, "client_id", client.identifier, "client_secret", client.secret));
    assertEquals(200, token.statusCode(), token.body());
    // A JWT is header.payload.signature, each part base64url.
    String[] jwt = json(token.body(), "id_token").split("\\.");
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(client.secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
    // The signature is checked by computing HMAC-SHA256 over "header.payload" with the client
    // secret as key and comparing it with the decoded third part.
    assertArrayEquals(mac.doFinal((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.US_ASCII)), Base64.getUrlDecoder().decode(jwt[2]));
    String claims = new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8);
    // sub is the member's database id, aud the client's public identifier.
    assertTrue(claims.contains("\"sub\":\"" + member.id + "\"") && claims.contains("\"aud\":\"" + client.identifier + "\"")
        && claims.contains("\"preferred_username\":\"" + member.name + "\""), claims);
  }

  @Test
  void revokeAccessAndRefreshTokens() throws Exception {
    Member member = member(null);
    Session s = new Session(member);
    Client client = s.register("grant-type", "password");
    HttpResponse<String> token = WebAppServer.client().post("/oauth/token", Map.of("grant_type", "password",
        "username", member.name, "password", PASSWORD, "client_id", client.identifier, "client_secret", client.secret));
    String access = json(token.body(), "access_token");
    String refresh = json(token.body(), "refresh_token");
    String page = groupPage(member);
    assertEquals(200, bearer(access, page).statusCode());
    // Revocation goes through the session's client without the CSRF token; a revoked access token
    // gives 401 and a revoked refresh token invalid_grant.
    assertEquals(200, s.client.post("/oauth/revoke", Map.of("token", access, "token_type_hint", "access_token")).statusCode());
    assertEquals(401, bearer(access, page).statusCode());
    assertEquals(200, s.client.post("/oauth/revoke", Map.of("token", refresh, "token_type_hint", "refresh_token")).statusCode());
    HttpResponse<String> refreshed = WebAppServer.client().post("/oauth/token", Map.of("grant_type", "refresh_token",
        "refresh_token", refresh, "client_id", client.identifier, "client_secret", client.secret));
    assertEquals("invalid_grant", json(refreshed.body(), "error"));
  }

  @Test
  void managerToolsIssueTokensLookUpCodesAndMakeRequests() throws Exception {
    Member member = member(null);
    Session owner = new Session(member);
    Client client = owner.register();
    Session manager = new Session(member("O"));
    String[] issue = {"client-identifier", client.identifier, "member-id", Long.toString(member.id), "scope", "profile"};
    // With the shipped settings, manual token creation is off and even a manager gets 403.
    assertEquals(403, manager.post("/ui/api/oauth/tokens.xml", issue).statusCode());
    File shipped = Settings.getConfigFolder();
    Path config = Files.createTempDirectory("oauth-config");
    // All files of the config folder are copied, and the folder is switched back in the finally
    // block even if the request fails.
    for (File f : shipped.listFiles(File::isFile)) Files.copy(f.toPath(), config.resolve(f.getName()));
    String token;
    try {
      Settings.setConfigFolder(config.toFile());
      Settings.set(SettingsFile.GLOBAL, "manualTokenCreation", "true");
      HttpResponse<String> issued = manager.post("/ui/api/oauth/tokens.xml", issue);
      assertEquals(201, issued.statusCode(), issued.body());
      token = attribute(issued.body(), "token");
    } finally {
      Settings.setConfigFolder(shipped);
    }
    String code = owner.authorize(client, null);
    // Looking up a live code shows the member it was issued for; an unknown code gives 404.
    HttpResponse<String> info = manager.client.get("/ui/api/oauth/codes/" + code + ".xml");
    assertTrue(info.body().contains("member-id=\"" + member.id + "\""), info.body());
    assertEquals(404, manager.client.get("/ui/api/oauth/codes/nosuchcode.xml").statusCode());
    HttpResponse<String> request = manager.post("/ui/api/oauth/request.xml", "token", token,
        "url", base + groupPage(member));
    // The request tool fetches the URL with the token and reports the HTTP code and the page's
    // content, here the group home service.
    assertTrue(request.body().contains("http-code=\"200\""), request.body());
    assertTrue(request.body().contains("service=\"group-home\""), request.body());
    // a PUT sends its body too
    HttpServer echo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    echo.createContext("/", ex -> {
      byte[] body = ex.getRequestBody().readAllBytes();
      ex.sendResponseHeaders(200, body.length);
      ex.getResponseBody().write(body);
      ex.close();
    });
    echo.start();
    try {
      HttpResponse<String> put = manager.post("/ui/api/oauth/request.xml", "token", token, "method", "PUT", "body", "put-body",
          "url", "http://127.0.0.1:" + echo.getAddress().getPort() + "/");
      assertTrue(put.body().contains("put-body</response>"), put.body());
    } finally {
      // Stops without waiting for open exchanges.
      echo.stop(0);
    }
  }

  // Helpers ---------------------------------------------------------------------------------------

  record Member(long id, String name) {}

  /**
   * id is the database row id, identifier the public client_id, secret the client secret.
   */
  record Client(String id, String identifier, String secret) {}

  /** A signed-in member with the CSRF token of its session. */
  static final class Session {
    final WebAppServer.Client client;
    final String csrf;

    /**
     * Signs in and reads the CSRF token from the account page; any failure stops the test here.
     */
    Session(Member member) throws Exception {
      this.client = WebAppServer.client();
      assertEquals(200, this.client.post("/api/authenticate", Map.of("username", member.name, "password", PASSWORD)).statusCode());
      this.csrf = attribute(this.client.get("/ui/account/home.xml").body(), "csrf-token");
    }

    HttpResponse<String> post(String path, String... params) throws Exception {
      Map<String, String> form = new HashMap<>(Map.of("csrf-token", this.csrf));
      // params are name/value pairs, so an odd count throws; a later pair replaces an earlier one,
      // the token included.
      for (int i = 0; i < params.length; i += 2) form.put(params[i], params[i + 1]);
      return this.client.post(path, form);
    }

    /** Registers a client with the redirect URI, and other parameters if any. */
    Client register(String... params) throws Exception {
      // The name and redirect-uri pairs come first, so pairs given by the caller can replace them;
      // register() with no arguments sends just those four values.
      String[] all = new String[params.length + 4];
      System.arraycopy(new String[] {"name", "app" + unique(), "redirect-uri", REDIRECT}, 0, all, 0, 4);
      System.arraycopy(params, 0, all, 4, params.length);
      HttpResponse<String> res = post("/ui/api/account/oauth/clients.xml", all);
      assertEquals(201, res.statusCode(), res.body());
      return new Client(attribute(res.body(), " id"), attribute(res.body(), "identifier"), attribute(res.body(), "secret"));
    }

    /** @return the code the member authorizing the client is redirected with. */
    String authorize(Client client, String challenge) throws Exception {
      // state=st8 must come back in the redirect; the PKCE parameters are added only when a
      // challenge is given.
      String query = "response_type=code&state=st8&client_id=" + client.identifier
          + (challenge != null ? "&code_challenge_method=S256&code_challenge=" + challenge : "");
      HttpResponse<String> res = this.client.get("/oauth/authorize?" + query);
      assertEquals(302, res.statusCode(), res.body());
      String location = location(res);
      assertTrue(location.startsWith(REDIRECT + "?") && location.contains("state=st8"), location);
      // The code is the run of word characters and hyphens after "code=", so it ends at "&".
      Matcher m = Pattern.compile("code=([\\w-]+)").matcher(location);
      assertTrue(m.find(), location);
      return m.group(1);
    }
  }

  /** @return the home page of a new group the member belongs to. */
  static String groupPage(Member member) throws Exception {
    String group = "oauth-g" + unique();
    // queryString gives the RETURNING column as a string, hence the parsing to long for the
    // membership row.
    String groupId = queryString("INSERT INTO groups (name) VALUES (?) RETURNING groupid", group);
    queryString("INSERT INTO memberforgroup (memberid, groupid, role) VALUES (?, ?, 'reviewer') RETURNING memberforgroupid",
        member.id, Long.parseLong(groupId));
    return "/ui/g/" + group + "/home.xml";
  }

  static HttpResponse<String> bearer(String token, String path) throws Exception {
    // Sent by a client that never signed in, so only the token can grant access.
    return WebAppServer.client().send(HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", "Bearer " + token));
  }

  static String challenge(String verifier) throws Exception {
    byte[] sha = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
    return Base64.getUrlEncoder().withoutPadding().encodeToString(sha);
  }

  static String location(HttpResponse<String> res) {
    // An empty string when there is no Location header.
    return res.headers().firstValue("Location").orElse("");
  }

  static String json(String json, String name) {
    // Matches only string values, so a number such as expires_in cannot be read this way.
    Matcher m = Pattern.compile("\"" + name + "\":\"([^\"]*)\"").matcher(json);
    assertTrue(m.find(), json);
    return m.group(1);
  }

  static String attribute(String xml, String name) {
    // name goes into the regex unescaped, and the first match anywhere wins.
    Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(xml);
    assertTrue(m.find(), xml);
    return m.group(1);
  }

  static String unique() {
    return Long.toString(System.nanoTime(), 36);
  }

  static String encode(String s) {
    return URLEncoder.encode(s, StandardCharsets.UTF_8);
  }

  /** @return a new member with the test password and these flags ("O" for an OAuth manager). */
  static Member member(String flags) throws Exception {
    String username = "oauth" + unique();
    long id = Long.parseLong(queryString("INSERT INTO member (username, email, password, flags) VALUES (?, ?, ?, ?) RETURNING memberid",
        username, username + "@example.org", Passwords.hash(PASSWORD.toCharArray()), flags));
    return new Member(id, username);
  }

  static String queryString(String sql, Object... values) throws Exception {
    try (Connection c = DriverManager.getConnection(DatabaseSettings.get("DBURL"), DatabaseSettings.get("LoginName"),
        DatabaseSettings.getPassword()); PreparedStatement ps = c.prepareStatement(sql)) {
      for (int i = 0; i < values.length; i++) ps.setObject(i + 1, values[i]);
      try (ResultSet rs = ps.executeQuery()) {
        // Each call opens its own connection and gives the first column of the first row as a
        // string, or null when no row comes back.
        return rs.next() ? rs.getString(1) : null;
      }
    }
  }

}
