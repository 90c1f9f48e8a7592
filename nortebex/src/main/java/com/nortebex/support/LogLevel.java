/*
 * Log levels; OFF is the only value defined.
 */
package com.nortebex.support;

public enum LogLevel {
    OFF
}
