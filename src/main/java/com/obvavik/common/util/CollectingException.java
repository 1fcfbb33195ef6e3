package com.obvavik.common.util;

import java.util.List;

/**
 * An exception that carries the errors collected before it was thrown.
 */
public class CollectingException extends Exception {

  private static final long serialVersionUID = 1L;

  private final List<CollectedError<Exception>> collected;

  public CollectingException(String message, List<CollectedError<Exception>> collected) {
    super(message);
    this.collected = List.copyOf(collected);
  }

  public List<CollectedError<Exception>> collected() {
    return this.collected;
  }

}
