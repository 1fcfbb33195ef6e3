/*
 * Revokes an OAuth token on POST once the caller passes the authenticated internal check.
 * token_type_hint chooses whether the access token manager, the stored persistent token, or both
 * are revoked. Everything runs in one transaction that commits on success and aborts on a failed
 * check or a database error.
 */
package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.web.WebRequest;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.PersistentToken;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.LoggerFactory;

/**
 * Support for token revocation to revoke OAuth 2.0 tokens.
 *
 * <p>Both refresh tokens and access tokens are supported.
 */
public final class RevocationServlet extends HttpServlet {

  /**
   * Default serial UID
   */
  private static final long serialVersionUID = 3151690511827797283L;

  /**
   * Process the revocation request for the servlet.
   */
  @Override
  @SuppressWarnings("resource")
  protected void doPost(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    // Get the values
    String token = wr.getParameter("token", true);
    // The token parameter is requested as required; a null result ends the method without writing
    // anything further here.
    if (token == null) return;
    String hint = req.getParameter("token_type_hint");
    // Check the database connection
    Database db = wr.getDatabase();
    if (db == null) return;
    // try-with-resources closes the database connection on every path, after either commit or
    // abort.
    try (db) {
      Transaction tr = new Transaction(db);
      try {
        tr.begin();
        Permissions perm = new Permissions();
        if (PermissionManager.check(req, res, db, perm, new AuthenticatedInternalCheck())) {
          if ("access_token".equals(hint)) {
            AccessTokenManager.singleton().revoke(token);
          } else if ("refresh_token".equals(hint)) {
            PersistentToken rt = OAuthQuery.getPersistentToken(db, token);
            if (rt != null) {
              rt.delete(db);
            }
          } else {
            // When not sure, we try to revoke both
            AccessTokenManager.singleton().revoke(token);
            PersistentToken rt = OAuthQuery.getPersistentToken(db, token);
            if (rt != null) {
              rt.delete(db);
            }
          }
          tr.commit();
          // Status 200 is set even when no token matched.
          res.setStatus(HttpServletResponse.SC_OK);
        } else {
          tr.abort();
        }
      } catch (DatabaseException ex) {
        tr.abort();
        LoggerFactory.getLogger(getClass()).warn("Unable to revoke token", ex);
        wr.sendError(ex);
      }
    }
  }

}
