/*
 * Builds the XML body of an error page from the error attributes that the servlet container sets
 * on an error dispatch. It logs any exception it finds and writes request details such as status,
 * method, message, URI, time and headers. It then adds a stack trace and a list of collected
 * errors, and each of those is written only when an exception is present. Any attribute of an
 * unexpected type ends the whole output with an UnforeseenException.
 */
package com.obvavik.layout.ui;

import com.obvavik.base.web.WebUtilities;
import com.obvavik.common.UnforeseenException;
import com.obvavik.common.util.CollectedError;
import com.obvavik.common.util.CollectingException;
import com.obvavik.common.util.ISO8601;

import java.io.IOException;
import java.util.List;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.obvavik.berlioz.content.ContentGenerator;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.servlet.ErrorHandlerServlet;
import org.obvavik.berlioz.servlet.HttpContentRequest;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.LoggerFactory;
import org.xml.sax.SAXParseException;

/**
 * The content generator for the information about the error to display them to users
 */
public final class GetErrorDetails implements ContentGenerator {

  public void process(ContentRequest req, XMLWriter xml) throws IOException {
    HttpServletRequest request = ((HttpContentRequest) req).getHttpRequest();
    try {
      // A wrong-typed value in any of these casts throws ClassCastException, which is caught at
      // the end of the method.
      Integer status = (Integer) req.getAttribute("javax.servlet.error.status_code");
      String message = (String) req.getAttribute("javax.servlet.error.message");
      String uri = (String) req.getAttribute("javax.servlet.error.request_uri");
      String servlet = (String) req.getAttribute("javax.servlet.error.servlet_name");
      Throwable error = (Throwable) req.getAttribute("javax.servlet.error.exception");
      if (error == null) {
        // Application-specific fallback, used only when the container supplied no exception.
        error = (Throwable) req.getAttribute("com.obvavik.error.exception");
      }
      // make sure we have a non-null URI
      if (uri == null) {
        // For example, when the page is requested directly rather than through an error dispatch,
        // the request-uri attribute is absent and the current request's URI is used.
        uri = request.getRequestURI();
      }
      if (error != null) {
        LoggerFactory.getLogger(ErrorHandlerServlet.class).error("Error caught by handler", error);
      }
      // A missing status is reported as "200". Servlet, host and user-agent fall back to an empty
      // string, while referer below is omitted entirely when its header is absent.
      xml.element("http-code", status != null ? status.toString() : "200");
      xml.element("http-method", request.getMethod());
      xml.element("message", message);
      xml.element("request-uri", uri);
      xml.element("servlet", servlet != null ? servlet : "");
      xml.element("datetime", ISO8601.now());
      xml.element("host", Objects.toString(request.getHeader("host"), ""));
      xml.element("user-agent", Objects.toString(request.getHeader("user-agent"), ""));
      String referer = request.getHeader("referer");
      if (referer != null) {
        xml.element("referer", referer);
      }
      writeStackTrace(xml, error);
      writeCollectedErrors(xml, error);
    } catch (ClassCastException ex) {
      throw new UnforeseenException(ex);
    }

  }

  /**
   * Writes nothing at all when there is no exception.
   */
  private void writeStackTrace(XMLWriter xml, @Nullable Throwable error) throws IOException {
    if (error != null) {
      xml.openElement("stacktrace");
      String stacktrace = WebUtilities.getStackTrace(error, true);
      xml.writeText(stacktrace);
      xml.closeElement();
    }
  }

  private void writeCollectedErrors(XMLWriter xml, @Nullable Throwable error) throws IOException {
    // The pattern test is false for null and for any other exception type, so no collected-errors
    // element appears in those cases.
    if (error instanceof CollectingException cex) {
      List<CollectedError<Exception>> collected = cex.collected();
      xml.openElement("collected-errors");
      for (CollectedError<?> c : collected) {
        CollectedError.Level level = c.level();
        Exception exception = c.error();
        xml.openElement("error", true);
        // Attributes are set right after opening the element and before the message child is
        // written.
        xml.attribute("level", level.toString());
        if (exception instanceof SAXParseException spe) {
          String systemId = spe.getSystemId();
          if (systemId != null && systemId.contains("WEB-INF")) {
            // Keeps only the part after "WEB-INF" (7 characters long), so
            // "file:/app/WEB-INF/config/x.xml" becomes "/config/x.xml".
            systemId = systemId.substring(systemId.indexOf("WEB-INF") + 7);
          }
          // Only SAX parse errors get line, column and location attributes; other exceptions carry
          // only level and message.
          xml.attribute("line", Integer.toString(spe.getLineNumber()));
          xml.attribute("column", Integer.toString(spe.getColumnNumber()));
          xml.attribute("location", systemId);
        }
        xml.element("message", exception.getMessage());
        xml.closeElement();
      }
      xml.closeElement();
    }
  }

}
