package com.obvavik.common.oauth;

import com.obvavik.common.util.BinaryFormat;
import com.obvavik.common.util.Hex;
import com.obvavik.common.util.Strings;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.jspecify.annotations.Nullable;

/**
 * A utility class to securely store password and validate them.
 *
 */
public final class Passwords {

  /**
   * Private constructor: this class is only for its static methods.
   */
  private Passwords() {}

  private static final int ITERATIONS = 1024;
  private static final int HASH_LENGTH_BYTES = 20;
  private static final int SALT_LENGTH_BYTES = 12;
  private static final int HASH_SALT_STORAGE_LENGTH = HASH_LENGTH_BYTES * 2 + SALT_LENGTH_BYTES * 2;

  /**
   * Only one instance needed, thread-safe and can generate strong random numbers.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  /**
   * Checks whether the specified password matches the specified hash and salt (stored together in the
   * same string).
   *
   * <p>Note for security reasons, the password is passed as a character array so that it can be wiped
   * from memory after use with {@link java.util.Arrays#fill(char[], char)}.
   *
   * @param password The password to check.
   * @param hashAndSalt The hash and the salt of the password to match.
   *
   * @return <code>true</code> if the password matches; <code>false</code> otherwise.
   */
  public static boolean match(char[] password, String hashAndSalt) {
    // Make sure the string is not corrupted
    String hs = sanitize(hashAndSalt);
    // The two strings are concatenated together using hex-encoding
    int separator = hs.length() - SALT_LENGTH_BYTES * 2; // in hex characters;
    String hash = hs.substring(0, separator);
    String salt = hs.substring(separator);
    byte[] saltBytes = Hex.decode(salt);
    byte[] hashBytes = hash(password, saltBytes);
    String check = Hex.encode(hashBytes);
    return hash.equalsIgnoreCase(check);
  }

  /**
   * Hashes the specified password with a randomly generated salt. The two separate values (hash
   * and salt) are concatenated together stored in the same string.
   *
   * <p>Note for security reasons, the password is passed as a character array so that it can be wiped
   * from memory after use with {@link java.util.Arrays#fill(char[], char)}.
   *
   * @param password The password to hash.
   *
   * @return The concatenated string of the password's hash and salt as a hex string.
   *
   * @throws IllegalArgumentException  If the password is empty
   * @throws IllegalStateException     If an unexpected issue occurred during hashing.
   */
  public static String hash(char[] password) {
    if (password.length == 0) throw new IllegalArgumentException("Unable to hash empty passwords");
    byte[] salt = new byte[SALT_LENGTH_BYTES];
    RANDOM.nextBytes(salt);
    byte[] hash = hash(password, salt);
    return Hex.encode(hash) + Hex.encode(salt);
  }

  /**
   * Checks whether the specified string has a valid length and contains only hexadecimal characters.
   *
   * <p>A valid hash & salt is 64 characters long and is composed of hexadecimal characters ([a-f0-9])
   *
   * @param hashAndSalt The hash and salt to test
   *
   * @return <code>true</code> if the parameter is a valid hash and salt representation.
   */
  static boolean isValidHashAndSalt(@Nullable String hashAndSalt) {
    return hashAndSalt != null && hashAndSalt.length() == HASH_SALT_STORAGE_LENGTH && Strings.isHex(hashAndSalt);
  }

  /**
   * Generates a random string using a secure random number generator.
   *
   * <pre>
   * // Generate a 128bit random key
   * String key = Passwords.randomBytes(16, BinaryFormat.HEX);
   * </pre>
   *
   * @param length The number of bytes to generate
   * @param format The format to encode the bytes with
   *
   * @return the string representation using the specified format.
   */
  public static String randomBytes(int length, BinaryFormat format) {
    byte[] data = new byte[length];
    RANDOM.nextBytes(data);
    return  format.encode(data);
  }

  /**
   * Generates a random string of the specified length using secure random generator.
   *
   * <pre>
   * // Generate a 16 character password from a custom range of characters
   * String password = Passwords.random(16, "abcdef0123456789".toCharArray());
   * </pre>
   *
   * @param length The number of characters to generate
   * @param range The range of characters use (not {@code null}, at least 2 characters
   *
   * @return The generated string
   *
   * @throws NullPointerException If range parameter is {@code null}
   * @throws IllegalArgumentException if the length of range is &lt; 2
   */
  public static String random(int length, char[] range) {
    checkRange(range);
    StringBuilder password = new StringBuilder(length);
    byte[] data = new byte[length];
    RANDOM.nextBytes(data);
    for (byte value : data) {
      password.append(toChar(value, range));
    }
    return password.toString();
  }

  /**
   * @param password The password to hash
   * @param salt     The salt to use
   *
   * @return The hash of the password
   *
   * @throws IllegalStateException If an unexpected issue occurred during hashing.
   */
  private static byte[] hash(char[] password, byte[] salt) {
    try {
      PBEKeySpec spec = new PBEKeySpec(password, salt, ITERATIONS, HASH_LENGTH_BYTES * 8);
      SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
      byte[] hash = factory.generateSecret(spec).getEncoded();
      if (hash == null) throw new GeneralSecurityException("Key does not support encoding");
      return hash;
    } catch (GeneralSecurityException ex) {
      throw new IllegalStateException("Unable to hash password", ex);
    }
  }

  /**
   * @param hashAndSalt The string to 'sanitize' (see {@link #isValidHashAndSalt(String)} for details on what constitutes a valid hash and salt)
   *
   * @return Either the same string if it has been recognized as a valid hash and salt, or a randomly generated 64 character string.
   */
  private static String sanitize(String hashAndSalt) {
    if (isValidHashAndSalt(hashAndSalt)) return hashAndSalt;
    return randomBytes(32, BinaryFormat.HEX);
  }

  /**
   *
   * @param range The character range to check
   *
   * @throws NullPointerException       If the range is {@code null}.
   * @throws IllegalArgumentException   If the range contains 0 or 1 character.
   */
  private static void checkRange(char @Nullable [] range) {
    if (range == null) throw new NullPointerException("Character range is null");
    if (range.length < 2) throw new IllegalArgumentException("Character range is less than 2 characters");
  }

  private static char toChar(byte b, char[] range) {
    // Make sure positive
    return range[(b & 127) % range.length];
  }

}
