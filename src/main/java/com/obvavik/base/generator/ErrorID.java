package com.obvavik.base.generator;

/**
 * The identifier of an error that generators report, shared by the error enumerations of each
 * part (framework, group, member, webhook...).
 *
 * <p>Enumerations implement it with their numeric id; <code>name()</code> is the enum constant.
 */
public interface ErrorID {

  /**
   * @return the numeric id of this error, unique across the program.
   */
  int id();

  /**
   * @return the name of this error (the enum constant).
   */
  String name();

  /**
   * @return the default message for this error, from its name: "MEMBER_NOT_FOUND" gives
   *         "Member not found".
   */
  default String message() {
    String words = name().replace('_', ' ').toLowerCase();
    return Character.toUpperCase(words.charAt(0)) + words.substring(1);
  }

}
