/*
 * Stand-in for the maker's XML writer library (org.obvavik.xmlwriter): only the members this
 * program calls.
 */
package org.obvavik.xmlwriter;

import java.io.StringWriter;

/**
 * An XML writer that keeps the XML in memory; {@link #toString()} returns it.
 */
public final class XMLStringWriter extends XMLWriterImpl {

  private final StringWriter buffer;

  /**
   * @param namespaces whether namespaces are handled (no caller uses them)
   * @param indent     whether to indent (no caller does: the XML is written as it comes)
   */
  public XMLStringWriter(XML.NamespaceAware namespaces, boolean indent) {
    this(new StringWriter());
  }

  private XMLStringWriter(StringWriter buffer) {
    super(buffer);
    this.buffer = buffer;
  }

  @Override
  public String toString() {
    return this.buffer.toString();
  }

}
