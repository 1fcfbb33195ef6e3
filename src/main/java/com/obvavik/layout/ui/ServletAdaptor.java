/*
 * Runs the servlet registered under the name in the "servlet-class" parameter through its named
 * dispatcher, and embeds that servlet's output in the generator's XML. process looks up the
 * dispatcher. When none is found it writes an error element and sets NOT_IMPLEMENTED. Otherwise
 * doProcess builds a wrapped request holding copies of the content request parameters and a
 * wrapped response, includes the servlet, then copies back its status and cookies. Statuses of 500
 * and above are raised as exceptions, lower error statuses add an error element, and the body is
 * written with its prolog removed.
 */
package com.obvavik.layout.ui;

import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.GeneratorErrors;
import com.obvavik.layout.servlet.LayoutServlet;
import com.obvavik.layout.util.XMLBuffers;

import java.io.IOException;
import java.nio.CharBuffer;
import java.util.Enumeration;
import java.util.Objects;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;

import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.content.ContentGenerator;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.content.ContentStatus;
import org.obvavik.berlioz.servlet.HttpContentRequest;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * A generator wrapper around the main servlet.
 */
public final class ServletAdaptor implements ContentGenerator {

  /** Name of the publication ID parameter */
  private static final String PUBLICATIONID = "publicationid";

  /**
   * Creates a new servlet adaptor.
   */
  public ServletAdaptor() {}

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    String servletClassName = req.getParameter("servlet-class", "");

    // get the servlet context to find the servlets
    ServletContext context = (ServletContext) req.getAttribute(LayoutServlet.SERVLET_CONTEXT_ATTRIBUTE);
    // Assertions run only when enabled, so a missing context attribute otherwise fails with a
    // NullPointerException on the next call.
    assert context != null;

    // get the servlet from the name.
    RequestDispatcher dispatcher = context.getNamedDispatcher(servletClassName);
    if (dispatcher == null) {
      xml.openElement("error");
      xml.attribute("id", GeneratorErrors.format(FrameworkErrorID.GENERATOR_NOT_FOUND.id()));
      xml.element("message", "Unable to find Servlet " + servletClassName);
      xml.closeElement();
      // The error element gives a readable message, while NOT_IMPLEMENTED tells the caller that no
      // servlet handled the request.
      req.setStatus(ContentStatus.NOT_IMPLEMENTED);
    } else
      doProcess((HttpContentRequest) req, xml, dispatcher, servletClassName);
  }

  private void doProcess(HttpContentRequest req, XMLWriter xml, RequestDispatcher dispatcher, String servletClassName)
      throws BerliozException {
    ServletAdaptorRequest servletRequest = new ServletAdaptorRequest(req.getHttpRequest());
    ServletAdaptorResponse servletResponse = new ServletAdaptorResponse(req.getHttpResponse());

    // Flags the request as coming from the layout
    req.setAttribute("com.obvavik.layout", Boolean.TRUE);

    // copy the request parameters
    Enumeration<String> names = req.getParameterNames();
    // Only one value per name is copied, since getParameter returns a single value, and the
    // wrapped request answers only from what is added here.
    while (names.hasMoreElements()) {
      String name = names.nextElement();
      String value = req.getParameter(name);
      assert value != null;
      servletRequest.addParameter(name, value);
    }

    // The publication ID is taken from the raw HTTP request when the content request lacks it, so
    // the servlet still receives it.
    if (req.getParameter(PUBLICATIONID) == null && req.getHttpRequest().getParameter(PUBLICATIONID) != null)
      servletRequest.addParameter(PUBLICATIONID, req.getHttpRequest().getParameter(PUBLICATIONID));

    // For com.obvavik.Default only, a non-empty compare or compareid parameter adds
    // compare-diffx=true.
    if ("com.obvavik.Default".equals(servletClassName) && hasCompareParameter(req)) {
      servletRequest.addParameter("compare-diffx", "true");
    }

    // now call the servlet
    try {
      // The servlet writes into the wrapping response rather than to the client, and it is flushed
      // before its status, cookies and buffer are read below.
      dispatcher.include(servletRequest, servletResponse);
      servletResponse.flushBuffer();

      // copy the status and cookies
      ContentStatus status = ContentStatus.forCode(servletResponse.getStatus());
      // A null from forCode, for a code the content layer does not map, keeps the current status.
      if (status != null)
        req.setStatus(status);
      for (Cookie ck : servletResponse.getCookies()) {
        req.getHttpResponse().addCookie(ck);
      }

      // adjust the output if 4xx/5xx status
      if (servletResponse.hasError()) {
        // For a status of 500 or more this throws, which the catch below wraps and rethrows as a
        // servlet error.
        handleError(xml, servletResponse);
      }

      // write the response itself
      writeResponse(xml, servletResponse);
    } catch (Exception ex) {
      // These standard servlet error attributes let later error handling reach the original
      // exception and its type.
      req.setAttribute("javax.servlet.error.exception", ex);
      req.setAttribute("javax.servlet.error.exception_type", ex.getClass());
      req.setStatus(ContentStatus.INTERNAL_SERVER_ERROR);
      throw new BerliozException("Error thrown by servlet", ex);
    }
  }

  private void handleError(XMLWriter xml, ServletAdaptorResponse response) throws BerliozException, IOException {
    // get the message included in the response
    String message = Objects.toString(response.getMessage(), "Unknown error");

    // A 404 writes an error element with the response message, and the servlet body still follows
    // it, while a 503 throws instead.
    if (response.getStatus() >= 500) {
      // server errors are propagated as exceptions
      throw new BerliozException(message);
    } else {
      xml.openElement("error");
      xml.attribute("id", GeneratorErrors.format(0));
      xml.element("message", message);
      xml.closeElement();
    }
  }

  private void writeResponse(XMLWriter xml, ServletAdaptorResponse response) throws IOException {
    CharBuffer cb = response.getCharBuffer();
    if (cb != null) {
      // With the XML declaration removed, the body can sit inside the surrounding XML, and
      // position and remaining then mark what is left in the backing array.
      XMLBuffers.removeProlog(cb);
      xml.writeXML(cb.array(), cb.position(), cb.remaining());
    }
  }

  private boolean hasCompareParameter(ContentRequest req) {
    // A missing parameter defaults to an empty string, so either one counts only when it is
    // present and non-empty.
    return !req.getParameter("compare", "").isEmpty() || !req.getParameter("compareid", "").isEmpty();
  }
}
