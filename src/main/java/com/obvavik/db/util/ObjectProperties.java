package com.obvavik.db.util;

import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Handles properties in objects.
 */
public final class ObjectProperties {

  /**
   * Do not allow instances of this class.
   */
  private ObjectProperties() {
  }

  /**
   * Returns a map containing all the properties found in the properties string.
   *
   * @param properties The properties string to parse.
   *
   * @return a map containing all the properties found in the properties string.
   */
  public static Map<String, List<String>> toMap(@Nullable String properties) {
    Map<String, List<String>> map = new HashMap<>();
    if (properties == null) return map;
    // Entries are name=value separated by a single '|'; a '|' inside a value is written as "/||".
    // The split takes a '|' not followed by another '|' and not preceded by "/|". For example,
    // "a=x/||y|b=z|" gives a=["x|y"] and b=["z"].
    for (String prop : properties.split("(?<!(/\\|))\\|(?!\\|)")) {
      // look for the equal
      int eq = prop.indexOf('=');
      // Pieces without '=' are dropped. The value may itself contain '=' because only the first
      // one splits.
      if (eq != -1) {
        String name = prop.substring(0, eq);
        // A repeated name collects its values in order of appearance.
        List<String> values = map.computeIfAbsent(name, k -> new ArrayList<>());
        values.add(prop.substring(1 + eq).replace("/||", "|"));
      }
    }
    return map;
  }

  /**
   * Converts a Map of property names and values into a pipe delimited string.
   *
   * @param properties A Map of property names and values.
   * @return a String containing all the properties properly formatted.
   */
  public static String toString(Map<String, @Nullable List<String>> properties) {
    StringBuilder props = new StringBuilder();
    // Each value becomes its own name=value| entry, trailing pipe included. Null or empty lists
    // are left out. Entry order follows the map's iteration order.
    for (Map.Entry<String, List<String>> property : properties.entrySet()) {
      String name = property.getKey();
      List<String> values = property.getValue();
      if (values != null && !values.isEmpty()) {
        for (String value : values) {
          props.append(name).append('=');
          props.append(value.replace("|", "/||"));
          props.append('|');
        }
      }
    }
    return props.toString();
  }

  /**
   * Add value for the specified property name in the object properties
   * of this XLink.
   *
   * If a value previously existed for this property, it is replaced by
   * the value specified.
   *
   * @param xl           The XLink to apply the property name to
   * @param propname     The property name to apply.
   * @param propvalues   The property values
   */
  public static void setXLinkProperty(@Nullable XLink xl, @Nullable String propname, @Nullable List<String> propvalues) {
    if (xl == null || propname == null) return;
    Map<String, List<String>> existingProps = toMap(xl.getProperties());
    // A null or empty list removes the property; otherwise the list replaces every previous value
    // for that name.
    if (propvalues == null || propvalues.isEmpty()) {
      existingProps.remove(propname);
    } else {
      existingProps.put(propname, propvalues);
    }
    xl.setProperties(toString(existingProps));
  }
}
