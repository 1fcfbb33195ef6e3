package com.obvavik.base;

/**
 * Thrown when an operation cannot be carried out because of a value or a resource it was given;
 * the message says why and can be shown to the user.
 */
public class FoundationException extends Exception {

  private static final long serialVersionUID = 1L;

  public FoundationException(String message) {
    super(message);
  }

  public FoundationException(String message, Throwable cause) {
    super(message, cause);
  }

}
