package com.obvavik.base.permission;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

/**
 * The permissions of the member making a request, filled by {@link PermissionManager}: who the
 * member is, the groups the member belongs to, and the rights granted by the checks made (an
 * administrator has them all, a member of a group those of the role in it).
 */
public final class Permissions {

  /** The rights anyone in a group has. */
  private static final List<String> VIEW = List.of("view-group", "view-uri", "view-members");

  /** The rights of a reviewer: view and comment. */
  private static final List<String> REVIEWER = List.of("add-xlinks");

  /** The rights of a contributor (the default role): also edit documents and their links. */
  private static final List<String> CONTRIBUTOR = List.of("add-edit-xlinks", "add-workflow-xlinks",
      "add-urls", "edit-xlinks", "edit-uri", "archive-xlinks", "delete-xlinks");

  /** The rights of a manager: also manage the group and everyone's links. */
  private static final List<String> MANAGER = List.of("edit-group", "archive-group", "archive-uri",
      "delete-uri", "set-groups", "approve-all-xlinks", "archive-all-xlinks", "assign-all-xlinks",
      "delete-all-xlinks", "edit-all-xlinks", "edit-all-urls");

  /** The rights only an administrator has. */
  private static final List<String> ADMINISTRATOR = List.of("admin-system", "admin-database",
      "delete-group", "delete-member", "config-project", "manage-oauth");

  private @Nullable Long memberId = null;

  private boolean loaded = false;

  /** The role of the member in each group, by group name (in the order found). */
  private final Map<String, String> roles = new LinkedHashMap<>();

  private final Set<String> rights = new HashSet<>();

  /** The rights of the member whatever the group (administrator, OAuth manager). */
  private final Set<String> memberRights = new HashSet<>();

  /** Whether the member signed in to this program (rather than came with an OAuth token). */
  private boolean internal = false;

  /**
   * @return the id of the member, or <code>null</code> if anonymous.
   */
  public @Nullable Long getMemberId() {
    return this.memberId;
  }

  /**
   * @return the names of the groups the member belongs to.
   */
  public Iterable<String> getDisplayGroups() {
    return Collections.unmodifiableSet(this.roles.keySet());
  }

  boolean isLoaded() {
    return this.loaded;
  }

  /**
   * Sets the member and the role in each of its groups; an administrator gets every right.
   */
  void load(@Nullable Long memberId, boolean administrator, Map<String, String> roles) {
    this.loaded = true;
    this.memberId = memberId;
    this.roles.putAll(roles);
    if (administrator) {
      for (List<String> r : List.of(VIEW, REVIEWER, CONTRIBUTOR, MANAGER, ADMINISTRATOR)) this.memberRights.addAll(r);
      this.rights.addAll(this.memberRights);
    }
  }

  /**
   * Sets the rights to those of the member's role in the group (none if the member does not
   * belong to it), beside the member's own rights: a check decides for one group.
   */
  void grantGroup(@Nullable String groupName) {
    this.rights.retainAll(this.memberRights);
    String role = groupName != null ? this.roles.get(groupName) : null;
    if (role == null) return;
    this.rights.addAll(VIEW);
    this.rights.addAll(REVIEWER);
    if ("reviewer".equals(role)) return;
    this.rights.addAll(CONTRIBUTOR);
    if ("manager".equals(role)) this.rights.addAll(MANAGER);
  }

  /**
   * Grants the right to manage the OAuth clients and tokens of all members.
   */
  void grantOAuthManager() {
    this.memberRights.add("manage-oauth");
    this.rights.add("manage-oauth");
  }

  /**
   * @return <code>true</code> if the member signed in to this program rather than came with an
   *         OAuth access token.
   */
  public boolean isInternal() {
    return this.internal;
  }

  void setInternal(boolean internal) {
    this.internal = internal;
  }

  private boolean has(String right) {
    return this.rights.contains(right);
  }

  public boolean getAddEditXLinks() { return has("add-edit-xlinks"); }
  public boolean getAddWorkflowXLinks() { return has("add-workflow-xlinks"); }
  public boolean getAddURLs() { return has("add-urls"); }
  public boolean getAddXLinks() { return has("add-xlinks"); }
  public boolean getAdminDatabase() { return has("admin-database"); }
  public boolean getAdminSystem() { return has("admin-system"); }
  public boolean getApproveAllXLinks() { return has("approve-all-xlinks"); }
  public boolean getArchiveAllXLinks() { return has("archive-all-xlinks"); }
  public boolean getArchiveGroup() { return has("archive-group"); }
  public boolean getArchiveURI() { return has("archive-uri"); }
  public boolean getArchiveXLinks() { return has("archive-xlinks"); }
  public boolean getAssignAllXLinks() { return has("assign-all-xlinks"); }
  public boolean getConfigProject() { return has("config-project"); }
  public boolean getDeleteAllXLinks() { return has("delete-all-xlinks"); }
  public boolean getDeleteGroup() { return has("delete-group"); }
  public boolean getDeleteMember() { return has("delete-member"); }
  public boolean getDeleteURI() { return has("delete-uri"); }
  public boolean getDeleteXLinks() { return has("delete-xlinks"); }
  public boolean getEditAllXLinks() { return has("edit-all-xlinks"); }
  public boolean getEditAllURLs() { return has("edit-all-urls"); }
  public boolean getEditGroup() { return has("edit-group"); }
  public boolean getEditURI() { return has("edit-uri"); }
  public boolean getEditXLinks() { return has("edit-xlinks"); }
  public boolean getManageOAuth() { return has("manage-oauth"); }
  public boolean getSetGroups() { return has("set-groups"); }
  public boolean getViewGroup() { return has("view-group"); }
  public boolean getViewMembers() { return has("view-members"); }
  public boolean getViewURI() { return has("view-uri"); }

}
