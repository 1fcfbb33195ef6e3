package com.obvavik.common.oauth;

import com.obvavik.common.util.BinaryFormat;

import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

/**
 * Common utility methods for HTTP requests.
 *
 */
public final class HTTP {

  /**
   * Private constructor; this class is only used for its static methods.
   */
  private HTTP() {}

  /**
   * HTTP Authorization
   */
  private static final Pattern AUTH_HEADER = Pattern.compile("(\\w*)\\s(.*)");

  /**
   * Build an HTTP basic authorization header value from the specified
   * credentials.
   *
   * @param username The username.
   * @param password The corresponding password
   *
   * @return The basic auth header value.
   */
  public static String toBasicAuth(String username, String password) {
    return "Basic " + BinaryFormat.BASE_64.encode(username + ":" + password, StandardCharsets.UTF_8);
  }

  /**
   * @param header The value of the Authorization header
   *
   * @return the authorization scheme (i.e. Basic, Bearer...) or {@code null}
   *         for invalid values.
   */
  public static @Nullable String getAuthScheme(@Nullable String header) {
    if (header != null) {
      Matcher m = AUTH_HEADER.matcher(header);
      if (m.matches()) return m.group(1);
    }
    return null;
  }

  /**
   * @param header The value of the Authorization header
   *
   * @return the bearer token corresponding to the specified HTTP header
   *         value if the scheme is Bearer, {@code null} otherwise.
   */
  public static @Nullable String getBearerToken(@Nullable String header) {
    if (header != null) {
      Matcher m = AUTH_HEADER.matcher(header);
      if (m.matches() && "Bearer".equalsIgnoreCase(m.group(1)))
        return m.group(2);
    }
    return null;
  }

  /**
   * A pair of credentials, username and password.
   *
   * @param username The username
   * @param password The password
   */
  public record BasicCredentials(String username, String password) {

    /**
     * @param username The username
     * @param password The password
     * 
     * @throws NullPointerException If either username or password are {@code null}
     */
    public BasicCredentials {
      Objects.requireNonNull(username,  "Username is required");
      Objects.requireNonNull(password,  "Password is required");
    }

  }

  /**
   * Extracts the HTTP basic credentials (username and password) from the specified HTTP header value.
   *
   * @param header The HTTP header value (without the prefix 'Authorization: ')
   *
   * @return the HTTP basic credentials if the header is in the form 'Basic xxxxxx', {@code null} otherwise.
   */
  public static @Nullable BasicCredentials getBasicCredentials(@Nullable String header) {
    if (header != null) {
      Matcher m = AUTH_HEADER.matcher(header);
      if (m.matches() && "Basic".equalsIgnoreCase(m.group(1))) {
        String credentialsB64 = m.group(2);
        String credentials = BinaryFormat.BASE_64.decode(credentialsB64, StandardCharsets.UTF_8);
        int colon = credentials.indexOf(':');
        if (colon > 0) {
          String username = credentials.substring(0, colon);
          String password = credentials.substring(colon + 1);
          return new BasicCredentials(username, password);
        }
      }
    }
    return null;
  }

  /**
   * @param req The HTTP servlet request.
   *
   * @return <code>true</code> if the HTTP client expects an XML message response;
   *         <code>false</code> otherwise.
   */
  public static boolean expectsXML(HttpServletRequest req) {
    // Is the requested URL with a specific extension?
    String uri = req.getRequestURI();
    if (uri.endsWith(".xml")) return true;
    else if (uri.endsWith(".json")) return false;
    // Otherwise check the content type
    return isXMLContentType(req.getHeader("Accept"));
  }

  /**
   * Checks whether the value of the HTTP Accept header corresponds to an XML media type.
   *
   * @param header The HTTP Accept header.
   *
   * @return {@code true} If the value is 'application/*+xml' or 'application/xml';
   *         {@code false} for any other value.
   */
  public static boolean isXMLContentType(@Nullable String header) {
    String xml  = "application/([^\\+]+\\+)?xml(;.*)?";
    if (header == null) return false;
    String[] contentTypes = header.split(",");
    // Must match only one XML content type
    return contentTypes.length == 1 &&  contentTypes[0].matches(xml);
  }
}
