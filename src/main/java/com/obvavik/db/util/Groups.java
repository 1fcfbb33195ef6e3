package com.obvavik.db.util;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.db.model.Group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Group utilities.
 */
public final class Groups {

  /**
   * Do not allow instances of this class to be created.
   */
  private Groups() {
  }

  /**
   * Returns a list of group names given the list of group objects specified.
   *
   * @param grpc The group collection.
   *
   * @return a list of group names given the list of group objects specified.
   */
  public static Collection<String> getGroupNames(Collection<Group> grpc) {
    // Names keep the collection's iteration order; duplicate names are kept.
    Collection<String> resc = new ArrayList<>();
    Iterator<Group> grpi = grpc.iterator();
    while (grpi.hasNext()) {
      Group grp = grpi.next();
      resc.add(grp.getName());
    }
    return resc;
  }

  /**
   * Returns the default path for this group, assuming it is a wiki group.
   *
   * @param group The group for which to get the path.
   * @return the default path for this group, assuming it is a wiki group.
   */
  public static String getDefaultPath(Group group) {
    // Hyphens in the name become path levels. With prefix "/ps", group "team-docs" gives
    // "/ps/team/docs/".
    return GlobalSettings.getSitePrefix()+'/'+group.getName().replace('-', '/')+'/';
  }

}
