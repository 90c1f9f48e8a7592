/*
 * Reads the server message that starts an OAuth exchange and exposes the authorization URL, token
 * URL and client id it carries. buildMessage parses the body and branches on protocolVersion,
 * which only the public constructor sets.
 */
package com.nortebex.io;

import com.nortebex.util.ProtocolUtils;

import java.io.IOException;

/**
 * Message received from Server to initiate the
 * OAuth 2.0 authentication exchange
 */
public final class AuthOAuthResponseMessage extends ResponseMessage {

    // Members
    String authUrl;
    String tokenUrl;
    String clientId;
    int protocolVersion;

    // =========================================
    // Constructors
    // =========================================
    protected AuthOAuthResponseMessage(VStream conn) {
        // Leaves protocolVersion at its int default of 0.
        super(conn);
    }

    public AuthOAuthResponseMessage(VStream conn, int protocolVersion) {
        super(conn);
        this.protocolVersion = protocolVersion;
    }

    // =========================================
    // Overrides: ResponseMessage
    // =========================================

    @Override
    protected void buildMessage(int bodyLength) throws IOException {
        // Below protocol 3.15 the body must be empty, and any bytes count as a protocol error. The
        // three fields then stay null, so the getters return null.
        int minVersion = ProtocolUtils.protocolStrToInt("3.15");

        // Retrieve OAuth parameters if the protocol is new enough
        if (protocolVersion >= minVersion) {
            // Read the three strings
            authUrl = m_vStream.ReceiveString();
            tokenUrl = m_vStream.ReceiveString();
            clientId = m_vStream.ReceiveString();
        } else if (0 != bodyLength) {
            throw new IOException("Protocol Error. Received more data than expected.");
        }
    }

    @Override
    public MessageType getType() {
        return MessageType.AuthOAuth;
    }

    public String getAuthUrl() {
        return this.authUrl;
    }

    public String getTokenUrl() {
        return this.tokenUrl;
    }

    public String getClientId() {
        return this.clientId;
    }
}
