package com.nortevik.client.hivecommon.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The tokens of this process, each kept until its time to live runs out.
 */
public final class OAuthTokenCache {
  /**
   * One instance per process. getTokenCache is static, so a call through any OAuthTokenCache
   * reference reaches this one.
   */
  private static final OAuthTokenCache s_tokenCache = new OAuthTokenCache();

  private record Entry(String value, long expiryTime) {
  }

  private final Map<String, Entry> m_entries = new HashMap<>();

  private OAuthTokenCache() {
  }

  public static OAuthTokenCache getTokenCache() {
    return s_tokenCache;
  }

  /**
   * @return the value, or null when there is none or it has expired
   */
  public synchronized String getValue(String key) {
    Entry entry = m_entries.get(key);
    // An expired entry is removed when read. One that is never read again stays in the map.
    if (null == entry || System.currentTimeMillis() >= entry.expiryTime()) {
      m_entries.remove(key);
      return null;
    }
    return entry.value();
  }

  /**
   * Keeps the value for the given seconds; 0 expires it at once.
   */
  public synchronized void setValue(String key, String value, long secondsToLive) {
    // The product is a long, so very large lifetimes in seconds do not overflow.
    m_entries.put(key, new Entry(value, System.currentTimeMillis() + secondsToLive * 1000));
  }
}
