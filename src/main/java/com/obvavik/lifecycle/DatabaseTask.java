package com.obvavik.lifecycle;

import com.obvavik.common.properties.DatabaseSettings;
import com.obvavik.common.properties.Settings;
import com.obvavik.common.properties.SettingsFile;
import com.obvavik.db.Database;

import javax.servlet.ServletContext;

/**
 * Makes the database available once its settings are loaded, and closes it when the application
 * stops.
 */
public final class DatabaseTask implements LifeCycleTask {

  @Override
  public String name() {
    return "database";
  }

  @Override
  public void init(ServletContext context) {
    // Requests arriving meanwhile are told the application is initializing.
    Database.disable("Initializing ObvaVik");
    Settings.getProperties(SettingsFile.DATABASE);
    Settings.getProperties(SettingsFile.JDO);
    DatabaseSettings.loadPassword();
    Database.enable();
  }

  @Override
  public void stop(ServletContext context) {
    Database.closeAll();
    // so that a restart in the same JVM builds the factory again
    Database.reloadConfig();
  }

}
