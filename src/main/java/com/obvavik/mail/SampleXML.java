/*
 * Serves a named sample notification XML document. The classpath resource
 * /com/obvavik/mail/sample/<name>.xml is copied through SampleHandler, which sets the notification
 * element's emaildomain, hosturl and, when given, description attributes. The output is cached per
 * server name and sample name. A missing or empty sample gives a not-found error, and a parse
 * failure gives a server error without caching. Access requires AdminSystemCheck.
 */
package com.obvavik.mail;

import com.obvavik.base.FoundationException;
import com.obvavik.base.generator.ContentPermission;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AdminSystemCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.util.XMLHelpers;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.common.net.URLs;
import com.obvavik.common.properties.GlobalSettings;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;
import org.obvavik.xmlwriter.XML;
import org.obvavik.xmlwriter.XMLStringWriter;
import org.obvavik.xmlwriter.XMLWriter;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Handler for retrieving example notification XMl.
 */
@Requires(parameters = "name")
public class SampleXML implements Generator, SingleCheck {

  /**
   * Generated samples are kept per server name and name for the life of this instance, so each
   * resource is parsed once for each host URL.
   */
  private final Map<String, String> samples = new HashMap<>();

  public SampleXML() {}

  @Override
  @ContentPermission(AdminSystemCheck.class)
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AdminSystemCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String name = req.getParameter(StandardParameters.name);
    assert name != null;

    String key = req.getHttpServletRequest().getServerName() + "/" + name;
    String sample = this.samples.get(key);
    // A stored null is indistinguishable from an absent key, so names whose resource was missing
    // or empty are looked up again on every request.
    if (sample == null) {
      XMLStringWriter xml = new XMLStringWriter(XML.NamespaceAware.No, false);

      InputStream in = getClass().getResourceAsStream("/com/obvavik/mail/sample/" + name + ".xml");
      // A missing resource leaves the writer empty, and the request is then reported as not found
      // below.
      if (in != null) {
        SampleHandler handler = new SampleHandler(xml, req.getHttpServletRequest(), null);
        try {
          XMLHelpers.parse(in, handler);
        } catch (FoundationException ex) {
          // Returning here skips the cache, so the next request parses the resource again. The
          // finally block still closes the stream.
          res.setError(GeneratorStatus.SERVER_ERROR, "Failed to parse sample XML: " + ex.getMessage());
          return;
        } finally {
          in.close();
        }
      }
      sample = xml.toString();
      // An empty result is normalised to null so the check below treats it as not found.
      if (sample.isEmpty()) {
        sample = null;
      }
      this.samples.put(key, sample);
    }
    if (sample == null) {
      res.setError(GeneratorStatus.NOT_FOUND, "Invalid notification sample name "+name);
    } else {
      XMLWriter xml = res.getXMLWriter();
      xml.writeXML(sample);
    }
  }

  /**
   * Copies the sample XML, injecting the email domain, host URL and description
   * into the notification element.
   */
  static final class SampleHandler extends DefaultHandler {

    /**
     * Where to write the output to.
     */
    private final XMLWriter output;

    /**
     * Host of the request.
     */
    private final String host;

    /**
     * Email domain to use for the notification.
     */
    private final String emailDomain;

    /**
     * Description for the notification, may be null.
     */
    private final @Nullable String description;

    /**
     * The email domain comes from the "emailSenderDomain" setting, falling back to "emailDomain".
     * If the result is null, empty or "pshosts", the website address is used instead.
     */
    public SampleHandler(XMLWriter out, HttpServletRequest r, @Nullable String description) {
      this.output = out;
      this.host = r.getServerName();
      String domain = GlobalSettings.getString("emailSenderDomain", GlobalSettings.get("emailDomain"));
      if (domain == null || domain.isEmpty() || "pshosts".equals(domain)) {
        domain = GlobalSettings.getWebsiteAddress();
      }
      this.emailDomain = domain;
      this.description = description;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
      try {
        // Injection applies only to elements whose local name is "notification".
        boolean notification = "notification".equals(localName);
        this.output.openElement(localName, true);
        for (int i = 0; i < attributes.getLength(); i++) {
          String name = attributes.getLocalName(i);
          // injected attributes
          if (notification && (
              "emaildomain".equals(name) || "hosturl".equals(name) ||
              (this.description != null && "description".equals(name)))) {
            continue;
          }
          this.output.attribute(name, attributes.getValue(i));
        }
        if (notification) {
          this.output.attribute("emaildomain", this.emailDomain);
          String siteprefix = GlobalSettings.getSitePrefix();
          // The host URL combines the configured scheme, the request's server name, the configured
          // port and the site prefix.
          this.output.attribute("hosturl", URLs.asString(
              GlobalSettings.getWebsiteScheme(), this.host, GlobalSettings.getWebsitePort(), siteprefix));
          if (this.description != null) {
            this.output.attribute("description", this.description);
          }
        }

      } catch (IOException ex) {
        // DefaultHandler callbacks may only throw SAXException, so writer IOExceptions are
        // wrapped.
        throw new SAXException("Failed to open element " + localName, ex);
      }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
      try {
        // Each end event closes the element opened by the matching startElement, which keeps the
        // output nesting the same as the input.
        this.output.closeElement();
      } catch (IOException ex) {
        throw new SAXException("Failed to close element " + localName, ex);
      }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
      try {
        // Text is copied through unchanged.
        this.output.writeText(ch, start, length);
      } catch (IOException ex) {
        throw new SAXException("Failed to write text", ex);
      }
    }
  }
}
