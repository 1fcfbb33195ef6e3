/*
 * Exercises the Database lifecycle against the test database prepared by TestDB. Each test opens
 * its own Database in try-with-resources and checks results through a separate Database in exists,
 * so only committed rows are seen there. Closing with an open transaction, aborting, and
 * restarting the persistence manager each discard uncommitted inserts.
 */
package com.obvavik.db;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.db.oauth.Client;
import com.obvavik.db.oauth.OAuthQuery;

import javax.jdo.PersistenceManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Opening, committing, rolling back and closing the database.
 */
class DatabaseTest {

  @BeforeAll
  static void setup() throws Exception {
    TestDB.setup();
  }

  private static void insertClient(Database db, String name) throws DatabaseException {
    Client c = Client.create(db);
    c.setName(name);
    c.insert(db);
  }

  private static boolean exists(String name) throws DatabaseException {
    try (Database db = Database.open()) {
      return OAuthQuery.getClientByName(db, name) != null;
    }
  }

  @Test
  void commitAndRollbackOnClose() throws Exception {
    String committed = "commit-" + TestDB.unique();
    String left = "left-" + TestDB.unique();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      insertClient(db, committed);
      tr.commit();
      // A second transaction is begun and left open; close must roll it back while the first
      // commit stays.
      tr.begin();
      insertClient(db, left);
    }
    assertTrue(exists(committed));
    assertFalse(exists(left));
  }

  @Test
  void abort() throws Exception {
    String name = "abort-" + TestDB.unique();
    try (Database db = Database.open()) {
      Transaction tr = new Transaction(db);
      tr.begin();
      insertClient(db, name);
      tr.abort();
    }
    assertFalse(exists(name));
  }

  @Test
  void restartPersistenceManagerRollsBack() throws Exception {
    String name = "restart-" + TestDB.unique();
    try (Database db = Database.open()) {
      PersistenceManager before = db.getPersistenceManager();
      new Transaction(db).begin();
      insertClient(db, name);
      // Restarting closes the old persistence manager and drops its open transaction with it.
      db.restartPersistenceManager();
      assertNotSame(before, db.getPersistenceManager());
      assertTrue(before.isClosed());
    }
    assertFalse(exists(name));
  }

  @Test
  void disableAndEnable() throws Exception {
    // While disabled, open throws with the given reason as its message; enable in finally keeps
    // later tests able to open.
    Database.disable("Initializing ObvaVik");
    try {
      OpenDatabaseException ex = assertThrows(OpenDatabaseException.class, Database::open);
      assertEquals("Initializing ObvaVik", ex.getMessage());
    } finally {
      Database.enable();
    }
    Database.open().close();
  }

  @Test
  void closeAllThenReloadConfig() throws Exception {
    Database db = Database.open();
    db.close();
    assertThrows(IllegalStateException.class, db::getPersistenceManager);
    // reloadConfig throws until closeAll has run, even though db is already closed.
    assertThrows(IllegalStateException.class, Database::reloadConfig);
    Database.closeAll();
    Database.reloadConfig();
    try (Database again = Database.open()) {
      assertFalse(again.getPersistenceManager().isClosed());
    }
  }
}
