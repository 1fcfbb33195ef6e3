package com.obvavik.base.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * Helpers for reading XML.
 */
public final class XMLHelpers {

  private XMLHelpers() {
  }

  /**
   * @return a SAX parser factory that reads no DTD and no external entity (XXE-safe).
   */
  public static SAXParserFactory safeSAXParserFactory() {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    try {
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException | SAXException ex) {
      throw new IllegalStateException("XML parser without secure features", ex);
    }
    factory.setXIncludeAware(false);
    return factory;
  }

}
