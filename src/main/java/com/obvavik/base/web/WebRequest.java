package com.obvavik.base.web;

import com.obvavik.common.http.HttpWebRequest;
import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.util.Strings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.OpenDatabaseException;

import java.io.UnsupportedEncodingException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;

/**
 * A request and its response, for the servlets of the program.
 */
public class WebRequest extends HttpWebRequest {

  public WebRequest(HttpServletRequest req, HttpServletResponse res) {
    super(req, res);
  }

  /**
   * Makes sure the parameters are read as UTF-8 when the request does not say otherwise.
   */
  public void ensureUtf8Request() {
    if (this.req.getCharacterEncoding() == null) {
      try {
        this.req.setCharacterEncoding("UTF-8");
      } catch (UnsupportedEncodingException ex) {
        throw new IllegalStateException(ex);
      }
    }
  }

  /**
   * Opens a database connection, or sends the error: 503 while the program starts, 502 if the
   * database cannot be reached, and a redirect to the setup page when no database is configured.
   *
   * @return the database connection, or <code>null</code> once the error was sent.
   */
  public @Nullable Database getDatabase() {
    try {
      return Database.open();
    } catch (OpenDatabaseException ex) {
      if ("Initializing ObvaVik".equals(ex.getMessage())) {
        sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, ex.getMessage());
      } else if (Strings.isEmpty(DatabaseSettings.get("DBURL"))) {
        sendRedirect(this.req.getContextPath() + "/ui/setup.html");
      } else {
        sendError(HttpServletResponse.SC_BAD_GATEWAY, "Unable to open database connection: " + ex.getMessage());
      }
      return null;
    }
  }

  /**
   * Sends the error for an exception: 502 for a database error, otherwise 500.
   */
  public void sendError(Exception ex) {
    sendError(ex instanceof DatabaseException ? HttpServletResponse.SC_BAD_GATEWAY
        : HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex);
  }

}
