/*
 * Driver subclass that holds its own MessageSource, separate from DSDriver's shared one.
 */
package com.nortevik.client.hivecommon.core;

import com.nortevik.client.jdbc.core.DSDriver;
import com.nortevik.client.support.MessageSource;

public class HiveJDBCCommonDriver extends DSDriver {
  public static final MessageSource s_HiveMessages = new MessageSource();
}
