package com.obvavik.publisher.utils;

import com.obvavik.publisher.exceptions.AlreadyRunningException;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Map;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XMLWriter;
import org.obvavik.xmlwriter.XMLWriterImpl;

/**
 * Static helpers only; the private constructor blocks instances.
 */
public final class ServletUtils {

  private ServletUtils(){}

  /**
   * Writes an error message to the output.
   *
   * @param processid
   * @param error
   * @param msg
   * @param properties
   * @param out
   * @throws IOException If thrown by writing to the output.
   */
  public static void writeError(String processid, String error, String msg, @Nullable Map<String, String> properties, Writer out) throws IOException {
    // Passing no throwable means no stacktrace element is written.
    writeError(processid, error, msg, properties, null, out);
  }

  /**
   * Writes an error message to the output.
   *
   * @param processid
   * @param error
   * @param msg
   * @param properties
   * @param t
   * @param out
   * @throws IOException If thrown by writing to the output.
   */
  @SuppressWarnings("resource")
  public static void writeError(String processid, String error, String msg, @Nullable Map<String, String> properties, @Nullable Throwable t, Writer out) throws IOException {
    // The wrapper is never closed here, so the caller still owns and closes the output.
    XMLWriter xml = new XMLWriterImpl(out);
    xml.openElement("check", true);
    xml.openElement("publish", true);
    xml.attribute("id", processid);
    xml.element("title", error);
    writeParameters(properties, xml);
    xml.element("status", "error");

    // Add message
    xml.openElement("message");
    xml.attribute("type", "error");
    xml.writeText(msg);
    xml.closeElement();

    xml.openElement("message");
    xml.attribute("type", "fail");
    xml.writeText("Action did not run.");
    xml.closeElement();

    if (t != null) {
      StringWriter stacktrace = new StringWriter();
      t.printStackTrace(new PrintWriter(stacktrace));
      xml.element("stacktrace", stacktrace.toString());
      stacktrace.close();
    }
    // Closes must mirror the opens, publish then check, or the XML is left unbalanced.
    xml.closeElement(); // publish
    xml.closeElement(); // check
  }

  /**
   * Writes input parameters as part of the response.
   *
   * @param properties
   * @param xml
   * @throws IOException
   */
  public static void writeParameters(@Nullable Map<String, String> properties, XMLWriter xml) throws IOException {
    // write parameters
    xml.openElement("parameters");
    // A null map still yields an empty parameters element, so the element is always present.
    if (properties != null) {
      for (Map.Entry<String, String> property : properties.entrySet()) {
        xml.openElement("param");
        xml.attribute("name", property.getKey());
        xml.attribute("value", property.getValue());
        xml.closeElement();
      }
    }
    xml.closeElement();
  }

  /**
   * Write 'already running' message.
   *
   * @param processid
   * @param ex
   * @param properties
   * @param out
   * @throws IOException
   */
  @SuppressWarnings("resource")
  public static void alreadyRunning(String processid, AlreadyRunningException ex, Map<String, String> properties, Writer out) throws IOException {
    XMLWriter xml = new XMLWriterImpl(out);
    // The outer element is "root" here but "check" in writeError, so readers must accept both.
    xml.openElement("root", true);
    xml.openElement("publish", true);
    xml.attribute("id", processid);
    xml.element("title", "Publishing Already Running");
    writeParameters(properties, xml);
    xml.element("status", "error");

    // Add messages
    xml.openElement("message");
    xml.attribute("type", "info");
    xml.openElement("other-job");
    xml.attribute("id", ex.getJobID());
    xml.attribute("status", ex.getStatus());
    // Attributes come from the exception, so the other job's id, status and message reach the
    // response.
    xml.attribute("message", ex.getMessage());
    xml.closeElement();
    xml.closeElement();

    xml.openElement("message");
    xml.attribute("type", "error");
    xml.writeText("A publishing action is already running on this object, please try again in a few minutes.");
    xml.closeElement();

    xml.openElement("message");
    xml.attribute("type", "fail");
    xml.writeText("Action did not run.");
    xml.closeElement();

    // Closes publish then root, mirroring the opens.
    xml.closeElement();
    xml.closeElement();
  }
}
