package com.obvavik.base.rule;

import com.obvavik.base.permission.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.util.Groups;

import java.util.Collection;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * Rules about groups and projects.
 *
 * <p>A project's name has no dash; the groups of a project are named "project-group". Each
 * project may have an administration group ("project-admin") and a public group
 * ("project-public"), which have no pages of their own.
 */
public final class GroupRule {

  /**
   * Names that cannot be projects, since they are used by the program itself.
   */
  public static final Set<String> RESERVED_PROJECT_NAMES = Set.of("admin", "api", "public", "service", "ui");

  private GroupRule() {}

  /**
   * @return the group or project of that name, or <code>null</code> if there is none.
   */
  public static @Nullable Group getGroup(Database db, String name) throws QueryFailedException {
    return DatabaseQuery.getGroupByName(db, name);
  }

  /**
   * @return <code>true</code> for the administration group of a project, e.g. "acme-admin".
   */
  public static boolean isAdminGroup(String name) {
    return name.endsWith("-admin");
  }

  /**
   * @return <code>true</code> for the public group of a project, e.g. "acme-public".
   */
  public static boolean isPublicGroup(String name) {
    return name.endsWith("-public");
  }

  /**
   * @return <code>true</code> if the group is a project (its name has no dash).
   */
  public static boolean isProject(Group group) {
    return group.getName().indexOf('-') < 0;
  }

  /**
   * @return <code>true</code> if the member of these permissions may see the group: an
   *         administrator, or a member of the group.
   */
  public static boolean userHasAccess(Group group, Permissions permissions) {
    if (permissions.getAdminSystem()) return true;
    for (String name : permissions.getDisplayGroups()) {
      if (name.equals(group.getName())) return true;
    }
    return false;
  }

  /**
   * @return the name of the project of a group ("acme" for "acme-team"), or <code>null</code> for
   *         a project.
   */
  public static @Nullable String getParentProjectName(String name) {
    int dash = name.indexOf('-');
    return dash < 0 ? null : name.substring(0, dash);
  }

  /**
   * @return the names of the groups, in order.
   */
  public static Collection<String> getGroupNames(Collection<Group> groups) {
    return Groups.getGroupNames(groups);
  }

  /**
   * @return the template of the group: its owner directory if set, otherwise its project's name.
   */
  public static String getTemplate(Group group) {
    String template = group.getOwnerDirectory();
    if (template != null) return template;
    String project = getParentProjectName(group.getName());
    return project != null ? project : group.getName();
  }

  /**
   * @return the group named by the template of the group (usually a project), or
   *         <code>null</code> if there is none.
   */
  public static @Nullable Group getTemplateProject(Database db, Group group) throws QueryFailedException {
    return DatabaseQuery.getGroupByName(db, getTemplate(group));
  }

}
