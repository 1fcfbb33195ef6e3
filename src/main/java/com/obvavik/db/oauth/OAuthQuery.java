package com.obvavik.db.oauth;

import com.obvavik.db.Database;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.QueryFailedException;

import java.util.List;

import javax.jdo.Query;

import org.jspecify.annotations.Nullable;

/**
 * Queries on the OAuth clients and tokens.
 */
public final class OAuthQuery {

  private OAuthQuery() {
  }

  /**
   * @param db       The database
   * @param clientId The numeric ID of the client, as a string
   * @return the client or <code>null</code> if not found or the ID is not a number.
   */
  public static @Nullable Client getClient(Database db, String clientId) throws QueryFailedException {
    long id;
    try {
      id = Long.parseLong(clientId);
    } catch (NumberFormatException ex) {
      return null;
    }
    return DatabaseQuery.unique(db, Client.class, "this.id == p", "Long p", id);
  }

  /**
   * @return the client with the specified public identifier (ignoring case) or <code>null</code>.
   */
  public static @Nullable Client getClientByIdentifier(Database db, @Nullable String identifier) throws QueryFailedException {
    if (identifier == null) return null;
    return DatabaseQuery.unique(db, Client.class, "this.identifier.toLowerCase() == p", "String p", identifier.toLowerCase());
  }

  /**
   * @return the client with the specified name or <code>null</code>.
   */
  public static @Nullable Client getClientByName(Database db, String name) throws QueryFailedException {
    return DatabaseQuery.unique(db, Client.class, "this.name == p", "String p", name);
  }

  /**
   * @return the clients bound to the specified member.
   */
  public static List<Client> listClientsByMemberID(Database db, Long memberId) throws QueryFailedException {
    return DatabaseQuery.list(db, Client.class, "this.member.id == p", "Long p", memberId);
  }

  /**
   * @return the number of clients on this server.
   */
  public static long getClientCount(Database db) throws QueryFailedException {
    try (Query<Client> q = db.getPersistenceManager().newQuery(Client.class)) {
      q.setResult("count(this)");
      return (Long) q.execute();
    } catch (Exception ex) {
      DatabaseQuery.logDatabaseException(ex);
      throw new QueryFailedException(ex.getMessage(), ex);
    }
  }

  /**
   * @param token The token in clear
   * @return the unexpired token or <code>null</code>.
   */
  public static @Nullable PersistentToken getPersistentToken(Database db, @Nullable String token) throws QueryFailedException {
    if (token == null) return null;
    PersistentToken t = DatabaseQuery.unique(db, PersistentToken.class, "this.token == p", "String p", PersistentToken.hash(token));
    return t == null || t.isExpired() ? null : t;
  }

  /**
   * @param token            The token in clear
   * @param clientIdentifier The public identifier of the client it was issued to
   * @return the unexpired token issued to that client or <code>null</code>.
   */
  public static @Nullable PersistentToken getPersistentToken(Database db, @Nullable String token, String clientIdentifier)
      throws QueryFailedException {
    PersistentToken t = getPersistentToken(db, token);
    return t == null || !clientIdentifier.equalsIgnoreCase(t.getClientIdentifier()) ? null : t;
  }

}
