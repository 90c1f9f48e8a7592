package com.nortevik.client.jdbc.common;

/**
 * TLS settings of a connection to a server. No trust store path means the JVM's default trust.
 */
public class SSLSettings {
  public String m_trustStorePath;

  /**
   * Null loads the trust store without a password.
   */
  public String m_trustStorePassword;
}
