/*
 * Redirects bare UI paths to their home or admin pages and passes every other request down the
 * filter chain unchanged.
 */
package com.obvavik.layout.servlet;

import com.obvavik.common.http.HttpRedirect;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;

/**
 * Servlet filter to display the Home page when accessing '/ui' or '/ui/g/:group' etc.
 */
public final class HomeFilter implements Filter {

  /**
   * Accepts /ui/g/ or /ui/p/ followed by a name of lowercase letters, digits and dashes, an
   * optional /admin and an optional trailing slash; for example, /ui/p/my-proj/admin/ becomes
   * /ui/p/my-proj/admin.html.
   */
  private static final Pattern GROUP_HOME_PATTERN = Pattern.compile("^/ui/([gp])/([a-z0-9\\-]+)(/admin)?/?$");

  @Override
  public void init(FilterConfig filterConfig) {
    // Do nothing
  }

  @Override
  public void destroy() {
    // Do nothing
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    HttpServletRequest req = (HttpServletRequest) request;
    HttpServletResponse res = (HttpServletResponse) response;
    // The casts assume the filter only sees HTTP requests.
    doHttpFilter(req, res, chain);
  }

  private void doHttpFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
    String location = redirect(req);
    if (location != null) {
      HttpRedirect.sendRedirect(req, res, location);
    } else {
      chain.doFilter(req, res);
    }
  }

  private static @Nullable String redirect(HttpServletRequest req) {
    String siteprefix = GlobalSettings.getSitePrefix();
    // Assumes the request URI starts with the site prefix.
    String path = req.getRequestURI().substring(siteprefix.length());

    // Redirect?
    if (path.indexOf('.') >= 0) {
      // Paths with a dot, such as home.html, are never redirected, so the .html redirect targets
      // do not trigger another redirect.
      return null;

    } else if (path.equals("/ui") || path.equals("/ui/")) {
      return siteprefix + "/ui/account/home.html";

    } else if (path.equals("/ui/admin") || path.equals("/ui/admin/")) {
      return siteprefix + "/ui/admin.html";

    } else {
      Matcher m = GROUP_HOME_PATTERN.matcher(path);
      if (m.find()) {
        String type = m.group(1);
        String name = m.group(2);
        // Group 3 is null when there is no /admin suffix, which selects home.html.
        String page = "/admin".equals(m.group(3)) ? "admin.html" : "home.html";
        return siteprefix + "/ui/" + type + "/" + name + "/" + page;
      } else
        return null;
    }

  }

}
