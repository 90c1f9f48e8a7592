/*
 * Wraps a connection's input and output as big-endian data streams. Response messages pull
 * NUL-terminated strings and Int4 words from the input. Request messages push bytes, Int2, Int4
 * and Int8 values into a buffered output, which sendMessage flushes after each message. The
 * connection supplies only the protocol version that messages consult.
 */
package com.nortebex.io;

import com.nortebex.core.VConnection;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * The client's stream to the server. Integers are big-endian.
 */
public class VStream {

    private final VConnection m_connection;

    private final DataInputStream m_in;

    private final DataOutputStream m_out;

    public VStream(VConnection connection, InputStream in, OutputStream out) {
        m_connection = connection;
        m_in = new DataInputStream(in);
        // Output is buffered, so bytes written outside sendMessage stay in the buffer until a
        // later flush.
        m_out = new DataOutputStream(new BufferedOutputStream(out));
    }

    public VConnection getConnection() {
        return m_connection;
    }

    /**
     * Sends the message and flushes the stream.
     */
    public void sendMessage(RequestMessage message) throws IOException {
        message.send(this);
        m_out.flush();
    }

    /**
     * Reads a NUL-terminated UTF-8 string.
     */
    public String ReceiveString() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Reads one byte at a time until a NUL and drops the NUL. Decoding happens only once all
        // bytes are in, so multibyte UTF-8 characters are never split.
        for (int b = m_in.read(); b != 0; b = m_in.read()) {
            // A read of -1 means the input ended before any terminator arrived.
            if (b < 0) {
                throw new EOFException("The stream ended inside a string.");
            }
            bytes.write(b);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    public int ReceiveInteger4() throws IOException {
        // Throws EOFException when fewer than four bytes remain.
        return m_in.readInt();
    }

    public void SendChar(int value) throws IOException {
        // Only the low 8 bits of the value are written.
        m_out.writeByte(value);
    }

    public void SendInteger2(int value) throws IOException {
        m_out.writeShort(value);
    }

    public void SendInteger4(int value) throws IOException {
        m_out.writeInt(value);
    }

    public void SendInteger8(long value) throws IOException {
        m_out.writeLong(value);
    }

    public void Send(byte[] data) throws IOException {
        m_out.write(data);
    }
}
