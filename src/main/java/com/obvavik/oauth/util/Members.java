package com.obvavik.oauth.util;

import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.rule.MemberRule;
import com.obvavik.base.web.StandardParameters;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;

import org.jspecify.annotations.Nullable;

/**
 * Utility methods for the members the OAuth generators act for.
 */
public final class Members {

  private Members() {
  }

  /**
   * The member a generator acts for: the one named by the <code>member</code> parameter (only OAuth
   * managers pass the permission check with it), or else the member of the request.
   *
   * @param req The generator request
   * @return the member or <code>null</code> if the <code>member</code> parameter matches no member
   * @throws DatabaseException If the member could not be read
   */
  public static @Nullable Member getMember(GeneratorRequest req) throws DatabaseException {
    String member = req.getParameter(StandardParameters.member);
    if (member == null) return req.getMember();
    return MemberRule.getMember(req.getDatabase(), member);
  }

}
