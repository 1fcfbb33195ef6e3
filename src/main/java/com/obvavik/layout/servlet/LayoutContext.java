package com.obvavik.layout.servlet;

import com.obvavik.ai.config.AIConfig;
import com.obvavik.ai.core.AIState;
import com.obvavik.base.organization.OrganizationManager;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.EditGroupCheck;
import com.obvavik.base.permission.NoCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.base.permission.ViewGroupCheck;
import com.obvavik.base.permission.ViewOrEditGroupCheck;
import com.obvavik.base.permission.ViewURICheck;
import com.obvavik.base.rule.GroupRule;
import com.obvavik.base.rule.HostRule;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.rule.URIRule;
import com.obvavik.base.security.SecurityUtils;
import com.obvavik.base.web.UserDetails;
import com.obvavik.base.web.UserDetailsManager;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.Transaction;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.Member;
import com.obvavik.db.model.URI;
import com.obvavik.layout.ServerMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jspecify.annotations.Nullable;
import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.content.MatchingService;
import org.obvavik.berlioz.content.ServiceLoader;
import org.obvavik.berlioz.furi.URIParameters;
import org.obvavik.berlioz.furi.URIResolveResult;
import org.slf4j.LoggerFactory;

/**
 * Gathers all information required to produce the layout for a specific request,
 * such as: group, member, and permissions.
 *
 */
public final class LayoutContext {

  /**
   * Context attribute name
   */
  public static final String CONTEXT_ATTRIBUTE = "com.obvavik.layout.servlet.LayoutContext";

  /**
   * Attribute name used when a redirect should occur
   */
  public static final String REDIRECT_PATH_ATTRIBUTE = "com.obvavik.layout.ui.REDIRECT_PATH";

  private final Database database;
  private final Transaction transaction;

  private @Nullable Group group = null;
  private @Nullable Member member = null;
  private @Nullable Member self = null;
  private @Nullable URI uri = null;
  private @Nullable String resolvedHost = null;
  private @Nullable Permissions permissions = null;
  private @Nullable Permissions groupPermissions = null;
  private PermissionCheck permissionCheck = new NoCheck();
  private @Nullable ServletContext servletContext = null;
  private String serviceId = "unknown";
  private boolean isAdministrator;
  private boolean isAdministrationEnabled;
  private final List<String> aiFeatures = new ArrayList<>(2);

  /**
   * Everything except the database and transaction is filled only by load.
   */
  LayoutContext(Database database, Transaction transaction) {
    this.database = database;
    this.transaction = transaction;
  }

  /**
   * Gather all information required to produce the UI.
   *
   * <p>The gathered elements include: the group, the permissions, etc.
   * This method will also perform any redirection required.
   *
   * @param req the servlet request.
   * @param res the servlet response
   *
   * @return the status of the method.
   *
   * @throws DatabaseException should any error occur.
   */
  LayoutContextStatus load(HttpServletRequest req, HttpServletResponse res) throws DatabaseException {
    // Resolve host
    this.resolvedHost = HostRule.resolveAlias(this.database, req.getServerName());
    this.servletContext = req.getServletContext();
    // Administration is only enabled on the website host
    this.isAdministrationEnabled = req.getServerName().equals(GlobalSettings.getWebsiteAddress());

    AIConfig config = AIConfig.getInstance();
    // Retrieval needs AI enabled and embeddings available; chat is added later for each group or
    // project.
    if (config.isEnabled() && AIState.getInstance().isEmbeddingAvailable())
      aiFeatures.add("retrieval");

    // Reload Berlioz services if required
    try {
      ServiceLoader.getInstance().loadIfRequired();
    } catch (BerliozException ex) {
      return LayoutContextStatus.BERLIOZ_ERROR;
    }

    // If required reload Berlioz
    if ("true".equals(req.getParameter("berlioz-reload"))) {
      // These permissions serve only the admin check below and are then discarded.
      Permissions reloadPermissions = new Permissions();
      // only reload if user has admin rights
      if (PermissionManager.check(req, this.database, reloadPermissions, new AdminSystemCheck())) {
        try {
          ServiceLoader loader = ServiceLoader.getInstance();
          // Clearing first forces a full reload even when loadIfRequired found nothing to reload.
          loader.clear();
          loader.load();
        } catch (BerliozException ex) {
          return LayoutContextStatus.BERLIOZ_ERROR;
        }
      }
    }

    // Extract the service ID
    String path = req.getRequestURI().substring(req.getContextPath().length()).replaceAll("(\\.html|\\.xml|\\.json)$", "");
    // This drops the context path and one trailing .html, .xml or .json. With context /ps,
    // /ps/ui/g/team/home.html becomes /ui/g/team/home.
    MatchingService service = ServiceLoader.getInstance().getDefaultRegistry().get(path, req.getMethod());

    // Maching not found, return 404
    if (service == null) {
      return LayoutContextStatus.NOT_FOUND;
    }
    this.serviceId = service.service().id();
    URIResolveResult result = service.result();
    // Variables absent from the matched pattern become empty strings, which the checks below treat
    // as not given.
    String groupIdentifier = Objects.toString(result.get("group"), "");
    String projectIdentifier = Objects.toString(result.get("project"), "");
    String memberIdentifier = Objects.toString(result.get("member"), "");
    String uriIdentifier = Objects.toString(result.get("uri"), "");

    // Save the group
    if (!groupIdentifier.isEmpty()) {
      Group g = GroupRule.getGroup(this.database, groupIdentifier);
      // Admin and public groups answer 404 as if they did not exist.
      if (g == null || GroupRule.isAdminGroup(g.getName()) || GroupRule.isPublicGroup(g.getName()))
        return LayoutContextStatus.NOT_FOUND;
      if (GroupRule.isProject(g)) {
        // Projects must use /p/ and plain groups /g/. The wrong prefix redirects with the rest of
        // the path unchanged.
        redirectToPath(req, path.replaceFirst("/g/", "/p/"));
        return LayoutContextStatus.REDIRECT;
      } else {
        // Chat applies to a group whose owner directory is a configured AI project.
        if (config.isEnabled() && config.getProjects().includes(g.getOwnerDirectory())) {
          this.aiFeatures.add("chat");
        }
        this.group = g;
      }
    }

    else if (!projectIdentifier.isEmpty()) {
      // This is only reached without a group variable, so a group identifier wins over a project
      // one.
      Group p  = GroupRule.getGroup(this.database, projectIdentifier);
      if (p == null || GroupRule.RESERVED_PROJECT_NAMES.contains(p.getName()))
        return LayoutContextStatus.NOT_FOUND;
      if (!GroupRule.isProject(p)) {
        redirectToPath(req, path.replaceFirst("/p/", "/g/"));
        return LayoutContextStatus.REDIRECT;
      } else {
        // For a project, the configured list is matched against its own name.
        if (config.isEnabled() && config.getProjects().includes(p.getName())) {
          this.aiFeatures.add("chat");
        }
        this.group = p;
      }
    }

    // Save the member
    if (!memberIdentifier.isEmpty()) {
      Member m = MemberRule.getMember(this.database, memberIdentifier);
      if (m == null)
        return LayoutContextStatus.NOT_FOUND;
      this.member = m;
    }

    // Save the URI
    if (!uriIdentifier.isEmpty()) {
      try {
        URI u = DatabaseQuery.getURIById(this.database, Long.parseLong(uriIdentifier));
        if (u == null)
          return LayoutContextStatus.NOT_FOUND;
        else
          this.uri = u;
      } catch (NumberFormatException ex) {
        // A non-numeric URI ID answers 404, like an unknown one.
        return LayoutContextStatus.NOT_FOUND;
      }
    }

    Permissions perms = new Permissions();
    // get permissions
    this.permissionCheck = getPermissionsCheck(path, this.group, this.uri);

    // check permissions
    LayoutContextStatus status = checkPermissions(perms, this.permissionCheck, this.database, req, res);
    // If we have permissions but are not allowed, it requires payment
    if (status == LayoutContextStatus.FORBIDDEN && perms.getMemberId() != null && !PermissionManager.checkAllowed()) {
      status = LayoutContextStatus.PAYMENT_REQUIRED;
    }

    // If we have a URI
    if (this.uri != null) {

      // Handle URI without group
      if (!"account-download".equals(serviceId)) {
        if (this.group == null) {
          // Check if user has access to see the resource
          Group redirectGroup = findAccessibleGroupForURI(perms, this.database, this.uri, req);
          if (redirectGroup != null) {
            // Only external folders use /f/ here; every other URI uses /d/.
            String d = this.uri.isFolder() && this.uri.isExternal() ? "f" : "d";
            redirectToPath(req, "/ui/g/" + redirectGroup.getName() + "/" + d + "/" + this.uri.getId());
            status = LayoutContextStatus.REDIRECT;
          } else {
            status = LayoutContextStatus.FORBIDDEN;
          }
        }

        // Redirect to correct group if needed for permissions
        else if (status == LayoutContextStatus.FORBIDDEN) {
          // When the URI is forbidden in the requested group but visible in another, the request
          // is redirected there under that group's name (as the group or project variable), copying
          // every other URI variable.
          boolean hasAccess = PermissionManager.check(req, this.database, perms, new ViewURICheck(this.uri));
          if (hasAccess) {
            Group allowedGroup = URIRule.getGroupForURI(this.database, this.uri.getId(), perms);
            if (allowedGroup != null && !allowedGroup.equals(this.group)) {
              URIParameters uriParameters = new URIParameters();
              for (String name : result.names()) {
                if ("group".equals(name) || "project".equals(name)) {
                  uriParameters.set(name, allowedGroup.getName());
                } else {
                  Object value = result.get(name);
                  // The names come from the same resolve result, so each one has a value.
                  assert value != null;
                  uriParameters.set(name, value.toString());
                }
              }
              redirectToPath(req, service.pattern().expand(uriParameters));
              status = LayoutContextStatus.REDIRECT;
            }
          }
        }
      }

      // Match the folder or document path to the type of URI
      if (req.getRequestURI().endsWith(".html")) {
        if (this.uri.isFolder() && path.contains("/d/")) {
          redirectToPath(req, path.replace("/d/", "/f/"));
          status = LayoutContextStatus.REDIRECT;
        } else if (!this.uri.isFolder() && path.contains("/f/")) {
          redirectToPath(req, path.replace("/f/", "/d/"));
          status = LayoutContextStatus.REDIRECT;
        }
      }

      // Check whether the user has access to the group when it is not the default group of the URI
      if (this.group != null && !URIRule.isDefaultGroup(this.uri, this.group)) {
        // check group permissions
        this.groupPermissions = new Permissions();
        // The returned status is ignored; this only fills groupPermissions for
        // getGroupPermissions.
        checkPermissions(this.groupPermissions, new ViewGroupCheck(this.group), this.database, req, res);
      }

    }

    this.permissions = perms;

    // Retrieve 'self' and session info from DB
    Long memberId = perms.getMemberId();
    if (memberId != null) {
      this.self = DatabaseQuery.getMemberById(this.database, memberId);
      // A member ID from the permission check is expected to exist in the database.
      assert this.self != null;
      // Check for administrator
      UserDetails details = new UserDetailsManager().get(this.database, memberId, false);
      this.isAdministrator = MemberRule.isAdministrator(details.flags());
      // An organization that bars login signs the user out, overriding any earlier status,
      // including a redirect.
      if (!OrganizationManager.instance().canLogin(details)) {
        // Logout the user
        SecurityUtils.logout(this.database, req, res);
        LoggerFactory.getLogger(LayoutContext.class).warn("User restricted by organization '{}' was automatically signed out while trying to access the user interface", this.self.getUsername());
        return LayoutContextStatus.FORBIDDEN_BY_ORGANIZATION;
      }

    }

    // If the server message is set dynamically and user has admin rights save the new message to expose in the UI.
    String serverMessage = req.getParameter("ps-servermessage");
    // The message is global, so an admin's parameter changes it for every user.
    if (serverMessage != null && PermissionManager.check(req, this.database, perms, new AdminSystemCheck())) {
      ServerMessage.update(serverMessage);
    }

    // For REDIRECT, the target is stored in the REDIRECT_PATH_ATTRIBUTE request attribute.
    return status;
  }

  public Database getDatabase() {
    return this.database;
  }

  public Transaction getTransaction() {
    return this.transaction;
  }

  public @Nullable Permissions getPermissions() {
    return this.permissions;
  }

  public @Nullable Permissions getGroupPermissions() {
    return this.groupPermissions;
  }

  public PermissionCheck getPermissionCheck() {
    return this.permissionCheck;
  }

  /**
   * This is set by load; calling it earlier fails the assertion when assertions are enabled.
   */
  public String getResolvedHost() {
    assert this.resolvedHost != null;
    return this.resolvedHost;
  }

  public @Nullable Group getGroup() {
    return this.group;
  }

  public @Nullable Member getMember() {
    return this.member;
  }

  public @Nullable URI getURI() {
    return this.uri;
  }

  public ServletContext getServletContext() {
    // This is set by load, like the resolved host.
    assert this.servletContext != null;
    return this.servletContext;
  }

  public @Nullable Member getSelfMember() {
    return this.self;
  }

  public boolean isSelfAdmin() {
    return this.isAdministrator;
  }

  /**
   * Determines whether administration is enabled for this host
   *
   * @return <code>true</code> if administration is enabled,
   *         <code>false</code> otherwise
   */
  public boolean isAdministrationEnabled() {
    return this.isAdministrationEnabled;
  }

  public List<String> getAiFeatures() {
    // This returns the internal list, not a copy.
    return this.aiFeatures;
  }

  public String getServiceId() {
    return this.serviceId;
  }

  /**
   * Check permissions
   * @param permissions      the permissions required
   * @param permissionCheck  the permission checker
   * @param db               the database
   * @param req              the request
   * @param res              the response
   *
   * @return the new status
   */
  private LayoutContextStatus checkPermissions(Permissions permissions, PermissionCheck permissionCheck, Database db, HttpServletRequest req, HttpServletResponse res) {
    LayoutContextStatus status = LayoutContextStatus.OK;
    // Licence expiry only matters once access is otherwise granted.
    boolean expired = SecurityUtils.isLicenseExpired();

    if (!PermissionManager.check(req, res, db, permissions, permissionCheck, false)) {
      // Authenticated users are forbidden, anonymous users are unauthorized
      boolean isAuthenticated = permissions.getMemberId() != null;
      status = isAuthenticated ? LayoutContextStatus.FORBIDDEN : LayoutContextStatus.UNAUTHORIZED;
    }

    // Access granted but the license has expired
    if (status == LayoutContextStatus.OK && expired) {
      // With an expired licence, system admin pages need payment and group admin pages are
      // forbidden; other checks still pass.
      if (permissionCheck instanceof AdminSystemCheck) {
        status = LayoutContextStatus.PAYMENT_REQUIRED;
      } else if (permissionCheck instanceof EditGroupCheck) {
        status = LayoutContextStatus.FORBIDDEN;
      }
    }

    // Adjust status if no permission required
    if (permissionCheck instanceof NoCheck) {
      // NoCheck pages are always OK, even if the check above failed.
      status = LayoutContextStatus.OK;
    }

    return status;
  }

  /**
   * Used with matches(), so it must span the whole local path: /g/team/admin and
   * /g/team/admin/users match but /g/team/administrators does not.
   */
  private static final Pattern GROUP_MANAGER = Pattern.compile("^/[pg]/[^/]+/admin(/.*)?");

  /**
   * Return the permission check to perform based on the path, group and URI.
   *
   * @return the permission check.
   */
  private PermissionCheck getPermissionsCheck(String path, @Nullable Group group, @Nullable URI uri) {
    // This removes the first /ui, /ui/api or /ui/panel, so /ui/api/account/x becomes /account/x.
    // The checks below are tried in order, and the first that applies wins.
    String localPath = path.replaceFirst("/ui(/api|/panel)?", "");

    // Authenticated URI
    if (localPath.startsWith("/account") || localPath.equals("/home"))
      return new AuthenticatedInternalCheck();

    // Internal servlet administration URI
    if (localPath.startsWith("/admin"))
      return new AdminSystemCheck(true);

    // Group administration URI
    if (GROUP_MANAGER.matcher(localPath).matches() && this.group != null)
      return new EditGroupCheck(group);

    // Document/URI URI
    else if (uri != null)
      return new ViewURICheck(group, uri);

    // Group access
    else if (group != null)
      return new ViewOrEditGroupCheck(group);

    // Otherwise unprotected
    else
      return new NoCheck();
  }

  /**
   * @param req the request to redirect.
   * @param path the new path to append.
   */
  private void redirectToPath(HttpServletRequest req, String path) {
    // The requested extension is reused, so the redirect keeps the same format; it is empty when
    // the URI has no dot.
    String extension = getExtension(req.getRequestURI());
    String allowedPath = req.getContextPath() + path + extension;
    if (req.getQueryString() != null) {
      // The original query string is carried over unchanged.
      allowedPath += "?" + req.getQueryString();
    }
    // The target is only recorded here; this method does not send a redirect.
    req.setAttribute(REDIRECT_PATH_ATTRIBUTE, allowedPath);
  }

  /**
   * Find the first group in which the user has access on the URI.
   *
   * <p>This method also check if the user has access to the URI.
   *
   * @param permissions the list of permissions for the user
   * @param db          the database
   * @param uri         the URI for the redirection.
   * @param req         the HTTP servlet request
   *
   * @return the group or <i>null</i> if no group accessible.
   * @throws DatabaseException should any error occur in the database.
   */
  private static @Nullable Group findAccessibleGroupForURI(Permissions permissions, Database db, URI uri, HttpServletRequest req)
      throws DatabaseException {
    // external links can redirect to as many groups as mirrors
    if (uri.isExternal()) {
      // External URIs are reached through the groups that mirror them, not by a direct view check.
      return findAccessibleGroupForExternalURI(permissions, db, uri);
    } else {
      boolean hasAccess = PermissionManager.check(req, db, permissions, new ViewURICheck(uri));
      if (hasAccess)
        return URIRule.getGroupForURI(db, uri.getId(), permissions);
      else
        return null;
    }
  }

  /**
   * Find the first group in which the user has access on the external URI.
   *
   * <p>This method also check if the user has access to the group.
   *
   * @param permissions the list of permissions for the user
   * @param db the database connection
   * @param uri         the URI for the redirection.
   *
   * @return the group or <i>null</i> if no group accessible.
   * @throws DatabaseException should any error occur in the database.
   */
  private static @Nullable Group findAccessibleGroupForExternalURI(Permissions permissions, Database db, URI uri)
      throws DatabaseException {
    // first check mirrors if any (private mirror)
    Set<Group> groups = DatabaseQuery.getGroupsByURIReverseXRefsComments(db, uri.getId());
    // Mirror groups are tried first, and the first one the user can access wins, in the set's
    // iteration order.
    for (Group group : groups) {
      if (GroupRule.userHasAccess(group, permissions)) {
        return group;
      }
    }

    // second iterate over available group (display group)
    for (String groupName : permissions.getDisplayGroups()) {
      // only consider display group names containing a dash
      if (groupName.indexOf('-') < 0)
        continue;
      // Projects are skipped, and no further access check is made on display groups.
      Group group = DatabaseQuery.getGroupByName(db, groupName);
      if (group != null && !GroupRule.isProject(group)) {
        return group;
      }
    }

    // no accessible group found for this external URI :(
    return null;
  }

  private static String getExtension(String uri) {
    // This takes everything from the last dot, so /ui/g/team/d/12.html gives .html.
    int i = uri.lastIndexOf('.');
    return i >= 0 ? uri.substring(i) : "";
  }

}
