package com.obvavik.oauth.authorizer;

import com.obvavik.base.oauth.core.OAuthErrorType;
import com.obvavik.base.oauth.core.OAuthException;
import com.obvavik.base.oauth.core.OAuthParameter;
import com.obvavik.base.oauth.core.OAuthRequest;
import com.obvavik.base.oauth.core.OAuthRequestValidator;
import com.obvavik.common.oauth.GrantType;
import com.obvavik.common.util.Strings;

import java.util.EnumSet;

import javax.servlet.http.HttpServletRequest;

import org.jspecify.annotations.Nullable;

/**
 * An Access Token Request OAuth Request.
 */
public final class TokenRequest extends OAuthRequest {

  /**
   * Valid GrantTypes for the TokenRequest OAuth Request
   */
  private static final EnumSet<GrantType> ALLOWED_GRANT_TYPES = EnumSet.of(
      GrantType.AUTHORIZATION_CODE,
      GrantType.PASSWORD,
      GrantType.CLIENT_CREDENTIALS,
      GrantType.REFRESH_TOKEN);

  /**
   * Indicates which parameters are required based on the grant type
   */
  private final GrantType grantType;

  /**
   * Default constructor
   *
   * @param request  The <code>HttpServletRequest</code> request instance.
   * @param type     The grant type.
   */
  private TokenRequest(HttpServletRequest request, GrantType type) {
    super(request);
    this.grantType = type;
  }

  /**
   * @return  the grant type associated with this request.
   */
  public GrantType getGrantType() {
    return this.grantType;
  }

  /**
   * @return the member password  from the <code>password</code> parameter
   */
  public String getPassword() {
    return super.getParameter(OAuthParameter.password);
  }

  /**
   * @return the member username  from the <code>username</code> parameter
   */
  public String getUsername() {
    return super.getParameter(OAuthParameter.username);
  }

  /**
   * @return the refresh token from the <code>refresh_token</code> parameter
   */
  public String getRefreshToken() {
    return super.getParameter(OAuthParameter.refresh_token);
  }

  /**
   * @return the authorization code from the <code>code</code> parameter
   */
  public String getCode() {
    return super.getParameter(OAuthParameter.code);
  }

  /**
   * @return the verifier from the <code>code_verifier</code> parameter
   */
  @Nullable
  public String getCodeVerifier() {
    // Null when the request has no code_verifier parameter. It is passed on as is to the
    // authorization code check.
    return super.getParameter(OAuthParameter.code_verifier);
  }

  /**
   * Create a new <code>TokenRequest</code> instance for the specified request.
   *
   * @param req the servlet request
   *
   * @return a new <code>TokenRequest</code> instance based on the servlet request
   *
   * @throws OAuthException if there was a problem with the information supplied
   */
  public static TokenRequest newInstance(HttpServletRequest req) throws OAuthException {
    // Grant type check
    String grantType = req.getParameter(OAuthParameter.grant_type.name());
    // The grant type is resolved first because it decides which parameters the validator requires.
    // A missing value and an unknown value produce different OAuth errors.
    GrantType type = toGrantType(grantType);
    // Every grant type accepts only POST. Only client credentials also requires the request to be
    // authenticated.
    OAuthRequestValidator validator = getValidator(type);

    // Validate OAuth stuff first
    TokenRequest oauth = new TokenRequest(req, type);
    // Validation throws rather than returns, so callers never receive a TokenRequest that failed
    // its grant type's checks.
    validator.validate(oauth);

    return oauth;
  }

  /**
   * Returns the GrantType corresponding to the specified value.
   *
   * @param grantType The grant type
   *
   * @return the corresponding grant type
   *
   * @throws OAuthException if the grant type does not match any of {@link #ALLOWED_GRANT_TYPES}
   */
  private static GrantType toGrantType(String grantType) throws OAuthException {
    // A missing or empty value is reported as invalid_request, not unsupported_grant_type.
    if (Strings.isEmpty(grantType)) {
      throw OAuthException.newInvalidRequest("Missing grant_type parameter value");
    }
    for (GrantType type : ALLOWED_GRANT_TYPES) {
      // Matching is an exact, case-sensitive comparison with each type's string form. Types
      // outside ALLOWED_GRANT_TYPES are never returned, even if the enum has them.
      if (type.toString().equals(grantType)) return type;
    }

    throw OAuthException.error(OAuthErrorType.unsupported_grant_type, "Unsupported grant_type parameter value");
  }

  /**
   * Returns the request validator instance for the specified grant type.
   *
   * @param type the grant type
   *
   * @return the request validator appropriate for that grant type
   *
   * @throws OAuthException if the grant type is not supported
   */
  private static OAuthRequestValidator getValidator(GrantType type) throws OAuthException {
    // The default branch is reached only if ALLOWED_GRANT_TYPES gains a type that has no case
    // here.
    switch (type) {
      case PASSWORD:
        return OAuthRequestValidator.create()
            .requires(OAuthParameter.grant_type, OAuthParameter.username, OAuthParameter.password)
            .acceptsMethod("POST");
      case CLIENT_CREDENTIALS:
        return OAuthRequestValidator.create()
            .requires(OAuthParameter.grant_type)
            .acceptsMethod("POST")
            .requiresClientAuthentication(); // Must be authenticated with client credentials
      // This is the only grant type that demands a client id in addition to its parameters.
      case AUTHORIZATION_CODE:
        return OAuthRequestValidator.create()
            .requires(OAuthParameter.grant_type, OAuthParameter.code)
            .requiresClientId()
            .acceptsMethod("POST");
      case REFRESH_TOKEN:
        return OAuthRequestValidator.create()
            .requires(OAuthParameter.grant_type, OAuthParameter.refresh_token)
            .acceptsMethod("POST");
      default:
        throw OAuthException.error(OAuthErrorType.unsupported_grant_type, "Unsupported grant_type parameter value");
    }
  }
}
