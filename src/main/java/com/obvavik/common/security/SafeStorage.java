/*
 * encrypt draws a new random salt and IV on each call, so the same value encrypted twice gives
 * different text; decrypt reads both back from the front of the stored bytes, and both methods
 * hand them to cipher, which derives the key again each time.
 */
package com.obvavik.common.security;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import com.obvavik.common.UnforeseenException;

/**
 * Encrypts values stored in settings with AES-GCM under a key derived from a password (PBKDF2).
 *
 * <p>The stored form is base 64 of the salt (16 bytes), the IV (12 bytes) and the cipher text.
 */
public final class SafeStorage {

  private static final int SALT_LENGTH = 16;
  private static final int IV_LENGTH = 12;

  private SafeStorage() {}

  /**
   * Security failures are rethrown unchecked here, whereas decrypt lets them through to its
   * caller.
   */
  public static String encrypt(String plain, char[] key) {
    try {
      SecureRandom random = new SecureRandom();
      byte[] salt = new byte[SALT_LENGTH];
      byte[] iv = new byte[IV_LENGTH];
      random.nextBytes(salt);
      random.nextBytes(iv);
      Cipher cipher = cipher(Cipher.ENCRYPT_MODE, key, salt, iv);
      byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
      // Example: a 5-byte UTF-8 value gives 5 bytes of cipher text plus the 16-byte GCM tag, so 16
      // + 12 + 21 = 49 bytes before base 64.
      ByteBuffer out = ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + data.length);
      out.put(salt).put(iv).put(data);
      return Base64.getEncoder().encodeToString(out.array());
    } catch (GeneralSecurityException ex) {
      throw new UnforeseenException(ex);
    }
  }

  /**
   * @throws GeneralSecurityException if the value was not encrypted with this key
   */
  public static String decrypt(String encrypted, char[] key) throws GeneralSecurityException {
    ByteBuffer in = ByteBuffer.wrap(Base64.getDecoder().decode(encrypted));
    byte[] salt = new byte[SALT_LENGTH];
    byte[] iv = new byte[IV_LENGTH];
    // Salt and IV are read in the order encrypt wrote them; the rest, tag included, is the cipher
    // text, and a wrong key fails the tag check in doFinal.
    in.get(salt).get(iv);
    byte[] data = new byte[in.remaining()];
    in.get(data);
    return new String(cipher(Cipher.DECRYPT_MODE, key, salt, iv).doFinal(data), StandardCharsets.UTF_8);
  }

  private static Cipher cipher(int mode, char[] key, byte[] salt, byte[] iv) throws GeneralSecurityException {
    SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
    // Encryption and decryption must use the same iteration count and key length, or the derived
    // keys differ.
    byte[] secret = factory.generateSecret(new PBEKeySpec(key, salt, 65536, 256)).getEncoded();
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    cipher.init(mode, new SecretKeySpec(secret, "AES"), new GCMParameterSpec(128, iv));
    return cipher;
  }

}
