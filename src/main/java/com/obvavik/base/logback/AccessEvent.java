package com.obvavik.base.logback;

import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.util.RuleUtils;
import com.obvavik.common.util.ISO8601;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.DispatcherType;
import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

/**
 * One entry of the access log: a request, what served it, its status and duration.
 *
 * <p>It is written as one XML element:
 * <pre>{@code <access datetime="..." method="GET" path="/ps/ui/home.html" status="200" time="12"
 *   component="ui" service="home" permission="public" user="jdoe" group="acme-team" groupid="7"
 *   uriid="42" title="Doc" ip="127.0.0.1" ticket="..."/>}</pre>
 */
public final class AccessEvent implements XLoggable {

  /**
   * The permission the request needed.
   */
  public enum Permission {
    /** Anyone. */
    PUBLIC,
    /** A signed-in member. */
    AUTHENTICATED,
    /** A member who may view the group or document. */
    VIEW,
    /** A member who may edit the group or document. */
    EDIT,
    /** An administrator. */
    ADMIN
  }

  private final String datetime = ISO8601.now();

  private final String method;

  private final String path;

  private final String ip;

  private final @Nullable String user;

  private final @Nullable String ticket;

  private final boolean errorDispatch;

  private String component = "";

  private String serviceId = "";

  private @Nullable Long groupId = null;

  private @Nullable String groupName = null;

  private @Nullable Long uriId = null;

  private @Nullable String title = null;

  private long time = 0;

  private int status = 200;

  private Permission permission = Permission.PUBLIC;

  private AccessEvent(HttpServletRequest req, @Nullable String user) {
    this.method = req.getMethod();
    this.path = RuleUtils.removePasswordJsessionid(req.getRequestURI());
    this.ip = SecurityUtils.getRemoteIP(req);
    this.user = user;
    this.ticket = req.getHeader("X-Ticket");
    this.errorDispatch = req.getDispatcherType() == DispatcherType.ERROR;
  }

  /**
   * @param req  the request served
   * @param user the username of the member who made it, if any
   *
   * @return a new access event for the request.
   */
  public static AccessEvent newInstance(HttpServletRequest req, @Nullable String user) {
    return new AccessEvent(req, user);
  }

  /**
   * @param type      the kind of component that served the request, e.g. "ui" or "service"
   * @param serviceId the id of the service
   */
  public void setComponent(String type, String serviceId) {
    this.component = type;
    this.serviceId = serviceId;
  }

  public void setGroup(@Nullable Group group) {
    setGroup(group != null ? group.getId() : null, group != null ? group.getName() : null);
  }

  public void setGroup(@Nullable Long groupId, @Nullable String groupName) {
    this.groupId = groupId;
    this.groupName = groupName;
  }

  /**
   * Records the document or folder the request was about.
   */
  public void setDocDetails(@Nullable URI uri) {
    this.uriId = uri != null ? uri.getId() : null;
    this.title = uri != null ? uri.getDisplayTitle() : null;
  }

  /**
   * @param time the time taken to serve the request in milliseconds
   */
  public void setTime(long time) {
    this.time = time;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public int getStatus() {
    return this.status;
  }

  public void setPermission(Permission permission) {
    this.permission = permission;
  }

  /**
   * @return <code>true</code> if the request was the error page of another request.
   */
  public boolean isErrorDispatch() {
    return this.errorDispatch;
  }

  @Override
  public void toXMLLog(Appendable out) throws IOException {
    out.append("<access");
    attribute(out, "datetime", this.datetime);
    attribute(out, "method", this.method);
    attribute(out, "path", this.path);
    attribute(out, "status", Integer.toString(this.status));
    attribute(out, "time", Long.toString(this.time));
    attribute(out, "component", this.component);
    attribute(out, "service", this.serviceId);
    attribute(out, "permission", this.permission.name().toLowerCase(Locale.ROOT));
    attribute(out, "user", this.user);
    attribute(out, "group", this.groupName);
    attribute(out, "groupid", this.groupId != null ? this.groupId.toString() : null);
    attribute(out, "uriid", this.uriId != null ? this.uriId.toString() : null);
    attribute(out, "title", this.title);
    attribute(out, "ip", this.ip);
    attribute(out, "ticket", this.ticket);
    out.append("/>");
  }

  @Override
  public @Nullable String getTicket() {
    return this.ticket;
  }

  @Override
  public @Nullable Long getGroupID() {
    return this.groupId;
  }

  @Override
  public @Nullable String getGroup() {
    return this.groupName;
  }

  @Override
  public @Nullable String getUser() {
    return this.user;
  }

  @Override
  public @Nullable String getTitle() {
    return this.title;
  }

  @Override
  public XLoggable.@Nullable TYPE getType() {
    return null;
  }

  @Override
  public String toString() {
    StringBuilder s = new StringBuilder();
    try {
      toXMLLog(s);
    } catch (IOException ex) {
      // a StringBuilder does not throw
    }
    return s.toString();
  }

  private static void attribute(Appendable out, String name, @Nullable String value) throws IOException {
    if (value == null) return;
    out.append(' ').append(name).append("=\"");
    for (int i = 0; i < value.length(); i++) {
      char c = value.charAt(i);
      switch (c) {
        case '&' -> out.append("&amp;");
        case '<' -> out.append("&lt;");
        case '"' -> out.append("&quot;");
        default -> out.append(c < 0x20 ? ' ' : c);
      }
    }
    out.append('"');
  }

}
