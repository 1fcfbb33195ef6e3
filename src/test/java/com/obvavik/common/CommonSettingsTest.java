/*
 * Reads settings from the shipped configuration folder and writes the database password into a
 * copy of it. Settings holds the folder statically, so restore resets it and reloads the password
 * after each test to keep one test's folder from leaking into the next.
 */
package com.obvavik.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The settings read from (and written to) the shipped configuration folder.
 */
class CommonSettingsTest {

  private static final File CONFIG = new File("src/main/webapp/WEB-INF/config");

  @AfterEach
  void restore() {
    Settings.setConfigFolder(CONFIG);
    DatabaseSettings.loadPassword();
  }

  @Test
  void globalSettingsOverShippedFile() {
    Settings.setConfigFolder(CONFIG);
    assertEquals("http://localhost:8080", GlobalSettings.getBaseUrl());
    assertEquals("fallback", GlobalSettings.getString("noSuchSetting", "fallback"));
    assertEquals(3, GlobalSettings.getInt("sitePrefix", 3));
    assertEquals(4L, GlobalSettings.getLong("noSuchSetting", 4L));
    assertFalse(GlobalSettings.getBoolean("noSuchSetting", false));
  }

  @Test
  void databasePasswordRoundTrip(@TempDir Path tmp) throws Exception {
    // The shipped files are copied, so setPassword rewrites the copy and never the file under src.
    try (var files = Files.list(CONFIG.toPath())) {
      for (Path f : (Iterable<Path>) files::iterator) Files.copy(f, tmp.resolve(f.getFileName()));
    }
    Settings.setConfigFolder(tmp.toFile());
    DatabaseSettings.setPassword("round-trip-Ä1");
    String saved = Files.readString(tmp.resolve("database.properties"));
    // The saved file must not hold the password as plain text.
    assertFalse(saved.contains("round-trip"));
    // read back from the file by another load
    Settings.setConfigFolder(CONFIG);
    DatabaseSettings.loadPassword();
    assertNotEquals("round-trip-Ä1", DatabaseSettings.getPassword());
    Settings.setConfigFolder(tmp.toFile());
    DatabaseSettings.loadPassword();
    assertEquals("round-trip-Ä1", DatabaseSettings.getPassword());
  }
}
