package com.obvavik.base.generator;

/**
 * A request parameter known to the generators.
 */
public interface Parameter {

  /**
   * @return the name of the parameter in the request.
   */
  String getName();

  /**
   * @return <code>true</code> if the value is acceptable for this parameter.
   */
  boolean isValid(String value);

}
