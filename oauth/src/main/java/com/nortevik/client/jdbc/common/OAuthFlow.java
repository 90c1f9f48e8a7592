package com.nortevik.client.jdbc.common;

public enum OAuthFlow {
  /** Authorization-code grant, with the code from the browser login. */
  BROWSER,
  /**
   * Client-credentials grant: the client proves itself with its secret or a JWT assertion, with no
   * user login.
   */
  CLIENT_CREDENTIALS
}
