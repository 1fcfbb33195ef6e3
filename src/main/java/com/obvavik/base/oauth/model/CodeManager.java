package com.obvavik.base.oauth.model;

import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * Issues the authorization codes and keeps them in memory until they are used or expire.
 *
 * <p>A code can be used only once and for ten minutes at most (RFC 6749, 4.1.2).
 */
public final class CodeManager {

  private static final long MAX_AGE_MS = TimeUnit.MINUTES.toMillis(10);

  private static final CodeManager SINGLETON = new CodeManager();

  private final Map<String, AuthorizationCode> codes = new ConcurrentHashMap<>();

  private CodeManager() {
  }

  public static CodeManager singleton() {
    return SINGLETON;
  }

  /**
   * Issues a new code.
   *
   * @param clientId    The client identifier
   * @param redirectURI The redirect URI the code is sent to
   * @param memberId    The member who authorized the client
   * @param scope       The scopes granted, delimited by spaces
   * @param challenge   The PKCE code challenge if any
   * @param method      The PKCE code challenge method if any
   * @return the new code
   */
  public String issue(String clientId, String redirectURI, Long memberId, String scope,
      @Nullable String challenge, @Nullable String method) {
    this.codes.values().removeIf(AuthorizationCode::isExpired);
    String code = Passwords.randomBytes(32, BinaryFormat.BASE_64_URL);
    long expires = System.currentTimeMillis() + MAX_AGE_MS;
    this.codes.put(code, new AuthorizationCode(code, clientId, redirectURI, memberId, scope, challenge, method, expires));
    return code;
  }

  /**
   * @param code The code
   * @return the live code without using it up, or <code>null</code>
   */
  public @Nullable AuthorizationCode get(String code) {
    AuthorizationCode ac = this.codes.get(code);
    return ac == null || ac.isExpired() ? null : ac;
  }

  /**
   * Uses up the code if it matches; otherwise it stays live until it expires.
   *
   * @param code        The code
   * @param clientId    The identifier of the client trading the code
   * @param redirectURI The redirect URI the code was sent to
   * @param verifier    The PKCE code verifier
   * @return the code if it was live and matches, or <code>null</code>
   */
  public @Nullable AuthorizationCode consumeIfMatch(String code, String clientId, String redirectURI, @Nullable String verifier) {
    AuthorizationCode ac = this.codes.get(code);
    if (ac == null || ac.isExpired() || !ac.matches(clientId, redirectURI, verifier)) return null;
    return this.codes.remove(code, ac) ? ac : null;
  }

}
