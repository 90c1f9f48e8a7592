package com.nortevik.client.support;

/**
 * The logger that the library's caller hands in; LogUtilities passes each line to it.
 */
public interface ILogger {
  /**
   * Trace lines come from LogUtilities.logFunctionEntrance, one per logged method entry.
   */
  void logTrace(String message);

  void logDebug(String message);

  void logWarning(String message);

  void logError(String message);
}
