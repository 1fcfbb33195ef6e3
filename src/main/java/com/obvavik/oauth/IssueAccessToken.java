/*
 * Issues an access token for a given client and member on request, then returns the token with the
 * client and member. Access is forbidden unless the global setting manualTokenCreation is true, in
 * which case `ManageOAuthCheck` applies. The client and member are both resolved from the database
 * before `AccessTokenManager` is called, so an unknown identifier or member ID yields
 * `BAD_REQUEST` without issuing anything.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Output;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.model.AccessToken;
import com.obvavik.base.oauth.model.AccessTokenManager;
import com.obvavik.base.permission.ForbiddenCheck;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;

import java.io.IOException;

@Requires(parameters = { "client-identifier", "member-id" })
@Output(types = {OutputType.XML, OutputType.JSON})
public final class IssueAccessToken implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // The setting defaults to false, so without it every caller gets `ForbiddenCheck`.
    if (GlobalSettings.getBoolean("manualTokenCreation", false)) {
      return new ManageOAuthCheck(req.getHttpServletRequest());
    }
    return new ForbiddenCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String clientId = req.getParameter(StandardParameters.client_identifier);
    long memberId = req.getParameter(StandardParameters.member_id, -1L);
    // An absent scope is passed to the issuer as the empty string.
    String scope = req.getParameter(StandardParameters.scope, "");

    Database db = req.getDatabase();
    Client client = OAuthQuery.getClientByIdentifier(db, clientId);
    if (client == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid client ID");
      return;
    }
    Member member = DatabaseQuery.getMemberById(db, memberId);
    if (member == null) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid member ID");
      return;
    }

    AccessTokenManager manager = AccessTokenManager.singleton();
    try {
      // The raw `memberId` is passed rather than the `Member`, which was fetched above to validate
      // the ID and to print it.
      AccessToken t = manager.issue(client, memberId, scope, false);
      res.setStatus(GeneratorStatus.CREATED);
      UniversalPrinter out = res.getUniversalWriter();
      out.startObject("access-token-issue");
      {
        out.write(t);
        out.writeClient(client);
        out.writeMember(member);
      } out.endObject();
      out.flush();
    } catch (OAuthException ex) {
      // A failure from issuing is reported as `SERVER_ERROR` carrying the exception's message.
      res.setError(GeneratorStatus.SERVER_ERROR, ex.getMessage());
    }
  }
}
