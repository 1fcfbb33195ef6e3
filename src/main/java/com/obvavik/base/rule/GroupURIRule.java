package com.obvavik.base.rule;

import com.obvavik.db.GetCollectionException;
import com.obvavik.db.model.Group;
import com.obvavik.db.model.GroupURI;

import java.util.Collection;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManager;
import javax.jdo.Query;

import org.jspecify.annotations.Nullable;

/**
 * Rules about the folders mounted in groups.
 */
public final class GroupURIRule {

  private GroupURIRule() {}

  /**
   * @param group a group loaded from the database
   *
   * @return the first folder mounted in the group, or <code>null</code> if it has none.
   *
   * @throws GetCollectionException if the folders of the group could not be read
   */
  public static @Nullable GroupURI getDefaultGroupURI(Group group) throws GetCollectionException {
    PersistenceManager pm = JDOHelper.getPersistenceManager(group);
    if (pm == null) return null;
    try (Query<GroupURI> q = pm.newQuery(GroupURI.class, "this.group == g")) {
      q.declareParameters(Group.class.getName() + " g");
      q.setOrdering("this.id ascending");
      q.setRange(0, 1);
      Collection<?> found = (Collection<?>) q.execute(group);
      return found.isEmpty() ? null : (GroupURI) found.iterator().next();
    } catch (Exception ex) {
      throw new GetCollectionException("Unable to load the folders of group " + group.getName(), ex);
    }
  }

}
