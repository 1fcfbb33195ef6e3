/*
 * Hashes the UTF-8 bytes of the text, and Hex.encode writes two lower-case digits per byte of the
 * 16-byte digest, 32 characters in all.
 */
package com.obvavik.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import com.obvavik.common.UnforeseenException;

/**
 * MD5 hashes of text as hexadecimal.
 */
public final class MD5 {

  private MD5() {}

  public static String hash(String text) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      return Hex.encode(md.digest(text.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException ex) {
      throw new UnforeseenException(ex);
    }
  }

}
