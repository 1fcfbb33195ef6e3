package com.obvavik.base.rule;

import com.obvavik.base.permission.Permissions;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.LocatorForXLink;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;
import com.obvavik.db.util.Groups;
import com.obvavik.db.util.XLinks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.jdo.Query;

import org.jspecify.annotations.Nullable;

/**
 * Rules about URIs (documents and folders).
 *
 * <p>A URI belongs to the group whose default path holds it (e.g. "/ps/acme/team/a.psml" to
 * "acme-team"): its default group.
 */
public final class URIRule {

  private URIRule() {}

  /**
   * @return the default group of the URI if the member of the permissions may see it, otherwise
   *         <code>null</code>.
   */
  public static @Nullable Group getGroupForURI(Database db, long uriId, Permissions permissions)
      throws QueryFailedException {
    URI uri = DatabaseQuery.getURIById(db, uriId);
    Group group = uri != null ? getDefaultGroup(db, uri) : null;
    return group != null && GroupRule.userHasAccess(group, permissions) ? group : null;
  }

  /**
   * @return <code>true</code> if the URI is under the default path of the group.
   */
  public static boolean isDefaultGroup(URI uri, Group group) {
    return uri.getPath().startsWith(Groups.getDefaultPath(group));
  }

  /**
   * @return the group with the longest default path holding the URI, or <code>null</code>.
   */
  private static @Nullable Group getDefaultGroup(Database db, URI uri) throws QueryFailedException {
    String prefix = GlobalSettings.getSitePrefix() + "/";
    if (!uri.getPath().startsWith(prefix)) return null;
    String[] folders = uri.getPath().substring(prefix.length()).split("/");
    for (int n = uri.isFolder() ? folders.length : folders.length - 1; n > 0; n--) {
      Group group = DatabaseQuery.getGroupByName(db, String.join("-", Arrays.copyOf(folders, n)));
      if (group != null && isDefaultGroup(uri, group)) return group;
    }
    return null;
  }

  /**
   * @return <code>true</code> if the URI is a PSML document: its media type says so or, when it has
   *         none, its path ends with ".psml".
   */
  public static boolean isPSML(URI uri) {
    String type = uri.getType();
    return type != null ? type.startsWith("application/vnd.obvavik.psml+xml")
        : !uri.isFolder() && uri.getPath().endsWith(".psml");
  }

  /**
   * @return <code>true</code> if the content of the URI is archived (its XLink has an archive role).
   */
  public static boolean isArchived(URI uri) {
    return XLinks.isArchived(uri.getXLink());
  }

  /**
   * @return the URI the XLink is attached to (through its first locator), or <code>null</code>.
   */
  public static @Nullable URI getURIByXLink(XLink xlink) {
    for (LocatorForXLink lfx : xlink.getLocatorsForXLinkCol()) {
      if (lfx.getLocator() != null && lfx.getLocator().getURI() != null) return lfx.getLocator().getURI();
    }
    return null;
  }

  /**
   * @param groupNames the groups the workflows must belong to, or <code>null</code> for any group
   *
   * @return the workflow messages attached to the URI, oldest first.
   */
  public static List<XLink> getWorkflowsForURI(Database db, URI uri, @Nullable Collection<String> groupNames)
      throws QueryFailedException {
    List<XLink> workflows = new ArrayList<>();
    try (Query<XLink> q = db.getPersistenceManager().newQuery(XLink.class, "locatorsForXLink.contains(l) && l.locator.uri == u")) {
      q.declareVariables("com.obvavik.db.model.LocatorForXLink l");
      q.declareParameters("com.obvavik.db.model.URI u");
      q.setOrdering("this.id ascending");
      for (XLink xl : q.setParameters(uri).executeList()) {
        if (XLinks.isWorkflow(xl) && (groupNames == null || xl.getGroups().stream().anyMatch(g -> groupNames.contains(g.getName())))) {
          workflows.add(xl);
        }
      }
    } catch (Exception ex) {
      throw new QueryFailedException("Unable to load the workflows of URI " + uri.getId() + ": " + ex.getMessage(), ex);
    }
    return workflows;
  }

}
