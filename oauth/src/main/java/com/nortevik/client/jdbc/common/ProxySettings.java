package com.nortevik.client.jdbc.common;

public class ProxySettings {
  public enum ProxyAuthentication {
    BASIC
  }

  public boolean m_useProxy;

  /**
   * When true, OAuth token requests skip the proxy even if m_useProxy is set.
   */
  public boolean m_disableProxyForCloudFetch;

  public String m_proxyHost;

  public int m_proxyPort;

  /** Null for a proxy that asks for no authentication. */
  public ProxyAuthentication m_proxyAuth;

  public String m_proxyUid;

  public String m_proxyPwd;

  /** Comma-separated hosts that are reached without the proxy. */
  public String m_nonProxyHosts;
}
