package com.obvavik.base.serial;

import java.util.Collection;

/**
 * Prints objects, collections and fields in an output format (XML or JSON) with the same calls.
 *
 * <p>An object becomes an element in XML and an object in JSON; its fields become attributes
 * (elements once the object has children) in XML and properties in JSON. A collection becomes a
 * wrapping element in XML and an array in JSON. Errors while writing are unchecked.
 */
public interface OutputPrinter {

  /**
   * How a collection is printed.
   */
  enum CollectionOption {
    /** The collection is only an array in JSON: in XML its items are printed with no wrapper. */
    JSON_ONLY
  }

  void startObject(String name);

  void endObject();

  void startCollection(String name);

  void startCollection(String name, CollectionOption option);

  void endCollection();

  void field(String name, String value);

  void field(String name, long value);

  void field(String name, int value);

  void field(String name, boolean value);

  /**
   * Prints a list of values: comma-separated in XML and an array in JSON.
   */
  void field(String name, Collection<String> values);

  /**
   * Writes out what was printed so far.
   */
  void flush();

}
