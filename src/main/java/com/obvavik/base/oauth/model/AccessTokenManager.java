package com.obvavik.base.oauth.model;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.db.oauth.Client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * Issues the access tokens and keeps them in memory until they are revoked or expire.
 */
public final class AccessTokenManager {

  private static final AccessTokenManager SINGLETON = new AccessTokenManager();

  private final Map<String, AccessToken> tokens = new ConcurrentHashMap<>();

  private AccessTokenManager() {
  }

  public static AccessTokenManager singleton() {
    return SINGLETON;
  }

  /**
   * Issues a new access token that expires after the access token max age of the client.
   *
   * @param client   The client
   * @param memberId The member the token acts for
   * @param scope    The scopes granted, delimited by spaces
   * @param reusable Whether the token may be handed again by {@link #getReusable(Client, long, String)}
   * @return the new token
   * @throws OAuthException If the client has no positive access token max age
   */
  public AccessToken issue(Client client, long memberId, String scope, boolean reusable) throws OAuthException {
    long maxAge = client.getAccessTokenMaxAge(TimeUnit.MILLISECONDS);
    if (maxAge <= 0) throw OAuthException.error(OAuthErrorType.unauthorized_client, "The client has no access token max age");
    this.tokens.values().removeIf(AccessToken::isExpired);
    String token = Passwords.randomBytes(32, BinaryFormat.BASE_64_URL);
    AccessToken t = new AccessToken(token, client.getIdentifier(), memberId, scope, reusable, System.currentTimeMillis() + maxAge);
    this.tokens.put(token, t);
    return t;
  }

  /**
   * @param client          The client
   * @param memberId        The member
   * @param normalizedScope The scopes (see {@link com.obvavik.db.oauth.Scope#normalize(java.util.Set)})
   * @return a live reusable token issued to this client for this member and scope, or <code>null</code>
   */
  public @Nullable AccessToken getReusable(Client client, long memberId, String normalizedScope) {
    for (AccessToken t : this.tokens.values()) {
      if (t.reusable() && !t.isExpired() && t.memberId() == memberId
          && t.clientId().equalsIgnoreCase(client.getIdentifier()) && t.scope().equals(normalizedScope)) return t;
    }
    return null;
  }

  /**
   * @param token The bearer token
   * @return the live access token or <code>null</code>
   */
  public @Nullable AccessToken get(String token) {
    AccessToken t = this.tokens.get(token);
    return t == null || t.isExpired() ? null : t;
  }

  /**
   * @param token The token to make unusable
   */
  public void revoke(String token) {
    this.tokens.remove(token);
  }

}
