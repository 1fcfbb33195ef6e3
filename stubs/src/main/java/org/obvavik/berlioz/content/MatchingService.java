/*
 * Stand-in for the maker's web framework (org.obvavik.berlioz): only the members this program
 * calls, written from its callers.
 */
package org.obvavik.berlioz.content;

import org.obvavik.berlioz.furi.URIPattern;
import org.obvavik.berlioz.furi.URIResolveResult;

/**
 * A service matched by a path, with the values of the variables of its pattern.
 */
public record MatchingService(Service service, URIResolveResult result) {

  public URIPattern pattern() {
    return this.service.pattern();
  }

}
