/*
 * Tests OAuthFactory against two local mock OAuth2 servers. One serves plain HTTP; the other
 * serves HTTPS, and its certificate is written into a temporary PKCS12 trust store that the
 * settings point at. The tests cover the URL check, OIDC discovery, the client-credentials and
 * authorization-code grants, the refresh grant with token rotation and its rejection, and retries
 * limited to listed status codes. The servers start once and are shared; each caching test uses
 * its own host name, so entries in the process-wide token cache do not collide.
 */
package com.nortevik.client.jdbc.oauth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nortevik.client.hivecommon.HiveJDBCSettings;
import com.nortevik.client.hivecommon.utils.OAuthTokenCache;
import com.nortevik.client.jdbc.common.OAuthFlow;
import com.nortevik.client.jdbc.common.OAuthSettings;
import com.nortevik.client.jdbc.common.OAuthSettings.OAuthSource;
import com.nortevik.client.jdbc.common.SSLSettings;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpPost;
import com.nortevik.client.jdbc42.internal.apache.http.util.EntityUtils;
import com.nortevik.client.support.ILogger;
import com.nortevik.client.support.exceptions.ErrorException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import no.nav.security.mock.oauth2.MockOAuth2Server;
import no.nav.security.mock.oauth2.OAuth2Config;
import no.nav.security.mock.oauth2.http.MockWebServerWrapper;
import no.nav.security.mock.oauth2.http.Ssl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OAuthFactoryTest {
  private static final String ISSUER = "issuer";
  /**
   * Sent as the PKCE verifier at the token step; its S256 challenge goes to the authorize step.
   */
  private static final String VERIFIER = "a-code-verifier-of-at-least-forty-three-characters";
  /**
   * Set on the token request too, because it must match the redirect URI used at authorize.
   */
  private static final String REDIRECT = "http://localhost/callback";

  private static MockOAuth2Server http;
  /**
   * Serves TLS and rotates refresh tokens, so each refresh grant returns a new refresh token.
   */
  private static MockOAuth2Server https;
  private static Ssl ssl;
  /**
   * Holds only the HTTPS server's certificate. It is used both for the trust file and for the JDK
   * client that fetches codes.
   */
  private static KeyStore trustStore;
  private static SSLSettings trust;
  /**
   * JUnit makes a new instance for each test, so this log starts empty in each test.
   */
  private final List<String> log = new ArrayList<>();
  /**
   * Prefixes each line with its level, so tests can match text such as "WARNING
   * AUTHORIZATIONN_URL_ERROR".
   */
  private final ILogger logger = new ILogger() {
    public void logTrace(String message) { log.add("TRACE " + message); }
    public void logDebug(String message) { log.add("DEBUG " + message); }
    public void logWarning(String message) { log.add("WARNING " + message); }
    public void logError(String message) { log.add("ERROR " + message); }
  };

  @BeforeAll
  static void startServers(@TempDir Path dir) throws Exception {
    http = new MockOAuth2Server(OAuth2Config.Companion.fromJson("{}"));
    http.start();
    // Selects the MockWebServerWrapper server type with an ssl block; its key store is read back
    // below.
    https = new MockOAuth2Server(OAuth2Config.Companion.fromJson(
        "{\"rotateRefreshToken\":true,\"httpServer\":{\"type\":\"MockWebServerWrapper\",\"ssl\":{}}}"));
    https.start();
    // The Ssl gives both the certificate that the trust store takes and the SSL context reused by
    // the hand-made HTTPS server.
    ssl = ((MockWebServerWrapper) https.getConfig().getHttpServer()).getSsl();
    KeyStore keys = ssl.getSslKeystore().getKeyStore();
    trustStore = KeyStore.getInstance("PKCS12");
    // Loading with null creates an empty key store, which then receives the certificate of the
    // first alias.
    trustStore.load(null, null);
    trustStore.setCertificateEntry("server", keys.getCertificate(keys.aliases().nextElement()));
    trust = new SSLSettings();
    // The file lives in a temporary directory; its password must match the one saved in trust.
    trust.m_trustStorePath = dir.resolve("trust.p12").toString();
    trust.m_trustStorePassword = "changeit";
    try (OutputStream out = new FileOutputStream(trust.m_trustStorePath)) {
      trustStore.store(out, trust.m_trustStorePassword.toCharArray());
    }
  }

  @AfterAll
  static void stopServers() {
    http.shutdown();
    https.shutdown();
  }

  /**
   * Fills every setting the grants read; the host argument only separates cache keys between
   * tests.
   */
  private static HiveJDBCSettings settings(String tokenUrl, OAuthFlow flow, String host) {
    HiveJDBCSettings settings = new HiveJDBCSettings();
    settings.m_host = host;
    settings.m_oAuthSettings.m_authorizationUrl = tokenUrl;
    settings.m_oAuthSettings.m_authFlow = flow;
    settings.m_oAuthSettings.m_authSource = OAuthSource.AZURE;
    settings.m_oAuthSettings.m_authClientID = "my-client";
    settings.m_oAuthSettings.m_authClientSecret = "s3cret";
    settings.m_oAuthSettings.m_tokenEndpointSSLSettings = trust;
    return settings;
  }

  /** Logs in at the server's authorize endpoint, which redirects at once with a code. */
  private static String authorizationCode(MockOAuth2Server server) throws Exception {
    // S256 challenge: SHA-256 of the verifier's ASCII bytes, encoded as base64url without padding.
    String challenge = Base64.getUrlEncoder().withoutPadding().encodeToString(
        MessageDigest.getInstance("SHA-256").digest(VERIFIER.getBytes(StandardCharsets.US_ASCII)));
    URI authorize = URI.create(server.authorizationEndpointUrl(ISSUER) + "?client_id=my-client&response_type=code"
        + "&scope=openid&state=s&redirect_uri=" + REDIRECT + "&code_challenge_method=S256&code_challenge=" + challenge);
    TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
    trustManagers.init(trustStore);
    SSLContext context = SSLContext.getInstance("TLS");
    context.init(null, trustManagers.getTrustManagers(), null);
    // The JDK HttpClient does not follow redirects by default, so the response is the redirect
    // itself and carries Location.
    HttpResponse<String> response = HttpClient.newBuilder().sslContext(context).build()
        .send(HttpRequest.newBuilder(authorize).build(), HttpResponse.BodyHandlers.ofString());
    String location = response.headers().firstValue("Location").orElseThrow();
    // Keeps only the code parameter; for example, "...callback?code=abc&state=s" gives "abc".
    return location.replaceAll(".*[?&]code=([^&]+).*", "$1");
  }

  /**
   * Returns the JWT payload: the second dot-separated part, base64url-decoded to JSON text.
   */
  private static String claims(String jwt) {
    return new String(Base64.getUrlDecoder().decode(jwt.split("\\.")[1]), StandardCharsets.UTF_8);
  }

  @Test
  void checksAuthorizationUrl() throws ErrorException {
    OAuthSettings oAuthSettings = new OAuthSettings();
    // Each of these four URLs must be refused with AUTHORIZATIONN_URL_ERROR; the third assert
    // argument names the URL on failure.
    for (String bad : new String[] {"http://169.254.169.254/latest/token", "https://idp.example.invalid/token",
        "not a url", "http://localhost/METADATA/token"}) {
      oAuthSettings.m_authorizationUrl = bad;
      ErrorException e = assertThrows(ErrorException.class, () -> OAuthFactory.getServerURI(oAuthSettings));
      assertEquals("AUTHORIZATIONN_URL_ERROR", e.getMessageKey(), bad);
    }
    // The mock's own token URL passes and comes back as an equal URI.
    oAuthSettings.m_authorizationUrl = http.tokenEndpointUrl(ISSUER).toString();
    assertEquals(URI.create(oAuthSettings.m_authorizationUrl), OAuthFactory.getServerURI(oAuthSettings));
  }

  @Test
  void discoversEndpoints() throws ErrorException {
    OAuthSettings oAuthSettings = new OAuthSettings();
    // A malformed URL does not throw; it logs a warning with the key and leaves the endpoint null.
    OAuthFactory.OIDCDiscoverEndpoint("ht!tp://bad", oAuthSettings, logger);
    assertNull(oAuthSettings.m_Oauth2TokenEndpointKey);
    assertTrue(log.stream().anyMatch(line -> line.startsWith("WARNING AUTHORIZATIONN_URL_ERROR")), log::toString);

    // Reads the mock's discovery document and copies its authorize and token endpoints into the
    // settings.
    OAuthFactory.OIDCDiscoverEndpoint(http.wellKnownUrl(ISSUER).toString(), oAuthSettings, logger);
    assertEquals(http.authorizationEndpointUrl(ISSUER).toString(), oAuthSettings.m_Oauth2AuthorizeEndpoint);
    assertEquals(http.tokenEndpointUrl(ISSUER).toString(), oAuthSettings.m_Oauth2TokenEndpointKey);
  }

  @Test
  void clientCredentialsToken() throws Exception {
    HiveJDBCSettings settings = settings(http.tokenEndpointUrl(ISSUER).toString(), OAuthFlow.CLIENT_CREDENTIALS, "h6");
    long before = System.currentTimeMillis();
    String token = OAuthFactory.clientCredentialOAuth(settings, trust, logger);
    // For this grant the mock names the client as the token's subject.
    assertTrue(claims(token).contains("\"sub\":\"my-client\""), claims(token));
    // The call must also store a future expiry time on the settings.
    assertTrue(settings.m_oAuthSettings.m_expiryTime > before);

    // setRequestParams only builds the request, so the form bodies below are checked without any
    // network call.
    OAuthSettings form = settings.m_oAuthSettings;
    form.m_authScope = "openid";
    // AZURE source: grant type, then client id and secret, then scope last.
    assertEquals("grant_type=client_credentials&client_id=my-client&client_secret=s3cret&scope=openid",
        EntityUtils.toString(OAuthFactory.setRequestParams(form, new HttpPost("https://idp/token")).getEntity()));
    form.m_authSource = OAuthSource.AWS;
    HttpPost aws = OAuthFactory.setRequestParams(form, new HttpPost("https://idp/token"));
    // AWS source: the credentials move into a Basic Authorization header, and the body keeps only
    // grant type and scope.
    assertEquals("Basic bXktY2xpZW50OnMzY3JldA==", aws.getFirstHeader("Authorization").getValue());
    assertEquals("grant_type=client_credentials&scope=openid", EntityUtils.toString(aws.getEntity()));
    // With a JWT assertion the body carries client_id and the URL-encoded assertion type and
    // value, and no secret; this holds even with AWS still set.
    form.m_OAuthUseJWTAssertion = true;
    form.m_OAuthClientAssertion = "a.b.c";
    assertEquals("grant_type=client_credentials&client_id=my-client&client_assertion_type="
        + "urn%3Aietf%3Aparams%3Aoauth%3Aclient-assertion-type%3Ajwt-bearer&client_assertion=a.b.c&scope=openid",
        EntityUtils.toString(OAuthFactory.setRequestParams(form, new HttpPost("https://idp/token")).getEntity()));
  }

  @Test
  void authorizationCodeTokenIsCached() throws Exception {
    HiveJDBCSettings settings = settings(http.tokenEndpointUrl(ISSUER).toString(), OAuthFlow.BROWSER, "h7");
    settings.m_enableTokenCache = true;
    settings.m_oAuthSettings.m_code = authorizationCode(http);
    settings.m_oAuthSettings.m_redirectUri = REDIRECT;
    settings.m_oAuthSettings.m_codeVerifier = VERIFIER;
    OAuthTokenCache cache = OAuthTokenCache.getTokenCache();
    // The cache is passed in both cache roles.
    String token = OAuthFactory.browerCredentialOauth(logger, cache, cache, settings, settings.m_oAuthSettings.m_code);
    assertTrue(claims(token).contains("\"aud\""), claims(token));
    // The access token is cached under host plus ".accesskey", and the plain host key holds the
    // refresh token read later.
    assertEquals(token, cache.getValue("h7.accesskey"));
    assertNotNull(cache.getValue("h7"));
  }

  @Test
  void refreshTokenGrant() throws Exception {
    HiveJDBCSettings settings = settings(http.tokenEndpointUrl(ISSUER).toString(), OAuthFlow.BROWSER, "h8");
    settings.m_enableTokenCache = true;
    OAuthTokenCache cache = OAuthTokenCache.getTokenCache();
    // With no refresh token set, the refresh grant against this plain-HTTP URL is refused with
    // AUTHORIZATIONN_URL_ERROR.
    ErrorException refused = assertThrows(ErrorException.class,
        () -> OAuthFactory.tokenCredentialOauth(settings.m_oAuthSettings, trust, logger, cache, cache, settings));
    assertEquals("AUTHORIZATIONN_URL_ERROR", refused.getMessageKey());

    OAuthSettings oAuthSettings = settings.m_oAuthSettings;
    // The remaining steps use the HTTPS server, whose refresh tokens rotate.
    oAuthSettings.m_authorizationUrl = https.tokenEndpointUrl(ISSUER).toString();
    oAuthSettings.m_code = authorizationCode(https);
    oAuthSettings.m_redirectUri = REDIRECT;
    oAuthSettings.m_codeVerifier = VERIFIER;
    String first = OAuthFactory.browerCredentialOauth(logger, cache, cache, settings, oAuthSettings.m_code);
    String refreshToken = cache.getValue("h8");
    oAuthSettings.m_refreshToken = refreshToken;
    // The refresh gives a new access token, writes the rotated refresh token back into
    // m_refreshToken, and caches the new access token.
    String second = OAuthFactory.tokenCredentialOauth(oAuthSettings, trust, logger, cache, cache, settings);
    assertNotEquals(first, second);
    assertNotEquals(refreshToken, oAuthSettings.m_refreshToken);
    assertEquals(second, cache.getValue("h8.accesskey"));

    // Binds an ephemeral loopback port and uses the mock's SSL context, so the same trust store
    // accepts this server.
    HttpsServer expired = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    expired.setHttpsConfigurator(new HttpsConfigurator(ssl.sslContext()));
    // Every token request here gets 400 invalid_grant.
    expired.createContext("/token", exchange -> reply(exchange, 400,
        "{\"error\":\"invalid_grant\",\"error_description\":\"Refresh token is invalid\"}"));
    expired.start();
    try {
      oAuthSettings.m_authorizationUrl = "https://localhost:" + expired.getAddress().getPort() + "/token";
      RefreshTokenExpiredException e = assertThrows(RefreshTokenExpiredException.class,
          () -> OAuthFactory.tokenCredentialOauth(oAuthSettings, trust, logger, cache, cache, settings));
      // The error code and description become the exception's message parameters.
      assertArrayEquals(new String[] {"invalid_grant", "Refresh token is invalid"}, e.getMessageParams());
      // On rejection the host's refresh-token entry is cleared.
      assertNull(cache.getValue("h8"));
    } finally {
      // Stopping in finally frees the port even when an assertion fails.
      expired.stop(0);
    }
  }

  @Test
  void retriesListedCodesOnly() throws Exception {
    // Counts requests: the first gets 503, the second 200, and later ones 500, each with
    // Retry-After of one second.
    AtomicInteger calls = new AtomicInteger();
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/token", exchange -> {
      int call = calls.incrementAndGet();
      exchange.getResponseHeaders().add("Retry-After", "1");
      reply(exchange, call == 1 ? 503 : call == 2 ? 200 : 500, "{\"access_token\":\"t\",\"expires_in\":60}");
    });
    server.start();
    try {
      String url = "http://localhost:" + server.getAddress().getPort() + "/token";
      HiveJDBCSettings settings = settings(url, OAuthFlow.CLIENT_CREDENTIALS, "h9");
      // Only 429 and 503 are retried, within a one-minute limit.
      settings.m_oAuthRetriableHttpCode = "429,503";
      settings.m_oAuthHTTPRetryTimeout = 1;
      // The 503 is retried once and the 200 succeeds: two calls in all.
      assertEquals("t", OAuthFactory.clientCredentialOAuth(settings, trust, logger));
      assertEquals(2, calls.get());

      // A 500 is not listed, so the request fails after a single call, with "500" as the first
      // parameter.
      ErrorException unlisted = assertThrows(ErrorException.class,
          () -> OAuthFactory.clientCredentialOAuth(settings, trust, logger));
      assertEquals("500", unlisted.getMessageParams()[0]);
      assertEquals(3, calls.get());

      // In error-testing mode no request is sent, so the count stays at 3, and the failure has key
      // FAILURE_OAUTH_REQUEST.
      settings.m_enableOAuthHTTPErrorTesting = true;
      ErrorException dummy = assertThrows(ErrorException.class,
          () -> OAuthFactory.clientCredentialOAuth(settings, trust, logger));
      assertEquals("FAILURE_OAUTH_REQUEST", dummy.getMessageKey());
      assertEquals(3, calls.get());
    } finally {
      server.stop(0);
    }
  }

  /**
   * Headers are added before sendResponseHeaders, with the exact body length; close ends the
   * exchange.
   */
  private static void reply(HttpExchange exchange, int status, String body) throws IOException {
    byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().add("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    exchange.getResponseBody().write(bytes);
    exchange.close();
  }
}
