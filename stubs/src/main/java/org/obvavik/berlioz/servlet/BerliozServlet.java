/*
 * Stand-in for the maker's web framework (org.obvavik.berlioz): only the members this program
 * calls, written from its callers.
 */
package org.obvavik.berlioz.servlet;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.servlet.DispatcherType;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.content.MatchingService;
import org.obvavik.berlioz.content.Service;
import org.obvavik.berlioz.content.ServiceLoader;
import org.obvavik.berlioz.http.HttpMethod;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers a request with the service of <code>WEB-INF/config/services.xml</code> that matches its
 * path (without the context path and the <code>.html</code>, <code>.xml</code> or
 * <code>.json</code> extension) and method: runs the service's generators and writes their XML as
 * the response, with no transformation.
 *
 * <pre>{@code
 * <root service="id">
 *   <content name="..." generator="class" status="200">...</content>
 * </root>
 * }</pre>
 *
 * <p>The response status is the highest status the generators set (an error page keeps the
 * status of its error).
 */
public class BerliozServlet extends HttpServlet {

  private static final long serialVersionUID = 1L;

  private static final Logger LOGGER = LoggerFactory.getLogger(BerliozServlet.class);

  @Override
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
    String path = config.getServletContext().getRealPath("/WEB-INF/config/services.xml");
    if (path == null) throw new ServletException("Unable to locate WEB-INF/config/services.xml");
    ServiceLoader.getInstance().setFile(new File(path));
  }

  @Override
  public void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    try {
      HttpMethod.valueOf(req.getMethod());
    } catch (IllegalArgumentException ex) {
      res.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
      return;
    }
    ServiceLoader loader = ServiceLoader.getInstance();
    MatchingService match;
    try {
      loader.loadIfRequired();
      match = loader.getDefaultRegistry().get(toPath(req), req.getMethod());
    } catch (BerliozException ex) {
      throw new ServletException(ex);
    }
    if (match == null) {
      res.sendError(HttpServletResponse.SC_NOT_FOUND);
      return;
    }
    Service service = match.service();
    Map<String, String> variables = new LinkedHashMap<>();
    for (String name : match.result().names()) {
      variables.put(name, String.valueOf(match.result().get(name)));
    }
    XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No, false);
    int status = HttpServletResponse.SC_OK;
    xml.openElement("root", true);
    xml.attribute("service", service.id());
    for (Service.Generator g : service.generators()) {
      HttpContentRequest content = new HttpContentRequest(req, res, variables, g.parameters());
      XMLStringWriter out = new XMLStringWriter(XML.NamespaceAware.No, false);
      try {
        g.generator().process(content, out);
      } catch (BerliozException | IOException | RuntimeException ex) {
        LOGGER.error("Generator {} of service {} failed", g.name(), service.id(), ex);
        req.setAttribute("javax.servlet.error.exception", ex);
        res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
        return;
      }
      xml.openElement("content", true);
      xml.attribute("name", g.name());
      xml.attribute("generator", g.generator().getClass().getName());
      xml.attribute("status", content.getStatus().code());
      xml.writeXML(out.toString());
      xml.closeElement();
      status = Math.max(status, content.getStatus().code());
    }
    xml.closeElement();
    if (res.isCommitted()) return;
    // an error page keeps the status of the error
    if (req.getDispatcherType() != DispatcherType.ERROR) res.setStatus(status);
    res.setContentType("application/xml;charset=utf-8");
    if ("HEAD".equals(req.getMethod())) return;
    Writer out = res.getWriter();
    out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
    out.write(xml.toString());
    out.flush();
  }

  /**
   * Answers with the methods of the services matching the path in the <code>Allow</code> header.
   */
  @Override
  public void doOptions(HttpServletRequest req, HttpServletResponse res) {
    Set<String> methods = ServiceLoader.getInstance().getDefaultRegistry().methods(toPath(req));
    if (methods.contains("GET")) methods.add("HEAD");
    methods.add("OPTIONS");
    res.setHeader("Allow", String.join(", ", methods));
    res.setStatus(HttpServletResponse.SC_OK);
  }

  private static String toPath(HttpServletRequest req) {
    return req.getRequestURI().substring(req.getContextPath().length()).replaceAll("(\\.html|\\.xml|\\.json)$", "");
  }

}
