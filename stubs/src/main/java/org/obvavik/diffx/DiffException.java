/*
 * Stand-in for the maker's diff library (org.obvavik.diffx): only the members this program calls.
 */
package org.obvavik.diffx;

/**
 * Thrown when XML content cannot be loaded or compared.
 */
public class DiffException extends Exception {

  private static final long serialVersionUID = 1L;

  public DiffException(String message, Throwable cause) {
    super(message, cause);
  }

}
