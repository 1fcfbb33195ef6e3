/*
 * Stand-in for the maker's web framework (org.obvavik.berlioz): only the members this program
 * calls, written from its callers.
 */
package org.obvavik.berlioz.content;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.obvavik.berlioz.furi.URIPattern;

/**
 * A service of the configuration: its id, the HTTP methods and URI pattern it answers, and the
 * generators that make its content.
 *
 * @param id         the service id
 * @param methods    the HTTP methods (upper case)
 * @param pattern    the URI pattern, without the context path and extension
 * @param generators the generators in the order their content is written
 */
public record Service(String id, Set<String> methods, URIPattern pattern, List<Generator> generators) {

  /**
   * A generator of the service, with its name and the parameters the configuration gives it.
   */
  public record Generator(String name, ContentGenerator generator, Map<String, String> parameters) {}

}
