package com.obvavik.common.properties;

import com.obvavik.common.security.SafeStorage;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Access the database settings.
 *
 */
public final class DatabaseSettings {

  private static final Logger LOGGER = LoggerFactory.getLogger(DatabaseSettings.class);

  /**
   * Private constructor: only static methods.
   */
  private DatabaseSettings() {}

  // WARNING: This is not safe, just some basic protection against reading as clear text,
  //          doesn't protect against some more manual means.
  private static final char[] DATABASE_KEY = "DATABASE_KEY_PLACEHOLDER".toCharArray();

  /** Where the password is actually stored */
  private static char @Nullable [] databasePassword = null;

  /** The property used to store the database password */
  public static final String PASSWORD_PROPERTY = "EncryptedPassword";

  /**
   * Retrieves a value from the database settings for the given property.
   *
   * @param name The property to retrieve a value for.
   *
   * @return the value for the specified property or {@code null} if not found.
   *
   * @see Settings#get(SettingsFile, String)
   */
  public static @Nullable String get(String name) {
    return Settings.get(SettingsFile.DATABASE, name);
  }

  /**
   * Retrieves a value from the database settings for the given property.
   *
   * @param name     The property to retrieve a value for.
   * @param fallback The value to use if none was found.
   *
   * @return the value for the specified property or the fallback value if not found.
   *
   * @see Settings#getString(SettingsFile, String, String)
   */
  public static String getString(String name, String fallback) {
    return Settings.getString(SettingsFile.DATABASE, name, fallback);
  }

  public static @Nullable String getPassword() {
    if (databasePassword != null) return String.valueOf(databasePassword);
    return null;
  }

  /**
   * Set the password by decrypting the property from the database settings, see {@link #PASSWORD_PROPERTY}.
   */
  public static void loadPassword() {
    try {
      String encrypted = Settings.get(SettingsFile.DATABASE, PASSWORD_PROPERTY);
      if (encrypted != null) {
        databasePassword = SafeStorage.decrypt(encrypted, DATABASE_KEY).toCharArray();
      }
    } catch (Exception ex) {
      LOGGER.error("Unable to decrypt database password: {}", ex.getMessage(), ex);
    }
  }

  /**
   * Sets the plain-text password for the database in the properties and an encrypted version.
   *
   * @param password The plain text password to store.
   *
   * @see SafeStorage#encrypt(String, char[])
   */
  public static void setPassword(String password) {
    databasePassword = password.toCharArray();
    String encrypted = SafeStorage.encrypt(password, DATABASE_KEY);
    Settings.set(SettingsFile.DATABASE, PASSWORD_PROPERTY, encrypted);
  }

}
