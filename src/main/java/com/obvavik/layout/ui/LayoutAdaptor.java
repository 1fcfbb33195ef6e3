/*
 * Bridges Berlioz content requests to the generator framework. toRequest wraps the HTTP request in
 * a BerliozGeneratorRequest and fills it from the LayoutContext stored on the request and from the
 * request parameters. hasPermission runs the generator's declared permission checks against the
 * request's database. toResponse wraps the XMLWriter so that generators write straight into the
 * Berlioz output.
 */
package com.obvavik.layout.ui;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.MultipleCheck;
import com.obvavik.base.generator.SingleCheck;
import com.obvavik.base.generator.spi.BerliozAdaptor;
import com.obvavik.base.permission.PermissionCheck;
import com.obvavik.base.permission.PermissionManager;
import com.obvavik.base.permission.Permissions;
import com.obvavik.db.Database;
import com.obvavik.db.DatabaseException;
import com.obvavik.db.model.Member;
import com.obvavik.layout.servlet.LayoutContext;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.servlet.HttpContentRequest;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Adapts Berlioz content requests and responses for generators.
 */
public final class LayoutAdaptor implements BerliozAdaptor {

  public GeneratorRequest toRequest(ContentRequest req) {
    // Assumes Berlioz passes an HttpContentRequest; any other kind fails this cast.
    HttpServletRequest httpRequest = ((HttpContentRequest)req).getHttpRequest();
    BerliozGeneratorRequest r = new BerliozGeneratorRequest(httpRequest);

    // Retrieve the database and other useful stuff from this request
    LayoutContext context = (LayoutContext)httpRequest.getAttribute(LayoutContext.CONTEXT_ATTRIBUTE);
    // The LayoutContext must already have been stored under CONTEXT_ATTRIBUTE earlier in the
    // request.
    Member member = context.getMember();
    if (member == null) {
      // When no member is set on the context, the self member is used instead.
      member = context.getSelfMember();
    }
    r.setDatabase(context.getDatabase());
    r.setTransaction(context.getTransaction());
    r.setHostname(httpRequest.getServerName());
    r.setGroup(context.getGroup());
    r.setMember(member);
    r.setURI(context.getURI());

    // Add all the parameters
    Map<String, String> parameters = toSimpleMap(req);
    r.putParameters(parameters);

    return r;
  }

  /**
   * A generator implementing neither check interface is allowed. One implementing both is tested
   * only through SingleCheck, because that branch comes first.
   */
  public boolean hasPermission(Generator generator, GeneratorRequest req) {
    try {
      // One Permissions instance is shared by every check made in this call.
      Permissions permissions = new Permissions();
      Database db = req.getDatabase();
      boolean hasPermission = true;
      if (generator instanceof SingleCheck single) {
        PermissionCheck check = single.getPermissionCheck(req);
        hasPermission = PermissionManager.check(req.getHttpServletRequest(), db, permissions, check);
      } else if (generator instanceof MultipleCheck multiple) {
        List<PermissionCheck> checks = multiple.getPermissionChecks(req);
        for (PermissionCheck check : checks) {
          // Because of the && short-circuit, checks after the first failure are not run. An empty
          // list leaves the result true.
          hasPermission = hasPermission && PermissionManager.check(req.getHttpServletRequest(), db, permissions, check);
        }
      }
      return hasPermission;
    } catch (DatabaseException ex) {
      // A database failure during any check denies access rather than propagating.
      return false;
    }
  }

  public GeneratorResponse toResponse(XMLWriter xml) {
    return new BerliozGeneratorResponse(xml);
  }

  private static Map<String, String> toSimpleMap(ContentRequest req) {
    Map<String, String> parameters = new HashMap<>();
    Enumeration<String> names = req.getParameterNames();
    while (names.hasMoreElements()) {
      String name = names.nextElement();
      // Keeps one value per name, the one returned by getParameter.
      String value = req.getParameter(name);
      // something is wrong - we can't have null values for parameter names
      assert value != null;
      parameters.put(name, value);
    }
    return parameters;
  }

}
