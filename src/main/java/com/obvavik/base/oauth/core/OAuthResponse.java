package com.obvavik.base.oauth.core;

import com.obvavik.base.serial.JSONOutputPrinter;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;

/**
 * An OAuth response: parameters sent either in the query of a redirect URI, or as a JSON body.
 */
public class OAuthResponse {

  /**
   * The HTTP status of a JSON response.
   */
  private final int status;

  /**
   * The parameters of the response.
   */
  protected Map<OAuthParameter, String> parameters = new EnumMap<>(OAuthParameter.class);

  /**
   * Where a query message is sent.
   */
  protected @Nullable String location;

  /**
   * @param status The HTTP status
   */
  public OAuthResponse(int status) {
    this.status = status;
  }

  /**
   * @param location The URI to redirect to for a query message
   * @return this response
   */
  public OAuthResponse location(String location) {
    this.location = location;
    return this;
  }

  /**
   * @param scope The scope granted
   * @return this response
   */
  public OAuthResponse setScope(String scope) {
    this.parameters.put(OAuthParameter.scope, scope);
    return this;
  }

  /**
   * Redirects to the location with the parameters added to its query.
   *
   * @param res The HTTP response
   * @throws IOException If thrown by the response
   */
  public void toQueryMessage(HttpServletResponse res) throws IOException {
    StringBuilder url = new StringBuilder(Objects.requireNonNull(this.location, "location"));
    char separator = url.indexOf("?") >= 0 ? '&' : '?';
    for (Map.Entry<OAuthParameter, String> p : this.parameters.entrySet()) {
      url.append(separator).append(p.getKey().name()).append('=').append(URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
      separator = '&';
    }
    res.sendRedirect(url.toString());
  }

  /**
   * Writes the parameters as a JSON object with the status of this response; the response is not
   * to be cached (RFC 6749, 5.1).
   *
   * @param res The HTTP response
   */
  public void toJSONMessage(HttpServletResponse res) {
    StringBuilder json = new StringBuilder("{");
    for (Map.Entry<OAuthParameter, String> p : this.parameters.entrySet()) {
      if (json.length() > 1) json.append(',');
      json.append('"').append(p.getKey().name()).append("\":");
      if (p.getKey() == OAuthParameter.expires_in) json.append(p.getValue());
      else json.append(JSONOutputPrinter.quote(p.getValue()));
    }
    json.append('}');
    res.setStatus(this.status);
    res.setContentType("application/json;charset=UTF-8");
    res.setHeader("Cache-Control", "no-store");
    res.setHeader("Pragma", "no-cache");
    try {
      PrintWriter out = res.getWriter();
      out.print(json);
      out.flush();
    } catch (IOException ex) {
      LoggerFactory.getLogger(OAuthResponse.class).warn("Unable to write OAuth response", ex);
    }
  }

}
