package com.obvavik.base.oauth.model;

import java.util.concurrent.TimeUnit;

/**
 * A bearer access token issued to a client for a member.
 *
 * @param token     The token itself
 * @param clientId  The identifier of the client
 * @param memberId  The member the token acts for
 * @param scope     The normalized scopes granted
 * @param reusable  Whether the token may be handed again for the same client, member and scope
 * @param expires   When the token expires (ms since the epoch)
 */
public record AccessToken(String token, String clientId, long memberId, String scope, boolean reusable, long expires) {

  /**
   * @param unit The unit of the result
   * @return the time left before the token expires, rounded up (0 when expired)
   */
  public long maxAge(TimeUnit unit) {
    long left = Math.max(0, this.expires - System.currentTimeMillis());
    long age = unit.convert(left, TimeUnit.MILLISECONDS);
    return unit.toMillis(age) < left ? age + 1 : age;
  }

  boolean isExpired() {
    return System.currentTimeMillis() >= this.expires;
  }

}
