/*
 * Stand-in for the maker's web framework (org.obvavik.berlioz), which no registry serves: only the
 * members this program calls, written from its callers.
 */
package org.obvavik.berlioz;

/**
 * An error raised while loading the services or running a content generator.
 */
public class BerliozException extends Exception {

  private static final long serialVersionUID = 1L;

  public BerliozException(String message) {
    super(message);
  }

  public BerliozException(String message, Exception cause) {
    super(message, cause);
  }

}
