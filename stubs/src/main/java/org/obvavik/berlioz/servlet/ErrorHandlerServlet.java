/*
 * Stand-in for the maker's web framework (org.obvavik.berlioz): only the members this program
 * calls, written from its callers.
 */
package org.obvavik.berlioz.servlet;

import javax.servlet.http.HttpServlet;

/**
 * The framework's error handler. This program renders its error pages through its own services,
 * so the class only serves as the logger category for the errors they report.
 */
public final class ErrorHandlerServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

}
