package com.obvavik.base.security;

import com.obvavik.common.oauth.HTTP;
import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;

/**
 * Protection against cross-site request forgery: a random token is kept in the session, the pages
 * show it, and each request that changes something (any method but GET, HEAD and OPTIONS) must
 * send it back in the <code>X-CSRF-Token</code> header or the <code>csrf-token</code> parameter.
 */
public final class CSRF {

  /** The session attribute holding the token. */
  private static final String TOKEN_ATTRIBUTE = "ps-csrf-token";

  /** The methods that change nothing and need no token. */
  private static final Set<String> SAFE_METHODS = Set.of("GET", "HEAD", "OPTIONS");

  private CSRF() {}

  /**
   * @param session the session, if any
   *
   * @return the token of the session (made on first use), or an empty string without a session.
   */
  public static String getAntiCSRFToken(@Nullable HttpSession session) {
    if (session == null) return "";
    synchronized (session) {
      Object token = session.getAttribute(TOKEN_ATTRIBUTE);
      if (token == null) {
        token = Passwords.randomBytes(24, BinaryFormat.BASE_64_URL);
        session.setAttribute(TOKEN_ATTRIBUTE, token);
      }
      return token.toString();
    }
  }

  /**
   * @return <code>true</code> if the request changes nothing, is the error page of another
   *         request, carries an OAuth bearer token (a header no other site can make a browser
   *         send), or carries the token of its session.
   */
  public static boolean validateAntiCSRFToken(HttpServletRequest req) {
    if (SAFE_METHODS.contains(req.getMethod()) || req.getDispatcherType() == DispatcherType.ERROR) return true;
    if (HTTP.getBearerToken(req.getHeader("Authorization")) != null) return true;
    HttpSession session = req.getSession(false);
    Object expected = session != null ? session.getAttribute(TOKEN_ATTRIBUTE) : null;
    String token = req.getHeader("X-CSRF-Token");
    if (token == null) token = req.getParameter("csrf-token");
    return expected != null && token != null && MessageDigest.isEqual(
        expected.toString().getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
  }

}
