package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthErrorResponse;
import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthResponse;
import com.obvavik.base.oauth.core.ResponseType;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.http.HttpRedirect;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.Transaction;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.Scope;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Authorize a client.
 */
public final class AuthorizeServlet extends HttpServlet {

  /**
   * Auto generated serial UID.
   */
  private static final long serialVersionUID = -4615653544842778518L;

  private static final Logger LOGGER = LoggerFactory.getLogger(AuthorizeServlet.class);

  /**
   * Handles GET requests for the authorization endpoint.
   *
   * @param req the HTTP request
   * @param res the HTTP response
   */
  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) {
    authorize(req, res);
  }

  /**
   * Handles POST requests for the authorization endpoint.
   *
   * @param req the HTTP request
   * @param res the HTTP response
   */
  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) {
    authorize(req, res);
  }

  /**
   * Performs the OAuth 2.0 authorization process.
   *
   * @param req   the HTTP request
   * @param res   the HTTP response
   */
  private void authorize(HttpServletRequest req, HttpServletResponse res) {
    // Parse Request
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();

    // Check Database
    Database db = wr.getDatabase();
    if (db == null) return;

    String redirectURI = null;
    Transaction tr = new Transaction(db);
    try {
      tr.begin();

      Permissions perm = new Permissions();
      boolean checked = PermissionManager.check(req, res, db, perm, new AuthenticatedInternalCheck(), false);
      if (!checked) {
        String redirect = GlobalSettings.getSitePrefix() + "/ui/signin.html?location=" + URLEncoder.encode(req.getRequestURI() + "?" + (req.getQueryString() != null ? req.getQueryString() : ""), StandardCharsets.UTF_8);
        HttpRedirect.sendRedirect(req, res, redirect);
        tr.commit();
        return;
      }

      AuthorizationRequest oauth = AuthorizationRequest.newInstance(req);

      // Check the client
      String clientId = oauth.getClientId();
      Client client = OAuthQuery.getClientByIdentifier(db, clientId);
      if (client == null) throw OAuthException.error(OAuthErrorType.unauthorized_client);
      assert clientId != null;

      // Check the redirect URI
      redirectURI = oauth.getRedirectURI();
      if (redirectURI == null) {
        redirectURI = client.getRedirectURI();
      } else {
        if (!client.isValidRedirectURI(redirectURI)) throw OAuthException.error(OAuthErrorType.invalid_request, "The redirect URI does not match for this client");
      }
      assert redirectURI != null;

      // Get the state (for all good responses)
      String state = oauth.getState();

      // Check the scope if any
      Set<Scope> scopes = client.getScopes();
      if (oauth.getParameter(OAuthParameter.scope) != null) {
        scopes = client.filterScopes(oauth.getScopes());
      }

      // Get the authenticated member
      Long memberId = perm.getMemberId();
      assert memberId != null;

      if (!(ResponseType.code == oauth.getResponseType() && client.getGrantType() == GrantType.AUTHORIZATION_CODE)) {
        OAuthException ex = OAuthException.error(OAuthErrorType.unauthorized_client, "The client is not authorized to request an access token using this method");
        ex.setRedirectURI(redirectURI);
        ex.setState(state);
        throw ex;
      }

      // Allow the client
      String codeChallenge = oauth.getCodeChallenge();
      String codeChallengeMethod = oauth.getCodeChallengeMethod();

      // If the client has no secret, code challenge is required
      if (!client.isConfidential() && codeChallenge == null) {
        throw OAuthException.error(OAuthErrorType.invalid_request, "PKCE is required for public clients: code_challenge must be provided");
      }
      // Check the code challenge if present
      if (codeChallenge != null) {
        // Code challenge must be 43–128 URL-safe characters
        if (codeChallenge.length() < 43 || codeChallenge.length() > 128 ||
            !codeChallenge.matches("[A-Za-z0-9\\-._~]+")) {
          throw OAuthException.error(OAuthErrorType.invalid_request, "Invalid code_challenge: must be 43–128 URL-safe characters");
        }
        // Code challenge method must be S256
        if (!"S256".equals(codeChallengeMethod)) {
          throw OAuthException.error(OAuthErrorType.invalid_request, "Unsupported code_challenge_method: only 'S256' is supported");
        }
      }
      CodeManager codes = CodeManager.singleton();
      String code = codes.issue(clientId, redirectURI, memberId, Scope.join(" ", scopes), codeChallenge, codeChallengeMethod);
      // Update client
      client.updateLastToken();
      // Send the response
      OAuthResponse response = new AuthorizationResponse(302, state).setCode(code).setScope(Scope.join(" ", scopes)).location(redirectURI);
      tr.commit();
      response.toQueryMessage(res);

    } catch (OAuthException ex) {
      tr.abort();
      if (ex.getRedirectURI() != null) {
        try {
          OAuthResponse response = new OAuthErrorResponse(302).error(ex).location(ex.getRedirectURI());
          response.toQueryMessage(res);
        } catch (IOException io) {
          wr.sendError(io);
        }
      } else {
        wr.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getError() + ": " + ex.getDescription());
      }
    } catch (Exception ex) {
      tr.abort();
      handleError(wr, ex, redirectURI);
    } finally {
      if (db != null) {
        db.close();
        db = null;
      }
    }
  }

  /**
   * Handles unexpected errors during the authorization process.
   *
   * @param wr the web request wrapper
   * @param ex the exception
   * @param redirectURI the redirect URI (may be {@code null})
   */
  private static void handleError(WebRequest wr, Exception ex, @Nullable String redirectURI) {
    LOGGER.error("Authorization failed due to internal error: {}", ex.getMessage(), ex);
    if (redirectURI != null) {
      try {
        OAuthException error = OAuthException.error(OAuthErrorType.server_error);
        OAuthResponse response = new OAuthErrorResponse(500).error(error).location(redirectURI);
        response.toQueryMessage(wr.response());
      } catch (IOException io) {
        wr.sendError(io);
      }
    } else {
      wr.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Authorization servlet not available");
    }
  }

}
