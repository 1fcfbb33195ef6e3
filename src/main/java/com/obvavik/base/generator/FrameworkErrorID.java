package com.obvavik.base.generator;

/**
 * The errors reported by the generator framework itself.
 */
public enum FrameworkErrorID implements ErrorID {

  /** The generator or servlet of a service could not be found. */
  GENERATOR_NOT_FOUND(1),

  /** A parameter required by the generator is missing or empty. */
  MISSING_PARAMETER(2),

  /** The generator requires a member and none was given. */
  MISSING_MEMBER(3),

  /** The generator requires a group and none was given. */
  MISSING_GROUP(4),

  /** The generator requires a database connection and none is open. */
  MISSING_DATABASE(5),

  /** The permission check of the generator failed. */
  ACCESS_DENIED(6);

  private final int id;

  FrameworkErrorID(int id) {
    this.id = id;
  }

  @Override
  public int id() {
    return this.id;
  }

}
