package com.obvavik.common.util;

import java.util.HexFormat;

/**
 * Lower-case hexadecimal encoding of bytes.
 */
public final class Hex {

  private Hex() {}

  public static String encode(byte[] bytes) {
    return HexFormat.of().formatHex(bytes);
  }

  /**
   * @throws IllegalArgumentException if the string is not an even number of hexadecimal digits
   */
  public static byte[] decode(String hex) {
    return HexFormat.of().parseHex(hex);
  }

}
