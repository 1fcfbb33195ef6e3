package com.obvavik.base.generator;

import com.obvavik.db.DatabaseException;

import java.io.IOException;

/**
 * A generator produces the content of a service from a request.
 *
 * <p>Generators are run by the framework that adapts the request and response to them; one
 * instance serves all the requests, so they must be stateless or thread-safe. A generator may
 * be annotated with {@link Requires} and {@link Output}, and implement {@link SingleCheck} or
 * {@link MultipleCheck} to be guarded by permission checks.
 */
public interface Generator {

  /**
   * Writes the content for the request, or sets an error on the response.
   *
   * @param req the generator request
   * @param res the generator response
   *
   * @throws DatabaseException if the database could not be read or written
   * @throws IOException if the content could not be written
   */
  void process(GeneratorRequest req, GeneratorResponse res) throws DatabaseException, IOException;

}
