/*
 * Checked exception that carries a message key, a numeric code and message parameters, with its
 * message text built from the key and the parameters.
 */
package com.nortevik.client.support.exceptions;

/**
 * An error named by a message key, with the parameters of its message.
 */
public class ErrorException extends Exception {
  private static final long serialVersionUID = 1L;

  private final String m_messageKey;

  private final int m_errorCode;

  private final String[] m_messageParams;

  public ErrorException(String messageKey, int errorCode, String[] messageParams) {
    // With no parameters the message is the key alone; otherwise it is the key, a colon, then the
    // parameters joined by ", ". For example, FAILURE_OAUTH_REQUEST with {"h", "x"} gives
    // "FAILURE_OAUTH_REQUEST: h, x". A null array throws NullPointerException.
    super(messageKey + (messageParams.length == 0 ? "" : ": " + String.join(", ", messageParams)));
    m_messageKey = messageKey;
    m_errorCode = errorCode;
    m_messageParams = messageParams;
  }

  public String getMessageKey() {
    return m_messageKey;
  }

  public int getErrorCode() {
    return m_errorCode;
  }

  public String[] getMessageParams() {
    return m_messageParams;
  }
}
