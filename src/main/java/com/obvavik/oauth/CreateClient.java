/*
 * Registers a new OAuth client for a member. `process` first checks the per-member and server-wide
 * client limits, then validates the name, identifier, redirect URI, grant type, scope, webhook
 * secret and confidentiality in that order, filling a `Client` as it goes. Each failed check sets
 * a `BAD_REQUEST` error and returns before `client.insert` is reached. After the insert, the
 * client URI is passed to `CORS.addOrigin`, and the `CREATED` response carries the plain secret
 * next to the stored client.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.ViewOAuthMemberCheck;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.CORS;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.Scope;
import com.obvavik.oauth.util.MemberErrorID;
import com.obvavik.oauth.util.Members;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@Requires(database=true, member=true, parameters="name")
@Output(types= {OutputType.XML, OutputType.JSON})
public final class CreateClient implements Generator, SingleCheck {

  // Non-administrators are rejected once they already own this many clients. Because the check
  // uses `>=`, a member holding 10 clients cannot create an eleventh.
  public static final int MAX_MEMBER_CLIENTS = 10;

  // Limit on all clients stored on the server. Administrators are bound by it too, because only
  // the per-member check is skipped for them.
  public static final int MAX_SERVER_CLIENTS = 1000;

  // A `member` or `identifier` parameter raises the requirement to `ManageOAuthCheck`. Without
  // either, the caller only needs `ViewOAuthMemberCheck` for the request's member.
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return req.getParameter(StandardParameters.member) != null ||
                    req.getParameter(StandardParameters.identifier) != null ? new ManageOAuthCheck(req.getHttpServletRequest()) : new ViewOAuthMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String name       = req.getParameter(StandardParameters.name);
    String identifier = req.getParameter(StandardParameters.identifier);

    Database db = req.getDatabase();
    // Resolves the member who will own the client. A null result ends the request before any limit
    // is counted.
    Member member = Members.getMember(req);
    if (member == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, MemberErrorID.MEMBER_NOT_FOUND);
      return;
    }
    if (!MemberRule.isAdministrator(db, member)) {
      List<Client> clients = OAuthQuery.listClientsByMemberID(db, member.getId());
      if (clients.size() >= MAX_MEMBER_CLIENTS) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Maximum number of clients for this member has been reached.");
        return;
      }
    }

    if (OAuthQuery.getClientCount(db) >= MAX_SERVER_CLIENTS) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Maximum number of clients for server has been reached.");
      return;
    }


    // check uniqueness of the name
    assert name != null;
    // Names must be unique across all clients on the server, not just this member's.
    Client client = OAuthQuery.getClientByName(db, name);
    if (client != null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Client already exists");
      return;
    }

    // check uniqueness and format of the identifier
    client = Client.create(db);
    client.setName(name);
    // An empty or absent identifier leaves it unset on the client. A supplied one is checked for
    // reuse first and for format second, so a taken identifier reports "Client already exists"
    // even if malformed.
    if (!Strings.isEmpty(identifier)) {
      if (OAuthQuery.getClientByIdentifier(db, identifier) != null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Client already exists");
        return;
      } else if (!Client.isValidIdentifier(identifier)) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Identifier must be a 16 digit hexadecimal number");
        return;
      } else {
        client.setIdentifier(identifier);
      }
    }

    // validate the redirect URI
    URI uri = null;
    String redirectURI = req.getParameter(StandardParameters.redirect_uri);
    // An empty `redirect_uri` is treated like a missing one and leaves `uri` null.
    if (redirectURI != null && !redirectURI.isEmpty()) {
      try {
        uri = new URI(redirectURI);
      } catch (URISyntaxException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Malformed redirect uri");
        return;
      }
      client.setRedirectURI(redirectURI);
    }

    client.setClientURI(req.getParameter(StandardParameters.client_uri,
                                         uri != null && uri.getScheme() != null && uri.getAuthority() != null
                                             ? uri.getScheme()+"://"+uri.getAuthority() : ""));

    // retrieve the client grant type
    String grantType = req.getParameter(StandardParameters.grant_type, "authorization_code");
    GrantType grant = null;
    try {
      // An absent parameter defaults to authorization_code, and an unrecognised value makes
      // `fromValue` throw, which becomes "Invalid grant type".
      grant = GrantType.fromValue(grantType);
    } catch (IllegalArgumentException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid grant type");
      return;
    }
    client.setGrant(grant);

    // get the client secret (generate if missing)
    String secret = req.getParameter(StandardParameters.client_secret, Passwords.randomBytes(16, BinaryFormat.BASE_64_URL));
    // The default is 16 random bytes in URL-safe Base64. A caller passing an empty `client_secret`
    // leaves the secret unset, and the response below then reports an empty secret.
    if (!secret.isEmpty()) {
      client.setActualSecret(secret);
    }

    // get the access and refresh token max ages
    long tokenMaxAge = req.getParameter(StandardParameters.access_token_max_age, Client.DEFAULT_ACCESS_TOKEN_MAX_AGE_SECONDS);
    long refreshPeriod = 0L; // can only be set for grants that allow a refresh token

    // a refresh token is only allowed for authorization_code and password grant type though
    if (grant == GrantType.AUTHORIZATION_CODE || grant == GrantType.PASSWORD) {
      // Any other grant keeps `refreshPeriod` at 0, and that 0 is stored as its refresh token max
      // age.
      refreshPeriod = req.getParameter(StandardParameters.refresh_token_max_age, Client.DEFAULT_REFRESH_TOKEN_MAX_AGE_SECONDS);
    }

    // record the duration of access and refresh tokens
    client.setAccessTokenMaxAge(tokenMaxAge, TimeUnit.SECONDS);
    client.setRefreshTokenMaxAge(refreshPeriod, TimeUnit.SECONDS);

    // assign the client the required scopes and set whether consent is required for this client
    String scope = req.getParameter(StandardParameters.scope);
    // Unknown values are rejected first, then 'all', and only then the raw length. So a
    // 300-character string of valid scopes fails with the length message.
    Set<Scope> scopes = Scope.fromDelimitedString(scope);
    if (scopes.contains(Scope.UNKNOWN)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "One of the values in scope is not supported");
      return;
    } else if (scopes.contains(Scope.ALL)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Scope 'all' is no longer supported");
      return;
    } else if (scope != null && scope.length() > 255) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Scope must be less than 256 characters");
      return;
    }
    String webhookSecret = req.getParameter(StandardParameters.webhook_secret, "");
    // An empty webhook secret is allowed; otherwise its length must be 24 to 64 inclusive, so 23
    // characters fail and 64 pass.
    if (!webhookSecret.isEmpty() && (webhookSecret.length() < 24 || webhookSecret.length() > 64)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The webhook-secret must be at least 24 characters and not more than 64");
      return;
    }
    client.setScope(scope);
    client.setRequiresConsent(false); // always false

    // is the client confidential? Defaults to true
    boolean confidential = req.getParameter("confidential", true);
    // public clients cannot use client_credentials
    if (!confidential && grant == GrantType.CLIENT_CREDENTIALS) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Public clients cannot use the client_credentials grant type");
      return;
    }
    client.setConfidential(confidential);

    // store other properties
    client.setDescription(req.getParameter(StandardParameters.description));
    client.setAppName(req.getParameter(StandardParameters.app));
    client.setWebhookSecret(webhookSecret);

    // insert the client
    client.setMember(member);
    client.insert(db);

    // Runs only after a successful insert; the client URI may be the empty string when neither a
    // redirect nor a client URI was given.
    CORS.addOrigin(client.getClientURI());

    // return the data
    res.setStatus(GeneratorStatus.CREATED);
    UniversalPrinter out = res.getUniversalWriter();
    out.startObject("client-registration");
    {
      // Written from the local variable, so a generated secret is returned to the caller only in
      // this response.
      out.field("secret", secret);
      out.writeClient(client);
    } out.endObject();
    out.flush();
  }

}
