/*
 * Stand-in for the maker's web framework (org.obvavik.berlioz): only the members this program
 * calls, written from its callers.
 */
package org.obvavik.berlioz.content;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.jspecify.annotations.Nullable;
import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.furi.URIPattern;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Loads the services of <code>WEB-INF/config/services.xml</code> into the default registry:
 *
 * <pre>{@code
 * <services>
 *   <service id="group-home" method="GET">
 *     <url pattern="/ui/g/{group}/home"/>
 *     <generator name="info" class="com.example.Info">
 *       <parameter name="x" value="y"/>
 *     </generator>
 *   </service>
 * </services>
 * }</pre>
 *
 * <p>The method attribute lists the methods separated by spaces (default GET).
 */
public final class ServiceLoader {

  private static final ServiceLoader INSTANCE = new ServiceLoader();

  private final ServiceRegistry registry = new ServiceRegistry();

  private @Nullable File file = null;

  /** When the file was loaded last, -1 when it was not loaded. */
  private long loaded = -1;

  private ServiceLoader() {}

  public static ServiceLoader getInstance() {
    return INSTANCE;
  }

  /**
   * Sets the services configuration file (done by the Berlioz servlet when it starts).
   */
  public synchronized void setFile(File file) {
    this.file = file;
    clear();
  }

  public ServiceRegistry getDefaultRegistry() {
    return this.registry;
  }

  /**
   * Loads the services when they were not loaded yet or the file changed since.
   */
  public synchronized void loadIfRequired() throws BerliozException {
    if (this.loaded < 0 || this.file == null || this.file.lastModified() != this.loaded) load();
  }

  public synchronized void clear() {
    this.registry.clear();
    this.loaded = -1;
  }

  public synchronized void load() throws BerliozException {
    File f = this.file;
    if (f == null || !f.exists()) throw new BerliozException("No services configuration: " + f);
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
      factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      Document doc = factory.newDocumentBuilder().parse(f);
      List<Service> services = new ArrayList<>();
      NodeList nodes = doc.getElementsByTagName("service");
      for (int i = 0; i < nodes.getLength(); i++) {
        services.add(toService((Element) nodes.item(i)));
      }
      this.registry.clear();
      services.forEach(this.registry::add);
      this.loaded = f.lastModified();
    } catch (BerliozException ex) {
      throw ex;
    } catch (Exception ex) {
      throw new BerliozException("Unable to load services from " + f + ": " + ex.getMessage(), ex);
    }
  }

  private static Service toService(Element service) throws ReflectiveOperationException, BerliozException {
    String id = service.getAttribute("id");
    Set<String> methods = new LinkedHashSet<>();
    for (String m : service.getAttribute("method").trim().split("\\s+")) {
      if (!m.isEmpty()) methods.add(m.toUpperCase());
    }
    if (methods.isEmpty()) methods.add("GET");
    NodeList urls = service.getElementsByTagName("url");
    if (urls.getLength() == 0) throw new BerliozException("Service " + id + " has no url");
    URIPattern pattern = new URIPattern(((Element) urls.item(0)).getAttribute("pattern"));
    List<Service.Generator> generators = new ArrayList<>();
    NodeList nodes = service.getElementsByTagName("generator");
    for (int i = 0; i < nodes.getLength(); i++) {
      Element g = (Element) nodes.item(i);
      ContentGenerator generator = (ContentGenerator) Class.forName(g.getAttribute("class"))
          .getDeclaredConstructor().newInstance();
      Map<String, String> parameters = new LinkedHashMap<>();
      NodeList params = g.getElementsByTagName("parameter");
      for (int j = 0; j < params.getLength(); j++) {
        Element p = (Element) params.item(j);
        parameters.put(p.getAttribute("name"), p.getAttribute("value"));
      }
      generators.add(new Service.Generator(g.getAttribute("name"), generator, parameters));
    }
    return new Service(id, methods, pattern, generators);
  }

}
