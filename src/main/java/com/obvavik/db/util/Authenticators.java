package com.obvavik.db.util;

import com.obvavik.common.util.Hex;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;
import com.obvavik.db.model.Authenticator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jdo.Query;

import org.jspecify.annotations.Nullable;

/**
 * Authenticator utilities.
 */
public final class Authenticators {

  /**
   * Do not allow instances of this class to be created.
   */
  private Authenticators() {
  }

  /**
   * List all the authenticators for a member given its member number.
   *
   * @param db       The database
   * @param memberId The member ID
   *
   * @return the list of corresponding authenticators.
   */
  public static List<Authenticator> listAuthenticatorsForMember(Database db, long memberId) throws QueryFailedException {
    // The result is copied into an ArrayList before try-with-resources closes the query, so the
    // list stays usable afterwards. The member id is bound as a declared parameter.
    try (Query<Authenticator> q = db.getPersistenceManager().newQuery(Authenticator.class, "this.member.id == memid")) {
      q.declareParameters("Long memid");
      return new ArrayList<>((Collection<Authenticator>) q.execute(memberId));
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      // Any failure is logged, then rethrown as QueryFailedException carrying only the original
      // message.
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * List all the authenticators for a member of a particular type given its member number.
   *
   * @param db       The database
   * @param memberId The member ID
   * @param type     The authenticator type
   *
   * @return the list of corresponding authenticators.
   */
  public static List<Authenticator> listAuthenticatorsForMemberType(Database db, long memberId, String type)
      throws QueryFailedException {
    try (Query<Authenticator> q = db.getPersistenceManager().newQuery(Authenticator.class, "this.type == type && this.member.id == memid")) {
      q.declareParameters("String type, Long memid");
      // The map keys must match the parameter names declared on the previous line.
      Map<String,Object> parameters = new HashMap<>();
      parameters.put("type", type);
      parameters.put("memid", memberId);
      return new ArrayList<>((Collection<Authenticator>) q.executeWithMap(parameters));
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * List the verified webauthn authenticators using it's credential ID.
   *
   * @param db           The database
   * @param credentialId The credential ID
   *
   * @return the list of corresponding authenticators.
   */
  public static List<Authenticator> listVerifiedWebauthnAuthenticatorsByCredentialId(Database db, byte[] credentialId)
      throws QueryFailedException {

    // Native SQL cannot take the byte array directly, so the credential id goes in as a
    // hex-encoded binary literal. Its prefix depends on the database, and the closing quote is
    // appended after it. Each byte adds two hex digits.
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT AuthenticatorID FROM AUTHENTICATOR WHERE Verified = '1' AND CredentialId = ");
    sql.append(binaryPrefix());
    sql.append(Hex.encode(credentialId));
    sql.append("'");

    // The SQL selects only the id column; setClass maps each row to its Authenticator.
    try (Query<Authenticator> q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString())) {
      q.setClass(Authenticator.class);
      return new ArrayList<>((List<Authenticator>) q.execute());
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * List all the verified authenticators for a member given its member number.
   *
   * @param db       The database
   * @param memberId The member ID
   *
   * @return the list of corresponding authenticators.
   */
  public static List<Authenticator> listVerifiedAuthenticatorsForMember(Database db, long memberId)
      throws QueryFailedException {
    try (Query<Authenticator> q =
             db.getPersistenceManager().newQuery(Authenticator.class, "this.member.id == memid && this.verified")) {
      q.declareParameters("Long memid");
      return new ArrayList<>((Collection<Authenticator>) q.execute(memberId));
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * Retrieves the verified authenticator for a given member credential ID.
   *
   * @param db           The database
   * @param memberId     The member ID
   * @param credentialId The credentials ID
   *
   * @return the corresponding authenticator, or null if none found.
   */
  public static @Nullable Authenticator getVerifiedAuthenticatorForMemberCredentialId(Database db, long memberId,
                                                                                      byte[] credentialId) throws QueryFailedException {
    // Same literal as the credential lookup above, plus the member id appended as a long number.
    StringBuilder sql = new StringBuilder();
    sql.append("SELECT AuthenticatorID FROM AUTHENTICATOR WHERE Verified = '1' AND CredentialId = ");
    sql.append(binaryPrefix());
    sql.append(Hex.encode(credentialId));
    sql.append("' AND MemberId = ");
    sql.append(memberId);

    try (Query<Authenticator> q = db.getPersistenceManager().newQuery("javax.jdo.query.SQL", sql.toString())) {
      q.setClass(Authenticator.class);
      // With setUnique, execute returns one object or null; more than one matching row fails and
      // surfaces as QueryFailedException.
      q.setUnique(true);
      return (Authenticator) q.execute();
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * Retrieves the authenticator from its public ID.
   *
   * @param db       The database
   * @param memberId The member ID
   * @param publicId The public id
   *
   * @return the Authenticator object matching the member ID and public id,
   * {@code null} if the authenticator could not be found.
   */
  public static @Nullable Authenticator getAuthenticator(Database db, long memberId, String publicId)
      throws QueryFailedException {
    try (Query<Authenticator> q =
             db.getPersistenceManager().newQuery(Authenticator.class, "this.publicId == pubid && this.member.id == memid")) {
      q.declareParameters("String pubid, Long memid");
      Map<String, Object> parameters = new HashMap<>();
      parameters.put("pubid", publicId);
      parameters.put("memid", memberId);
      // Unique result: null when nothing matches the public id and member.
      q.setUnique(true);
      return (Authenticator) q.executeWithMap(parameters);
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * Retrieves a specific unverified authenticator.
   *
   * @param db       The database
   * @param memberId The member ID
   * @param publicId The public id
   *
   * @return the Authenticator object matching the member ID and public id,
   * {@code null} if the authenticator could not be found.
   */
  public static @Nullable Authenticator getUnverifiedAuthenticator(Database db, long memberId, String publicId)
      throws QueryFailedException {
    // The !this.verified clause limits the match to authenticators not yet verified.
    try (Query<Authenticator> q = db.getPersistenceManager().newQuery(Authenticator.class,
        "this.publicId == pubid && this.member.id == memid && !this.verified")) {
      q.declareParameters("String pubid, Long memid");
      Map<String, Object> parameters = new HashMap<>();
      parameters.put("pubid", publicId);
      parameters.put("memid", memberId);

      q.setUnique(true);
      return (Authenticator) q.executeWithMap(parameters);
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage());
    }
  }

  /**
   * Returns the appropriate binary data prefix.
   *
   * @return the appropriate binary data prefix.
   */
  private static String binaryPrefix() {
    String type = DatabaseQuery.getDatabaseType();
    // The Java literal yields E'\\x, which PostgreSQL's escape-string syntax reads as \x, the
    // bytea hex form. Other databases get the X'...' hex literal. Callers close the quote.
    return "postgresql".equalsIgnoreCase(type) ? "E'\\\\x" : "X'";
  }
}
