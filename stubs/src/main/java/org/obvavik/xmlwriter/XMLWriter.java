/*
 * Stand-in for the maker's XML writer library (org.obvavik.xmlwriter), which no registry serves:
 * only the members this program calls, written from its callers.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;

import org.jspecify.annotations.Nullable;

/**
 * Writes XML: elements, attributes, escaped text and raw XML.
 */
public interface XMLWriter {

  /** Opens an element that may have children. */
  void openElement(String name) throws IOException;

  /** Opens an element; without children it is closed as an empty element. */
  void openElement(String name, boolean hasChildren) throws IOException;

  /** Closes the element opened last. */
  void closeElement() throws IOException;

  /** Adds an attribute to the element just opened; a null value adds none. */
  void attribute(String name, @Nullable String value) throws IOException;

  void attribute(String name, int value) throws IOException;

  /** Writes an element holding only the text, or an empty one if the text is null. */
  void element(String name, @Nullable String text) throws IOException;

  /** Writes escaped text. */
  void writeText(String text) throws IOException;

  void writeText(char[] text, int off, int len) throws IOException;

  /** Writes XML as it is. */
  void writeXML(String xml) throws IOException;

  void writeXML(char[] xml, int off, int len) throws IOException;

  void writeComment(String comment) throws IOException;

  void flush() throws IOException;

}
