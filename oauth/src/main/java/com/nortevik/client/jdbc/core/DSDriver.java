/*
 * Holds the message source that builds common ErrorExceptions, as used by CommonUtils.
 */
package com.nortevik.client.jdbc.core;

import com.nortevik.client.support.MessageSource;

public class DSDriver {
  public static final MessageSource s_CommonMessages = new MessageSource();
}
