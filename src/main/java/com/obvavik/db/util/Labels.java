package com.obvavik.db.util;

import com.obvavik.common.util.Strings;
import com.obvavik.db.model.URI;
import com.obvavik.db.model.XLink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * Handles labels in URIs and XLinks.
 */
public final class Labels {

  /**
   * Do not allow instances of this class.
   */
  private Labels() {
  }

  /**
   * Converts a set of labels into an array.
   * @param labels A commas separated list of labels.
   * @return an array of labels corresponding to the set specified.
   */
  public static String[] toArray(@Nullable String labels) {
    // Null gives an empty array. Each comma-separated piece is trimmed and blank pieces are
    // dropped, so " a, ,b " gives ["a", "b"].
    if (labels == null) return new String[0];
    return Arrays.stream(Strings.split(labels, ',')).map(String::trim).filter(s -> !s.isEmpty()).toArray(String[]::new);
  }

  /**
   * Set the labels for a specified URI.
   *
   * @param uri The URI to set the labels for.
   * @param labels The labels.
   */
  public static void setLabels(@Nullable URI uri, String @Nullable [] labels) {
    // URI labels are stored as a single comma-separated string; a null or empty array clears them
    // to null.
    if (uri == null) return;// do nothing...
    uri.setLabels(labelsToCommaSeparated(labels));
  }

  /**
   * Set the labels for a specified XLink.
   *
   * @param xl The XLink to set the labels for.
   * @param labels The labels.
   */
  public static void setLabels(@Nullable XLink xl, String @Nullable [] labels) {
    if (xl == null) return; // do nothing...
    // XLink labels are stored in the properties string as repeated "label" entries. A null or
    // empty array removes the property.
    ObjectProperties.setXLinkProperty(xl, "label", labels == null? null : Arrays.asList(labels));
  }

  /**
   * Adds the labels specified to the URI in this object.
   *
   * @param uri The URI to add the labels to.
   * @param labels The labels.
   */
  public static void addLabels(@Nullable URI uri, String @Nullable [] labels) {
    if (uri == null || labels == null || labels.length == 0) return;// do nothing...
    // Read, merge, write: existing labels keep their order and new ones are appended.
    setLabels(uri, merge(getLabels(uri), labels));
  }

  /**
   * Adds the labels specified to the XLink in this object.
   *
   * @param xl The XLink to add the labels to.
   * @param labels The labels.
   */
  public static void addLabels(@Nullable XLink xl, String @Nullable [] labels) {
    if (xl == null || labels == null || labels.length == 0) return; // do nothing...
    setLabels(xl, merge(getLabels(xl), labels));
  }

  /**
   * Merge two array of String with no duplication.
   *
   * @param existing  The first array of label
   * @param labels    The second array of label
   *
   * @return totally exclude duplicated labels
   */
  static String @Nullable []merge(String @Nullable []existing, String @Nullable []labels) {
    // When one side is empty, the other array itself is returned, not a copy. Both null gives
    // null. Duplicates already in existing are kept; only incoming labels are checked. For
    // example, [a,b] merged with [b,c] gives [a,b,c].
    final String[] toSet;
    if (existing == null || existing.length == 0) {
      // if none existing, just set them.
      toSet = labels;
    } else if (labels != null && labels.length != 0) {
      // Otherwise, check if they already exist.
      List<String> labs = new ArrayList<>();
      Collections.addAll(labs, existing);
      for (String label : labels) {
        if (!labs.contains(label)) labs.add(label);
      }
      toSet = labs.toArray(new String[0]);
    } else toSet = existing;

    return toSet;
  }

  /**
   * Removes the labels specified from the URI in this object if present.
   *
   * @param uri The URI from which to remove the labels.
   * @param labels The labels to remove.
   */
  public static void removeLabels(@Nullable URI uri, String @Nullable [] labels) {
    if (uri == null || labels == null || labels.length == 0) return;// do nothing...
    setLabels(uri, subtract(getLabels(uri), labels));
  }

  /**
   * Removes the labels specified from the XLink in this object if present.
   *
   * @param xl The XLink from which to remove the labels.
   * @param labels The labels to remove.
   */
  public static void removeLabels(@Nullable XLink xl, String @Nullable [] labels) {
    if (xl == null || labels == null || labels.length == 0) return;// do nothing...
    setLabels(xl, subtract(getLabels(xl), labels));
  }

  /**
   * Get an array of string excluding any element from the second array.
   *
   * @param existing  The source array
   * @param labels    The array of element to remove.
   *
   * @return a string array containing only label(s) from 'existing' which are not in 'labels'.
   */
  protected static String[] subtract(String @Nullable [] existing, String @Nullable [] labels) {
    if (existing == null || existing.length == 0) {
      return new String[0];
    }
    // labels must be non-null here; the public removeLabels methods return early before calling
    // when it is null. Every occurrence of a listed label is removed.
    List<String> toremove = Arrays.asList(labels);
    List<String> newlabs = new ArrayList<>();
    for (String label : existing) {
      if (!toremove.contains(label)) newlabs.add(label);
    }
    return newlabs.toArray(new String[0]);
  }

  /**
   * Returns the list of labels as a comma separated list.
   *
   * @param labels Array of labels.
   *
   * @return the list of labels as a comma separated list or null there are no label.
   */
  public static @Nullable String labelsToCommaSeparated(String @Nullable [] labels) {
    if (labels == null || labels.length == 0) return null;
    StringBuilder sb = new StringBuilder();
    for (String label : labels) {
      // Empty labels are skipped, so ["a","","b"] gives "a,b", and an array of only empty labels
      // gives null.
      if (label.isEmpty()) continue;
      if (sb.length() != 0) sb.append(',');
      sb.append(label);
    }
    return sb.length() == 0? null : sb.toString();
  }

  /**
   * Returns the list of labels applied to the specified XLink.
   * @param xl The <code>XLink</code> to get the list of labels from.
   * @return the list of labels or an empty array if there are no label.
   */
  public static String[] getLabels(@Nullable XLink xl) {
    if (xl == null) return new String[0];
    // XLink labels are read from the "label" property, not from a label field.
    return getLabelsFromProperties(xl.getProperties()).toArray(new String[0]);
  }

  /**
   * Returns the list of labels applied to the specified URI as an array of string.
   *
   * @param uri The <code>URI</code> to get the list of labels from.
   * @return the list of labels or an empty array if there are no label.
   */
  public static String[] getLabels(@Nullable URI uri) {
    if (uri == null) return new String[0];
    return Labels.toArray(uri.getLabels());
  }

  private static List<String> getLabelsFromProperties(@Nullable String props) {
    List<String> labels = new ArrayList<>();
    if (props == null) return labels;
    Map<String, List<String>> properties = ObjectProperties.toMap(props);
    // A repeated "label" property yields all its values in order.
    List<String> values = properties.get("label");
    if (values != null) labels.addAll(values);
    return labels;
  }

  /**
   * Returns the list of labels applied to the event relating to the specified <code>XLink</code> properties.
   *
   * @param props The <code>XLink</code> properties to get the list of event labels from.
   *
   * @return the list of labels or an empty list if there are no label.
   */
  public static List<String> getEventLabelsFromProperties(@Nullable String props) {
    List<String> labels = new ArrayList<>();
    if (props == null) return labels;
    Map<String, List<String>> properties = ObjectProperties.toMap(props);
    // Event labels use the separate "event-label" property key.
    List<String> values = properties.get("event-label");
    if (values != null) labels.addAll(values);
    return labels;
  }

  /**
   * Test whether two sets of labels will represent a change if applied successively.
   *
   * @param oldLabels the original set of labels
   * @param newLabels the new set of labels
   *
   * @return true if newLabels differ from original set of labels.
   */
  public static boolean labelsAreDifferent(String @Nullable [] oldLabels, String @Nullable [] newLabels) {

    // Null and empty arrays count as the same. The comparison ignores order, so [a,b] against
    // [b,a] is not a change.
    if (oldLabels == null) {
      return newLabels != null && newLabels.length > 0;
    }
    if (newLabels == null) {
      return oldLabels.length > 0;
    }
    if (oldLabels.length != newLabels.length) {
      return true;
    }

    for (String newLabel : newLabels) {
      boolean found = false;
      for (String oldLabel : oldLabels) {
        if (newLabel.equals(oldLabel)) {
          found = true;
          break;
        }
      }

      if (!found) {
        return true;
      }
    }

    return false;
  }
}
