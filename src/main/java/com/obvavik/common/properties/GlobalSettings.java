package com.obvavik.common.properties;

import com.obvavik.common.net.URLs;

import org.jspecify.annotations.Nullable;

/**
 * Access the global ObvaVik configuration.
 *
 */
public final class GlobalSettings {

  /**
   * Private constructor: only static methods.
   */
  private GlobalSettings() {}

     /**
   * Get the value for the specified key in the global settings file.
   *
   * @param name The property name for the setting.
   *
   * @return The corresponding value as a string.
   *
   * @see Settings#get(SettingsFile, String)
   */
  public static @Nullable String get(String name) {
    return Settings.get(SettingsFile.GLOBAL, name);
  }

  /**
   * Retrieves a value from the global settings for the given property.
   *
   * @param name     The property to retrieve a value for.
   * @param fallback The value to use if none was found.
   *
   * @return the value for the specified property or the fallback value if not found.
   *
   * @see Settings#getString(SettingsFile, String, String)
   */
  public static String getString(String name, String fallback) {
    return Settings.getString(SettingsFile.GLOBAL, name, fallback);
  }

  /**
   * Retrieves a value from the global settings for the given property.
   *
   * @param name     The property to retrieve a value for.
   * @param fallback The value to use if none was found.
   *
   * @return the value for the specified property or the fallback value if not found.
   *
   * @see Settings#getInt(SettingsFile, String, int)
   */
  public static int getInt(String name, int fallback) {
    return Settings.getInt(SettingsFile.GLOBAL, name, fallback);
  }

  /**
   * Retrieves a value from the global settings for the given property.
   *
   * @param name     The property to retrieve a value for.
   * @param fallback The value to use if none was found.
   *
   * @return the value for the specified property or the fallback value if not found.
   *
   * @see Settings#getLong(SettingsFile, String, long)
   */
  public static long getLong(String name, long fallback) {
    return Settings.getLong(SettingsFile.GLOBAL, name, fallback);
  }

  /**
   * Retrieves a value from the global settings for the given property.
   *
   * @param name     The property to retrieve a value for.
   * @param fallback The value to use if none was found.
   *
   * @return the value for the specified property or the fallback value if not found.
   *
   * @see Settings#getBoolean(SettingsFile, String, boolean)
   */
  public static boolean getBoolean(String name, boolean fallback) {
    return Settings.getBoolean(SettingsFile.GLOBAL, name, fallback);
  }

  /**
   * @return the global template set in the global properties file or <code>null</code>
   *         if not set.
   *
   * @see Settings#get(SettingsFile, String)
   */
  public static @Nullable String getGlobalTemplate() {
    return Settings.get(SettingsFile.GLOBAL, "globalTemplate");
  }

  /**
   * @param fallback The fallback value.
   *
   * @return the global template set in the global properties file or the fallback value
   *         if not set.
   *
   * @see Settings#getString(SettingsFile, String, String)
   */
  public static String getGlobalTemplate(String fallback) {
    return Settings.getString(SettingsFile.GLOBAL, "globalTemplate", fallback);
  }

  /**
   * @return The prefix in the URL used by ObvaVik servlet (i.e. /ps).
   *
   * @see Settings#getString(SettingsFile, String, String)
   */
  public static String getSitePrefix() {
    return Settings.getString(SettingsFile.GLOBAL, "sitePrefix", "/ps");
  }

  /**
   * @return The prefix in the URL used by ObvaVik servlet (i.e. /ps/servlet).
   */
  public static String getServletPrefix() {
    return getSitePrefix() + "/servlet";
  }

  /**
   * @see Settings#getString(SettingsFile, String, String)
   */
  public static String getWebsiteScheme() {
    return Settings.getString(SettingsFile.GLOBAL, "webSiteScheme", "https");
  }

  /**
   * @see Settings#getString(SettingsFile, String, String)
   */
  public static String getWebsiteAddress() {
    return Settings.getString(SettingsFile.GLOBAL, "webSiteAddress", "localhost");
  }

  /**
   * @see Settings#getInt(SettingsFile, String, int)
   */
  public static int getWebsitePort() {
    return Settings.getInt(SettingsFile.GLOBAL, "webSitePort", 443);
  }

    /**
   * @return The scheme, address and port properties as a URL (excluding path and query)
   *
   * @see Settings#getString(SettingsFile, String, String)
   * @see URLs#asString(String, String, int, String)
   */
  public static String getBaseUrl() {
    String scheme   = getWebsiteScheme();
    String hostname = getWebsiteAddress();
    int    port     = getWebsitePort();
    return URLs.asString(scheme, hostname, port, "");
  }

}
