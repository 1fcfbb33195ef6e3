/*
 * Stand-in for the maker's XML writer library (org.obvavik.xmlwriter): a plain XML writer with
 * only the members this program calls.
 */
package org.obvavik.xmlwriter;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;

import org.jspecify.annotations.Nullable;

/**
 * Writes escaped XML to a writer, which it does not close.
 */
public class XMLWriterImpl implements XMLWriter {

  private final Writer writer;

  /** The names of the open elements, the last opened first. */
  private final Deque<String> open = new ArrayDeque<>();

  /** Whether the start tag of the last opened element still takes attributes. */
  private boolean inStartTag = false;

  public XMLWriterImpl(Writer writer) {
    this.writer = writer;
  }

  @Override
  public void openElement(String name) throws IOException {
    openElement(name, true);
  }

  @Override
  public void openElement(String name, boolean hasChildren) throws IOException {
    endStartTag();
    this.writer.write('<');
    this.writer.write(name);
    this.open.push(name);
    this.inStartTag = true;
  }

  @Override
  public void closeElement() throws IOException {
    String name = this.open.pop();
    if (this.inStartTag) {
      this.writer.write("/>");
      this.inStartTag = false;
    } else {
      this.writer.write("</");
      this.writer.write(name);
      this.writer.write('>');
    }
  }

  @Override
  public void attribute(String name, @Nullable String value) throws IOException {
    if (value == null) return;
    if (!this.inStartTag) throw new IllegalStateException("Attribute '" + name + "' outside a start tag");
    this.writer.write(' ');
    this.writer.write(name);
    this.writer.write("=\"");
    escape(value, true);
    this.writer.write('"');
  }

  @Override
  public void attribute(String name, int value) throws IOException {
    attribute(name, Integer.toString(value));
  }

  @Override
  public void element(String name, @Nullable String text) throws IOException {
    openElement(name, false);
    if (text != null && !text.isEmpty()) writeText(text);
    closeElement();
  }

  @Override
  public void writeText(String text) throws IOException {
    endStartTag();
    escape(text, false);
  }

  @Override
  public void writeText(char[] text, int off, int len) throws IOException {
    writeText(new String(text, off, len));
  }

  @Override
  public void writeXML(String xml) throws IOException {
    endStartTag();
    this.writer.write(xml);
  }

  @Override
  public void writeXML(char[] xml, int off, int len) throws IOException {
    writeXML(new String(xml, off, len));
  }

  @Override
  public void writeComment(String comment) throws IOException {
    endStartTag();
    this.writer.write("<!--");
    this.writer.write(comment.replace("--", "- -"));
    this.writer.write("-->");
  }

  @Override
  public void flush() throws IOException {
    this.writer.flush();
  }

  private void endStartTag() throws IOException {
    if (this.inStartTag) {
      this.writer.write('>');
      this.inStartTag = false;
    }
  }

  private void escape(String text, boolean attribute) throws IOException {
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&' -> this.writer.write("&amp;");
        case '<' -> this.writer.write("&lt;");
        case '>' -> this.writer.write("&gt;");
        case '"' -> this.writer.write(attribute ? "&quot;" : "\"");
        default -> {
          // characters that XML 1.0 does not allow are dropped
          if (c >= 0x20 || c == '\n' || c == '\r' || c == '\t') this.writer.write(c);
        }
      }
    }
  }

}
