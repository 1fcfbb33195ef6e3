package com.obvavik.common.properties;

/**
 * The settings files, each a properties file in the configuration folder.
 */
public enum SettingsFile {

  /** The global settings of the application. */
  GLOBAL("global.properties"),

  /** The database connection. */
  DATABASE("database.properties"),

  /** The JDO persistence manager factory properties. */
  JDO("jdo.properties");

  private final String filename;

  SettingsFile(String filename) {
    this.filename = filename;
  }

  public String filename() {
    return this.filename;
  }

}
