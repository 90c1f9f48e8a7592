package com.nortevik.client.jdbc.oauth;

import com.nortevik.client.support.exceptions.ErrorException;

/**
 * The authorization server no longer accepts the refresh token: a new login is needed.
 */
public class RefreshTokenExpiredException extends ErrorException {
  private static final long serialVersionUID = 1L;

  /**
   * Callers can catch this type apart from other ErrorExceptions. The parameters hold the server's
   * error and its description.
   */
  public RefreshTokenExpiredException(String messageKey, int errorCode, String[] messageParams) {
    super(messageKey, errorCode, messageParams);
  }
}
