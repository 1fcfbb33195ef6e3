/*
 * Checks the OAuth helpers: parsing grant type names, salted password hashing, and building and
 * reading Authorization headers.
 */
package com.obvavik.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.oauth.HTTP;
import com.obvavik.common.oauth.Passwords;

import org.junit.jupiter.api.Test;

/**
 * Grant types, password hashes and the Authorization header.
 */
class CommonOAuthTest {

  @Test
  void grantTypes() {
    assertEquals(GrantType.CLIENT_CREDENTIALS, GrantType.fromValue("client_credentials"));
    // The upper-case, constant-style name is rejected.
    assertThrows(IllegalArgumentException.class, () -> GrantType.fromValue("REFRESH_TOKEN"));
  }

  @Test
  void passwordHashThenMatch() {
    String stored = Passwords.hash("s3cret".toCharArray());
    // The stored form is 64 characters and differs between calls for the same password; match
    // accepts it in either letter case and returns false for a malformed stored value.
    assertEquals(64, stored.length());
    assertNotEquals(stored, Passwords.hash("s3cret".toCharArray()));
    assertTrue(Passwords.match("s3cret".toCharArray(), stored));
    assertTrue(Passwords.match("s3cret".toCharArray(), stored.toUpperCase()));
    assertFalse(Passwords.match("s3cret!".toCharArray(), stored));
    assertFalse(Passwords.match("s3cret".toCharArray(), "corrupted"));
    // An empty password is refused with an exception instead of being hashed.
    assertThrows(IllegalArgumentException.class, () -> Passwords.hash(new char[0]));
  }

  @Test
  void basicAndBearerHeaders() {
    String basic = HTTP.toBasicAuth("jo", "pa:ss é");
    assertEquals("Basic am86cGE6c3Mgw6k=", basic);
    // The password holds a colon and non-ASCII text and still round-trips, so the split is made at
    // the first colon.
    assertEquals(new HTTP.BasicCredentials("jo", "pa:ss é"), HTTP.getBasicCredentials(basic));
    assertEquals("Basic", HTTP.getAuthScheme(basic));
    assertNull(HTTP.getBearerToken(basic));
    // The scheme name is matched without regard to case.
    assertEquals("abc.def", HTTP.getBearerToken("bearer abc.def"));
    assertNull(HTTP.getBasicCredentials("Bearer abc"));
    // Credentials with an empty user name give null.
    assertNull(HTTP.getBasicCredentials("Basic " + java.util.Base64.getEncoder().encodeToString(":nouser".getBytes())));
    // A scheme with nothing after it gives null.
    assertNull(HTTP.getAuthScheme("Bearer"));
  }
}
