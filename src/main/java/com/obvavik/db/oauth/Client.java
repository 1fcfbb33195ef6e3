package com.obvavik.db.oauth;

import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Helper;
import com.obvavik.db.model.Member;

import java.util.Date;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * An OAuth client registered on this server.
 *
 * <p>The client secret is only kept as a salted hash.
 */
public class Client extends DBObject {

  /**
   * Default lifetime of an access token: 1 hour.
   */
  public static final long DEFAULT_ACCESS_TOKEN_MAX_AGE_SECONDS = 60 * 60;

  /**
   * Default lifetime of a refresh token: 30 days.
   */
  public static final long DEFAULT_REFRESH_TOKEN_MAX_AGE_SECONDS = 30 * 24 * 60 * 60;

  private @Nullable Long id;

  /**
   * The public client identifier: 16 hexadecimal digits.
   */
  private String identifier;

  private @Nullable String name;

  private @Nullable Member member;

  private @Nullable String redirectURI;

  private @Nullable String clientURI;

  private String grantType = GrantType.AUTHORIZATION_CODE.value();

  private @Nullable String secret;

  private long accessTokenMaxAge = DEFAULT_ACCESS_TOKEN_MAX_AGE_SECONDS;

  private long refreshTokenMaxAge = DEFAULT_REFRESH_TOKEN_MAX_AGE_SECONDS;

  private @Nullable String scope;

  private boolean requiresConsent;

  private boolean confidential = true;

  private @Nullable String description;

  private @Nullable String appName;

  private @Nullable String webhookSecret;

  private Date dateCreated;

  private Date dateModified;

  private @Nullable Date lastToken;

  protected Client() {
  }

  /**
   * Creates a new client with a random identifier; it is stored by <code>insert</code>.
   *
   * @param db The database (unused)
   * @return the new client
   */
  public static Client create(Database db) {
    Client client = new Client();
    client.identifier = Passwords.randomBytes(8, BinaryFormat.HEX);
    client.dateCreated = new Date();
    client.dateModified = client.dateCreated;
    return client;
  }

  /**
   * @param identifier A client identifier
   * @return <code>true</code> if it is made of 16 hexadecimal digits.
   */
  public static boolean isValidIdentifier(@Nullable String identifier) {
    return identifier != null && identifier.length() == 16 && Strings.isHex(identifier);
  }

  @Override
  public Client insert(Database db) throws InsertFailedException {
    return (Client) super.insert(db);
  }

  @Override
  public @Nullable Long getId() {
    return this.id;
  }

  public String getIdentifier() {
    return this.identifier;
  }

  public void setIdentifier(String identifier) {
    this.identifier = identifier;
  }

  public @Nullable String getName() {
    return this.name;
  }

  public void setName(@Nullable String name) {
    this.name = Helper.ensureNotEmpty(name);
  }

  public @Nullable Member getMember() {
    return this.member;
  }

  public void setMember(@Nullable Member member) {
    this.member = member;
  }

  public @Nullable String getRedirectURI() {
    return this.redirectURI;
  }

  public void setRedirectURI(@Nullable String redirectURI) {
    this.redirectURI = Helper.ensureNotEmpty(redirectURI);
  }

  /**
   * @param redirectURI The redirect URI sent by the client
   * @return <code>true</code> if it is the redirect URI registered for this client.
   */
  public boolean isValidRedirectURI(String redirectURI) {
    return redirectURI.equals(this.redirectURI);
  }

  public @Nullable String getClientURI() {
    return this.clientURI;
  }

  public void setClientURI(@Nullable String clientURI) {
    this.clientURI = Helper.ensureNotEmpty(clientURI);
  }

  public GrantType getGrantType() {
    return GrantType.fromValue(this.grantType);
  }

  public void setGrant(GrantType grant) {
    this.grantType = grant.value();
  }

  /**
   * Stores the hash of the specified secret.
   *
   * @param secret The secret in clear
   */
  public void setActualSecret(String secret) {
    this.secret = Passwords.hash(secret.toCharArray());
  }

  /**
   * @param secret The secret sent by the client
   * @return <code>true</code> if it matches the secret of this client.
   */
  public boolean isClientSecret(String secret) {
    return this.secret != null && Passwords.match(secret.toCharArray(), this.secret);
  }

  public long getAccessTokenMaxAge(TimeUnit unit) {
    return unit.convert(this.accessTokenMaxAge, TimeUnit.SECONDS);
  }

  public void setAccessTokenMaxAge(long maxAge, TimeUnit unit) {
    this.accessTokenMaxAge = unit.toSeconds(maxAge);
  }

  public long getRefreshTokenMaxAge(TimeUnit unit) {
    return unit.convert(this.refreshTokenMaxAge, TimeUnit.SECONDS);
  }

  public void setRefreshTokenMaxAge(long maxAge, TimeUnit unit) {
    this.refreshTokenMaxAge = unit.toSeconds(maxAge);
  }

  /**
   * @param scope The space-separated scopes granted to this client
   */
  public void setScope(@Nullable String scope) {
    this.scope = Helper.ensureNotEmpty(scope);
  }

  /**
   * @return the scopes granted to this client.
   */
  public Set<Scope> getScopes() {
    return Scope.fromDelimitedString(this.scope);
  }

  /**
   * @param requested The requested scopes
   * @return the requested scopes that this client is granted, directly or through a higher scope.
   */
  public Set<Scope> filterScopes(Set<Scope> requested) {
    return Scope.filterScopes(requested, getScopes());
  }

  public void setRequiresConsent(boolean requiresConsent) {
    this.requiresConsent = requiresConsent;
  }

  public boolean isConfidential() {
    return this.confidential;
  }

  public void setConfidential(boolean confidential) {
    this.confidential = confidential;
  }

  public void setDescription(@Nullable String description) {
    this.description = Helper.ensureNotEmpty(description);
  }

  public void setAppName(@Nullable String appName) {
    this.appName = Helper.ensureNotEmpty(appName);
  }

  public @Nullable String getWebhookSecret() {
    return this.webhookSecret;
  }

  public void setWebhookSecret(@Nullable String webhookSecret) {
    this.webhookSecret = Helper.ensureNotEmpty(webhookSecret);
  }

  public void setDateModified(Date dateModified) {
    this.dateModified = dateModified;
  }

  /**
   * Records that a token was just issued for this client.
   */
  public void updateLastToken() {
    this.lastToken = new Date();
  }

}
