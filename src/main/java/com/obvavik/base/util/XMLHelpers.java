package com.obvavik.base.util;

import com.obvavik.base.FoundationException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.helpers.DefaultHandler;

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

  /**
   * Parses the XML of the stream with a safe parser, reporting its content to the handler. The
   * stream is left open.
   *
   * @throws FoundationException if the XML is malformed, cannot be read, or the handler stops.
   */
  public static void parse(InputStream in, DefaultHandler handler) throws FoundationException {
    try {
      safeSAXParserFactory().newSAXParser().parse(in, handler);
    } catch (SAXException | IOException | ParserConfigurationException ex) {
      throw new FoundationException(ex.getMessage() != null ? ex.getMessage() : ex.toString(), ex);
    }
  }

}
