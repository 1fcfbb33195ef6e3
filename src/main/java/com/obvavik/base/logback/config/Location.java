package com.obvavik.base.logback.config;

import com.obvavik.common.properties.Settings;

import java.io.File;
import java.net.URL;

import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.PropertyDefinerBase;
import ch.qos.logback.core.joran.spi.JoranException;
import ch.qos.logback.core.joran.util.ConfigurationWatchListUtil;

/**
 * The root folder of the logs: {@code logs} under the data folder.
 *
 * <p>The logback configuration defines its {@code logs} property with this class, so the log files
 * go where the program reads them.</p>
 */
public final class Location extends PropertyDefinerBase {

  /**
   * @return the root log folder, each log in a folder of its own below it.
   */
  public static File getFolder() {
    return new File(Settings.getDataFolder(), "logs");
  }

  /**
   * Configures logback again, so that the log files go to the folder of the settings now in force
   * (logback starts before the settings folder is known).
   */
  public static void configure() {
    if (!(LoggerFactory.getILoggerFactory() instanceof LoggerContext context)) return;
    URL url = ConfigurationWatchListUtil.getMainWatchURL(context);
    if (url == null) return;
    context.reset();
    JoranConfigurator configurator = new JoranConfigurator();
    configurator.setContext(context);
    try {
      configurator.doConfigure(url);
    } catch (JoranException ex) {
      LoggerFactory.getLogger(Location.class).error("Unable to configure the logs from {}", url, ex);
    }
  }

  @Override
  public String getPropertyValue() {
    return getFolder().getAbsolutePath();
  }

}
