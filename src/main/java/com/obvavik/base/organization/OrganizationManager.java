package com.obvavik.base.organization;

import com.obvavik.base.web.UserDetails;
import com.obvavik.common.properties.Settings;

import java.io.File;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jspecify.annotations.Nullable;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The configuration of the organization running the program, in <code>organization.xml</code>
 * in the configuration folder:
 *
 * <pre>{@code
 * <organization theme="dark" login-domains="example.org, example.com">
 *   <header><a href="https://example.org">Example</a></header>
 * </organization>
 * }</pre>
 *
 * <p>Without that file the organization features are disabled; when it cannot be read, the
 * error is reported and the defaults apply. With <code>login-domains</code>, only members whose
 * email is in one of these domains may sign in.
 */
public final class OrganizationManager {

  private static volatile OrganizationManager instance = new OrganizationManager(null);

  private final long loaded;

  private final boolean disabled;

  private final boolean error;

  private final UIConfig ui;

  private final List<String> loginDomains;

  private OrganizationManager(@Nullable File file) {
    this.loaded = file != null ? file.lastModified() : 0;
    this.disabled = file == null || !file.exists();
    boolean error = false;
    UIConfig ui = new UIConfig(UIConfig.Theme.DEFAULT, "");
    List<String> domains = List.of();
    if (!this.disabled) {
      try {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element root = factory.newDocumentBuilder().parse(file).getDocumentElement();
        String theme = root.getAttribute("theme");
        NodeList headers = root.getElementsByTagName("header");
        ui = new UIConfig(theme.isEmpty() ? UIConfig.Theme.DEFAULT : UIConfig.Theme.valueOf(theme.toUpperCase(Locale.ROOT)),
            headers.getLength() > 0 ? toXML(headers.item(0).getChildNodes()) : "");
        domains = Arrays.stream(root.getAttribute("login-domains").split(","))
            .map(d -> d.trim().toLowerCase(Locale.ROOT)).filter(d -> !d.isEmpty()).toList();
      } catch (Exception ex) {
        LoggerFactory.getLogger(OrganizationManager.class).error("Unable to load {}", file, ex);
        error = true;
      }
    }
    this.error = error;
    this.ui = ui;
    this.loginDomains = domains;
  }

  /**
   * @return the configuration, loaded again when its file changed.
   */
  public static OrganizationManager instance() {
    File file = new File(Settings.getConfigFolder(), "organization.xml");
    OrganizationManager current = instance;
    if (current.loaded != file.lastModified() || current.disabled == file.exists()) {
      current = new OrganizationManager(file);
      instance = current;
    }
    return current;
  }

  public boolean isDisabled() {
    return this.disabled;
  }

  public boolean hasError() {
    return this.error;
  }

  public UIConfig getUIConfig() {
    return this.ui;
  }

  /**
   * @return whether the member may sign in (always, unless login domains are set).
   */
  public boolean canLogin(UserDetails details) {
    if (this.loginDomains.isEmpty()) return true;
    String email = details.email();
    return email != null && this.loginDomains.contains(email.substring(email.lastIndexOf('@') + 1).toLowerCase(Locale.ROOT));
  }

  private static String toXML(NodeList nodes) throws Exception {
    Transformer transformer = TransformerFactory.newInstance().newTransformer();
    transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
    StringWriter out = new StringWriter();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node node = nodes.item(i);
      transformer.transform(new DOMSource(node), new StreamResult(out));
    }
    return out.toString();
  }

}
