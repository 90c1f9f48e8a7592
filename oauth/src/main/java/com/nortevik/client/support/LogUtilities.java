package com.nortevik.client.support;

import java.util.Arrays;

/**
 * Passes log lines to the caller's logger; a null logger logs nothing.
 */
public final class LogUtilities {
  private LogUtilities() {
  }

  /**
   * Logs, at trace level, the method that calls this one and the arguments it was given.
   */
  public static void logFunctionEntrance(ILogger logger, Object... args) {
    if (null != logger) {
      // Frame 0 is this method and frame 1 is its caller. Calling it through another helper would
      // log that helper instead.
      StackTraceElement caller = new Throwable().getStackTrace()[1];
      // Gives e.g. "a.B.m[x, 1]"; with no args the list prints as "[]".
      logger.logTrace(caller.getClassName() + "." + caller.getMethodName() + Arrays.toString(args));
    }
  }

  public static void logDebug(String message, ILogger logger) {
    if (null != logger) {
      logger.logDebug(message);
    }
  }

  public static void logWarning(String message, ILogger logger) {
    if (null != logger) {
      logger.logWarning(message);
    }
  }

  public static void logError(String message, ILogger logger) {
    if (null != logger) {
      logger.logError(message);
    }
  }
}
