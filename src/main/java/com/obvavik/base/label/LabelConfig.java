package com.obvavik.base.label;

import java.io.IOException;

import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * The labels a group may put on its documents and comments, as the XML of its template's label
 * configuration.
 */
public final class LabelConfig implements XMLWritable {

  /**
   * The configuration XML without its prolog, or empty when there is none.
   */
  private final String xml;

  LabelConfig(String xml) {
    this.xml = xml;
  }

  /**
   * Writes the configuration, or an empty <code>label-config</code> element when there is none.
   */
  @Override
  public void toXML(XMLWriter out) throws IOException {
    if (this.xml.isEmpty()) {
      out.openElement("label-config", false);
      out.closeElement();
    } else {
      out.writeXML(this.xml);
    }
  }

}
