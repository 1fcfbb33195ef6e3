/*
 * Stand-in for the search index of the wider product: a search engine is not part of this
 * program. It records in the log each group whose index update was asked for, and indexes nothing.
 */
package com.obvavik.search.flint;

import com.obvavik.db.Database;
import com.obvavik.db.model.Group;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs the groups whose index must be updated.
 */
public final class IndexMaster {

  private static final Logger LOGGER = LoggerFactory.getLogger(IndexMaster.class);

  private static final IndexMaster INSTANCE = new IndexMaster();

  private IndexMaster() {
  }

  public static IndexMaster getInstance() {
    return INSTANCE;
  }

  /**
   * Records that the index of the group must be updated.
   */
  public void updateIndex(Group group, Database db) {
    LOGGER.info("Index update requested for group {} (no search engine in this program)", group.getName());
  }

}
