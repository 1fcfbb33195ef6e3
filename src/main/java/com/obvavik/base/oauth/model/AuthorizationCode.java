package com.obvavik.base.oauth.model;

import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.oauth.Scope;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * An authorization code issued to a client for a member, with the redirect URI it was issued for
 * and the PKCE code challenge if the client sent one.
 */
public final class AuthorizationCode {

  private final String code;

  private final String clientId;

  private final String redirectURI;

  private final long memberId;

  private final String scope;

  private final @Nullable String challenge;

  private final @Nullable String method;

  private final long expires;

  AuthorizationCode(String code, String clientId, String redirectURI, long memberId, String scope,
      @Nullable String challenge, @Nullable String method, long expires) {
    this.code = code;
    this.clientId = clientId;
    this.redirectURI = redirectURI;
    this.memberId = memberId;
    this.scope = scope;
    this.challenge = challenge;
    this.method = method;
    this.expires = expires;
  }

  public long getMemberId() {
    return this.memberId;
  }

  /**
   * @return the scopes granted with this code
   */
  public Set<Scope> getScopes() {
    return Scope.fromDelimitedString(this.scope);
  }

  boolean isExpired() {
    return System.currentTimeMillis() >= this.expires;
  }

  /**
   * @param clientId    The client identifier (case insensitive, like all client identifiers)
   * @param redirectURI The redirect URI sent with the token request
   * @param verifier    The PKCE code verifier
   * @return <code>true</code> if this code was issued to this client and redirect URI, and the
   *         verifier matches the S256 code challenge if there is one
   */
  boolean matches(String clientId, String redirectURI, @Nullable String verifier) {
    if (!this.clientId.equalsIgnoreCase(clientId) || !this.redirectURI.equals(redirectURI)) return false;
    if (this.challenge == null) return true;
    return verifier != null && "S256".equals(this.method) && MessageDigest.isEqual(
        s256(verifier).getBytes(StandardCharsets.US_ASCII), this.challenge.getBytes(StandardCharsets.US_ASCII));
  }

  private static String s256(String verifier) {
    try {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      return BinaryFormat.BASE_64_URL.encode(sha.digest(verifier.getBytes(StandardCharsets.US_ASCII)));
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Prints this code without using it up.
   *
   * @param out The printer
   * @throws IOException If thrown by the printer
   */
  public void print(UniversalPrinter out) throws IOException {
    out.startObject("authorization-code");
    out.field("code", this.code);
    out.field("client-id", this.clientId);
    out.field("redirect-uri", this.redirectURI);
    out.field("member-id", this.memberId);
    out.field("scope", this.scope);
    if (this.method != null) out.field("code-challenge-method", this.method);
    out.field("expires", ISO8601.DATETIME.format(this.expires));
    out.endObject();
  }

}
