package com.nortevik.client.jdbc.common;

import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.jdbc.exceptions.CommonJDBCMessageKey;
import com.nortevik.client.jdbc42.internal.apache.http.client.methods.HttpPost;
import com.nortevik.client.jdbc42.internal.apache.http.conn.ssl.SSLSocketFactory;
import com.nortevik.client.support.exceptions.ErrorException;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public final class CommonUtils {
  private CommonUtils() {
  }

  /**
   * The socket factory of HTTPS requests to the host: it trusts the trust store that the settings
   * name, or the JVM's default trust when they name none, and checks the host name.
   */
  public static SSLSocketFactory getSocketFactory(String host, SSLSettings sslSettings) throws ErrorException {
    try {
      // No settings, or a null or empty path, gives the library's default factory, and no store
      // file is opened.
      if (null == sslSettings || null == sslSettings.m_trustStorePath || sslSettings.m_trustStorePath.isEmpty()) {
        return SSLSocketFactory.getSocketFactory();
      }
      KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
      try (InputStream in = new FileInputStream(sslSettings.m_trustStorePath)) {
        // A null password loads the store without checking its integrity.
        trustStore.load(in, null == sslSettings.m_trustStorePassword ? null
            : sslSettings.m_trustStorePassword.toCharArray());
      }
      return new SSLSocketFactory(trustStore);
    } catch (GeneralSecurityException | IOException e) {
      // A missing file, a wrong password or an unreadable store becomes FAILURE_OAUTH_REQUEST with
      // the host and the cause text.
      throw DSDriver.s_CommonMessages.createGeneralException(CommonJDBCMessageKey.FAILURE_OAUTH_REQUEST.name(),
          new String[] {host, e.getMessage()});
    }
  }

  /**
   * @return whether the request's host is one of the hosts that bypass the proxy
   */
  public static boolean isHostInProxyBypassList(ProxySettings proxySettings, HttpPost request) {
    // A null list bypasses nothing. Entries are trimmed and compared whole, ignoring case: "
    // IdP.local" matches idp.local, but there is no wildcard or domain-suffix match.
    if (null != proxySettings.m_nonProxyHosts) {
      for (String host : proxySettings.m_nonProxyHosts.split(",")) {
        if (host.trim().equalsIgnoreCase(request.getURI().getHost())) {
          return true;
        }
      }
    }
    return false;
  }
}
