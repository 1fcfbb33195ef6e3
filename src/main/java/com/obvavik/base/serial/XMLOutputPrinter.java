package com.obvavik.base.serial;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Deque;

import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Prints objects as XML elements, their fields as attributes (or as elements once the object has
 * children).
 */
public final class XMLOutputPrinter implements OutputPrinter {

  private final XMLWriter xml;

  /**
   * For each open element, whether it has children or text yet (a collection printed for JSON
   * only is marked with <code>null</code>).
   */
  private final Deque<Boolean[]> open = new ArrayDeque<>();

  /**
   * Prints to the XML writer.
   */
  public XMLOutputPrinter(XMLWriter xml) {
    this.xml = xml;
  }

  /**
   * Prints to memory; {@link #toString()} returns the XML.
   */
  public XMLOutputPrinter() {
    this(new XMLStringWriter(XML.NamespaceAware.No, false));
  }

  @Override
  public void startObject(String name) {
    open(name);
  }

  @Override
  public void endObject() {
    close();
  }

  @Override
  public void startCollection(String name) {
    open(name);
  }

  @Override
  public void startCollection(String name, CollectionOption option) {
    if (option == CollectionOption.JSON_ONLY) {
      child();
      this.open.push(new Boolean[] {null});
    } else {
      open(name);
    }
  }

  @Override
  public void endCollection() {
    if (!this.open.isEmpty() && this.open.peek()[0] == null) {
      this.open.pop();
    } else {
      close();
    }
  }

  @Override
  public void field(String name, String value) {
    try {
      Boolean[] current = this.open.peek();
      if (current != null && Boolean.FALSE.equals(current[0])) {
        this.xml.attribute(name, value);
      } else {
        child();
        this.xml.element(name, value);
      }
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  @Override
  public void field(String name, long value) {
    field(name, Long.toString(value));
  }

  @Override
  public void field(String name, int value) {
    field(name, Integer.toString(value));
  }

  @Override
  public void field(String name, boolean value) {
    field(name, Boolean.toString(value));
  }

  @Override
  public void field(String name, Collection<String> values) {
    field(name, String.join(",", values));
  }

  @Override
  public void flush() {
    try {
      this.xml.flush();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * @return the XML printed so far when printing to memory.
   */
  @Override
  public String toString() {
    return this.xml.toString();
  }

  private void open(String name) {
    child();
    try {
      this.xml.openElement(name, true);
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
    this.open.push(new Boolean[] {Boolean.FALSE});
  }

  private void close() {
    this.open.pop();
    try {
      this.xml.closeElement();
    } catch (IOException ex) {
      throw new UncheckedIOException(ex);
    }
  }

  /**
   * Records that the element open last (skipping JSON-only collections) gets a child.
   */
  private void child() {
    for (Boolean[] element : this.open) {
      if (element[0] != null) {
        element[0] = Boolean.TRUE;
        return;
      }
    }
  }

}
