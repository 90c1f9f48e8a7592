package com.nortevik.client.hivecommon;

import com.nortevik.client.jdbc.common.OAuthSettings;
import com.nortevik.client.jdbc.common.ProxySettings;

public class HiveJDBCSettings {
  /**
   * The key of both cached tokens, so sessions with the same host share them.
   */
  public String m_host;

  public OAuthSettings m_oAuthSettings = new OAuthSettings();

  /**
   * Tokens are cached only for the BROWSER flow, and only when this is set.
   */
  public boolean m_enableTokenCache;

  /** Minutes that an OAuth HTTP request, with its retries, may take; 0 for no limit. */
  public int m_oAuthHTTPRetryTimeout;

  /** The HTTP status codes that are retried, as text, such as "429,503". */
  public String m_oAuthRetriableHttpCode = "";

  /** Answers each OAuth HTTP request with a 502 without sending it. */
  public boolean m_enableOAuthHTTPErrorTesting;

  public ProxySettings m_proxySettings = new ProxySettings();
}
