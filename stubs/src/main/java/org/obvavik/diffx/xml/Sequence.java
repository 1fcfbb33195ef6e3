/*
 * Stand-in for the maker's diff library (org.obvavik.diffx): only the members this program calls.
 */
package org.obvavik.diffx.xml;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.obvavik.diffx.token.XMLToken;

/**
 * An ordered list of XML tokens with the namespaces they use.
 */
public class Sequence implements Iterable<XMLToken> {

  private final NamespaceSet namespaces;

  private final List<XMLToken> tokens = new ArrayList<>();

  public Sequence(NamespaceSet namespaces) {
    this.namespaces = namespaces;
  }

  public NamespaceSet getNamespaces() {
    return this.namespaces;
  }

  public void add(XMLToken token) {
    this.tokens.add(token);
  }

  public int size() {
    return this.tokens.size();
  }

  @Override
  public Iterator<XMLToken> iterator() {
    return this.tokens.iterator();
  }

}
