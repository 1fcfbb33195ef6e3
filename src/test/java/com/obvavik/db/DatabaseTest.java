package com.obvavik.db;

import static org.junit.jupiter.api.Assertions.*;

import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DatabaseTest {

  @BeforeAll
  static void settings() {
    Settings.setConfigFolder(new File("001_obvavik/src/main/webapp/WEB-INF/config"));
    DatabaseSettings.loadPassword();
  }

  @Test
  void open() throws Exception {
    try (Database db = Database.open()) {
      assertNotNull(db.getPersistenceManager());
      assertNull(WebhookQuery.getWebhookByName(db, "nope"));
    }
  }
}
