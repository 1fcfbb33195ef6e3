package com.obvavik.base.logback.config;

import com.obvavik.common.properties.Settings;

import java.io.File;

/**
 * Where the logs are kept.
 */
public final class Location {

  private Location() {}

  /**
   * @return the root folder of the logs: "logs" in the data folder.
   */
  public static File getFolder() {
    return new File(Settings.getDataFolder(), "logs");
  }

}
