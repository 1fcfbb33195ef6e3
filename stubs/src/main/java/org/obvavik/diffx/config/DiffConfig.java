/*
 * Stand-in for the maker's diff library (org.obvavik.diffx): only the members this program calls.
 */
package org.obvavik.diffx.config;

/**
 * The configuration of the loader. This program only uses the default one, under which the
 * loader is namespace aware and splits text into words, spaces and punctuation.
 */
public final class DiffConfig {

  private static final DiffConfig DEFAULT = new DiffConfig();

  private DiffConfig() {
  }

  public static DiffConfig getDefault() {
    return DEFAULT;
  }

}
