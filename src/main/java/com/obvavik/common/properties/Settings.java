package com.obvavik.common.properties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.Map;
import java.util.Properties;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads and writes the settings files of the configuration folder, each loaded once and cached.
 */
public final class Settings {

  private static final Logger LOGGER = LoggerFactory.getLogger(Settings.class);

  /** The version of the search indexes this build writes. */
  public static final int CURRENT_INDEX_VERSION = 1;

  private static final Map<SettingsFile, Properties> LOADED = new EnumMap<>(SettingsFile.class);

  private static File folder = new File("config");

  private Settings() {}

  /**
   * Points the settings at the folder holding the settings files and forgets what was loaded.
   */
  public static synchronized void setConfigFolder(File configFolder) {
    folder = configFolder;
    LOADED.clear();
  }

  public static synchronized File getConfigFolder() {
    return folder;
  }

  public static synchronized Properties getProperties(SettingsFile file) {
    return LOADED.computeIfAbsent(file, Settings::load);
  }

  public static @Nullable String get(SettingsFile file, String name) {
    String value = getProperties(file).getProperty(name);
    return value != null ? value.trim() : null;
  }

  public static String getString(SettingsFile file, String name, String fallback) {
    String value = get(file, name);
    return value != null && !value.isEmpty() ? value : fallback;
  }

  public static int getInt(SettingsFile file, String name, int fallback) {
    try {
      return Integer.parseInt(getString(file, name, Integer.toString(fallback)));
    } catch (NumberFormatException ex) {
      LOGGER.warn("Setting {} is not a number, using {}", name, fallback);
      return fallback;
    }
  }

  public static long getLong(SettingsFile file, String name, long fallback) {
    try {
      return Long.parseLong(getString(file, name, Long.toString(fallback)));
    } catch (NumberFormatException ex) {
      LOGGER.warn("Setting {} is not a number, using {}", name, fallback);
      return fallback;
    }
  }

  public static boolean getBoolean(SettingsFile file, String name, boolean fallback) {
    return Boolean.parseBoolean(getString(file, name, Boolean.toString(fallback)));
  }

  /**
   * Sets a value and writes the settings file.
   */
  public static synchronized void set(SettingsFile file, String name, String value) {
    Properties properties = getProperties(file);
    properties.setProperty(name, value);
    try (OutputStream out = Files.newOutputStream(new File(folder, file.filename()).toPath())) {
      properties.store(out, null);
    } catch (IOException ex) {
      LOGGER.error("Unable to save settings file {}", file.filename(), ex);
    }
  }

  /**
   * @return the folder where the program keeps its data (caches, logs, thumbnails, documents):
   *         the "dataFolder" global setting, by default "obvavik" in the temporary folder.
   */
  public static File getDataFolder() {
    return new File(getString(SettingsFile.GLOBAL, "dataFolder",
        new File(System.getProperty("java.io.tmpdir"), "obvavik").getPath()));
  }

  /**
   * @return the version of this build.
   */
  public static String getObvaVikVersion() {
    String version = Settings.class.getPackage().getImplementationVersion();
    return version != null ? version : "development";
  }

  /**
   * @return the scheme of the documents' URIs.
   */
  public static String getDocumentScheme() {
    return getString(SettingsFile.GLOBAL, "documentScheme", GlobalSettings.getWebsiteScheme());
  }

  /**
   * @return the port of the documents' URIs.
   */
  public static int getDocumentPort() {
    return getInt(SettingsFile.GLOBAL, "documentPort", GlobalSettings.getWebsitePort());
  }

  private static Properties load(SettingsFile file) {
    Properties properties = new Properties();
    File f = new File(folder, file.filename());
    if (f.exists()) {
      try (InputStream in = Files.newInputStream(f.toPath())) {
        properties.load(in);
      } catch (IOException ex) {
        LOGGER.error("Unable to load settings file {}", f, ex);
      }
    } else {
      LOGGER.warn("No settings file {}", f);
    }
    return properties;
  }

}
