package com.obvavik.base.publication;

import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.db.model.Publication;

/**
 * Prints publications.
 */
public final class Publications {

  private Publications() {}

  /**
   * Starts a "publication" object with the publication's public id and leaves it open, so that
   * the caller can add to it and close it.
   *
   * @param ids whether to include the ids of its root URI and default group
   */
  public static void print(Publication pub, UniversalPrinter out, boolean ids) {
    out.startObject("publication");
    out.field("id", pub.getId());
    if (ids) {
      out.field("rooturiid", pub.getRootURIId().longValue());
      if (pub.getDefaultGroupId() != null) out.field("defaultgroupid", pub.getDefaultGroupId().longValue());
    }
  }

}
