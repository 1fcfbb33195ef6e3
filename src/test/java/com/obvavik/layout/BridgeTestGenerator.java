package com.obvavik.layout;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.permission.AuthenticatedInternalCheck;
import com.obvavik.base.permission.PermissionCheck;

import java.io.IOException;

/**
 * A product generator for the bridge test: needs a name and a signed-in member, refuses "bad".
 */
@Requires(parameters = "name")
public final class BridgeTestGenerator implements Generator, SingleCheck {

  @Override
  public PermissionCheck getPermissionCheck(GeneratorRequest req) {
    return new AuthenticatedInternalCheck();
  }

  @Override
  public void process(GeneratorRequest req, GeneratorResponse res) throws IOException {
    String name = req.getParameter("name", "");
    if ("bad".equals(name)) {
      res.setError(GeneratorStatus.BAD_REQUEST, "Bad name");
    } else {
      res.getXMLWriter().element("hello", name + " " + req.getMember().getUsername());
    }
  }

}
