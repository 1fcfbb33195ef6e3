/*
 * Gives generators three views of the same XMLWriter: the writer itself, a PrintWriter whose
 * characters go to the XMLWriter's writeXML, and a UniversalPrinter built on an XMLOutputPrinter.
 * All three write into the one output, so what they write appears in the order the calls are made.
 */
package com.obvavik.layout.ui;

import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorResponseBase;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.serial.XMLOutputPrinter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Implements a GeneratorResponse for Berlioz.
 */
public class BerliozGeneratorResponse extends GeneratorResponseBase implements GeneratorResponse {

  /**
   * The writer used to produce the XML.
   */
  private final XMLWriter xml;

  /**
   * The UniversalPrinter.
   */
  private @Nullable UniversalPrinter uni = null;

  /**
   * Creates a new generator response for Berlioz.
   *
   * @param xml The printer used to write as HTTP response
   */
  public BerliozGeneratorResponse(XMLWriter xml) {
    this.xml = xml;
  }

  public PrintWriter getPrinter() {
    // Each call builds a new PrintWriter over the same XMLWriter, and closing it only flushes, so
    // callers may close it without ending the response.
    return new PrintWriter(new WriterToXML(this.xml));
  }

  @Override
  public XMLWriter getXMLWriter() {
    return this.xml;
  }

  public UniversalPrinter getUniversalWriter() {
    // Created on the first call, and the same instance is returned on later calls.
    if (this.uni == null) {
      this.uni = new UniversalPrinter(new XMLOutputPrinter(this.xml));
    }
    return this.uni;
  }

  private static final class WriterToXML extends Writer {

    private final XMLWriter xml;

    WriterToXML(XMLWriter xml) {
      this.xml = xml;
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
      xml.writeXML(cbuf, off, len);
    }

    @Override
    public void flush() throws IOException {
      this.xml.flush();
    }

    @Override
    public void close() throws IOException {
      // Flushes instead of closing, so the shared XMLWriter stays usable after a PrintWriter from
      // getPrinter is closed.
      this.xml.flush();
    }
  }
}
