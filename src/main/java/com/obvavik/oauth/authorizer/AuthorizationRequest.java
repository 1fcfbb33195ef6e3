package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthRequest;
import com.obvavik.base.oauth.core.OAuthRequestValidator;
import com.obvavik.base.oauth.core.ResponseType;
import com.obvavik.common.util.Strings;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

/**
 * Represents the parameters required for an authorization request.
 *
 * <p>Ensures that the request includes a:
 * <ul>
 *   <li>Valid response type (e.g. {@code code}),</li>
 *   <li>Matching OAuth parameter values (e.g. {@code client_id}, {@code scope}),</li>
 *   <li>Optional {@code state} parameter.</li>
 * </ul>
 */
public final class AuthorizationRequest extends OAuthRequest {

  /**
   * The type of response (e.g. code or implicit)
   */
  private final ResponseType responseType;

  /**
   * Creates a new request with the type specified.
   *
   * @param req          The HTTP request
   * @param responseType The response type
   */
  private AuthorizationRequest(HttpServletRequest req, ResponseType responseType) {
    super(req);
    this.responseType = responseType;
  }

  public ResponseType getResponseType() {
    return this.responseType;
  }

  /**
   * @return The state if it is present, or {@code null}.
   */
  public @Nullable String getState() {
    return getParameter(OAuthParameter.state);
  }

  public @Nullable String getCodeChallenge() {
    return getParameter(OAuthParameter.code_challenge);
  }

  public @Nullable String getCodeChallengeMethod() {
    return getParameter(OAuthParameter.code_challenge_method);
  }

  /**
   * Extracts the response type and builds the appropriate validator.
   *
   * @param req The servlet request
   *
   * @throws OAuthException If the response type is unknown
   */
  public static AuthorizationRequest newInstance(HttpServletRequest req) throws OAuthException {
    String responseType = req.getParameter(OAuthParameter.response_type.name());
    ResponseType type = toResponseType(responseType);
    OAuthRequestValidator validator = getValidator(type);
    AuthorizationRequest oauth = new AuthorizationRequest(req, type);
    validator.validate(oauth);
    return oauth;
  }

  /**
   * Converts a string to a supported {@link ResponseType}, throwing an appropriate exception otherwise.
   *
   * @param responseType The string representation of the response type
   * @return the corresponding {@link ResponseType}
   * @throws OAuthException if the response type is invalid or unsupported
   */
  private static ResponseType toResponseType(String responseType) throws OAuthException {
    if (Strings.isEmpty(responseType))
      throw OAuthException.newInvalidRequest("Missing response_type parameter value");
    try {
      return ResponseType.valueOf(responseType);
    } catch (IllegalArgumentException ex) {
      throw OAuthException.error(OAuthErrorType.unsupported_response_type, "Unsupported response_type parameter value");
    }
  }

  /**
   * Returns a response validator configured for the given response type.
   *
   * @param type The OAuth response type (e.g. code or token)
   * @return Configured OAuthRequestValidator
   */
  private static OAuthRequestValidator getValidator(ResponseType type) {
    OAuthRequestValidator validator = OAuthRequestValidator.create().acceptsMethod("GET", "POST");
    if (type == ResponseType.code) {
      return validator.requires(OAuthParameter.response_type, OAuthParameter.client_id);
    } else if (type == ResponseType.token) {
      return validator.requires(OAuthParameter.response_type, OAuthParameter.client_id, OAuthParameter.redirect_uri);
    } else {
      throw new IllegalArgumentException();
    }
  }
}
