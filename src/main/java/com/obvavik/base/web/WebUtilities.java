package com.obvavik.base.web;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.serial.OutputType;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A set of utilities for webservices.
 */
public final class WebUtilities {

  private WebUtilities() {}

  private static final Logger LOGGER = LoggerFactory.getLogger(WebUtilities.class);

  /**
   * Retrieve the full stack trace as a string.
   *
   * @param error The exception to retrieve the stack trace from.
   * @param safe  If <code>true</code> the stack trace is cut where the servlet container
   * part starts and "..." is appended instead.
   *
   * @return the full stack trace.
   */
  public static String getStackTrace(Throwable error, boolean safe) {
    StringWriter sw = new StringWriter();
    error.printStackTrace(new PrintWriter(sw));
    StringBuffer stacktrace = sw.getBuffer();
    // Leave out the Web container part of the stack trace
    if (safe) {
      // Cuts at the first container frame, so any "Caused by" sections after it are dropped as
      // well.
      int x = stacktrace.indexOf("javax.servlet.http.HttpServlet.service");
      if (x >= 0) {
        stacktrace.setLength(x);
        stacktrace.append("...");
      }
    }
    return stacktrace.toString();
  }

  /**
   * Returns a string for the HTTP Referer header or the User-Agent header.
   *
   * @param req the HTTP request
   * @return the referer, the user-agent or "unknown"
   */
  public static String getFrom(HttpServletRequest req) {
    // An empty Referer is treated like a missing one.
    String referer = Objects.toString(req.getHeader("Referer"), "");
    return !referer.isEmpty()? referer : Objects.toString(req.getHeader("User-Agent"), "unknown");
  }

  public static boolean checkDeprecatedServlet(HttpServletRequest req,
      HttpServletResponse res, String path) {
    // Only paths under /servlet/ count as deprecated; others return false with no header or log.
    if (!req.getServletPath().startsWith("/servlet/"))
      return false;
    else
      return deprecatedError(req, res, "(use " + path + " instead)");
  }

  /**
   * Flags a deprecated request with a warning header, logs it and, in strict mode, rejects it.
   *
   * @param req         the HTTP request
   * @param res         the HTTP response, may be null
   * @param description a description appended to the log message
   * @return <code>true</code> if the request was rejected in strict mode
   */
  public static boolean deprecatedError(HttpServletRequest req, @Nullable HttpServletResponse res, String description) {
    // "true" sets the header, logs and rejects with 410; "log" sets the header and logs; any other
    // value only sets the header.
    String strictString = GlobalSettings.getString("serviceStrict", "false");
    boolean strict = "true".equals(strictString);
    boolean log = strict || "log".equals(strictString);
    String referer = Objects.toString(req.getHeader("Referer"), "");
    if (res != null)
      res.setHeader("Warning", toWarningHeader("Deprecated API", strict, "6.3000"));
    if (log) {
      String from = !referer.isEmpty()? referer : Objects.toString(req.getHeader("User-Agent"), "unknown");
      LOGGER.warn("Request deprecated in {}: {} {} {} from {}", "6.3000",
              req.getMethod(), RuleUtils.removePasswordJsessionid(req.getRequestURI()), description, from);
    }
    if (strict) {
      if (res != null) {
        WebRequest wr = new WebRequest(req, res);
        // With a null response, strict mode still returns true but sends nothing; the caller must
        // stop processing itself.
        wr.sendError(HttpServletResponse.SC_GONE, "This request is deprecated");
      }
      return true;
    }
    return false;
  }

  public static void logAccess(HttpServletRequest req, int status,
                               String serviceId, long start, AccessEvent.Permission permission) {
    logAccess(req, status, serviceId, start, permission, null, null);

  }

  public static void logAccess(HttpServletRequest req, int status,
                               String serviceId, long start, AccessEvent.Permission permission, @Nullable Long groupId,
                               @Nullable String groupName) {
    logAccess(req, status, serviceId, start, permission, groupId, groupName, null);
  }

  public static void logAccess(HttpServletRequest req, int status,
                               String serviceId, long start, AccessEvent.Permission permission, @Nullable Long groupId,
                               @Nullable String groupName, @Nullable URI uri) {
    String username = SecurityUtils.getUsername(req);
    AccessEvent access = AccessEvent.newInstance(req, username);
    access.setComponent("service", serviceId);
    access.setGroup(groupId, groupName);
    access.setDocDetails(uri);
    // start must come from System.currentTimeMillis for the elapsed time to be meaningful.
    access.setTime(System.currentTimeMillis() - start);
    access.setStatus(status);
    access.setPermission(permission);
    AccessLogger.track(access);
  }


  private static String toWarningHeader(String message, boolean strict, String version) {
    if (strict)
      return String.format("299 - \"%1s\" \"%2s\"", message + " (strict)", version);
    else
      return String.format("299 - \"%1s\" \"%2s\"", message, version);
  }

  /**
   * Returns the desired output type for the response based on extension and/or Accept header.
   *
   * @param req HTTP Request
   * @return  the desired output type.
   */
  public static OutputType toOutputType(HttpServletRequest req) {
    // check extension
    String pathInfo = Objects.toString(req.getPathInfo(), "");
    // The last dot anywhere in the path counts: "/a.b/c" gives ".b/c", which matches nothing and
    // falls through to Accept. An extension takes precedence over the Accept header.
    int dot = pathInfo.lastIndexOf('.');
    if (dot != -1) {
      String ext = req.getPathInfo().substring(dot);
      if (".xml".equals(ext)) return OutputType.XML;
      if (".json".equals(ext)) return OutputType.JSON;
      if (".csv".equals(ext)) return OutputType.CSV;
    }
    // check Accept header
    String accept = req.getHeader("Accept");
    // Exact match only: a list or a parameter such as "application/json; charset=utf-8" falls back
    // to XML.
    if ("application/xml".equals(accept)) return OutputType.XML;
    if ("application/json".equals(accept)) return OutputType.JSON;
    if ("text/csv".equals(accept)) return OutputType.CSV;
    // default
    return OutputType.XML;
  }

  /**
   * Returns a universal printer used to produce the response
   *
   * @param req   Request (used to determine output type).
   * @param res   Response (used to update type and output stream).
   *
   * @return a new writer for the response
   */
  public static UniversalPrinter getUniversalPrinter(HttpServletRequest req, HttpServletResponse res) {
    try {
      OutputType type = toOutputType(req);
      // Type and encoding are set before the output stream is obtained; the writer encodes UTF-8
      // to match the declared charset.
      res.setContentType(type.getMediaType());
      res.setCharacterEncoding("utf-8");
      return UniversalPrinter.newWriter(new OutputStreamWriter(res.getOutputStream(), StandardCharsets.UTF_8), type);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }
}
