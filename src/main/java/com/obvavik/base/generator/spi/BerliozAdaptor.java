package com.obvavik.base.generator.spi;

import com.obvavik.base.generator.Generator;
import com.obvavik.base.generator.GeneratorRequest;
import com.obvavik.base.generator.GeneratorResponse;

import org.obvavik.berlioz.content.ContentRequest;
import org.obvavik.xmlwriter.XMLWriter;

/**
 * Adapts the Berlioz requests and responses to generators.
 *
 * <p>The implementation is found as a service provider, listed in
 * <code>META-INF/services/com.obvavik.base.generator.spi.BerliozAdaptor</code>.
 */
public interface BerliozAdaptor {

  GeneratorRequest toRequest(ContentRequest req);

  /**
   * @return whether the request passes the permission checks of the generator.
   */
  boolean hasPermission(Generator generator, GeneratorRequest req);

  GeneratorResponse toResponse(XMLWriter xml);

}
