/*
 * Stand-in for the maker's XML writer library (org.obvavik.xmlwriter): only the members this
 * program calls.
 */
package org.obvavik.xmlwriter;

/**
 * XML constants.
 */
public final class XML {

  private XML() {}

  /** Whether a writer handles namespaces. */
  public enum NamespaceAware {
    No
  }

}
