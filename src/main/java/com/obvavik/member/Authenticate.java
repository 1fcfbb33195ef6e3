/*
 * Signs members in and out, answering with a small XML document or a redirect. GET and POST both
 * route `signout=true` to `signout`; any other GET is refused with 405, and any other POST goes to
 * `signin`. `signin` checks the password, records the last login in a transaction, opens the
 * session, then redirects or writes XML through `write`. Both paths close the database taken from
 * the request in a `finally` block.
 */
package com.obvavik.member;

import com.obvavik.base.logback.AccessEvent;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.security.LockedAccountException;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.WebRequest;
import com.obvavik.base.web.WebUtilities;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Member;

import java.io.IOException;
import java.io.Writer;
import java.util.Date;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Signs members in and out.
 *
 * <ul>
 *   <li>POST with <code>username</code> (or an email) and <code>password</code>: signs the member
 *   in if the password matches; then redirects to <code>location</code> when it is a path of this
 *   site, otherwise answers <code>&lt;authenticate status="ok"&gt;</code> with the member. A wrong
 *   username or password is answered with 401, a locked account with 403.</li>
 *   <li>GET or POST with <code>signout=true</code>: signs the member out.</li>
 * </ul>
 */
public final class Authenticate extends HttpServlet {

  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
    if ("true".equals(req.getParameter("signout"))) {
      signout(req, res);
    } else {
      res.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "Sign in with POST");
    }
  }

  @Override
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
    if ("true".equals(req.getParameter("signout"))) {
      signout(req, res);
    } else {
      signin(req, res);
    }
  }

  private static void signin(HttpServletRequest req, HttpServletResponse res) throws IOException {
    long start = System.currentTimeMillis();
    WebRequest wr = new WebRequest(req, res);
    wr.ensureUtf8Request();
    String username = wr.getParameter("username", true);
    String password = wr.getParameter("password", true);
    if (username == null || password == null) return;
    Database db = wr.getDatabase();
    if (db == null) return;
    try {
      Member member = null;
      try {
        // The remote IP goes with the credentials to the check; if the password does not match,
        // `member` stays null and the request ends with 401 below.
        if (SecurityUtils.checkPassword(db, new String[] {username, password}, SecurityUtils.getRemoteIP(req))) {
          member = MemberRule.getMember(db, username);
        }
      } catch (LockedAccountException ex) {
        // A locked account gets 403 with the exception's message, and the member is never looked
        // up.
        write(res, HttpServletResponse.SC_FORBIDDEN, "locked", ex.getMessage(), null);
        return;
      }
      if (member == null) {
        write(res, HttpServletResponse.SC_UNAUTHORIZED, "failed", "Invalid username or password", null);
        return;
      }
      // The last login is committed before `SecurityUtils.login` opens the session, so a failed
      // commit (`DatabaseException`) goes to `sendError` and the member is not signed in.
      Transaction tr = new Transaction(db);
      tr.begin();
      member.setLastLogin(new Date());
      tr.commit("authenticate");
      SecurityUtils.login(req, member);
      String location = req.getParameter("location");
      if (location != null && location.startsWith("/") && !location.startsWith("//")) {
        wr.sendRedirect(location);
      } else {
        write(res, HttpServletResponse.SC_OK, "ok", null, member);
      }
    } catch (DatabaseException ex) {
      wr.sendError(ex);
    } finally {
      // Runs for every outcome after the parameters and database are obtained, so the access log
      // gets whatever status the branch taken set, timed from `start`.
      db.close();
      WebUtilities.logAccess(req, res.getStatus(), "authenticate", start, AccessEvent.Permission.PUBLIC);
    }
  }

  private static void signout(HttpServletRequest req, HttpServletResponse res) throws IOException {
    WebRequest wr = new WebRequest(req, res);
    Database db = wr.getDatabase();
    if (db == null) return;
    try {
      SecurityUtils.logout(db, req, res);
    } finally {
      db.close();
    }
    // Written only after the database is closed; if `logout` throws, nothing is written here.
    write(res, HttpServletResponse.SC_OK, "signed-out", null, null);
  }

  private static void write(HttpServletResponse res, int status, String result, @Nullable String message,
      @Nullable Member member) throws IOException {
    // Status and content type must be set before `getWriter` is called; the message becomes a
    // child element and the member an element with its id and username.
    res.setStatus(status);
    res.setContentType("application/xml;charset=utf-8");
    Writer out = res.getWriter();
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("authenticate", true);
    xml.attribute("status", result);
    if (message != null) xml.element("message", message);
    if (member != null) {
      xml.openElement("member", false);
      xml.attribute("id", String.valueOf(member.getId()));
      xml.attribute("username", member.getUsername());
      xml.closeElement();
    }
    xml.closeElement();
    xml.flush();
  }

}
