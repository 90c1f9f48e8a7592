/*
 * Builds the client's 'F' message, which lists local files by absolute path and size. send encodes
 * every path first, so the total length can be written ahead of the body. It then writes the
 * header and, for each file, the path, a NUL and an 8-byte size. From protocol 3.15 on, the header
 * gains an extra 2-byte zero field.
 */
package com.nortebex.io;

import com.nortebex.util.ProtocolUtils;

import java.io.File;
import java.io.IOException;

public final class VerifiedFilesRequestMessage extends RequestMessage {

    // =========================================
    // Members
    // =========================================

    private File[] m_files;

    // =========================================
    // Constructors
    // =========================================
    public VerifiedFilesRequestMessage(File[] files) {
        m_files = files;
    }

    // =========================================
    // Overrides: RequestMessage
    // =========================================
    @Override
    void send(VStream ostream) throws IOException {
        // The length covers its own 4 bytes, the 2-byte count, the 2-byte zero field on 3.15+, and
        // a NUL, an 8-byte size and the path bytes for each file. The 'F' byte is not counted. For
        // example, two files with 10- and 12-byte paths on 3.15+ give 8 + 18 + 22 = 48.
        byte[][] pathData = new byte[m_files.length][];

        // Header (8 bytes from protocol 3.15 on, 6 before) and 9 bytes for each file
        int messageLength = ostream.getConnection().getEffectiveProtocolVersion() >= ProtocolUtils.protocolStrToInt("3.15")
                ? 8 + (9 * m_files.length) : 6 + (9 * m_files.length);

        // Encode the absolute paths of the files
        for (int i = 0; i < m_files.length; i++) {
            pathData[i] = ProtocolUtils.encodeUTF8(m_files[i].getAbsolutePath());
            messageLength += pathData[i].length;
        }

        ostream.SendChar('F');
        ostream.SendInteger4(messageLength);
        // This must use the same version test as the length calculation, or the declared length
        // will not match the bytes sent.
        if (ostream.getConnection().getEffectiveProtocolVersion() >= ProtocolUtils.protocolStrToInt("3.15")) {
            ostream.SendInteger2(0);
        }
        ostream.SendInteger2(m_files.length);

        for (int i = 0; i < m_files.length; i++) {
            ostream.Send(pathData[i]);
            ostream.SendChar(0x00);
            // File.length() yields 0 for a file that does not exist.
            ostream.SendInteger8(m_files[i].length());
        }
    }

    @Override
    public MessageType getType() {
        return MessageType.VerifiedFiles;
    }

    @Override
    public Object[] getDebugInfo() {
        Object[] debug = new Object[m_files.length + 1];
        debug[0] = this.getType();

        for (int i = 0; i < m_files.length; i++) {
            debug[i + 1] = m_files[i].getAbsolutePath();
        }

        return debug;
    }
}
