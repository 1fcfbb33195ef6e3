package com.obvavik.base.generator;

/**
 * Validates the values of a parameter.
 */
@FunctionalInterface
public interface ParameterValidator {

  boolean isValid(String value);

}
