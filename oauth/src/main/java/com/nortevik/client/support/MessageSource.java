package com.nortevik.client.support;

import com.nortevik.client.support.exceptions.ErrorException;

/**
 * Makes the exceptions of one component from a message key and its parameters.
 */
public class MessageSource {
  public ErrorException createGeneralException(String key) {
    return createGeneralException(key, new String[0]);
  }

  public ErrorException createGeneralException(String key, String param) {
    // A null param still makes a one-element array, so the message ends in "null".
    return createGeneralException(key, new String[] {param});
  }

  public ErrorException createGeneralException(String key, String[] params) {
    // The error code is always 0 here.
    return new ErrorException(key, 0, params);
  }
}
