/*
 * Checks that the OAuth token and authorize endpoints and the client registration API refuse bad
 * input with the expected status codes and OAuth error codes. Each test signs in a new member
 * through a Session, registers whatever clients it needs, then sends one malformed request after
 * another. Token requests go through tokenError, which checks the status and the no-store header
 * and returns the JSON error member. Startup is delegated to OAuthFlowsTest.start, so the members,
 * sessions and helpers imported from that class work here.
 */
package com.obvavik.oauth;

import static com.obvavik.oauth.OAuthFlowsTest.json;
import static com.obvavik.oauth.OAuthFlowsTest.location;
import static com.obvavik.oauth.OAuthFlowsTest.member;
import static com.obvavik.oauth.OAuthFlowsTest.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.oauth.OAuthFlowsTest.Client;
import com.obvavik.oauth.OAuthFlowsTest.Session;
import com.obvavik.test.WebAppServer;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The validation rules and error responses of the OAuth endpoints and client registration.
 */
class OAuthRulesTest {

  /**
   * The collection URL for creating clients; an existing client is updated by posting to
   * clients/{id}.xml instead.
   */
  private static final String CLIENTS = "/ui/api/account/oauth/clients.xml";

  @BeforeAll
  static void start() throws Exception {
    // Reuses the flow tests' startup, which the imported helpers member, Session and queryString
    // rely on.
    OAuthFlowsTest.start();
  }

  @Test
  void tokenEndpointErrors() throws Exception {
    // This client may use only the client_credentials grant, which the unauthorized_client case
    // with a password grant below depends on.
    Client client = new Session(member(null)).register("grant-type", "client_credentials");
    // An unknown client id gets the same unauthorized_client answer as a known client with a wrong
    // secret on the next line.
    assertEquals("unauthorized_client", tokenError(400, "grant_type", "client_credentials", "client_id", "00000000000000ff", "client_secret", "x"));
    assertEquals("unauthorized_client", tokenError(400, "grant_type", "client_credentials", "client_id", client.identifier(), "client_secret", "wrong"));
    // Leaving the secret out is a different error, invalid_client, not unauthorized_client.
    assertEquals("invalid_client", tokenError(400, "grant_type", "client_credentials", "client_id", client.identifier()));
    // The credentials are right, but the password grant was not registered for this client.
    assertEquals("unauthorized_client", tokenError(400, "grant_type", "password", "username", "u", "password", "p",
        "client_id", client.identifier(), "client_secret", client.secret()));
    // The grant type is checked even when no client is named at all.
    assertEquals("unsupported_grant_type", tokenError(400, "grant_type", "implicit"));
    assertEquals("invalid_request", tokenError(400, "client_id", client.identifier()));
    // A known grant type without its own required parameters, here the code, is invalid_request.
    assertEquals("invalid_request", tokenError(400, "grant_type", "authorization_code", "client_id", client.identifier()));
    // The token endpoint answers GET with 405, whatever the parameters.
    HttpResponse<String> get = WebAppServer.client().get("/oauth/token?grant_type=client_credentials");
    assertEquals(405, get.statusCode());
  }

  @Test
  void authorizeEndpointErrors() throws Exception {
    Session s = new Session(member(null));
    // A public client, which makes PKCE mandatory in the checks below.
    Client pub = s.register("confidential", "false");
    assertEquals(400, s.client.get("/oauth/authorize?response_type=code&client_id=00000000000000ff").statusCode());
    // A redirect URI that was not registered is refused with 400 rather than followed.
    assertEquals(400, s.client.get("/oauth/authorize?response_type=code&client_id=" + pub.identifier() + "&redirect_uri=http://evil/cb").statusCode());
    assertEquals(400, s.client.get("/oauth/authorize?response_type=other&client_id=" + pub.identifier()).statusCode());
    assertEquals(400, s.client.get("/oauth/authorize?client_id=" + pub.identifier()).statusCode());
    // PKCE is required of a public client, and only with S256
    assertEquals(400, s.client.get("/oauth/authorize?response_type=code&client_id=" + pub.identifier()).statusCode());
    // The challenge is 43 characters long, the minimum length PKCE allows, so only the plain
    // method causes the refusal.
    assertEquals(400, s.client.get("/oauth/authorize?response_type=code&code_challenge_method=plain&code_challenge="
        + "a".repeat(43) + "&client_id=" + pub.identifier()).statusCode());
    assertEquals(400, s.client.get("/oauth/authorize?response_type=code&code_challenge_method=S256&code_challenge=short&client_id="
        + pub.identifier()).statusCode());
    // the implicit grant is refused by redirection
    HttpResponse<String> implicit = s.client.get("/oauth/authorize?response_type=token&state=s1&redirect_uri="
        + OAuthFlowsTest.REDIRECT + "&client_id=" + pub.identifier());
    // The refusal of the implicit grant goes back to the registered redirect URI, carrying both
    // the error and the state the client sent.
    assertEquals(302, implicit.statusCode());
    assertTrue(location(implicit).contains("error=unauthorized_client") && location(implicit).contains("state=s1"), location(implicit));
    // A PUT has no GET or form helper, so it is built by hand and passed to send.
    assertEquals(405, s.client.send(HttpRequest.newBuilder(URI.create(OAuthFlowsTest.base + "/oauth/authorize"))
        .PUT(HttpRequest.BodyPublishers.noBody())).statusCode());
  }

  @Test
  void clientRegistrationRules() throws Exception {
    Session s = new Session(member(null));
    assertEquals(400, s.post(CLIENTS, "name", "app" + unique(), "scope", "all").statusCode());
    // The scope is a space-separated list, and this list is refused as well.
    assertEquals(400, s.post(CLIENTS, "name", "app" + unique(), "scope", "profile nothing").statusCode());
    // The value "too-short" has 9 characters and is refused, while 24 characters are accepted just
    // below.
    assertEquals(400, s.post(CLIENTS, "name", "app" + unique(), "webhook-secret", "too-short").statusCode());
    // The client_credentials grant is refused for a client registered as not confidential.
    assertEquals(400, s.post(CLIENTS, "name", "app" + unique(), "confidential", "false", "grant-type", "client_credentials").statusCode());
    assertEquals(400, s.post(CLIENTS, "name", "app" + unique(), "grant-type", "implicit").statusCode());
    String name = "app" + unique();
    HttpResponse<String> created = s.post(CLIENTS, "name", name, "webhook-secret", "w".repeat(24));
    assertEquals(201, created.statusCode());
    // A second client with the name just used is refused.
    assertEquals(400, s.post(CLIENTS, "name", name).statusCode());
    // a refused update changes nothing
    String id = OAuthFlowsTest.attribute(created.body(), " id");
    assertEquals(400, s.post("/ui/api/account/oauth/clients/" + id + ".xml", "name", "app" + unique(), "scope", "all").statusCode());
    // Reads the name straight from the database, to show that the refused update left the stored
    // row as it was.
    assertEquals(name, OAuthFlowsTest.queryString("SELECT name FROM oauth_client WHERE clientid = ?", Long.parseLong(id)));
    // Starts at 1 because one client already exists, so the member ends the loop at exactly
    // MAX_MEMBER_CLIENTS clients; this only holds because none of the refused posts above created
    // a client.
    for (int i = 1; i < CreateClient.MAX_MEMBER_CLIENTS; i++) assertEquals(201, s.post(CLIENTS, "name", "app" + unique()).statusCode());
    assertEquals(400, s.post(CLIENTS, "name", "app" + unique()).statusCode());
    // only the owner updates a client
    Client other = new Session(member(null)).register();
    // The client belongs to another member, so the update is forbidden (403); an id that does not
    // exist gives 404 instead.
    assertEquals(403, s.post("/ui/api/account/oauth/clients/" + other.id() + ".xml", "name", "app" + unique()).statusCode());
    assertEquals(404, s.post("/ui/api/account/oauth/clients/0.xml", "name", "app" + unique()).statusCode());
  }

  /**
   * Takes the form as name, value pairs in a row, so an odd number of strings overruns the array.
   * It posts from a fresh client without session cookies, checks both the status and the
   * Cache-Control: no-store header, and returns the "error" member of the JSON body.
   */
  private static String tokenError(int status, String... params) throws Exception {
    Map<String, String> form = new java.util.HashMap<>();
    for (int i = 0; i < params.length; i += 2) form.put(params[i], params[i + 1]);
    HttpResponse<String> res = WebAppServer.client().post("/oauth/token", form);
    assertEquals(status, res.statusCode(), res.body());
    assertEquals("no-store", res.headers().firstValue("Cache-Control").orElse(""));
    return json(res.body(), "error");
  }

}
