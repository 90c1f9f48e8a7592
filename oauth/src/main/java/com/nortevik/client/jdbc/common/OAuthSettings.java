package com.nortevik.client.jdbc.common;

public class OAuthSettings {
  public enum OAuthSource {
    AZURE,
    AWS
  }

  public OAuthFlow m_authFlow;

  /**
   * AZURE sends the secret in the form, and AWS sends it as HTTP Basic. A JWT assertion overrides
   * both.
   */
  public OAuthSource m_authSource;

  /** The URL that token requests are posted to. */
  public String m_authorizationUrl;

  /** Endpoints found by OIDC discovery. */
  public String m_Oauth2AuthorizeEndpoint;

  public String m_Oauth2TokenEndpointKey;

  /**
   * The trust store of token requests. executeRequestWithRetry reads it from here.
   */
  public SSLSettings m_tokenEndpointSSLSettings;

  public String m_authClientID;

  public String m_authClientSecret;

  public String m_authScope;

  public boolean m_OAuthUseJWTAssertion;

  public String m_OAuthClientAssertion;

  /** The authorization code, the redirect URI it was sent to, and the PKCE code verifier. */
  public String m_code;

  public String m_redirectUri;

  public String m_codeVerifier;

  /**
   * Sent with the refresh grant. It is replaced when the server returns a different one with the
   * token cache on.
   */
  public String m_refreshToken;

  /** Seconds taken off a token's lifetime, so that it is renewed before it expires. */
  public int m_tokenExpiryBuffer;

  /** When the access token expires, in epoch milliseconds. */
  public long m_expiryTime;
}
