/*
 * Each constant supplies its own encode and decode pair, and the two Charset methods build on them
 * to turn text into its bytes in any charset and back.
 */
package com.obvavik.common.util;

import java.nio.charset.Charset;
import java.util.Base64;

/**
 * Text formats for binary data.
 */
public enum BinaryFormat {

  HEX {
    @Override
    public String encode(byte[] data) {
      return Hex.encode(data);
    }

    @Override
    public byte[] decode(String text) {
      // Throws IllegalArgumentException on an odd length or a non-hexadecimal digit.
      return Hex.decode(text);
    }
  },

  BASE_64 {
    @Override
    public String encode(byte[] data) {
      return Base64.getEncoder().encodeToString(data);
    }

    @Override
    public byte[] decode(String text) {
      return Base64.getDecoder().decode(text);
    }
  },

  /** URL and file name safe base 64 without padding. */
  BASE_64_URL {
    @Override
    public String encode(byte[] data) {
      return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }

    @Override
    public byte[] decode(String text) {
      // The URL decoder accepts input with or without padding, so it reads what encode writes.
      return Base64.getUrlDecoder().decode(text);
    }
  };

  public abstract String encode(byte[] data);

  public abstract byte[] decode(String text);

  public String encode(String text, Charset charset) {
    return encode(text.getBytes(charset));
  }

  public String decode(String text, Charset charset) {
    return new String(decode(text), charset);
  }

}
