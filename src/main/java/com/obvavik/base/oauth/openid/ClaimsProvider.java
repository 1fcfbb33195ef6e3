package com.obvavik.base.oauth.openid;

import com.obvavik.base.oauth.jwt.JWTClaimSet;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.DatabaseQuery;
import com.obvavik.db.model.Member;
import com.obvavik.db.oauth.Scope;

import java.util.Set;

/**
 * Provides the OpenID Connect claims about a member that the scopes granted allow
 * (<code>profile</code> and <code>email</code>).
 */
public final class ClaimsProvider {

  /**
   * @param db       The database
   * @param memberId The member
   * @param scopes   The scopes granted
   * @return the claims
   * @throws DatabaseException If the member could not be read
   */
  public JWTClaimSet getClaims(Database db, long memberId, Set<Scope> scopes) throws DatabaseException {
    JWTClaimSet claims = new JWTClaimSet();
    Member member = DatabaseQuery.getMemberById(db, memberId);
    if (member == null) return claims;
    if (scopes.contains(Scope.PROFILE) && member.getUsername() != null) claims.set("preferred_username", member.getUsername());
    if (scopes.contains(Scope.EMAIL) && member.getEmail() != null) claims.set("email", member.getEmail());
    return claims;
  }

}
