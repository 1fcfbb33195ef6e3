package com.obvavik.base;

import com.obvavik.base.serial.OutputPrinter;
import com.obvavik.common.io.TemplateFiles;
import com.obvavik.common.properties.Settings;
import com.obvavik.db.Database;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Group;
import com.obvavik.db.util.ObjectProperties;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;

/**
 * The properties of a group (such as <code>errorReportAddress</code>): the defaults in
 * <code>group.properties</code> of the configuration folder, overridden by the
 * <code>group.properties</code> of the group's template, overridden by those set on the group.
 */
public final class GroupProperties {

  private final Properties properties;

  private GroupProperties(Properties properties) {
    this.properties = properties;
  }

  /**
   * @return the value of the property, or <code>null</code> if it is not set.
   */
  public @Nullable String getProperty(String name) {
    return this.properties.getProperty(name);
  }

  /**
   * @param db    the database
   * @param group the group, or <code>null</code> for the defaults
   *
   * @return the properties of the group.
   *
   * @throws QueryFailedException if the properties could not be read
   */
  public static GroupProperties get(Database db, @Nullable Group group) throws QueryFailedException {
    Properties properties = new Properties();
    try {
      load(properties, new File(Settings.getConfigFolder(), "group.properties"));
      String template = group != null ? group.getOwnerDirectory() : null;
      if (template != null) load(properties, new TemplateFiles(template).getFile("group.properties"));
      if (group != null) properties.putAll(getOverwritten(db, group));
    } catch (IOException ex) {
      throw new QueryFailedException("Unable to read the group properties: " + ex.getMessage(), ex);
    }
    return new GroupProperties(properties);
  }

  /**
   * @return the properties set on the group itself, which override the defaults.
   */
  public static Properties getOverwritten(Database db, Group group) throws QueryFailedException {
    Properties properties = new Properties();
    ObjectProperties.toMap(group.getProperties()).forEach((name, values) -> properties.setProperty(name, values.getFirst()));
    return properties;
  }

  /**
   * Prints the properties of the group as a <code>properties</code> object holding one
   * <code>property</code> (name, value) for each, by name.
   */
  public static void print(@Nullable Group group, Database db, OutputPrinter out) throws IOException, QueryFailedException {
    Properties properties = get(db, group).properties;
    out.startObject("properties");
    out.startCollection("properties", OutputPrinter.CollectionOption.JSON_ONLY);
    for (String name : new TreeSet<>(properties.stringPropertyNames())) {
      out.startObject("property");
      out.field("name", name);
      out.field("value", properties.getProperty(name));
      out.endObject();
    }
    out.endCollection();
    out.endObject();
  }

  private static void load(Properties properties, @Nullable File file) throws IOException {
    if (file == null || !file.exists()) return;
    try (InputStream in = Files.newInputStream(file.toPath())) {
      properties.load(in);
    }
  }

}
