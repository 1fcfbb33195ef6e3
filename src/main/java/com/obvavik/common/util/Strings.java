package com.obvavik.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.jspecify.annotations.Nullable;

/**
 * String utilities.
 */
public final class Strings {

  private Strings() {}

  public static boolean isEmpty(@Nullable String s) {
    return s == null || s.isEmpty();
  }

  public static boolean equals(@Nullable String a, @Nullable String b) {
    return Objects.equals(a, b);
  }

  /**
   * @return <code>true</code> if the string is not empty and only has the digits 0-9.
   */
  public static boolean isDigits(@Nullable String s) {
    return !isEmpty(s) && s.chars().allMatch(c -> c >= '0' && c <= '9');
  }

  /**
   * @return <code>true</code> if the string is not empty and only has hexadecimal digits.
   */
  public static boolean isHex(@Nullable String s) {
    return !isEmpty(s) && s.chars().allMatch(c -> Character.digit(c, 16) >= 0);
  }

  /**
   * Splits the string at each separator, keeping empty parts.
   */
  public static String[] split(String s, char separator) {
    List<String> parts = new ArrayList<>();
    int from = 0;
    for (int i = s.indexOf(separator); i >= 0; i = s.indexOf(separator, from)) {
      parts.add(s.substring(from, i));
      from = i + 1;
    }
    parts.add(s.substring(from));
    return parts.toArray(new String[0]);
  }

}
