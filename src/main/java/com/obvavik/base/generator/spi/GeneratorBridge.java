/*
 * Runs a generator for one Berlioz content request in a fixed order. It resolves the generator
 * from the service's class-name parameter and keeps one cached instance for each class. It then
 * adapts the request through the service-loaded adaptor and checks the Requires annotation before
 * the permission checks. After the generator runs, its response status becomes the content status.
 * Each failed step writes an error element and returns before the later steps.
 */
package com.obvavik.base.generator.spi;

import com.obvavik.base.generator.ErrorID;
import com.obvavik.base.generator.FrameworkErrorID;
import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorErrors;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;
import com.obvavik.base.generator.GeneratorStatus;
import com.obvavik.base.generator.Requires;
import com.obvavik.db.DatabaseException;

import java.io.IOException;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.concurrent.ConcurrentHashMap;

import org.jspecify.annotations.Nullable;
import org.obvavik.berlioz.BerliozException;
import org.obvavik.berlioz.content.ContentGenerator;
import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.berlioz.content.ContentStatus;
import org.obvavik.xmlwriter.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs a product {@link Generator} as a Berlioz content generator.
 *
 * <p>The generator class is given by the <code>generator-class</code> parameter of the service.
 * The request and response are adapted by the {@link BerliozAdaptor} found as a service provider.
 * Before the generator runs, its {@link Requires} annotation and its permission checks are
 * applied; the error it sets on its response becomes the status of the content and an
 * <code>error</code> element.
 */
public final class GeneratorBridge implements ContentGenerator {

  /**
   * The name of the service parameter holding the class of the generator.
   */
  public static final String CLASS_PARAMETER = "generator-class";

  private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorBridge.class);

  /**
   * The generator instances by class name; each serves all requests.
   */
  private static final Map<String, Generator> GENERATORS = new ConcurrentHashMap<>();

  /**
   * Loaded on first use; two threads may both load it, and the later assignment wins.
   */
  private static volatile @Nullable BerliozAdaptor adaptor = null;

  @Override
  public void process(ContentRequest req, XMLWriter xml) throws BerliozException, IOException {
    // An empty class name never yields a generator, so it ends in NOT_IMPLEMENTED.
    String className = req.getParameter(CLASS_PARAMETER, "");
    Generator generator = getGenerator(className);
    if (generator == null) {
      writeError(req, xml, ContentStatus.NOT_IMPLEMENTED, FrameworkErrorID.GENERATOR_NOT_FOUND,
          "Unable to find generator " + className);
      return;
    }
    BerliozAdaptor adaptor = getAdaptor();
    GeneratorRequest request = adaptor.toRequest(req);
    // Requires is checked before permission, so a missing parameter gives 400 even to a requester
    // who would be denied.
    FrameworkErrorID missing = checkRequires(generator, request);
    if (missing != null) {
      writeError(req, xml, ContentStatus.BAD_REQUEST, missing, missing.message());
      return;
    }
    if (!adaptor.hasPermission(generator, request)) {
      // With no authenticated member the answer is 401 (log in); otherwise 403.
      boolean anonymous = request.getAuthenticatedMember() == null;
      writeError(req, xml, anonymous ? ContentStatus.UNAUTHORIZED : ContentStatus.FORBIDDEN,
          FrameworkErrorID.ACCESS_DENIED, anonymous ? "Login required" : "Access is forbidden");
      return;
    }
    GeneratorResponse response = adaptor.toResponse(xml);
    try {
      generator.process(request, response);
    } catch (DatabaseException ex) {
      // Only DatabaseException is wrapped; runtime exceptions from the generator propagate
      // unchanged.
      throw new BerliozException("Database error in generator " + className, ex);
    }
    GeneratorStatus status = response.getStatus();
    // When forCode gives null, an error status falls back to 500 and a success status is left
    // unset.
    ContentStatus contentStatus = ContentStatus.forCode(status.code());
    if (status.isError()) {
      ErrorID id = response.getErrorID();
      writeError(req, xml, contentStatus != null ? contentStatus : ContentStatus.INTERNAL_SERVER_ERROR,
          id, String.valueOf(response.getErrorMessage()));
    } else if (contentStatus != null) {
      req.setStatus(contentStatus);
    }
  }

  /**
   * @return the error for the first thing the generator requires and the request lacks, if any.
   */
  private static @Nullable FrameworkErrorID checkRequires(Generator generator, GeneratorRequest req) {
    // Requires is not @Inherited, so an annotation on a superclass of the generator is not seen.
    Requires requires = generator.getClass().getAnnotation(Requires.class);
    if (requires == null) return null;
    // Checks run in the order parameters, database, member, group, and the first gap is reported;
    // a request that lacks both a parameter and a member gets MISSING_PARAMETER.
    for (String name : requires.parameters()) {
      String value = req.getParameter(name);
      if (value == null || value.isEmpty()) return FrameworkErrorID.MISSING_PARAMETER;
    }
    try {
      if (requires.database()) req.getDatabase();
    } catch (IllegalStateException ex) {
      return FrameworkErrorID.MISSING_DATABASE;
    }
    try {
      if (requires.member()) req.getMember();
    } catch (IllegalStateException ex) {
      return FrameworkErrorID.MISSING_MEMBER;
    }
    if (requires.group() && req.getGroup() == null) return FrameworkErrorID.MISSING_GROUP;
    return null;
  }

  private static void writeError(ContentRequest req, XMLWriter xml, ContentStatus status, @Nullable ErrorID id,
      String message) throws IOException {
    req.setStatus(status);
    xml.openElement("error", true);
    // An error without an id is written with id 0.
    xml.attribute("id", GeneratorErrors.format(id != null ? id.id() : 0));
    xml.element("message", message);
    xml.closeElement();
  }

  private static @Nullable Generator getGenerator(String className) {
    Generator generator = GENERATORS.get(className);
    // Failed loads are not cached, so each request for a bad class tries again and logs again.
    if (generator == null && !className.isEmpty()) {
      try {
        // The class must implement Generator and have a no-argument constructor. Two threads may
        // both create an instance, and the later put wins.
        generator = Class.forName(className).asSubclass(Generator.class).getDeclaredConstructor().newInstance();
        GENERATORS.put(className, generator);
      } catch (ReflectiveOperationException | ClassCastException | LinkageError ex) {
        LOGGER.error("Unable to load generator {}", className, ex);
      }
    }
    return generator;
  }

  private static BerliozAdaptor getAdaptor() throws BerliozException {
    BerliozAdaptor a = adaptor;
    if (a == null) {
      // The first provider visible to this class's loader is used; while none exists, each request
      // throws.
      a = ServiceLoader.load(BerliozAdaptor.class, GeneratorBridge.class.getClassLoader()).findFirst()
          .orElseThrow(() -> new BerliozException("No provider of " + BerliozAdaptor.class.getName()));
      adaptor = a;
    }
    return a;
  }

}
