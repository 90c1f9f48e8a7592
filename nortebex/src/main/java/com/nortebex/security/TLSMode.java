/*
 * TLS modes; DISABLE is the only value defined.
 */
package com.nortebex.security;

public enum TLSMode {
    DISABLE
}
