package com.obvavik.common.http;

import java.io.IOException;
import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to hold helper methods for redirecting HTTP requests.
 */
public final class HttpRedirect {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpRedirect.class);

  /**
   * Prevents instantiation.
   */
  private HttpRedirect() { }

  /**
   * Send a redirection response to the client using the specified redirect location that optionally contains the URL
   * for this servlet.
   *
   * <p>This method creates a redirect URL that includes reverse proxy headers in the form of:</p>
   *
   * <pre><code>
   * HttpRedirect.sendRedirect(req, res,
   *     "/site/" + site + "/group/" + group + "/" + doctypes.get(newLocation).getName() + "/" + newLocation);
   * </code></pre>
   *
   * <p>This method creates a redirect URL that very similar to the previous one, but excludes the reverse proxy headers:</p>
   *
   * <pre><code>
   * res.sendRedirect(
   *     "/site/" + site + "/group/" + group + "/" + doctypes.get(newLocation).getName() + "/" + newLocation);
   * </code></pre>
   */
  public static void sendRedirect(HttpServletRequest req, HttpServletResponse res, String location) throws IOException {
    String url = getRedirectURL(req, location);
    // And send
    res.sendRedirect(url);
  }

  /**
   * Return the redirect URL that would be used.
   */
  public static String getRedirectURL(HttpServletRequest req, String location) {
    // Is it not a relative URL?
    if (location.startsWith("http")) return location;
    // Check for different proxy headers
    try {
      String baseURL = getBaseURLFromForwarded(req);
      if (baseURL == null) {
        baseURL = getBaseURLFromXForwarded(req);
      }
      if (baseURL == null) {
        baseURL = getBaseURLFromXScheme(req);
      }
      if (baseURL == null) return location;
      URI url =  URI.create(baseURL);
      // If relative to the servlet's URL, we need to add the request path
      if (!location.startsWith("/")) {
        url = url.resolve(req.getRequestURI());
      }
      // Return the URL
      return url.resolve(location).toString();
    } catch (IllegalArgumentException ex) {
      LOGGER.warn("Unable to create redirect URL from forwarded headers: {}", ex.getMessage(), ex);
    }
    return location;
  }

  /**
   * Return the base URL from the forwarded host and proto Forwarded headers.
   * Returns null if neither a valid forwarded proto nor a host was specified
   * or the Forwarded headers is missing.
   */
  private static @Nullable String getBaseURLFromForwarded(HttpServletRequest req) {
    String forwarded = req.getHeader ("Forwarded");
    if (forwarded == null || forwarded.isEmpty()) return null;
    // A chain of proxies adds one comma-separated entry each: the first holds the client's host
    // and proto.
    String[] directives = forwarded.split(",")[0].split(";");
    String host = null;
    String proto = null;
    for (String directive : directives) {
      if (directive.startsWith("host=")) {
        host = directive.substring(5);
      }
      else if (directive.startsWith("proto=")) {
        proto = directive.substring(6);
      }
    }
    LOGGER.debug("Forwarded proto={}, host={}", proto, host);
    return toBaseURL(req, proto, host);
  }

  /**
   * Return the base URL from the X-Forwarded-Proto and X-Forwarded-Host HTTP
   * headers. Returns null if neither a valid proto nor a host was specified for the request.
   */
  private static @Nullable String getBaseURLFromXForwarded(HttpServletRequest req) {
    String proto = req.getHeader("X-Forwarded-Proto");
    String host = req.getHeader("X-Forwarded-Host");
    LOGGER.debug("X-Forwarded proto={}, host={}", proto, host);
    return toBaseURL(req, proto, host);
  }

  /**
   * Return the base URL from the X-Scheme HTTP headers. Returns null if the header wasn't specified for the request.
   */
  private static @Nullable String getBaseURLFromXScheme(HttpServletRequest req) {
    String proto = req.getHeader("X-Scheme");
    LOGGER.debug("X-Scheme={}", proto);
    return toBaseURL(req, proto, null);
  }

  private static @Nullable String toBaseURL(HttpServletRequest req, @Nullable String proto, @Nullable String host) {
    if (isValidProto(proto)) {
      return proto + "://" + (host != null ? host : req.getServerName());
    } else if (host != null) {
      return req.getScheme() + "://" + host;
    } else {
      return null;
    }
  }

  /**
   * Valid protocols are "https" and "http".
   *
   * @param proto The protocol
   */
  private static boolean isValidProto(@Nullable String proto) {
    return "https".equals(proto) || "http".equals(proto);
  }
}
