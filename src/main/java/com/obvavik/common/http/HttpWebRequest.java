package com.obvavik.common.http;

import java.io.IOException;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The purpose of this class is to manage the response of a HTTP request.
 *
 * <p>Here the response is associated with a request, this is because
 * there is a close relation between the request and response.
 *
 * <p>For instance, we need to know in which state the response is
 * to create the correct error message, so 2 classes will do the job.
 *
 * <p>This class also act as a wrapper on the servlet request to
 * simplify the processing or request parameters.
 */
public class HttpWebRequest {

  private static final Logger LOGGER = LoggerFactory.getLogger(HttpWebRequest.class);

  /**
   * The servlet request.
   */
  protected final HttpServletRequest req;

  /**
   * The servlet response.
   */
  protected final HttpServletResponse res;

  /**
   * The HTTP status code for this response.
   */
  protected int status = 200;


  // Class definition
  // -------------------------------------------------------------------------

  /**
   * Create a new HTTP request
   */
  public HttpWebRequest(HttpServletRequest req, HttpServletResponse res) {
    this.req = req;
    this.res = res;
  }

// Request wrapper
// -------------------------------------------------------------------------

  /**
   * @return The original request.
   */
  public final HttpServletRequest request() {
    return this.req;
  }

  /**
   * @return The original response.
   */
  public final HttpServletResponse response() {
    return this.res;
  }

  /**
   * Return the specified request parameter value.
   *
   * <p>If the parameter is not found, this method returns <code>null</code>.
   *
   * @param name The name of the parameter.
   *
   * @return The value specified as a string (or <code>null</code> if no parameter was found).
   */
  public final @Nullable String getParameter(String name) {
    return this.req.getParameter(name);
  }

  /**
   * Return the specified request parameter value and send an error code
   * if it is not found or the value is empty.
   *
   * <p>The status code is automatically set to <code>400</code> if the parameter
   * is missing. In case the response is already committed, this will have no
   * effect.
   *
   * @param name     The name of the parameter.
   * @param required <code>true</code> if this parameter cannot be <code>null</code>;
   *                 <code>false</code> otherwise.
   *
   * @return The value specified as a string or <code>null</code> if no parameter was
   *         found.
   */
  public final @Nullable String getParameter(String name, boolean required) {
    String value = this.req.getParameter(name);
    if (required && (value == null || value.isEmpty())) {
      sendError(HttpServletResponse.SC_BAD_REQUEST, toMissingMessage(name, value));
      return null;
    }
    return value;
  }

  /**
   * Return the specified request parameter value.
   *
   * <p>If the parameter is not found, this method returns <code>def</code>.
   *
   * @param name The name of the parameter.
   * @param def  The default value to return if this parameter cannot be found.
   *
   * @return The value specified as a string (or <code>def</code> if no parameter was found).
   */
  public final String getParameter(String name, String def) {
    String value = this.req.getParameter(name);
    return value != null ? value : def;
  }

  /**
   * Return the specified request parameter as a long and send an error code
   * if it is not found or the value is empty.
   *
   * @param name     The name of the parameter.
   * @param required <code>true</code> if this parameter cannot be <code>null</code>;
   *                 <code>false</code> otherwise.
   * @param def      The default value if the parameter wasn't found or was empty.
   *
   * @return The value specified as a long (or <code>def</code> if the parameter was
   *         invalid or not found and not required, <code>null</code> if a required
   *         parameter was missing).
   */
  public final @Nullable Long getLongParameter(String name, boolean required, @Nullable Long def) {
    String value = this.req.getParameter(name);
    if (value != null && !value.isEmpty()) {
      try {
        return Long.parseLong(value);
      } catch (NumberFormatException ex) {
        sendError(HttpServletResponse.SC_BAD_REQUEST, "Long parameter '"+name+"' is not a valid number");
        return def;
      }
    } else if (required) {
      sendError(HttpServletResponse.SC_BAD_REQUEST, toMissingMessage(name, value));
      return null;
    } else {
      return def;
    }
  }

  /**
   * Return the specified request parameter value if present.
   *
   * <p>If the parameter is not found, this method returns <code>def</code>.
   *
   * <p>The valid values are <code>'true', 'false', 'yes', 'no'</code>.
   *
   * <p>This method is case sensitive and returns <code>def</code> for any parameter
   * value not in the previous list.
   *
   * @param name     The name of the parameter.
   * @param def      The default value.
   *
   * @return The value specified as a boolean (or <code>def</code> if no
   *         parameter was found).
   */
  public final boolean getBooleanParameter(String name, boolean def) {
    String value = this.req.getParameter(name);
    if (value != null && !value.isEmpty()) {
      if (def) return !("false".equals(value) || "no".equals(value));
      else return "true".equals(value) || "yes".equals(value);
    }
    return def;
  }

  /**
   * Return the specified request parameter as a long and send an error code
   * if it is not found or the value is empty.
   *
   * @param name     The name of the parameter.
   * @param required <code>true</code> if this parameter cannot be <code>null</code>;
   *                 <code>false</code> otherwise.
   *
   * @return The value specified as a long (or <code>null</code> if no parameter was
   *         found or if the parameter was missing).
   */
  public final @Nullable Long getLongParameter(String name, boolean required) {
    return getLongParameter(name, required, null);
  }

// Send Redirect
// -------------------------------------------------------------------------

  /**
   * Send a redirection response to the client using the specified redirect
   * location that optionally contains the URL for this servlet.
   *
   * <p>This method creates a redirect URL that includes reverse proxy headers
   * in the form of:
   *
   * <pre><code>
   *   HttpRedirect.sendRedirect(req, res,
   *      "/site/" + site + "/group/" + group + "/" + doctypes.get(newLocation).getName() + "/" + newLocation);
   * </code></pre>
   *
   * <p>This method creates a redirect URL that very similar to the previous one,
   * but excludes the reverse proxy headers
   *
   * <p><code>res.sendRedirect(
   *          "/site/" + site + "/group/" + group + "/" + doctypes.get(newLocation).getName() + "/" + newLocation);</code>
   */
  public void sendRedirect(String location) {
    String url = HttpRedirect.getRedirectURL(this.req, location);
    try {
      this.res.sendRedirect(url);
    } catch (IOException ex) {
      sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
    }
  }

// Responses
// -------------------------------------------------------------------------

  /**
   * Send a HTTP error with the specified status code and given message.
   *
   * <p>If this is called when the response is already committed, this will
   * be ignored but a warning will be logged.
   *
   * @param code    The HTTP status code (use constants from <code>HttpServletResponse</code>)
   * @param message A message to give a quick ideas about the error
   */
  public void sendError(int code, String message) {
    if (this.res.isCommitted()) {
      alreadyCommitted(code, message);
      return;
    }
    this.status = code;
    try {
      this.res.sendError(code, message);
    } catch (IOException io) {
      swallow(io);
    }
  }

  /**
   * Send a HTTP error with the specified status code and given exception.
   *
   * <p>If this is called when the response is already committed, this will
   * be ignored but a warning will be logged.
   *
   * @param code    The HTTP status code (use constants from <code>HttpServletResponse</code>)
   * @param ex      The exception that generated the error
   */
  public void sendError(int code, Exception ex) {
    if (this.res.isCommitted()) {
      alreadyCommitted(code, Objects.toString(ex.getMessage(), ex.getClass().getName()));
      return;
    }
    this.status = code;
    try {
      if (code == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
        this.req.setAttribute("javax.servlet.error.exception", ex);
      } else {
        this.req.setAttribute("com.obvavik.error.exception", ex);
      }
      this.res.sendError(code, ex.getMessage());
    } catch (IOException io) {
      swallow(io);
    }
  }

  /**
   * Indicate whether the status code is an error status code.
   *
   * @return <code>true</code> if the status code is an error status code;
   *         <code>false</code> otherwise.
   */
  public final boolean hasError() {
    final int start_http_error_code = 400;
    return this.status >= start_http_error_code;
  }

  /**
   * Return the status of the HTTP request.
   *
   * @return The status of the HTTP request.
   */
  public final int getStatus() {
    return this.status;
  }

  private static String toMissingMessage(String name, @Nullable String value) {
    return "Parameter '"+name+"' is required; but value was "+(value != null ? "\"\" (empty string)" : "null");
  }

  protected static void swallow(IOException ex) {
    LOGGER.error("Swallowed IO exception while trying to send error", ex);
  }

  protected static void alreadyCommitted(int code, String message) {
    LOGGER.warn("Unable to send error {}:{} as response is already committed", code, message);
  }

}
