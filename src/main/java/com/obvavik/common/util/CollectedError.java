package com.obvavik.common.util;

/**
 * An error collected during a process that goes on after it.
 *
 * @param level The level of the error
 * @param error The error
 * @param <T>   The type of error
 */
public record CollectedError<T extends Exception>(Level level, T error) {

  public enum Level {
    WARNING, ERROR, FATAL
  }

}
