/*
 * Wraps an HTTP request so that an included servlet sees only the parameters added through
 * addParameter and none of the original request's parameters. Single values, the map, the names,
 * all values and the query string are all answered from one ParameterMap. Headers pass through
 * from the wrapped request, except Accept-Encoding, which reads as absent.
 */
package com.obvavik.layout.ui;

import com.obvavik.layout.util.ParameterMap;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.jspecify.annotations.Nullable;

public final class ServletAdaptorRequest extends HttpServletRequestWrapper {

  private final ParameterMap parameters = new ParameterMap();

  public ServletAdaptorRequest(HttpServletRequest req) {
    super(req);
  }

  /**
   * This overrides the wrapper method even without the annotation, because the signature matches.
   */
  public @Nullable String getParameter(String name) {
    return this.parameters.getValue(name);
  }

  @Override
  public Map<String, String[]> getParameterMap() {
    return this.parameters.getImmutableSelf();
  }

  @Override
  public Enumeration<String> getParameterNames() {
    return this.parameters.getNames();
  }

  @Override
  public String @Nullable [] getParameterValues(String name) {
    return this.parameters.getValues(name);
  }

  @Override
  public String getQueryString() {
    return this.parameters.asQueryString();
  }

  /**
   * Does not pass through the Accept-Encoding header.
   */
  @Override
  public @Nullable String getHeader(String name) {
    if ("Accept-Encoding".equalsIgnoreCase(name))
      return null;
    return super.getHeader(name);
  }

  public void addParameter(String name, String value) {
    this.parameters.addParameter(name, value);
  }
}
