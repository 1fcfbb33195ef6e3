package com.obvavik.base.generator;

/**
 * Formats error ids for the output.
 */
public final class GeneratorErrors {

  private GeneratorErrors() {}

  /**
   * @param id the numeric id of an error
   *
   * @return the id as it appears in error elements: at least four digits, e.g. "0012".
   */
  public static String format(int id) {
    return String.format("%04d", id);
  }

}
