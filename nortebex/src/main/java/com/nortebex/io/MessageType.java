/*
 * The type tags returned by each message's getType.
 */
package com.nortebex.io;

public enum MessageType {
    AuthOAuth,
    VerifiedFiles
}
