package com.obvavik.layout.servlet;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.logback.AccessLogger;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.security.CSRF;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.OpenDatabaseException;
import com.obvavik.db.StartTransactionException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jspecify.annotations.Nullable;
import org.obvavik.berlioz.http.HttpMethod;
import org.obvavik.berlioz.servlet.BerliozServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The main servlet out of which most services gets called.
 *
 * <p>The servlet prepares a context on which the services are run.
 *
 */
public final class LayoutServlet extends HttpServlet {

  /**
   * To log error messages.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(LayoutServlet.class);

  /**
   * Attribute key to retrieve the servlet context.
   */
  public static final String SERVLET_CONTEXT_ATTRIBUTE = "com.obvavik.layout.ServletContext";

  /**
   * Path to the license page, still served when a product key is required.
   */
  private static final String LICENSE_PATH = GlobalSettings.getSitePrefix() + "/ui/admin/license.html";

  /**
   * Path to the sign in page, still served when a login is required.
   */
  private static final String SIGNIN_PATH = GlobalSettings.getSitePrefix() + "/ui/signin.html";

  /**
   * The path to the setup page.
   */
  private static final String SETUP_PATH = GlobalSettings.getSitePrefix() + "/ui/setup.html";


  /**
   * The Berlioz servlet that requests are passed on to.
   */
  private final BerliozServlet berlioz = new BerliozServlet();

  @Override
  public void init(ServletConfig servletConfig) throws ServletException {
    this.berlioz.init(servletConfig);
  }

  @Override
  public void destroy() {
    this.berlioz.destroy();
  }

  @Override
  protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    // Methods unknown to Berlioz go straight to the Berlioz servlet
    try {
      // valueOf throws IllegalArgumentException for any method name HttpMethod has no constant
      // for, and Berlioz then handles it unchanged. The catch also covers any
      // IllegalArgumentException escaping handleUIService.
      HttpMethod method = HttpMethod.valueOf(req.getMethod());
      if (method == HttpMethod.OPTIONS) {
        // OPTIONS skips the setup, license, context and CSRF checks.
        doOptions(req, res);
      } else {
        handleUIService(req, res);
      }
    } catch (IllegalArgumentException ex) {
      this.berlioz.service(req, res);
    }
  }

  @Override
  public void doHead(HttpServletRequest req, HttpServletResponse res) {
    handleUIService(req, res);
  }

  @Override
  public void doGet(HttpServletRequest req, HttpServletResponse res) {
    handleUIService(req, res);
  }

  @Override
  public void doPost(HttpServletRequest req, HttpServletResponse res) {
    handleUIService(req, res);
  }

  @Override
  public void doPut(HttpServletRequest req, HttpServletResponse res) {
    handleUIService(req, res);
  }

  @Override
  public void doDelete(HttpServletRequest req, HttpServletResponse res) {
    handleUIService(req, res);
  }

  @Override
  public void doOptions(HttpServletRequest req, HttpServletResponse res) {
    this.berlioz.doOptions(req, res);
  }

  /**
   * Handles the request for UI services.
   *
   * <ul>
   *   <li>Checks that setup is okay and that database is working</li>
   *   <li>Check the product key, regardless of the service</li>
   *   <li>Load the LayoutContext and store it as an attribute</li>
   *   <li>Check the user has the rights to access a particular group/folder</li>
   *   <li>Check the user has the rights to access a particular URI</li>
   * </ul>
   *
   * @param req      The HTTP servlet request.
   * @param res      The HTTP servlet response.
   */
  private void handleUIService(HttpServletRequest req, HttpServletResponse res) {
    WebRequest wr = new WebRequest(req, res);
    // This is set before the onboarding check, so it is present on every path through this method.
    req.setAttribute(SERVLET_CONTEXT_ATTRIBUTE, req.getServletContext());

    // onboarding error pages
    if (isSetupOrDBError(req)) {
      // Setup pages and 502/503 error pages bypass the database, license and CSRF checks, because
      // the database may not be usable.
      try {
        // Use Berlioz (to generate the setup page or a simple error page)
        this.berlioz.service(req, res);
      } catch (Exception ex) {
        wr.sendError(ex);
        return;
      }
      return;
    }

    // The developer license can only be used on localhost or local domains.
    if (checkDeveloperLicense(req, wr)) return;

    // Make sure the session cookie is sent securely
    HttpSession session = req.getSession(false);
    // The cookie is only sent when a valid session id arrived in the URL. Max age -1 limits the
    // cookie to the browser session, and path "/" covers the whole site.
    if (req.isRequestedSessionIdFromURL() && req.isRequestedSessionIdValid() && session != null) {
      Cookie sc = new Cookie("JSESSIONID", session.getId());
      sc.setHttpOnly(true);
      sc.setSecure(true);
      sc.setPath("/");
      sc.setMaxAge(-1);
      res.addCookie(sc);
    }

    handleUIWithDatabase(req, res, wr);
  }

  /**
   * Handles the UI request once we know the database is available.
   *
   * @param req      The HTTP servlet request.
   * @param res      The HTTP servlet response.
   * @param wr       The Web request to send errors.
   */
  private void handleUIWithDatabase(HttpServletRequest req, HttpServletResponse res, WebRequest wr) {
    // This is the start time for the duration in the access log.
    long start = System.currentTimeMillis();
    LayoutContext context = null;

    // When getDatabase returns null, it has already sent the error or redirect.
    Database db = getDatabase(wr);
    // Failed to open the database
    if (db == null) return;
    // The transaction is created outside the try so the catch blocks can abort it.
    Transaction tr = new Transaction(db);

    // Now initialise the context
    try {
      // Begin the transaction on this db
      tr.begin();

      // Now load the context
      context = new LayoutContext(db, tr);
      // This status decides every branch below. The context is only stored for services when the
      // request is acceptable.
      LayoutContextStatus status = context.load(req, res);

      // Only services that are marked as acceptable are run
      if (isAcceptable(req, status)) {
        // Service storage
        req.setAttribute(LayoutContext.CONTEXT_ATTRIBUTE, context);

        // Make sure the anti-CSRF tokens are there
        if (!CSRF.validateAntiCSRFToken(req)) {
          // 419 is not a standard HTTP status. This response is still logged and the transaction
          // still committed.
          res.sendError(419, "Missing correct CSRF token");
        } else {
          // Now use Berlioz (to generate the correct page or error page)
          this.berlioz.service(req, res);
        }

      } else if (status == LayoutContextStatus.REDIRECT) {
        // The redirect target comes from a request attribute, not from the status.
        String path = (String)req.getAttribute(LayoutContext.REDIRECT_PATH_ATTRIBUTE);
        wr.sendRedirect(path);

      } else if (status == LayoutContextStatus.UNAUTHORIZED) {
        // JSON and XML requests get an error instead of a redirect
        if (req.getRequestURI().endsWith(".json") || req.getRequestURI().endsWith(".xml")) {
          wr.sendError(401, status.getMessage());
        } else {
          // Redirect to sign in page and ask to go back to original page
          String location = GlobalSettings.getSitePrefix()+"/ui/signin.html?location="+URLEncoder.encode(req.getRequestURI()+(req.getQueryString() != null ? "?"+req.getQueryString() : ""), StandardCharsets.UTF_8);
          // The original URI and query are encoded as one parameter. For example,
          // "/ps/ui/x.html?a=1" becomes location=%2Fps%2Fui%2Fx.html%3Fa%3D1.
          wr.sendRedirect(location);
        }
      } else {
        // Send error
        wr.sendError(status.getHttpCode(), status.getMessage());
      }
      // Log the service
      log(req, res.getStatus(), context, start);
      // Commit the transaction
      tr.commit(context.getServiceId());

    } catch (StartTransactionException ex) {
      // End up here if we fail to start the transaction
      log(req, 502, context, start);
      // Unlike the branches below, this one does not abort the transaction, since begin failed.
      LOGGER.error("Unexpected transaction error", ex);
      // Send an error
      wr.sendError(502, ex.getMessage());
    } catch (DatabaseException ex) {
      // End up here on any other database error
      log(req, 502, context, start);
      // The commit is inside the try, so a database failure during commit also ends up aborted
      // here.
      tr.abort();
      LOGGER.error("Unexpected database error", ex);
      // Send an error
      wr.sendError(502, ex.getMessage());
    } catch (Exception ex) {
      // Catch all exception
      log(req, 500, context, start);
      // The context may still be null here if LayoutContext failed to build; log then records
      // "unknown".
      tr.abort();
      wr.sendError(ex);
    } finally {
      // Always release the database connection
      db.close();
    }
  }

  /**
   * An acceptable combination of status and path will run the corresponding service.
   *
   * @param req    The servlet request
   * @param status The layout context status
   *
   * @return <code>true</code> if the combination status/path is acceptable;
   *         <code>false</code> otherwise.
   */
  private boolean isAcceptable(HttpServletRequest req, LayoutContextStatus status) {
    // && binds tighter than ||, so this reads: OK, or PAYMENT_REQUIRED on the license page, or
    // UNAUTHORIZED on the sign-in page. Both paths include the site prefix and must match the
    // request URI exactly, without its query string.
    return status.isOK() ||
            status == LayoutContextStatus.PAYMENT_REQUIRED && LICENSE_PATH.equals(req.getRequestURI()) ||
            status == LayoutContextStatus.UNAUTHORIZED && SIGNIN_PATH.equals(req.getRequestURI());
  }

  /**
   * Opens a database connection, and returns null if it failed (sending a web error to the request).
   *
   * @param wr       Access to the request/response
   * @return A database connection or null if it failed.
   */
  private @Nullable Database getDatabase(WebRequest wr) {
    try {
      return Database.open();
    } catch (OpenDatabaseException ex) {
      // Still initializing
      if ("Initializing ObvaVik".equals(ex.getMessage())) {
        // This matches the exact message text; any other wording falls through to the redirect or
        // the 502 below.
        wr.sendError(503, ex.getMessage());
        return null;
      } else if (Strings.isEmpty(DatabaseSettings.get("DBURL"))) {
        // Send to setup page
        wr.sendRedirect(SETUP_PATH);
      } else {
        // A DBURL is configured here, so the failure is reported as an upstream error rather than
        // sent to setup.
        wr.sendError(502, "Unable to open database connection: " + ex.getMessage());
      }
      return null;
    }
  }

  /**
   * Checks that the developer license is being used correctly (on localhost only).
   *
   * @param req  the request
   * @param wr   To send errors
   *
   * @return <code>true</code> if license not correct; <code>false</code> otherwise.
   */
  private boolean checkDeveloperLicense(HttpServletRequest req, WebRequest wr) {
    // Error pages are exempt, so rendering the error sent below never triggers this check again.
    if ("dev".equals(GlobalSettings.getString("productKey", "")) && !req.getServletPath().startsWith("/ui/error.")) {
      // isLocalhost is true when the host is neither "localhost" nor ends in ".localhost". So
      // "a.localhost" passes and "example.com" gets a 402.
      if (isLocalhost(req.getServerName())) {
        wr.sendError(402, "The developer license can only be used on localhost or *.localhost domains.");
        return true;
      }
      // This applies the same rule to the configured website address, independent of the request
      // host.
      if (isLocalhost(GlobalSettings.getWebsiteAddress())) {
        wr.sendError(402, "The developer license must have webSiteAddress=localhost or [x.]localhost in global.properties.");
        return true;
      }
    }
    return false;
  }

  /**
   * Logs the service.
   *
   * @param req     The servlet request
   * @param status  The HTTP status
   * @param context The layout context
   * @param start   The start time for service
   */
  private static void log(HttpServletRequest req, int status, @Nullable LayoutContext context, long start) {
    String username = SecurityUtils.getUsername(req);
    // Without a context, the service is logged as "unknown".
    String serviceId = context != null? context.getServiceId() : "unknown";

    // Don't log sign in/out attempts that don't result in any action
    if ("signout".equals(serviceId) || ("signin".equals(serviceId) && username == null))
      return;

    AccessEvent access = AccessEvent.newInstance(req, username);
    access.setComponent("ui", serviceId);
    if (context != null) {
      access.setGroup(context.getGroup());
      URI uri = context.getURI();
      if (uri != null) {
        access.setDocDetails(uri);
      }
    }
    access.setTime(System.currentTimeMillis() - start);
    access.setStatus(status);
    // Without a context, the access is logged as public.
    AccessEvent.Permission perm = context != null ? PermissionManager.getAccessPermission(context.getPermissionCheck()) : AccessEvent.Permission.PUBLIC;
    access.setPermission(perm);
    // finally log.
    AccessLogger.track(access);
  }

  /**
   * Return <code>true</code> if the specify host is not localhost.
   *
   * @param host The host to check.
   * @return <code>true</code> if not localhost; <code>false</code> otherwise.
   */
  private static boolean isLocalhost(String host) {
    // This is a case-sensitive match, so "LOCALHOST" counts as not localhost.
    return !"localhost".equals(host) && !host.endsWith(".localhost");
  }

  /**
   * Returns true the current service has to do with On-boarding.
   *
   * @param req The servlet requests.
   *
   * @return <code>true</code> if for on boarding
   */
  private static boolean isSetupOrDBError(HttpServletRequest req) {
    // Pages to Onboard the database
    if (req.getServletPath().startsWith("/ui/setup.")) return true;
    if (req.getServletPath().startsWith("/ui/error.")) {
      // The container sets this on error dispatches. Only 502 and 503, the database errors this
      // class sends, count as onboarding.
      Integer status = (Integer)req.getAttribute("javax.servlet.error.status_code");
      return status != null && (status == 502 || status == 503);
    }
    return false;
  }

}
