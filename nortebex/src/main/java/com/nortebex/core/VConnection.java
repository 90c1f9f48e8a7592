package com.nortebex.core;

import com.nortebex.util.ProtocolUtils;

/**
 * A client connection to the server, as far as its messages need it: the protocol version in use.
 */
public class VConnection {

    private final int m_protocolVersion;

    /**
     * @param protocolVersion "major.minor", or null for DEFAULT_PROTOCOL
     */
    public VConnection(String protocolVersion) {
        // A null version means DEFAULT_PROTOCOL, "3.5". Only the int form is kept, so "3.15"
        // becomes 196623.
        m_protocolVersion = ProtocolUtils.protocolStrToInt(
                null == protocolVersion ? VConnectionPropertyValue.DEFAULT_PROTOCOL : protocolVersion);
    }

    public int getEffectiveProtocolVersion() {
        return m_protocolVersion;
    }
}
