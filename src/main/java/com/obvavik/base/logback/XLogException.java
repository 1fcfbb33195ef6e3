package com.obvavik.base.logback;

/**
 * Thrown when the XML logs cannot be read or summarised.
 */
public final class XLogException extends Exception {

  private static final long serialVersionUID = 1L;

  public XLogException(Throwable cause) {
    super(cause);
  }

  public XLogException(String message, Throwable cause) {
    super(message, cause);
  }

}
