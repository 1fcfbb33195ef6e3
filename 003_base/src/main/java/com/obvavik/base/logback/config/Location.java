package com.obvavik.base.logback.config;

import com.obvavik.common.properties.GlobalSettings;
import com.obvavik.common.properties.Settings;

import java.io.File;

import ch.qos.logback.core.PropertyDefinerBase;

/**
 * The root folder of the logs: the "logFolder" global setting, by default {@code logs} under the
 * data folder.
 *
 * <p>The logback configuration defines its {@code logs} property with this class, so the log files
 * go where the program reads them.</p>
 */
public final class Location extends PropertyDefinerBase {

  /**
   * @return the root log folder, each log in a folder of its own below it.
   */
  public static File getFolder() {
    String folder = GlobalSettings.getString("logFolder", "");
    return folder.isEmpty() ? new File(Settings.getDataFolder(), "logs") : new File(folder);
  }

  @Override
  public String getPropertyValue() {
    return getFolder().getAbsolutePath();
  }

}
