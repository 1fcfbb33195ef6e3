package com.obvavik.base.oauth.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Checks the method, the required parameters and the client authentication of an OAuth request.
 *
 * <pre>{@code
 * OAuthRequestValidator.create().requires(OAuthParameter.grant_type).acceptsMethod("POST").validate(request);
 * }</pre>
 */
public final class OAuthRequestValidator {

  private final List<String> methods = new ArrayList<>();

  private final List<OAuthParameter> required = new ArrayList<>();

  private boolean clientIdRequired = false;

  private boolean clientAuthenticationRequired = false;

  private OAuthRequestValidator() {
  }

  /**
   * @return a new validator accepting any method and requiring nothing
   */
  public static OAuthRequestValidator create() {
    return new OAuthRequestValidator();
  }

  /**
   * @param methods The HTTP methods accepted
   * @return this validator
   */
  public OAuthRequestValidator acceptsMethod(String... methods) {
    this.methods.addAll(Arrays.asList(methods));
    return this;
  }

  /**
   * @param parameters Parameters that must have a value
   * @return this validator
   */
  public OAuthRequestValidator requires(OAuthParameter... parameters) {
    this.required.addAll(Arrays.asList(parameters));
    return this;
  }

  /**
   * Requires a client identifier, as a parameter or with HTTP Basic authentication.
   *
   * @return this validator
   */
  public OAuthRequestValidator requiresClientId() {
    this.clientIdRequired = true;
    return this;
  }

  /**
   * Requires the client to authenticate with its identifier and secret.
   *
   * @return this validator
   */
  public OAuthRequestValidator requiresClientAuthentication() {
    this.clientAuthenticationRequired = true;
    return this;
  }

  /**
   * @param request The request to validate
   *
   * @throws OAuthException <code>invalid_request</code> for a wrong method or missing parameters,
   *                        <code>invalid_client</code> without client credentials when required
   */
  public void validate(OAuthRequest request) throws OAuthException {
    if (!this.methods.isEmpty() && !this.methods.contains(request.getMethod()))
      throw OAuthException.newInvalidRequest("Method not allowed: " + request.getMethod());
    List<String> missing = new ArrayList<>();
    for (OAuthParameter p : this.required) {
      if (request.getParameter(p) == null) missing.add(p.name());
    }
    if (this.clientIdRequired && request.getClientId() == null) missing.add(OAuthParameter.client_id.name());
    if (!missing.isEmpty())
      throw OAuthException.newInvalidRequest("Missing parameters: " + String.join(", ", missing));
    if (this.clientAuthenticationRequired && !request.hasClientCredentials())
      throw OAuthException.error(OAuthErrorType.invalid_client, "Client authentication required");
  }

}
