/*
 * Common error keys; callers pass name() as the ErrorException message key.
 */
package com.nortevik.client.jdbc.exceptions;

public enum CommonJDBCMessageKey {
  FAILURE_OAUTH_REQUEST,
  ERROR_PARSING_JSON_RESPONSE,
  AUTHORIZATIONN_URL_ERROR
}
