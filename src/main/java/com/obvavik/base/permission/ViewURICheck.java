package com.obvavik.base.permission;

import com.obvavik.base.rule.URIRule;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.URI;

import org.jspecify.annotations.Nullable;

/**
 * The member must be allowed to see the URI (document or folder) in the group, by default in
 * the URI's default group.
 */
public final class ViewURICheck implements PermissionCheck {

  private final @Nullable Group group;

  private final URI uri;

  public ViewURICheck(URI uri) {
    this(null, uri);
  }

  public ViewURICheck(@Nullable Group group, URI uri) {
    this.group = group;
    this.uri = uri;
  }

  @Override
  public boolean check(Database db, Permissions permissions) throws DatabaseException {
    Long id = this.uri.getId();
    Group g = this.group != null ? this.group : id != null ? URIRule.getGroupForURI(db, id, permissions) : null;
    permissions.grantGroup(g != null ? g.getName() : null);
    return permissions.getViewURI();
  }

}
