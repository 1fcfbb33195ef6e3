package com.obvavik.layout.servlet;

import com.obvavik.base.logback.SecurityLog;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Redirect incoming requests to some other servlet depending on the pattern:
 * <ul>
 *   <li>UI files: /ui. Leave the request untouched.</li>
 *   <li>Dispatch member data requests to the member data servlet.</li>
 *   <li>Dispatch DB monitor, setup and authenticate API requests to their servlets.</li>
 *   <li>Dispatch other service and API requests to the service servlet.</li>
 *   <li>Forward the root and index pages to the home page.</li>
 *   <li>Dispatch publish session and static resources to their servlets.</li>
 *   <li>Forward POST unsubscribe requests to the group unsubscribe API.</li>
 *   <li>Everything else goes to the default servlet.</li>
 * </ul>
 */
public final class LayoutFilter implements Filter {

  @Override
  public void init(FilterConfig filterConfig) {
  }

  @Override
  public void destroy() {
  }

  @Override
  public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
    // These casts need an HTTP container, since a plain ServletRequest would throw a
    // ClassCastException.
    HttpServletRequest req = (HttpServletRequest)request;
    HttpServletResponse res = (HttpServletResponse)response;
    doHttpFilter(req, res, chain);
  }

  private void doHttpFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) throws IOException, ServletException {
    // The request and user of this request for the security log
    SecurityLog.setup(req);
    // The request URI must start with the site prefix, because only its length is cut off. With
    // prefix "/ps" and URI "/ps/api/x", the path is "/api/x".
    String path = req.getRequestURI().substring(GlobalSettings.getSitePrefix().length());
    ServletContext context = req.getServletContext();
    // UI files: /ui
    if (path.startsWith("/ui")) {
      // This is a prefix match with no trailing slash, so a path like "/uikit" also passes down
      // the chain untouched.
      chain.doFilter(req, res);
    } else if (path.startsWith("/servlet/members/") || path.startsWith("/api/member-data/")) {
      context.getNamedDispatcher("com.obvavik.member.MemberDataServlet").forward(req, res);
    } else if (path.startsWith("/api/dbmonitor")) {
      context.getNamedDispatcher("com.obvavik.DBMonitor").forward(req, res);
    } else if (path.startsWith("/api/setup")) {
      context.getNamedDispatcher("com.obvavik.Setup").forward(req, res);
    } else if (path.startsWith("/api/authenticate")) {
      context.getNamedDispatcher("com.obvavik.member.Authenticate").forward(req, res);
    } else if (path.startsWith("/service/") || path.startsWith("/api/")) {
      // This branch must stay after the member data, DB monitor, setup and authenticate branches,
      // because "/api/" also matches their paths.
      context.getNamedDispatcher("com.obvavik.service.ServiceServlet").forward(req, res);
    } else if ("/".equals(path) || "/index.html".equals(path)) {
      context.getRequestDispatcher("/ui/home.html").forward(req, res);
    } else if (path.startsWith("/publish/session/")) {
      context.getNamedDispatcher("com.obvavik.developer.ResourceServlet").forward(req, res);
    } else if (path.startsWith("/weborganic/")) {
      // Static resources
      context.getNamedDispatcher("com.obvavik.resource.StaticServlet").forward(req, res);
    } else if (path.startsWith("/email/unsubscribe")) {
      // Only POST is forwarded; other methods go down the chain unchanged.
      if ("POST".equalsIgnoreCase(req.getMethod())) {
        String group = req.getParameter("group");
        // The group is inserted into the forward path, so a missing group or a value that could
        // leave its segment gets a 400 instead.
        if (group == null || !isSinglePathSegment(group)) {
          res.sendError(HttpServletResponse.SC_BAD_REQUEST);
        } else {
          context.getRequestDispatcher("/api/groups/" + group + "/unsubscribe.json").forward(req, res);
        }
      } else {
        chain.doFilter(req, res);
      }
    } else {
      context.getNamedDispatcher("com.obvavik.Default").forward(req, res);
    }
  }

  /**
   * Indicates whether the value can be used as a single segment of a path.
   *
   * @param value The value to check.
   * @return <code>true</code> if it stays within one path segment; <code>false</code> otherwise.
   */
  private static boolean isSinglePathSegment(String value) {
    // Empty, "." and ".." are rejected. They would produce "/api/groups//unsubscribe.json" or move
    // up a level once the path is normalised.
    if (value.isEmpty() || ".".equals(value) || "..".equals(value)) return false;
    for (int i = 0; i < value.length(); i++) {
      // This rejects separators, query, fragment and path parameter starts. It also rejects "%",
      // so an encoded separator such as "%2F" cannot get through.
      if ("/\\?#;%".indexOf(value.charAt(i)) >= 0) return false;
    }
    return true;
  }

}
