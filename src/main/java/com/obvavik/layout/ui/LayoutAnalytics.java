package com.obvavik.layout.ui;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Objects;

import javax.servlet.ServletContext;
import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWritable;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.SAXException;

/**
 * Analytics in the layout.
 */
public final class LayoutAnalytics implements XMLWritable {

  /**
   * Represents no analytics.
   */
  private static final LayoutAnalytics NONE = new LayoutAnalytics("");

  /**
   * Keep the default analytics in cache until a reload is requested.
   */
  private static @Nullable LayoutAnalytics cache = null;

  /**
   * The analytics source
   */
  private final String source;

  /**
   * The analytics object.
   *
   * @param source The source for analytics script.
   */
  private LayoutAnalytics(@Nullable String source) {
    this.source = source != null ? source : "";
  }

  /**
   * The analytics object.
   *
   * @param ex The error that occurred while loading the analytics
   */
  private LayoutAnalytics(Exception ex) {
    // Runs of hyphens become a single one, for example "a---b" becomes "a-b", because "--" is not
    // allowed inside an XML comment.
    String message = Objects.toString(ex.getMessage(), ex.getClass().getName()).replaceAll("--+","-");
    // Keeping the error as a comment makes hasContent() true, so the message shows up in the
    // output.
    this.source =  "<analytics><!-- "+message+" --></analytics>";
  }

  public boolean hasContent() {
    return !this.source.isEmpty();
  }

  public void toXML(XMLWriter xml) throws IOException {
    // Written as raw XML, not escaped.
    xml.writeXML(this.source);
  }

  /**
   * Loads the analytics.xml from /WEB-INF/config
   *
   * This file is cached.
   *
   * @param context ServletContext
   * @param reload  Triggers a reload
   *
   * @return the analytics.
   */
  public static LayoutAnalytics get(ServletContext context, boolean reload) {
    // Once set, the cache is only replaced when reload is true. NONE is cached as well, so a file
    // added later is not seen without a reload.
    if (cache == null || reload) {
      cache = load(context);
    }
    return cache;
  }

  /**
   * Loads the analytics.xml from /WEB-INF/config
   *
   * @param context ServletContext
   *
   * @return the analytics.
   */
  public synchronized static LayoutAnalytics load(ServletContext context) {
    // With no analytics.xml, the result is empty and hasContent() is false.
    LayoutAnalytics la = NONE;
    String contextPath = context.getRealPath("/");
    File f = new File(contextPath, "WEB-INF/config/analytics.xml");
    if (f.exists()) {
      try {
        // The file is read twice: once as text for output and once as a stream for validation. Any
        // failure, including a schema error, replaces the content with an error comment.
        String analytics = Files.readString(Paths.get(f.getPath()), StandardCharsets.UTF_8);
        Schema schema = loadBuiltinSchema();
        Validator validator = schema.newValidator();
        try (InputStream is = new FileInputStream(f)) {
          validator.validate(new StreamSource(is));
        }
        la = new LayoutAnalytics(analytics);
      } catch (Exception ex) {
        la = new LayoutAnalytics(ex);
      }
    }
    return la;
  }

  /**
   * Load the Schema from the builtin XSD
   *
   * @return the Schema
   *
   * @throws IOException  If an I/O error occurred
   * @throws SAXException If an error occurred while parsing the schema
   */
  private static Schema loadBuiltinSchema() throws IOException, SAXException {
    String path = "/com/obvavik/layout/library/analytics.xsd";
    try (final InputStream in = LayoutAnalytics.class.getResourceAsStream(path)) {
      SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
      // Empty values block access to any external DTD or schema while the builtin XSD is parsed.
      factory.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
      factory.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
      Source source = new StreamSource(in);
      return factory.newSchema(source);
    }
  }
}
