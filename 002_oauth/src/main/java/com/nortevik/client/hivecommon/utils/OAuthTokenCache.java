package com.nortevik.client.hivecommon.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The tokens of this process, each kept until its time to live runs out.
 */
public final class OAuthTokenCache {
  private static final OAuthTokenCache s_tokenCache = new OAuthTokenCache();

  private final Map<String, String> m_values = new HashMap<>();

  private final Map<String, Long> m_expiryTimes = new HashMap<>();

  private OAuthTokenCache() {
  }

  public static OAuthTokenCache getTokenCache() {
    return s_tokenCache;
  }

  /**
   * @return the value, or null when there is none or it has expired
   */
  public synchronized String getValue(String key) {
    Long expiryTime = m_expiryTimes.get(key);
    if (null != expiryTime && System.currentTimeMillis() >= expiryTime) {
      m_values.remove(key);
      m_expiryTimes.remove(key);
    }
    return m_values.get(key);
  }

  /**
   * Keeps the value for the given seconds; 0 expires it at once.
   */
  public synchronized void setValue(String key, String value, long secondsToLive) {
    m_values.put(key, value);
    m_expiryTimes.put(key, System.currentTimeMillis() + secondsToLive * 1000);
  }
}
