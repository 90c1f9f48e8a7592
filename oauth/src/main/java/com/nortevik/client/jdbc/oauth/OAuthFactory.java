/*
 * Requests OAuth access tokens from an authorization server for the driver, covering the client
 * credentials, authorization code and refresh token grants, and can read endpoint addresses from
 * an OpenID discovery document. Each grant validates the configured authorization URL through
 * getServerURI, fills a form-encoded POST, and sends it with executeRequestWithRetry. That method
 * applies SSL, proxy, timeouts and retries before checkResponse, and fields are then pulled from
 * the JSON body with parseJsonResponse. Results are written back into the shared OAuthSettings,
 * chiefly m_expiryTime and, for refreshes, m_refreshToken. With the browser flow and token caching
 * on, tokens also go into an OAuthTokenCache keyed by host.
 */
package com.nortevik.client.jdbc.oauth;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.core.HiveJDBCCommonDriver;
import com.nortevik.client.hivecommon.utils.OAuthTokenCache;
import com.nortevik.client.jdbc.common.CommonUtils;
import com.nortevik.client.jdbc.common.OAuthFlow;
import com.nortevik.client.jdbc.common.OAuthSettings;
import com.nortevik.client.jdbc.common.ProxySettings;
import com.nortevik.client.jdbc.common.SSLSettings;
import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.jdbc.internal.fasterxml.jackson.databind.JsonNode;
import com.nortevik.client.jdbc.internal.fasterxml.jackson.databind.ObjectMapper;
import com.nortevik.client.jdbc42.internal.apache.commons.codec.binary.Base64;
import com.nortevik.client.jdbc42.internal.apache.commons.lang.SystemUtils;
import com.nortevik.client.jdbc42.internal.apache.http.Header;
import com.nortevik.client.jdbc42.internal.apache.http.HttpHeaders;
import com.nortevik.client.jdbc42.internal.apache.http.HttpHost;
import com.nortevik.client.jdbc42.internal.apache.http.HttpResponse;
import com.nortevik.client.jdbc42.internal.apache.http.HttpStatus;
import com.nortevik.client.jdbc42.internal.apache.http.HttpVersion;
import com.nortevik.client.jdbc42.internal.apache.http.NameValuePair;
import com.nortevik.client.jdbc42.internal.apache.http.auth.AuthScope;
import com.nortevik.client.jdbc42.internal.apache.http.auth.UsernamePasswordCredentials;
import com.nortevik.client.jdbc42.internal.apache.http.client.CredentialsProvider;
import com.nortevik.client.jdbc42.internal.apache.http.client.HttpClient;
import com.nortevik.client.jdbc42.internal.apache.http.client.config.CookieSpecs;
import com.nortevik.client.jdbc42.internal.apache.http.client.config.RequestConfig;
import com.nortevik.client.jdbc42.internal.apache.http.client.entity.UrlEncodedFormEntity;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpGet;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpPost;
import com.nortevik.client.jdbc42.internal.apache.http.client.utils.DateUtils;
import com.nortevik.client.jdbc42.internal.apache.http.client.utils.HttpClientUtils;
import com.nortevik.client.jdbc42.internal.apache.http.conn.ssl.SSLSocketFactory;
import com.nortevik.client.jdbc42.internal.apache.http.impl.DefaultHttpResponseFactory;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.BasicCredentialsProvider;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.CloseableHttpClient;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.HttpClientBuilder;
import com.nortevik.client.jdbc42.internal.apache.http.impl.client.HttpClients;
import com.nortevik.client.jdbc42.internal.apache.http.message.BasicNameValuePair;
import com.nortevik.client.jdbc42.internal.apache.http.message.BasicStatusLine;
import com.nortevik.client.jdbc42.internal.apache.http.util.EntityUtils;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.LogUtilities;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * All members are static; the only mutable static field is m_retryAfterTimeSeconds, and every
 * other piece of state lives in the settings and cache objects that callers pass in.
 */
public class OAuthFactory {
  protected static final String JSON_ACCESS_TOKEN_KEY = "access_token";
  private static final String JSON_REFRESH_TOKEN_KEY = "refresh_token";
  private static final String EXPIRY_TIME_KEY = "expires_in";
  private static final String JSON_ERROR_KEY = "error";
  private static final String JSON_ERROR_DESCRIPTION_KEY = "error_description";
  private static final String GRANT_TYPE_KEY = "grant_type";
  private static final String CLIENT_ASSERTION_TYPE_KEY = "client_assertion_type";
  private static final String CLIENT_ASSERTION_KEY = "client_assertion";
  private static final String SCOPE_KEY = "scope";
  private static final String CLIENT_ID_KEY = "client_id";
  private static final String CLIENT_SECRET_KEY = "client_secret";
  private static final String CLIENT_CRED_GRANT = "client_credentials";
  private static final String UTF_8_CHARSET = "UTF-8";

  private static final String CODE = "code";
  private static final String REDIRECT_URI = "redirect_uri";
  private static final String CODE_VERIFIER = "code_verifier";
  private static final String BROWSER_CRED_GRANT = "authorization_code";



  /**
   * Regex alternation matched case-insensitively anywhere in the authorization URL; any hit
   * rejects the URL with the metadata error message.
   */
  private static final String INVALID_AUTHORIZATION_URL_STRINGS = "metadata|" + "fd00:ec2::254|" + "169.254.169.254";

  /**
   * Fixed client_assertion_type value sent whenever the client credentials grant uses a JWT
   * assertion.
   */
  private static final String CLIENT_ASSERTION_TYPE_DEFAULT = "urn:ietf:params:oauth:client-assertion-type:jwt-bearer";

  /**
   * Compared with the request URI's scheme before a refresh-token request is sent.
   */
  private static final String HTTPS_STRING = "https";



  private static final String HTTPS_ERROR_DESC = "HTTPS required";

  private static final String LOCAL_ADDRESS_ERROR_DESC = "Invalid local Address";

  private static final String URL_ERROR_DESC = "Invalid URL";

  private static final String METADATA_ERROR_DESC = "Invalid metadata access";

  /**
   * Zero-second lifetime used to mark a cached refresh token as expired, and the expiry value
   * carried by each RefreshTokenExpiredException thrown here.
   */
  private static final int EXPIRED_TOKEN_SECONDS = 0;

  /**
   * Matched case-insensitively against error_description of a 400 reply, to tell an expired
   * refresh token apart from other request errors.
   */
  private static final String REFRESH_TOKEN_ERROR_DESC = "Refresh token is invalid";


  private static final String RETRY_AFTER_HEADER = "Retry-After";
  /**
   * First wait in seconds when a retriable reply has no Retry-After header; each call copies it
   * into a local that doubles, so this static value itself is not changed here.
   */
  private static int m_retryAfterTimeSeconds = 30;

  private static final String JSON_AUTH_ENDPOINT_KEY = "authorization_endpoint";
  private static final String JSON_TOKEN_ENDPOINT_KEY = "token_endpoint";
  private static final String JSON_RESPONSE_TYPE_KEY = "response_types_supported";
  private static final String SUPPORTED_RESPONSE_TYPE = "code";
  /**
   * Seconds per minute, used with MILLISECONDS to turn the retry timeout setting from minutes into
   * milliseconds.
   */
  private static final int SECONDS = 60;
  private static final int MILLISECONDS = 1000;



  /**
   * Gets the URI for the authorization server from the OAuth settings
   *
   * @return URI of authorization server
   * @throws ErrorException
   */
  public static URI getServerURI(OAuthSettings oAuthSettings) throws ErrorException {
    URI serverURI = null;
    // Validation runs before parsing, so an unresolvable, site-local (off Linux) or metadata-like
    // host is rejected with AUTHORIZATIONN_URL_ERROR rather than FAILURE_OAUTH_REQUEST.
    checkInvalidAuthorizationUrl(oAuthSettings.m_authorizationUrl);

    try {
      URL url = new URL(oAuthSettings.m_authorizationUrl);
      serverURI = url.toURI();
    } catch (Exception e) {
      // Any URL or URI syntax failure is reported as FAILURE_OAUTH_REQUEST carrying only the
      // underlying message.
      throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
              new String[] {e.getMessage()});
    }

    return serverURI;
  }

  /**
   * Throws AUTHORIZATIONN_URL_ERROR when the URL is null, malformed, names an unknown host,
   * resolves to a site-local address on a non-Linux system, or contains any metadata pattern; the
   * host is resolved through DNS, so this call can block on a lookup.
   */
  public static void checkInvalidAuthorizationUrl(String authorizationUrl)
          throws ErrorException {

    boolean isInvalid = false;
    String errorMessage =  "";
    if (null == authorizationUrl) {
      isInvalid = true;
    }
    Pattern r = Pattern.compile(INVALID_AUTHORIZATION_URL_STRINGS, Pattern.CASE_INSENSITIVE); 
    // A null URL is matched as an empty string, so the pattern cannot hit; the isInvalid flag set
    // above rejects it instead.
    Matcher m = r.matcher(null == authorizationUrl ? "" : authorizationUrl);

    try {
      InetAddress address = InetAddress.getByName(new URL(authorizationUrl).getHost());
      InetAddress.getByAddress(address.getAddress());

      // The site-local (private range) check is skipped on Linux; elsewhere such a host is refused
      // with the local-address message.
      if (!SystemUtils.IS_OS_LINUX && address.isSiteLocalAddress()) {
        errorMessage =  LOCAL_ADDRESS_ERROR_DESC;
        isInvalid = true;
      }
    } catch (UnknownHostException e) {
      isInvalid = true;
      errorMessage =  URL_ERROR_DESC;
    } catch (MalformedURLException e) {
      isInvalid = true;
      errorMessage =  URL_ERROR_DESC;
    }
    
    // Checked last so the metadata message replaces any earlier URL or local-address message; for
    // example, if a host containing Metadata in any case cannot be resolved, the URL error set
    // above is overwritten here by the metadata error.
    if (m.find()) {
      isInvalid = true; 
      errorMessage =  METADATA_ERROR_DESC;    
    }
    // Built on every call but thrown only when one of the checks above set isInvalid.
    ErrorException exception = DSDriver.s_CommonMessages
        .createGeneralException(CommonJDBCMessageKey.AUTHORIZATIONN_URL_ERROR.name(), errorMessage);

    if (isInvalid) {
      throw exception;
    }

  }


  /**
   * Fetches an OpenID discovery document with a plain GET and copies authorization_endpoint and
   * token_endpoint into oAuthSettings when present. A malformed URL or a transport failure only
   * logs a warning and leaves the settings unchanged, but a non-200 reply still throws through
   * checkResponse. The GET uses a default client built here, not the SSL and proxy configuration
   * applied in executeRequestWithRetry.
   */
  public static void OIDCDiscoverEndpoint(String discoveryUrl, OAuthSettings oAuthSettings, ILogger parentLogger)
          throws ErrorException {
    LogUtilities.logFunctionEntrance(parentLogger, discoveryUrl, parentLogger);

    URI serverURI = null;
    HttpGet getReq = null;
    try {
      URL url = new URL(discoveryUrl);
      serverURI = url.toURI();
      getReq = new HttpGet(serverURI);
    } catch (MalformedURLException | URISyntaxException e) {
      // A bad discovery URL is logged, not thrown, so the caller keeps any endpoints already
      // configured.
      ErrorException exception = DSDriver.s_CommonMessages
              .createGeneralException(CommonJDBCMessageKey.AUTHORIZATIONN_URL_ERROR.name(), HTTPS_ERROR_DESC);
      LogUtilities.logWarning(exception.getMessage(), parentLogger);
      return;
    }

    HttpResponse response = null;
    String responseBody = null;
    // Redirects are disabled so the document is read only from the URL given; the token requests
    // below set the same option.
    getReq.setConfig(RequestConfig.custom().setRedirectsEnabled(false).build());

    try (CloseableHttpClient httpClient = HttpClients.custom().build()) {
      response = httpClient.execute(getReq);
      responseBody = EntityUtils.toString(response.getEntity());

    } catch (Exception e) {
      ErrorException exception = DSDriver.s_CommonMessages
              .createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(), new String[] {e.getMessage()});
      LogUtilities.logWarning(exception.getMessage(), parentLogger);
      return;
    }

    checkResponse(response, responseBody, parentLogger);

    // Each lookup reparses the body; a missing key yields null, and an array value such as
    // response_types_supported yields an empty string.
    String authEndpoint = parseJsonResponse(responseBody, JSON_AUTH_ENDPOINT_KEY);
    String tokenEndpoint = parseJsonResponse(responseBody, JSON_TOKEN_ENDPOINT_KEY);
    String responseType = parseJsonResponse(responseBody, JSON_RESPONSE_TYPE_KEY);

    if (null != authEndpoint) {
      oAuthSettings.m_Oauth2AuthorizeEndpoint  = authEndpoint;
    }

    if (null != tokenEndpoint) {
      oAuthSettings.m_Oauth2TokenEndpointKey  = tokenEndpoint;
    }

    // response_types_supported is normally an array, whose entries are compared one by one.
    boolean codeSupported = SUPPORTED_RESPONSE_TYPE.equals(responseType);
    try {
      // path gives a missing node when the key is absent, so the loop runs zero times; a plain
      // string value of code was already matched by the line above.
      for (JsonNode type : new ObjectMapper().readTree(responseBody).path(JSON_RESPONSE_TYPE_KEY)) {
        codeSupported |= SUPPORTED_RESPONSE_TYPE.equals(type.asText());
      }
    } catch (IOException e) {
      // parseJsonResponse has already read this body without error.
    }
    // Only a warning: discovery does not block the token request that follows.
    if (null == responseType || !codeSupported) {
      LogUtilities.logWarning(
              "code is not a supported response type, the authentication may fail. The driver will still try it",
              parentLogger);
    }
  }

  /**
   * Runs the grant chosen by settings.m_oAuthSettings.m_authFlow, since setRequestParams picks the
   * body from it. It stores the buffered expiry in m_expiryTime and returns the access token.
   */
  public static String clientCredentialOAuth(HiveJDBCSettings settings, SSLSettings sslSettings, ILogger parentLogger)
          throws ErrorException {
    LogUtilities.logFunctionEntrance(parentLogger, settings, sslSettings, parentLogger);

    URI serverURI = getServerURI(settings.m_oAuthSettings);

    HttpPost postReq = new HttpPost(serverURI);

    postReq = setRequestParams(settings.m_oAuthSettings, postReq);
    postReq.setConfig(RequestConfig.custom().setRedirectsEnabled(false).build());

    String responseBody = executeRequestWithRetry(settings, serverURI, postReq, parentLogger);
    String accessToken = parseJsonResponse(responseBody, JSON_ACCESS_TOKEN_KEY);
    // Expiry is recorded before the token is checked, so m_expiryTime changes even when the reply
    // has no access token.
    setExpiryTime(responseBody, settings.m_oAuthSettings, parentLogger);

    // Access token is absent
    if (null == accessToken) {
      // A successful reply without access_token is reported as FAILURE_OAUTH_REQUEST with no
      // message parameters.
      throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name());
    }

    return accessToken;
  }

  /**
   * Exchanges the authorization code held in oAuthSettings.m_code, together with its code verifier
   * and redirect URI, for tokens. As in clientCredentialOAuth, the request body follows
   * m_authFlow.
   */
  public static String browerCredentialOauth(ILogger parentLogger, OAuthTokenCache oauthAccessKeyCache,
                                             OAuthTokenCache oauthRefreshTokenCache, HiveJDBCSettings settings, String code) throws ErrorException {

    LogUtilities.logFunctionEntrance(parentLogger, settings);

    OAuthSettings oAuthSettings = settings.m_oAuthSettings;
    URI serverURI = getServerURI(oAuthSettings);

    HttpPost postReq = new HttpPost(serverURI);
    postReq = setRequestParams(oAuthSettings, postReq);
    postReq.setConfig(RequestConfig.custom().setRedirectsEnabled(false).build());

    String responseBody = executeRequestWithRetry(settings, serverURI, postReq, parentLogger);
    String accessToken = parseJsonResponse(responseBody, JSON_ACCESS_TOKEN_KEY);
    String refreshToken = "";

    // The refresh token is looked for only when it would be cached; otherwise refreshToken stays
    // empty.
    if (settings.m_oAuthSettings.m_authFlow == OAuthFlow.BROWSER && settings.m_enableTokenCache) {
      refreshToken = parseJsonResponse(responseBody, JSON_REFRESH_TOKEN_KEY);
      if (refreshToken == null || refreshToken.isEmpty()) {
        LogUtilities.logDebug("Refresh token not found.", parentLogger);
      }
    }
    setExpiryTime(responseBody, oAuthSettings, parentLogger);

    // Access token is absent
    if (null == accessToken) {
      throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name());
    }

    // cache token
    if (settings.m_oAuthSettings.m_authFlow == OAuthFlow.BROWSER && settings.m_enableTokenCache) {
      // Caching happens only after a non-null access token is confirmed, so a failed exchange
      // leaves the cache untouched.
      cacheToken(settings, responseBody, oauthRefreshTokenCache, 
                 accessToken, refreshToken, parentLogger);
    }
    return accessToken;

  }

  /**
   * Sends the stored refresh token (see setTokenRequestParams) for a new access token, requiring
   * an https authorization URL. An invalid-refresh-token reply, or a reply without access_token,
   * ends in RefreshTokenExpiredException; in the first case the host's cached refresh token is
   * marked expired first.
   */
  public static String tokenCredentialOauth(OAuthSettings oAuthSettings, SSLSettings sslSettings, ILogger parentLogger,
      OAuthTokenCache oauthAccessKeyCache, OAuthTokenCache oauthRefreshTokenCache, HiveJDBCSettings settings) 
              throws ErrorException {

    LogUtilities.logFunctionEntrance(parentLogger, oAuthSettings, sslSettings, parentLogger);

    URI serverURI = getServerURI(oAuthSettings);

    HttpPost postReq = new HttpPost(serverURI);

    postReq = setTokenRequestParams(oAuthSettings, postReq);
    postReq.setConfig(RequestConfig.custom().setRedirectsEnabled(false).build());
    // The scheme is checked after the body is built but before any network call, so a non-https
    // URL never receives the refresh token.
    String scheme = postReq.getURI().getScheme();
    if (!scheme.equals(HTTPS_STRING)) {
      throw DSDriver.s_CommonMessages
              .createGeneralException(CommonJDBCMessageKey.AUTHORIZATIONN_URL_ERROR.name(), HTTPS_ERROR_DESC);
    }

    String responseBody;
    try {
        responseBody = executeRequestWithRetry(settings, serverURI, postReq, parentLogger);
    } catch (RefreshTokenExpiredException e) {
      LogUtilities.logError("Error occured during access token request using refresh token.", parentLogger);
      // Log the error message
      if (e.getMessageParams() != null && e.getMessageParams().length > 0) {
        for (String errorMessage : e.getMessageParams()) {
          LogUtilities.logError("Following error occured while getting the new access token. " + errorMessage, parentLogger);
        }
      }
      // Expire the cached refresh token if exists
      if (oauthRefreshTokenCache.getTokenCache().getValue(settings.m_host) != null) {
        // The entry keeps its value but gets a zero-second lifetime; the same exception is then
        // rethrown unchanged.
        oauthRefreshTokenCache.getTokenCache().setValue(settings.m_host,
            oauthRefreshTokenCache.getTokenCache().getValue(settings.m_host), EXPIRED_TOKEN_SECONDS);
      }
      throw e;
    }
    String accessToken = parseJsonResponse(responseBody, JSON_ACCESS_TOKEN_KEY);

    setExpiryTime(responseBody, oAuthSettings, parentLogger);

    // New refresh token is delivered
    String refreshToken = parseJsonResponse(responseBody, JSON_REFRESH_TOKEN_KEY);
    // Only a rotated token that differs from the one just sent replaces m_refreshToken, and only
    // when caching is on; with caching off the old token stays in settings.
    if (refreshToken != null && !refreshToken.equals(oAuthSettings.m_refreshToken) 
        && settings.m_enableTokenCache) {
      LogUtilities.logError(
          "New refresh token received. Replacing old cached refresh token.",
          parentLogger);
      oAuthSettings.m_refreshToken = refreshToken;
    }

    // Access token is absent
    if (null == accessToken) {
      // A missing access token is raised as RefreshTokenExpiredException rather than a general
      // error, with the same zero expiry as an invalid refresh token.
      throw new RefreshTokenExpiredException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(), EXPIRED_TOKEN_SECONDS,
          new String[] { "Access token is missing." });
    }

    // cache token
    if (settings.m_oAuthSettings.m_authFlow == OAuthFlow.BROWSER && settings.m_enableTokenCache) {
      // The refresh token passed here is the one from this reply, which is null when the server
      // did not rotate it; cacheToken then stores only the access token.
      cacheToken(settings, responseBody, oauthRefreshTokenCache, 
                 accessToken, refreshToken, parentLogger);
    }
    return accessToken;
  }

  /**
   * Turns expires_in into an absolute deadline after removing the buffer. For example, expires_in
   * 3600 with m_tokenExpiryBuffer 300 gives 3300 s, so m_expiryTime = now + 3,300,000 ms. A buffer
   * of 3600 or more gives 0, so the deadline is now.
   */
  protected static void setExpiryTime(String responseBody, OAuthSettings oAuthSettings, ILogger parentLogger)
          throws ErrorException {
    LogUtilities.logFunctionEntrance(parentLogger);
    // A missing or non-numeric expires_in makes Integer.valueOf throw NumberFormatException, which
    // this method does not catch.
    int expiredIn = Integer.valueOf(parseJsonResponse(responseBody, EXPIRY_TIME_KEY));

    if (oAuthSettings.m_tokenExpiryBuffer < expiredIn) {
      expiredIn = expiredIn - oAuthSettings.m_tokenExpiryBuffer;
    } else {
      LogUtilities.logWarning("Token expiry buffer " + oAuthSettings.m_tokenExpiryBuffer
              + " is greater than the token expiry time " + expiredIn + ". A new token will be requested.", parentLogger);
      expiredIn = 0;
    }
    oAuthSettings.m_expiryTime = System.currentTimeMillis() + expiredIn * MILLISECONDS;
  }

  /**
   * Accepts only 200. A 400 is read as an OAuth JSON error and split by error_description into
   * RefreshTokenExpiredException or a general error. Any other status reports its code and reason
   * phrase. For a 400 the body must be JSON, or parseJsonResponse's parse error is thrown instead.
   */
  private static void checkResponse(HttpResponse response, String responseBody, ILogger parentLogger)
          throws ErrorException {
    LogUtilities.logFunctionEntrance(parentLogger);
    int statusCode = response.getStatusLine().getStatusCode();

    if (statusCode != HttpStatus.SC_OK) {
      if (statusCode == HttpStatus.SC_BAD_REQUEST) {
        String error = parseJsonResponse(responseBody, JSON_ERROR_KEY);
        String errorDescription = parseJsonResponse(responseBody, JSON_ERROR_DESCRIPTION_KEY);
        
        LogUtilities.logDebug("Got response code " + HttpStatus.SC_BAD_REQUEST + ". Error: " + error + " Error Description: " + errorDescription, parentLogger);

        if (REFRESH_TOKEN_ERROR_DESC.equalsIgnoreCase(errorDescription)) {
          throw new RefreshTokenExpiredException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
              EXPIRED_TOKEN_SECONDS, new String[] { error, errorDescription });
        } else {
          throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
              new String[] { error, errorDescription });
        }
      } else {
        throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
            new String[] { Integer.toString(statusCode), response.getStatusLine().getReasonPhrase() });
      }
    }
  }

  /**
   * Parses the whole body on each call and returns the named top-level field as text, or null when
   * the body holds no such key; numbers come back as decimal text, so expires_in 3600 returns 3600
   * as a string. Unreadable JSON becomes ERROR_PARSING_JSON_RESPONSE with the parse exception as
   * its cause.
   */
  protected static String parseJsonResponse(String responseBody, String key) throws ErrorException {
    JsonNode node;
    JsonNode elementNode = null;
    ObjectMapper mapper = new ObjectMapper();

    try {
      node = mapper.readTree(responseBody);
      elementNode = node.get(key);
    } catch (IOException e) {
      ErrorException exception = DSDriver.s_CommonMessages
              .createGeneralException(CommonJDBCMessageKey.ERROR_PARSING_JSON_RESPONSE.name(), e.getMessage());

      exception.initCause(e);
      throw exception;
    }
    return (elementNode != null) ? elementNode.asText() : null;

  }

  /**
   * Fills a form body for the flow in m_authFlow. The authorization code grant sends client_id,
   * code, redirect_uri and code_verifier. The client credentials grant sends either a JWT client
   * assertion or the client secret, placed in the body or in a Basic Authorization header
   * depending on m_authSource. A scope is appended whenever one is set, and any other flow sends
   * only that scope.
   */
  protected static HttpPost setRequestParams(OAuthSettings oAuthSettings, HttpPost postReq) throws ErrorException {

    // The capacity of 2 is only an initial size; the list grows to hold up to six pairs.
    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    if (OAuthFlow.BROWSER == oAuthSettings.m_authFlow) {
      nameValuePairs.add(new BasicNameValuePair(GRANT_TYPE_KEY, BROWSER_CRED_GRANT));
      nameValuePairs.add(new BasicNameValuePair(CLIENT_ID_KEY, oAuthSettings.m_authClientID));
      nameValuePairs.add(new BasicNameValuePair(CODE, oAuthSettings.m_code));
      nameValuePairs.add(new BasicNameValuePair(REDIRECT_URI, oAuthSettings.m_redirectUri));
      nameValuePairs.add(new BasicNameValuePair(CODE_VERIFIER, oAuthSettings.m_codeVerifier));
    } else if (OAuthFlow.CLIENT_CREDENTIALS == oAuthSettings.m_authFlow) {
      nameValuePairs.add(new BasicNameValuePair(GRANT_TYPE_KEY, CLIENT_CRED_GRANT));

      if (oAuthSettings.m_OAuthUseJWTAssertion) {
        nameValuePairs.add(new BasicNameValuePair(CLIENT_ID_KEY, oAuthSettings.m_authClientID));
        nameValuePairs.add(new BasicNameValuePair(CLIENT_ASSERTION_TYPE_KEY, CLIENT_ASSERTION_TYPE_DEFAULT));
        nameValuePairs.add(new BasicNameValuePair(CLIENT_ASSERTION_KEY, oAuthSettings.m_OAuthClientAssertion));
      } else if (oAuthSettings.m_authSource == OAuthSettings.OAuthSource.AZURE) {
        nameValuePairs.add(new BasicNameValuePair(CLIENT_ID_KEY, oAuthSettings.m_authClientID));
        nameValuePairs.add(new BasicNameValuePair(CLIENT_SECRET_KEY, oAuthSettings.m_authClientSecret));
      } else if (oAuthSettings.m_authSource == OAuthSettings.OAuthSource.AWS) {
        // The header value is the Base64 of id:secret, so id abc and secret xyz encode abc:xyz; in
        // this branch the secret is not placed in the form body.
        String authString = oAuthSettings.m_authClientID + ":" + oAuthSettings.m_authClientSecret;
        postReq.addHeader(HttpHeaders.AUTHORIZATION,
            "Basic " + new String(Base64.encodeBase64(authString.getBytes())));
      }
    }

    if (null != oAuthSettings.m_authScope) {
      nameValuePairs.add(new BasicNameValuePair(SCOPE_KEY, oAuthSettings.m_authScope));
    }

    try {
      // The same request object passed in is returned, now carrying the form entity and any header
      // added above.
      postReq.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8_CHARSET));
    } catch (Exception e) {
      throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
          new String[] { e.getMessage(), e.getCause().toString() });
    }
    return postReq;
  }

  /**
   * Sends postReq until it gets a success, a non-retriable status or an interrupt, or until the
   * retry window ends. It then closes the client and passes the last reply to checkResponse, so
   * the body is returned only for a 200. Transport failures are not retried: they close the client
   * and throw FAILURE_OAUTH_REQUEST at once.
   */
  protected static String executeRequestWithRetry(HiveJDBCSettings settings, URI serverURI,
          HttpPost postReq, ILogger parentLogger) throws ErrorException {
    LogUtilities.logFunctionEntrance(parentLogger, serverURI, postReq);

    OAuthSettings oAuthSettings = settings.m_oAuthSettings;

    SSLSettings sslSettings = oAuthSettings.m_tokenEndpointSSLSettings;

    HttpClient httpClient= null;
    HttpResponse response = null;
    String responseBody = null;

    RequestConfig.Builder requestBuilder;
    HttpClientBuilder httpClientBuilder;
    RequestConfig config;
    SSLSocketFactory sf= null;
    // Local copy so the doubling backoff starts from m_retryAfterTimeSeconds on each call.
    int retryAfterTime = m_retryAfterTimeSeconds;
    Instant startTime = Instant.now();


    // Socket factory built from the token-endpoint SSL settings and the server host.
    sf = CommonUtils.getSocketFactory(serverURI.getHost(), sslSettings);
    // multiply by 60*1000 because all the timeouts are in milliseconds
    // HTTP timeouts should cover both connection and read of OAuth strategies
    int requestTimeoutMs = settings.m_oAuthHTTPRetryTimeout * SECONDS * MILLISECONDS;
    LogUtilities.logDebug("Timeout for OAuth HTTP request is " + requestTimeoutMs + " milliseconds.", parentLogger);
    // A m_oAuthHTTPRetryTimeout of 2 gives 2 × 60 × 1000 = 120000 ms for connect, pool lease and
    // socket reads alike; 0 gives 0, which HttpClient treats as no timeout.
    requestBuilder = RequestConfig.custom()
            .setConnectTimeout(requestTimeoutMs)
            .setConnectionRequestTimeout(requestTimeoutMs)
            .setSocketTimeout(requestTimeoutMs)
            .setCookieSpec(CookieSpecs.STANDARD);

    httpClientBuilder = HttpClientBuilder.create()
            .setSSLSocketFactory(sf);
    // A proxy is used only when enabled, not disabled for cloud fetch, and the request host is not
    // on the bypass list; Basic credentials are scoped to the proxy host and port.
    if (settings.m_proxySettings.m_useProxy && !settings.m_proxySettings.m_disableProxyForCloudFetch &&
            (!CommonUtils.isHostInProxyBypassList(settings.m_proxySettings, postReq))){
      LogUtilities.logDebug("Proxy is enabled for OAuth HTTP request.", parentLogger);
      HttpHost proxy;
      ProxySettings proxySettings = settings.m_proxySettings;
      proxy = new HttpHost(proxySettings.m_proxyHost, proxySettings.m_proxyPort);
      if (proxySettings.m_proxyAuth == ProxySettings.ProxyAuthentication.BASIC) {
        CredentialsProvider credsProvider = new BasicCredentialsProvider();
        credsProvider.setCredentials(
            new AuthScope(proxySettings.m_proxyHost, proxySettings.m_proxyPort),
            new UsernamePasswordCredentials(proxySettings.m_proxyUid, proxySettings.m_proxyPwd));
        httpClientBuilder.setDefaultCredentialsProvider(credsProvider);
      }

      requestBuilder.setProxy(proxy);
    }
    // The same config becomes the client default and is also set on the request at each pass.
    config = requestBuilder.build();
    httpClient = httpClientBuilder
            .setDefaultRequestConfig(config)
            .build();

    // Each pass sends the POST (or builds a synthetic 502 when error testing is on) and either
    // leaves the loop or sleeps before trying again. The loop repeats while the elapsed whole
    // minutes are at most m_oAuthHTTPRetryTimeout. A timeout of 0 keeps it going until a success,
    // a non-retriable code or an interrupt is seen.
    do {
      try {
          // In error-testing mode no request is sent: each pass gets a 502 with no entity, so
          // responseBody stays null.
          if (settings.m_enableOAuthHTTPErrorTesting) {
            LogUtilities.logWarning("EnableOAuthHTTPErrorTesting is enabled. Dummy HTTP response for testing purposes.", parentLogger);
            response = new DefaultHttpResponseFactory().newHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, HttpStatus.SC_BAD_GATEWAY, "Dummy HTTP response for testing purposes"), null);
          } else {
            postReq.setConfig(config);
            response = httpClient.execute(postReq);
            responseBody = EntityUtils.toString(response.getEntity());
          }
      } catch (Exception e) {
          HttpClientUtils.closeQuietly(httpClient);
          throw DSDriver.s_CommonMessages
                  .createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
                          new String[] {e.getMessage(), e.getCause() == null ? "" : e.getCause().toString()});
      }
      if (response != null) {
      int statusCode = response.getStatusLine().getStatusCode();

      LogUtilities.logWarning("Got response code " + statusCode, parentLogger);
      // These four codes end the loop; checkResponse below then decides whether the reply is
      // returned.
      if (statusCode == HttpStatus.SC_OK ||
              statusCode == HttpStatus.SC_CREATED ||
              statusCode == HttpStatus.SC_ACCEPTED ||
              statusCode == HttpStatus.SC_NO_CONTENT){
          break;
      }

      // The status is looked up as its decimal text in m_oAuthRetriableHttpCode, e.g. 503 as 503.
      if (!settings.m_oAuthRetriableHttpCode.contains(String.valueOf(statusCode))){
        LogUtilities.logWarning("OAuth HTTP request for token was unsuccessful. Received HTTP status code " + statusCode, parentLogger);
        LogUtilities.logWarning("This HTTP status code is not listed in triable HTTP code setting. This request will not be retried",
                parentLogger);
        // In error-testing mode a non-retriable code throws here instead of reaching
        // checkResponse.
        if (settings.m_enableOAuthHTTPErrorTesting) {
          throw HiveJDBCCommonDriver.s_HiveMessages
                      .createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
                              "This HTTP status code is not listed in triable HTTP code setting. This request will not be retried");
        }
        // stop retrying, the response is checked below
        break;
      }
      LogUtilities.logWarning("OAuth HTTP request for token was unsuccessful. Received HTTP status code "
              + statusCode + " Retrying HTTP request.", parentLogger);

      // get the Retry-After from response header params
      Header retryAfterHeader = response.getFirstHeader(RETRY_AFTER_HEADER);
      try {
          // Without Retry-After the wait doubles on each pass: 30, 60, then 120 seconds with the
          // default start.
          if (retryAfterHeader == null) {
              LogUtilities.logWarning("Got Http Retry-After header null when executing OAuth HTTP request for token . ", parentLogger);
              LogUtilities.logWarning("Retrying HTTP request after " + retryAfterTime + " seconds for OAuth token " + " ", parentLogger);
              // sleep thread for set Time
              Thread.sleep(retryAfterTime * MILLISECONDS);
              retryAfterTime *= 2;
          } else {
              LogUtilities.logWarning("Received succesfully Http Retry-After header " + " when executing OAuth HTTP request for token . ", parentLogger);
              // Retry-After is delta-seconds or an HTTP-date, which waits the seconds left until it.
              // A value that is neither throws NumberFormatException out of this method.
              Date retryAfterDate = DateUtils.parseDate(retryAfterHeader.getValue());
              // parseDate returns null for text that is not a date, which is then read as whole
              // seconds; a date 45 s ahead waits 45, and one already past waits 0.
              int time = null == retryAfterDate ? Integer.valueOf(retryAfterHeader.getValue())
                      : (int) Math.max(0, (retryAfterDate.getTime() - System.currentTimeMillis()) / MILLISECONDS);
              LogUtilities.logWarning("Retrying HTTP request after " + time + " seconds for OAuth HTTP request for token " + " ",
                      parentLogger);
              Thread.sleep(time * MILLISECONDS);
          }
      }catch(InterruptedException e) {
          LogUtilities.logWarning("Thread interrupted while waiting for http retry: "+ e.getMessage(), parentLogger);
          Thread.currentThread().interrupt();
          break;
      }
      }
    }while(0 == settings.m_oAuthHTTPRetryTimeout
            || timeLapsed(startTime, parentLogger) <= settings.m_oAuthHTTPRetryTimeout);
    // Closing happens before checkResponse, so a thrown status error leaves no open client from
    // the normal loop exit.
    HttpClientUtils.closeQuietly(httpClient);

    // throws if the last response is not successful
    checkResponse(response, responseBody, parentLogger); 
    return responseBody;
  }

  /**
   * Builds the refresh grant body: grant_type with the value refresh_token, a refresh_token
   * parameter holding m_refreshToken, and client_id; no secret or scope is sent.
   */
  private static HttpPost setTokenRequestParams(OAuthSettings oAuthSettings, HttpPost postReq) throws ErrorException {

    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    nameValuePairs.add(new BasicNameValuePair(GRANT_TYPE_KEY, JSON_REFRESH_TOKEN_KEY));
    nameValuePairs.add(new BasicNameValuePair(JSON_REFRESH_TOKEN_KEY, oAuthSettings.m_refreshToken));
    nameValuePairs.add(new BasicNameValuePair(CLIENT_ID_KEY, oAuthSettings.m_authClientID));

    try {
      postReq.setEntity(new UrlEncodedFormEntity(nameValuePairs, UTF_8_CHARSET));
    } catch (Exception e) {
      throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
          new String[] { e.getMessage(), e.getCause().toString() });
    }
    return postReq;
  }

  /**
   * Stores the access token under m_host plus .accesskey with its buffered lifetime in seconds,
   * and a non-empty refresh token under the bare m_host, both in oauthRefreshTokenCache; nothing
   * is cached when the access token is null or empty.
   */
  private static void cacheToken(HiveJDBCSettings settings, String responseBody,
      OAuthTokenCache oauthRefreshTokenCache, String accessToken, String refreshToken, ILogger parentLogger) throws ErrorException {

    LogUtilities.logFunctionEntrance(parentLogger);

    // don't cache access token if its null or empty 
    if (accessToken != null && !accessToken.isEmpty()) {
      LogUtilities.logDebug("Caching the access token.", parentLogger);
      String cachedKeyName = settings.m_host + ".accesskey";

      int expiredIn = 0;

      try {
        // A missing or non-numeric expires_in and a JSON error both surface as
        // FAILURE_OAUTH_REQUEST without the underlying message.
        expiredIn = Integer.valueOf(parseJsonResponse(responseBody, EXPIRY_TIME_KEY));
      } catch (NumberFormatException expTimeInvalid) {
        throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name());
      } catch (ErrorException expTimeParseErr) {
        throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name());
      }

      // Same buffer rule as setExpiryTime, but the result stays a lifetime in seconds: 3600 with a
      // 300 buffer caches for 3300 s.
      if (settings.m_oAuthSettings.m_tokenExpiryBuffer < expiredIn) {
        LogUtilities.logDebug("Removing token expiry buffer time from expiry time", parentLogger);
        expiredIn = expiredIn - settings.m_oAuthSettings.m_tokenExpiryBuffer;
      } else {
        LogUtilities.logWarning("Token expiry buffer " + settings.m_oAuthSettings.m_tokenExpiryBuffer
                + " is greater than the token expiry time " + expiredIn + ". A new token will be requested. ",
            parentLogger);
        expiredIn = 0;
      }

      // store the access token with the buffered expiry time
      oauthRefreshTokenCache.getTokenCache().setValue(cachedKeyName, accessToken, expiredIn);
      if (refreshToken != null && !refreshToken.isEmpty()) {
        LogUtilities.logDebug("Caching  the refresh token.", parentLogger);
        // refresh token expiry is twice the current epoch seconds
        oauthRefreshTokenCache.getTokenCache().setValue(settings.m_host, refreshToken,
              (Instant.now().getEpochSecond()) * 2);
      }
    }
  }

  /**
   * Whole minutes since startTime, truncated toward zero: 2 min 59 s counts as 2.
   */
  private static int timeLapsed(Instant startTime, ILogger parentLogger) {
    Instant endTime = Instant.now();

    // With a 1-minute timeout and no Retry-After, and ignoring request time, the checks after the
    // 30 s and 60 s waits see 0 and 1 minutes and retry; after the 120 s wait 210 s have passed,
    // giving 3, and the loop stops.
    int timeDiff =  (int) Duration.between(startTime, endTime).toMinutes();

    LogUtilities.logWarning("Time lapsed for this http request is " + timeDiff + " minutes.", parentLogger);
    return timeDiff;
  }

}
