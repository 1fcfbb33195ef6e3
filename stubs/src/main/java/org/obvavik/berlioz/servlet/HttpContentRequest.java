/*
 * Stand-in for the maker's web framework (org.obvavik.berlioz): only the members this program
 * calls, written from its callers.
 */
package org.obvavik.berlioz.servlet;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.content.ContentStatus;

/**
 * The content request of one generator for an HTTP request. Its parameters are the HTTP
 * parameters, overridden by the URI variables, overridden by the generator's own parameters.
 */
public final class HttpContentRequest implements ContentRequest {

  private final HttpServletRequest req;

  private final HttpServletResponse res;

  private final Map<String, String> parameters = new LinkedHashMap<>();

  private ContentStatus status = ContentStatus.OK;

  HttpContentRequest(HttpServletRequest req, HttpServletResponse res, Map<String, String> variables,
      Map<String, String> generatorParameters) {
    this.req = req;
    this.res = res;
    for (Enumeration<String> names = req.getParameterNames(); names.hasMoreElements();) {
      String name = names.nextElement();
      this.parameters.put(name, req.getParameter(name));
    }
    this.parameters.putAll(variables);
    this.parameters.putAll(generatorParameters);
  }

  public HttpServletRequest getHttpRequest() {
    return this.req;
  }

  public HttpServletResponse getHttpResponse() {
    return this.res;
  }

  @Override
  public @Nullable String getParameter(String name) {
    return this.parameters.get(name);
  }

  @Override
  public String getParameter(String name, String fallback) {
    String value = this.parameters.get(name);
    return value == null || value.isEmpty() ? fallback : value;
  }

  @Override
  public Enumeration<String> getParameterNames() {
    return Collections.enumeration(this.parameters.keySet());
  }

  @Override
  public @Nullable Object getAttribute(String name) {
    return this.req.getAttribute(name);
  }

  public void setAttribute(String name, Object value) {
    this.req.setAttribute(name, value);
  }

  @Override
  public void setStatus(ContentStatus status) {
    this.status = status;
  }

  ContentStatus getStatus() {
    return this.status;
  }

  @Override
  public @Nullable HttpSession getSession() {
    return this.req.getSession(false);
  }

}
