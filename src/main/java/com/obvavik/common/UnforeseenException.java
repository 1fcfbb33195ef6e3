package com.obvavik.common;

/**
 * An unchecked exception for a condition that should not happen.
 */
public class UnforeseenException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public UnforeseenException(Throwable cause) {
    super(cause);
  }

}
