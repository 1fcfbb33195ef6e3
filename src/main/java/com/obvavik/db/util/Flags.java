package com.obvavik.db.util;

import org.jspecify.annotations.Nullable;

/**
 * Utility classes for handling flags in objects.
 */
public final class Flags {

  /**
   * Do not allow instances of this class.
   */
  private Flags() {
  }

  /**
   * Add a flag value to a flags string.
   *
   * @param flags The current set flags
   * @param flag  The flag to add
   *
   * @return the modified flags string
   */
  public static String add(@Nullable String flags, char flag) {
    // A null flags string counts as empty. A flag already present leaves the string unchanged, so
    // add never duplicates a flag. For example, "ab" plus 'c' gives "abc".
    if (flags == null) return String.valueOf(flag);
    int index = flags.indexOf(flag);
    return (index == -1)? flags+flag : flags;
  }

  /**
   * Removes a flag from a flags string.
   *
   * @param flags The current set flags
   * @param flag  The flag to remove
   *
   * @return the modified flags string, <code>null</code> if not flags remaining
   */
  public static @Nullable String remove(@Nullable String flags, char flag) {
    // Null and "" both give null, as does removing the last flag, so callers never receive "".
    if (flags == null || flags.isEmpty()) return null; // nothing to do
    int index = flags.indexOf(flag);
    if (index <  0) return flags; // not found - nothing to do
    // flag found - remove it...
    // THIS COULD PROBABLY BE IMPROVED...
    StringBuilder newFlags = new StringBuilder();
    // Removes every occurrence of the flag: "aba" without 'a' gives "b".
    for (int i = 0; i < flags.length(); i++) {
      char ch = flags.charAt(i);
      if (ch != flag) {
        newFlags = newFlags.append(ch);
      }
    }
    return newFlags.length() > 0? newFlags.toString() : null;
  }
}
