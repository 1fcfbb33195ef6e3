package com.obvavik.base.document;

/**
 * Thrown when a URI cannot be mapped to the document it stands for.
 */
public class URIException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * @param message why the URI cannot be used
   */
  public URIException(String message) {
    super(message);
  }

}
