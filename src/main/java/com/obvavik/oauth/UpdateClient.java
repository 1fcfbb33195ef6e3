/*
 * Applies a partial update to an existing OAuth client from request parameters. getPermissionCheck
 * picks the permission check from which parameters are present. process then loads the client,
 * confirms the caller owns it or is an administrator, and validates every supplied value. Only
 * after all checks pass does it mutate the client, move its CORS origin and write the result as
 * XML or JSON. Omitted parameters keep the client's stored values, except the refresh token max
 * age, which is reset for some grant types.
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
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;
import com.obvavik.db.oauth.Scope;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Modifies a client.
 */
@Requires(database=true, member=true, parameters="client")
@Output(types={OutputType.XML, OutputType.JSON})
public final class UpdateClient implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    // Changing the owner or the identifier is checked against the HTTP request by
    // ManageOAuthCheck; any other edit only needs the request member to pass ViewOAuthMemberCheck.
    if (req.getParameter(StandardParameters.member) != null ||
        req.getParameter(StandardParameters.identifier) != null) {
      return new ManageOAuthCheck(req.getHttpServletRequest());
    }
    return new ViewOAuthMemberCheck(req.getMember());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException {
    String clientId = req.getParameter(StandardParameters.client);
    Database db = req.getDatabase();
    // The Requires annotation declares "client" as a required parameter, so it is expected to be
    // present here.
    assert clientId != null;
    Client client = OAuthQuery.getClient(db, clientId);
    // Invalid client ID
    if (client == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Invalid client ID");
      return;
    }
    // Must belong to this member
    if (!MemberRule.isAdministrator(db, req.getAuthenticatedMember()) &&
          (client.getMember() == null || !req.getMember().getId().equals(client.getMember().getId()))) {
      res.setError(GeneratorStatus.FORBIDDEN, "The client is not owned by this member.");
      return;
    }
    // Get the parameters
    String name = req.getParameter(StandardParameters.name, client.getName());
    String identifier = req.getParameter(StandardParameters.identifier);
    String redirectURI = req.getParameter(StandardParameters.redirect_uri);
    String clientURI = req.getParameter(StandardParameters.client_uri);
    String description = req.getParameter(StandardParameters.description);
    String grantType = req.getParameter(StandardParameters.grant_type, client.getGrantType().toString());
    String scope = req.getParameter(StandardParameters.scope);
    String member = req.getParameter(StandardParameters.member);
    String app = req.getParameter(StandardParameters.app);
    String webhookSecret = req.getParameter(StandardParameters.webhook_secret);
    // An empty value passes this length check, but a supplied value of 20 characters is rejected,
    // as is one of 65.
    if (!Strings.isEmpty(webhookSecret) && (webhookSecret.length() < 24 || webhookSecret.length() > 64)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "The webhook-secret must be at least 24 characters and not more than 64");
      return;
    }
    // A missing parameter keeps the stored secret, while an explicit empty string falls through to
    // the next line and clears it to null.
    if (webhookSecret == null) webhookSecret = client.getWebhookSecret(); // Use existing value if not set
    if (webhookSecret != null && webhookSecret.isEmpty()) webhookSecret = null;
    // Check if the name is already in use
    if (!Strings.isEmpty(name)) {
      Client c = OAuthQuery.getClientByName(db, name);
      // The name lookup matching this same client is not a conflict, so resubmitting the current
      // name succeeds.
      if (c != null && !c.getId().equals(client.getId())) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Name already in use");
        return;
      }
    }
    Member newMember = null;
    if (!Strings.isEmpty(member)) {
      Member mem = MemberRule.getMember(req.getDatabase(), member);
      if (mem == null) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Invalid member");
        return;
      }
      // The limit only counts when ownership moves to a different member. Reassigning to the
      // current owner skips the count even when that owner is already at
      // CreateClient.MAX_MEMBER_CLIENTS.
      if (client.getMember() == null || !mem.getId().equals(client.getMember().getId())) {
        List<Client> clients = OAuthQuery.listClientsByMemberID(db, mem.getId());
        if (clients.size() >= CreateClient.MAX_MEMBER_CLIENTS) {
          res.setError(GeneratorStatus.BAD_REQUEST, "Maximum number of clients for this member has been reached");
          return;
        }
      }
      newMember = mem;
    }
    // Check the grant type and max ages
    GrantType grant;
    try {
      grant = GrantType.fromValue(grantType);
    } catch (IllegalArgumentException ex) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Invalid grant type");
      return;
    }
    // These defaults come from the stored values in seconds, so an omitted parameter rewrites the
    // same age.
    long accessTokenMaxAge = req.getParameter(StandardParameters.access_token_max_age, client.getAccessTokenMaxAge(TimeUnit.SECONDS));
    long refreshTokenMaxAge = 0; // none
    // For any other grant the refresh age stays 0 and overwrites whatever the client had stored.
    if (grant == GrantType.AUTHORIZATION_CODE || grant == GrantType.PASSWORD) {
      refreshTokenMaxAge = req.getParameter(StandardParameters.refresh_token_max_age, client.getRefreshTokenMaxAge(TimeUnit.SECONDS));
    }
    // Check the origin URL
    if (clientURI != null && !clientURI.isEmpty()) {
      try {
        // Only syntax is checked; the URI is not required to be absolute or reachable.
        new URI(clientURI);
      } catch (URISyntaxException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Malformed client URI");
        return;
      }
    }
    // Redirect URI:
    if (redirectURI != null && !redirectURI.isEmpty()) {
      try {
        new URI(redirectURI);
      } catch (URISyntaxException ex) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Malformed redirect URI");
        return;
      }
    }
    // If the client is public and grant type is client_credentials, we can't save
    boolean confidential = req.getParameter("confidential", client.isConfidential());
    if (!confidential && grant == GrantType.CLIENT_CREDENTIALS) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Public clients cannot use the client_credentials grant type");
      return;
    }
    // Check the scope (all checks come before any change, which the request commits even on error)
    if (scope != null) {
      Set<Scope> scopes = Scope.fromDelimitedString(scope);
      if (scopes.contains(Scope.UNKNOWN)) {
        res.setError(GeneratorStatus.BAD_REQUEST, "One of the values in scope is not supported");
        return;
      } else if (scopes.contains(Scope.ALL)) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Scope 'all' is no longer supported");
        return;
      } else if (scope.length() > 255) {
        res.setError(GeneratorStatus.BAD_REQUEST, "Scope must be less than 256 characters");
        return;
      }
    }
    // Update client identifier
    if (!Strings.isEmpty(identifier) && !identifier.equalsIgnoreCase(client.getIdentifier())) {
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
    // Add the new client origin URL to the list of CORS
    if (clientURI != null && !Objects.equals(client.getClientURI(), clientURI)) {
      // Remove the existing client URI
      CORS.removeOrigin(client.getClientURI());
      // Add the new client URI
      CORS.addOrigin(clientURI);
    }
    // Save values
    if (newMember != null) {
      client.setMember(newMember);
    }
    client.setName(name);
    if (redirectURI != null) {
      client.setRedirectURI(redirectURI);
    }
    if (clientURI != null) {
      client.setClientURI(clientURI);
    }
    client.setAccessTokenMaxAge(accessTokenMaxAge, TimeUnit.SECONDS);
    client.setRefreshTokenMaxAge(refreshTokenMaxAge, TimeUnit.SECONDS);
    client.setConfidential(confidential);
    if (description != null) {
      client.setDescription(description);
    }
    client.setGrant(grant);
    if (scope != null) {
      client.setScope(scope);
    }
    if (app != null) {
      client.setAppName(app);
    }
    // Always written, since the secret was already resolved above to the new value, the stored
    // value or null.
    client.setWebhookSecret(webhookSecret);
    client.setDateModified(new Date());
    // Check if there's a new secret
    String secret = req.getNonEmptyParameter(StandardParameters.client_secret);
    if (secret != null && !secret.isEmpty()) {
      client.setActualSecret(secret);
    }
    UniversalPrinter out = res.getUniversalWriter();
    // The updated client is written inside a "client-modification" object and flushed to the
    // response.
    out.startObject("client-modification");
    out.writeClient(client);
    out.endObject();
    out.flush();
  }
}
