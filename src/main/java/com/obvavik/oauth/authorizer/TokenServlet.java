package com.obvavik.oauth.authorizer;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.base.oauth.core.OAuthErrorResponse;
import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthResponse;
import com.obvavik.base.oauth.jwt.JWTAlgorithm;
import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.oauth.openid.ClaimsProvider;
import com.obvavik.base.oauth.openid.IDToken;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.LockedAccountException;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;
import com.obvavik.db.oauth.Scope;

import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The <tt>token</tt> endpoint validates the OAuth authorization request
 * and issues a new access token.
 *
 * <p>This servlet responds to {@link GrantType#AUTHORIZATION_CODE},
 * {@link GrantType#PASSWORD}, {@link GrantType#CLIENT_CREDENTIALS} and
 * {@link GrantType#REFRESH_TOKEN}.
 *
 * <p>This servlet will return a status 200 (OK) if the access token was issued,
 * or status 400 (Bad Request) otherwise.</p>
 * If the response status is ok (200) a new representation of the token is returned with
 * the following JSON body:
 *
 * <pre>{@code
 * {
 *   "access_token":"ACCESS_TOKEN",
 *   "token_type":"bearer",
 *   "expires_in":60*60*24
 * }
 *
 * }</pre>
 *
 * <p>If the response status is 400, then a JSON body representing the OAuth error is returned.
 */
public final class TokenServlet extends HttpServlet {

  /**
   * UID for serialization
   */
  private static final long serialVersionUID = 9193045986283724322L;

  /**
   * Logger
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(TokenServlet.class);

  /**
   * Default constructor.
   */
  public TokenServlet() {
    super();
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) {
    // Token requests do not pass the layout filter: the request and user for the security log
    SecurityLog.setup(req);
    try {
      // Only runtime failures are caught here. OAuth and database errors are answered inside
      // token().
      token(req, res);
    } catch (RuntimeException ex) {
      handleError(res, ex);
    }
  }

  private void token(HttpServletRequest req, HttpServletResponse res) {
    // owner of the database connection
    WebRequest wr = new WebRequest(req, res);
    Database db = wr.getDatabase();
    // Returns without writing any response body when no database is available.
    if (db == null) return; // cannot fetch the database

    // Closes the connection after either a success or an error response has been written.
    try (Database database = db) {
      Transaction tr = new Transaction(db);
      try {
        // The transaction is opened before parsing, so every database change below is either
        // committed together or aborted together.
        tr.begin();
        TokenRequest oauth = TokenRequest.newInstance(req);
        // Validate authentication
        // Get client information and check credentials for confidential client
        // FIXME Ignore the given client_id?
        String clientId = oauth.getClientId();
        Client client = OAuthQuery.getClientByIdentifier(db, clientId);
        // This must precede isAuthorizedClient, which dereferences the client. An unknown client
        // is rejected here. The result is null for a public client.
        byte @Nullable[] secret = verifiedClientSecret(oauth.getClientSecret(), client);

        // check the client is allowed to use the grant type
        GrantType grantType = oauth.getGrantType();
        if (!isAuthorizedClient(grantType, client))
          throw OAuthException.error(OAuthErrorType.unauthorized_client, "Unauthorized for this grant type");

        // Get the intersection of requested and allowed scope
        Set<Scope> scopes = getDefaultScopes(db, oauth, client);
        boolean updatedScope = false;
        // Without a scope parameter the default scopes are granted unchanged. With one, the grant
        // is narrowed to the intersection of requested and default scopes. For example, requested
        // {a, b} with default {a} grants {a}, and updatedScope becomes true.
        if (oauth.getParameter(OAuthParameter.scope) != null) {
          scopes = Scope.filterScopes(oauth.getScopes(), scopes);
          updatedScope = !scopes.equals(oauth.getScopes());
        }

        // Determine whether we are creating an access token bound to a member
        long memberId = getMemberId(db, grantType, client, oauth, SecurityUtils.getRemoteIP(req));

        String normalizedScopes = Scope.normalize(scopes);

        // For every grant new token should be issued unless access is
        // based on password or client credentials, i.e. the two grant
        // types that issue a reusable token
        AccessTokenManager tokens = AccessTokenManager.singleton();
        AccessToken accessToken = null;
        // Only these two grant types may hand back an existing token for the same client, member
        // and scope. All other grant types always get a fresh token.
        boolean reusable = grantType == GrantType.PASSWORD
             || grantType == GrantType.CLIENT_CREDENTIALS;
        boolean reusedExisting = false;
        if (reusable) {
          // Check if the member already received an access token
          accessToken = tokens.getReusable(client, memberId, normalizedScopes);
          reusedExisting = (accessToken != null);
        }
        // Issue a new access token if there wasn't a pre-existing one
        if (accessToken == null)
          accessToken = tokens.issue(client, memberId, normalizedScopes, reusable);

        // Log access
        if (!reusedExisting) {
          // Last login and the security log are updated only when a token was actually issued.
          // Reusing a token does not count as a login.
          Member mem = DatabaseQuery.getMemberById(db, memberId);
          if (mem != null) {
            mem.setLastLogin(new Date());
            SecurityLog.setupUser(mem);
            SecurityLog.info(SecurityLog.EventType.AUTHENTICATION, "OAuth token created");
          }
        }

        // Create response
        TokenResponse response = new TokenResponse(HttpServletResponse.SC_OK)
            .setAccessToken(accessToken.token())
            .setExpiresIn(accessToken.maxAge(TimeUnit.SECONDS), TimeUnit.SECONDS)
            .setTokenType("bearer");

        // set the refresh token
        PersistentToken refreshToken = getNewRefreshToken(db, oauth, memberId, client, normalizedScopes);
        // Null when the client has no positive refresh token max age, or when its registered grant
        // type is client credentials.
        if (refreshToken != null) {
          assert refreshToken.getActualToken() != null;
          response.setRefreshToken(refreshToken.getActualToken());
        }

        // if the scope is not the same as the requested one, we need to include a scope parameter in the response
        if (updatedScope) response.setScope(Scope.join(" ", scopes));

        // Check if the openid scope was requested
        if (scopes.contains(Scope.OPENID)) {
          // The ID token is signed with HS256 using the client secret as the key, so a public
          // client cannot receive one.
          if (secret == null)
            throw OAuthException.error(OAuthErrorType.invalid_request, "OpenID Connect requires a confidential client");

          // Generate id token
          String subject = Long.toString(memberId);
          ClaimsProvider provider = new ClaimsProvider();
          JWTClaimSet claimSet = provider.getClaims(db, memberId, scopes);
          // exp is in seconds since the epoch: milliseconds divided by 1000, plus 3600, places the
          // expiry one hour ahead.
          IDToken token = new IDToken.Builder(claimSet)
              .iss("https://self-issued.me")
              .sub(subject)
              .aud(client.getIdentifier())
              .exp(System.currentTimeMillis() / 1000L + 60*60 /* now + 1 hour */)
              .build(JWTAlgorithm.HS256, secret);
          response.setIDToken(token.token());
        }

        // The commit happens before writing, so a commit failure yields a server error instead of
        // a success body that has already been sent.
        tr.commit();

        response.toJSONMessage(res);
      } catch (OAuthException ex) {
        // Every OAuthException is answered with status 400 and the OAuth error, after the
        // transaction is aborted.
        tr.abort();
        // Return error response
        SecurityLog.warn(SecurityLog.EventType.AUTHENTICATION, ex.getMessage());
        OAuthResponse r = new OAuthErrorResponse(HttpServletResponse.SC_BAD_REQUEST).error(ex);
        r.toJSONMessage(res);
      } catch (DatabaseException ex) {
        tr.abort();
        // Database failures are logged and reported only as server_error.
        handleError(res, ex);
      }
    }
  }

  /**
   * Returns the client secret as byte if the client is confidential and the client identifier
   * and secret match those for the client in the database.
   *
   * @param secret The client secret
   * @param client The client
   * @throws OAuthException if the client is null, the client is confidential but the given identifier
   *                        or secret do not match
   */
  private static byte @Nullable[] verifiedClientSecret(@Nullable String secret,
                                                       @Nullable Client client) throws OAuthException {
    if (client == null) {
      throw OAuthException.error(OAuthErrorType.unauthorized_client, "Unknown client");
    } else if (!client.isConfidential()) {
      // A public client is never checked against a secret, and any secret it supplies is ignored.
      return null;
    } else if (secret == null || !client.isClientSecret(secret)) {
      throw OAuthException.error(OAuthErrorType.unauthorized_client, "Incorrect credentials");
    } else {
      // These bytes become the signing key for the ID token.
      return secret.getBytes();
    }
  }

  /**
   * Returns <code>true</code> if the the specified grant type can be granted to the specified
   * client, based on previous authentication of resource owner.
   *
   * @param grantType    The grant type
   * @param client  The client
   *
   * @return              <code>true</code> if either the authenticated client or the resource owner are allowed to use the specified grant type.
   */
  private static boolean isAuthorizedClient(GrantType grantType, Client client) {
    // The client's registered grant type decides which requested types it may use. Code and
    // password clients may also refresh. Client credentials additionally requires a confidential
    // client, and any other registered type is always refused.
    return switch (client.getGrantType()) {
      case AUTHORIZATION_CODE -> GrantType.AUTHORIZATION_CODE == grantType
                              || GrantType.REFRESH_TOKEN == grantType;
      case CLIENT_CREDENTIALS -> GrantType.CLIENT_CREDENTIALS == grantType && client.isConfidential();
      case PASSWORD           -> GrantType.PASSWORD == grantType
                              || GrantType.REFRESH_TOKEN == grantType;
      default                 -> false;
    };
  }

  /**
   * Returns the identifier of the member the access is for based on the grant type.
   *
   * <p>For {@link GrantType#PASSWORD} and {@link GrantType#REFRESH_TOKEN} grant types, the
   * member should exist, otherwise an OAuthException will be thrown.
   *
   * @param db          The database connection
   * @param grantType   The grant type
   * @param client      The client bound to this access token
   * @param oauth       The OAuth Request
   * @param remoteIP    The client's IP address
   *
   * @return the member's identifier
   *
   * @throws OAuthException     If there is an issue with the authorization grant or refresh token
   * @throws DatabaseException  In case of database failure
   */
  private static long getMemberId(Database db, GrantType grantType,
                                  Client client, TokenRequest oauth,
                                  String remoteIP) throws OAuthException, DatabaseException {
    return switch (grantType) {
      case AUTHORIZATION_CODE -> memberIdFromAuthorizationCode(client, oauth);
      case CLIENT_CREDENTIALS -> memberIdFromClientCredentials(client);
      case PASSWORD           -> memberIdFromPassword(db, oauth, remoteIP);
      case REFRESH_TOKEN      -> memberIdFromRefreshToken(db, client, oauth);
      // Unreachable for the four types accepted by TokenRequest.
      default                 -> throw OAuthException.error(OAuthErrorType.invalid_grant, "The provided authorization grant or refresh token is invalid");
    };
  }

  private static long memberIdFromAuthorizationCode(Client client, TokenRequest oauth) throws OAuthException {
    String code = oauth.getCode();
    String redirectURI = oauth.getRedirectURI();
    // Without a redirect_uri parameter, the client's registered redirect URI is matched instead.
    if (redirectURI == null) {
      redirectURI = client.getRedirectURI();
      assert redirectURI != null; // Since we've been successful at authenticating the client
    }
    CodeManager codes = CodeManager.singleton();
    // The code must match the client identifier, the redirect URI and the verifier together. Any
    // mismatch gives invalid_grant.
    AuthorizationCode ac = codes.consumeIfMatch(code, client.getIdentifier(), redirectURI, oauth.getCodeVerifier());
    if (ac == null) throw OAuthException.error(OAuthErrorType.invalid_grant, "Authorization code rejected");
    return ac.getMemberId();
  }

  private static long memberIdFromRefreshToken(Database db, Client client, TokenRequest oauth) throws OAuthException, DatabaseException {
    String token = oauth.getRefreshToken();
    PersistentToken refreshToken = OAuthQuery.getPersistentToken(db, token, client.getIdentifier());
    if (refreshToken == null) {
      throw OAuthException.error(OAuthErrorType.invalid_grant, "Refresh token rejected");
    }
    Long memberId = refreshToken.getMemberId();
    // A refresh token with no member is rejected rather than issuing an unbound token.
    if (memberId == null) throw OAuthException.error(OAuthErrorType.invalid_grant, "Refresh token not bound to any member");
    return memberId;
  }

  private static long memberIdFromClientCredentials(Client client) throws OAuthException {
    // With client credentials, the token acts as the member bound to the client.
    Member delegated = client.getMember();
    if (delegated == null) throw OAuthException.error(OAuthErrorType.invalid_grant, "Client not bound to any member");
    return delegated.getId();
  }

  @SuppressWarnings("boxing")
  private static long memberIdFromPassword(Database db, TokenRequest oauth, String remoteIP) throws OAuthException, DatabaseException {
    String username = oauth.getUsername();
    String password = oauth.getPassword();
    Member delegated = null;
    try {
      if (SecurityUtils.checkPassword(db, new String[] {username, password}, remoteIP)) {
        // An '@' after the first character selects lookup by email. For example, "a@b" is looked
        // up by email, while "@a" or "ab" is looked up by username.
        if (username.indexOf('@') > 0) {
          delegated = DatabaseQuery.getMemberByEmail(db, username);
        } else {
          delegated = DatabaseQuery.getMemberByUsername(db, username);
        }
      }
    } catch (LockedAccountException ex) {
      throw OAuthException.error(OAuthErrorType.invalid_grant, "Locked account");
    }

    // A failed password check and an unknown member both end here with the same message.
    if (delegated == null) throw OAuthException.error(OAuthErrorType.invalid_grant, "Invalid credentials");

    // Check if member is disabled
    if (MemberRule.isMemberDisabled(delegated)) throw OAuthException.error(OAuthErrorType.invalid_grant, "Member disabled");

    return delegated.getId();
  }

  /**
   * Returns the new refresh token if the client can issue refresh tokens.
   *
   * @param db           The database connection
   * @param request      The OAuth request
   * @param memberId     The member id
   * @param client       The client bound to the resulting token
   * @param agreedScope  The agreed scope for the new token
   *
   * @return the new refresh token.
   * @throws OAuthException     Problem with the refresh token.
   * @throws DatabaseException  In case of SQL error.
   */
  @SuppressWarnings("boxing")
  private static @Nullable PersistentToken getNewRefreshToken(Database db,
                                                    TokenRequest request,
                                                    long memberId, Client client,
                                                    String agreedScope) throws OAuthException, DatabaseException {
    // No refresh token unless the client has a positive refresh token max age
    // and does not use client credentials
    if (client.getRefreshTokenMaxAge(TimeUnit.MINUTES) <= 0 ||
        client.getGrantType() == GrantType.CLIENT_CREDENTIALS) return null;

    PersistentToken newRefreshToken = null;
    if (GrantType.AUTHORIZATION_CODE == request.getGrantType()
     || GrantType.PASSWORD == request.getGrantType()) {
      Member member = DatabaseQuery.getMemberById(db, memberId);
      newRefreshToken = PersistentToken.issueRefreshToken(db, client, member, agreedScope);
    } else if (GrantType.REFRESH_TOKEN == request.getGrantType()) {
      String token = request.getRefreshToken();
      // The old token is fetched again here. The new token copies the old token's member and
      // scope, not agreedScope, and the old token is deleted only after the new one is issued.
      PersistentToken refreshToken = OAuthQuery.getPersistentToken(db, token, client.getIdentifier());
      if (refreshToken == null)
        throw OAuthException.error(OAuthErrorType.invalid_grant, "Refresh token rejected");

      // we have a good refresh token! We need to generate a new one, valid for the same scopes
      newRefreshToken = PersistentToken.issueRefreshToken(db, client, refreshToken.getMember(), refreshToken.getScope());
      // delete the old one and use the new one
      refreshToken.delete(db);
    }
    // Stays null for grant types other than authorization code, password and refresh token.
    return newRefreshToken;
  }

  private static void handleError(HttpServletResponse res, Exception ex) {
    LOGGER.error("Unable to issue token caused by Internal error: {}", ex.getMessage(), ex);
    // The response carries only server_error. Exception details go to the log alone.
    OAuthException error = OAuthException.error(OAuthErrorType.server_error);
    OAuthResponse r = new OAuthErrorResponse(error.getResponseStatus()).error(error);
    r.toJSONMessage(res);
  }

  private Set<Scope> getDefaultScopes(Database db, TokenRequest oauth, Client client) throws DatabaseException {
    if (GrantType.AUTHORIZATION_CODE == oauth.getGrantType()) {
      // Get scopes from authorization code
      CodeManager codes = CodeManager.singleton();
      String code = oauth.getCode();
      AuthorizationCode ac = codes.get(code);
      // An unknown code grants no scopes here. The code itself is rejected later in getMemberId.
      if (ac == null) return Collections.emptySet();
      return ac.getScopes();
    } else if (GrantType.REFRESH_TOKEN == oauth.getGrantType()) {
      // Get scopes from refresh token
      PersistentToken rt = OAuthQuery.getPersistentToken(db, oauth.getRefreshToken(), client.getIdentifier());
      if (rt == null) return Collections.emptySet();
      return Scope.fromDelimitedString(rt.getScope());
    }
    // Password and client credentials grants default to all of the client's scopes.
    return client.getScopes();
  }
}
