/*
 * Stand-in for the maker's web framework (org.obvavik.berlioz): only the members this program
 * calls, written from its callers.
 */
package org.obvavik.berlioz.content;

import java.util.Enumeration;

import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;

/**
 * The request as a content generator sees it: the HTTP parameters, the variables of the URI
 * pattern and the parameters given to the generator in the services configuration.
 */
public interface ContentRequest {

  @Nullable String getParameter(String name);

  /**
   * @return the value of the parameter, or the fallback when it is missing or empty.
   */
  String getParameter(String name, String fallback);

  Enumeration<String> getParameterNames();

  @Nullable Object getAttribute(String name);

  /**
   * Sets the status of this generator's content, which becomes the status of the response.
   */
  void setStatus(ContentStatus status);

  /**
   * @return the current session, never creating one.
   */
  @Nullable HttpSession getSession();

}
