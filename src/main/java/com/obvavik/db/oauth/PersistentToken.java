package com.obvavik.db.oauth;

import com.obvavik.common.oauth.Passwords;
import com.obvavik.common.util.BinaryFormat;
import com.obvavik.common.util.Hex;
import com.obvavik.db.Database;
import com.obvavik.db.InsertFailedException;
import com.obvavik.db.model.DBObject;
import com.obvavik.db.model.Member;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.jspecify.annotations.Nullable;

/**
 * A token kept in the database (an OAuth refresh token).
 *
 * <p>Only the SHA-256 hash of the token is stored; the token itself is only known when issued.
 */
public class PersistentToken extends DBObject {

  private @Nullable Long id;

  /**
   * Hex SHA-256 hash of the token
   */
  private String token;

  private Client client;

  private @Nullable Member member;

  private @Nullable String scope;

  private Date created;

  private Date expires;

  /**
   * The token in clear, only set when it is issued (not persistent)
   */
  private transient @Nullable String actualToken;

  protected PersistentToken() {
  }

  /**
   * Issues and stores a new refresh token, valid for the refresh token max age of the client.
   *
   * @param db     The database
   * @param client The client the token is issued to
   * @param member The member the token is bound to
   * @param scope  The scopes granted
   *
   * @return the new token, with its actual token
   * @throws InsertFailedException if it could not be stored
   */
  public static PersistentToken issueRefreshToken(Database db, Client client, @Nullable Member member, @Nullable String scope)
      throws InsertFailedException {
    PersistentToken t = new PersistentToken();
    t.actualToken = Passwords.randomBytes(32, BinaryFormat.BASE_64_URL);
    t.token = hash(t.actualToken);
    t.client = client;
    t.member = member;
    t.scope = scope;
    t.created = new Date();
    t.expires = new Date(t.created.getTime() + client.getRefreshTokenMaxAge(TimeUnit.MILLISECONDS));
    return (PersistentToken) t.insert(db);
  }

  /**
   * @param token A token in clear
   * @return the hex SHA-256 hash under which it is stored.
   */
  static String hash(String token) {
    try {
      return Hex.encode(MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)));
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    }
  }

  @Override
  public @Nullable Long getId() {
    return this.id;
  }

  public @Nullable String getActualToken() {
    return this.actualToken;
  }

  public @Nullable Member getMember() {
    return this.member;
  }

  public @Nullable Long getMemberId() {
    return this.member == null ? null : this.member.getId();
  }

  String getClientIdentifier() {
    return this.client.getIdentifier();
  }

  public @Nullable String getScope() {
    return this.scope;
  }

  /**
   * @return <code>true</code> if this token has expired.
   */
  boolean isExpired() {
    return this.expires.getTime() < System.currentTimeMillis();
  }

  /**
   * Deletes this token from the database.
   *
   * @param db The database
   */
  public void delete(Database db) {
    db.getPersistenceManager().deletePersistent(this);
  }

}
