/*
 * Looks up an authorization code through the `CodeManager` singleton and prints its details, or
 * answers `NOT_FOUND` when no entry matches.
 */
package com.obvavik.oauth;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.oauth.model.AuthorizationCode;
import com.obvavik.base.oauth.model.CodeManager;
import com.obvavik.base.permission.ManageOAuthCheck;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.serial.UniversalPrinter;
import com.obvavik.base.web.StandardParameters;

import java.io.IOException;

/**
 * Only `code` is required; no database or member is declared, since the lookup goes through
 * `CodeManager` rather than the database.
 */
@Requires(parameters = "code")
public final class GetAuthorizationCodeInfo implements Generator, SingleCheck {
  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new ManageOAuthCheck(req.getHttpServletRequest());
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String code = req.getParameter(StandardParameters.code);
    assert code != null;
    CodeManager codes = CodeManager.singleton();
    // A null result, meaning no matching code, leads to the `NOT_FOUND` error below.
    AuthorizationCode authorization = codes.get(code);
    if (authorization != null) {
      UniversalPrinter out = res.getUniversalWriter();
      // The code object writes its own fields to the writer, and the flush sends them.
      authorization.print(out);
      out.flush();
    } else {
      res.setError(GeneratorStatus.NOT_FOUND, "No matching authorization code");
    }
  }
}
