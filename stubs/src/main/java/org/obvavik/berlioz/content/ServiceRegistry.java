/*
 * Stand-in for the maker's web framework (org.obvavik.berlioz): only the members this program
 * calls, written from its callers.
 */
package org.obvavik.berlioz.content;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.jspecify.annotations.Nullable;
import org.obvavik.berlioz.furi.URIResolveResult;

/**
 * The services loaded from the configuration, matched in the order they were declared.
 */
public final class ServiceRegistry {

  private final List<Service> services = new ArrayList<>();

  void add(Service service) {
    this.services.add(service);
  }

  void clear() {
    this.services.clear();
  }

  /**
   * @param path   the path without context path and extension, e.g. <code>/ui/g/team/home</code>
   * @param method the HTTP method (HEAD matches the GET services)
   *
   * @return the first service answering this method whose pattern matches the path, or null.
   */
  public @Nullable MatchingService get(String path, String method) {
    String m = "HEAD".equalsIgnoreCase(method) ? "GET" : method.toUpperCase();
    for (Service service : this.services) {
      if (!service.methods().contains(m)) continue;
      URIResolveResult result = service.pattern().match(path);
      if (result != null) return new MatchingService(service, result);
    }
    return null;
  }

  /**
   * @return the HTTP methods of the services whose pattern matches the path.
   */
  public Set<String> methods(String path) {
    Set<String> methods = new TreeSet<>();
    for (Service service : this.services) {
      if (service.pattern().match(path) != null) methods.addAll(service.methods());
    }
    return methods;
  }

}
