package com.obvavik.base.util;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Utilities to parse XML safely.
 */
public final class XMLHelpers {

  private XMLHelpers() {}

  /**
   * @return a namespace-aware SAX parser factory that reads no DTD or external entity, so that
   *         parsed files cannot reach other files or the network (XXE).
   */
  public static SAXParserFactory safeSAXParserFactory() {
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    factory.setXIncludeAware(false);
    try {
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException | SAXNotRecognizedException | SAXNotSupportedException ex) {
      throw new IllegalStateException("Unable to configure a safe SAX parser", ex);
    }
    return factory;
  }

}
