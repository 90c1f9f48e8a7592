/*
 * Tests both message classes through in-memory VStreams. An OAuth request is framed as bytes and
 * read back. A verified-files request is sent and its bytes are parsed back field by field.
 */
package com.nortebex.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.nortebex.core.VConnection;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MessagesTest {

    /**
     * The caller keeps the output buffer, so it can inspect what was sent.
     */
    private static VStream stream(String protocol, byte[] in, ByteArrayOutputStream out) {
        return new VStream(new VConnection(protocol), new ByteArrayInputStream(in), out);
    }

    /**
     * Frames the fields as the server does, each UTF-8 and NUL-terminated, after an Int4 length
     * that counts itself. For example, fields "a" and "b" give a 4-byte body and a length word of
     * 8. It reads the result with the connection's version.
     */
    private static AuthOAuthResponseMessage readOAuth(String protocol, String... body) throws IOException {
        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        for (String field : body) {
            bodyBytes.write((field + "\0").getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new DataOutputStream(bytes).writeInt(4 + bodyBytes.size());
        bodyBytes.writeTo(bytes);
        VStream vStream = stream(protocol, bytes.toByteArray(), new ByteArrayOutputStream());
        AuthOAuthResponseMessage message =
                new AuthOAuthResponseMessage(vStream, vStream.getConnection().getEffectiveProtocolVersion());
        message.read();
        return message;
    }

    @Test
    void readsOAuthRequestFromProtocol315On() throws IOException {
        // "é" takes two bytes in UTF-8, which checks that the client id is decoded as UTF-8.
        AuthOAuthResponseMessage message = readOAuth("3.15", "https://idp/auth", "https://idp/token", "client-é");
        assertEquals("https://idp/auth", message.getAuthUrl());
        assertEquals("https://idp/token", message.getTokenUrl());
        assertEquals("client-é", message.getClientId());

        // With no protocol given, the connection uses DEFAULT_PROTOCOL; the empty body (length
        // word 4) reads without error and leaves the auth URL null.
        assertNull(readOAuth(null).getAuthUrl());
        // Under 3.5 the same bytes must fail with IOException, matching the test name's "from 3.15
        // on".
        assertThrows(IOException.class, () -> readOAuth("3.5", "https://idp/auth"));
    }

    @Test
    void sendsVerifiedFiles(@TempDir Path dir) throws IOException {
        File first = Files.write(dir.resolve("a.csv"), new byte[3]).toFile();
        // 70000 is above the 65535 limit of an unsigned 16-bit value, so the size only fits the
        // Int8 checked below.
        File second = Files.write(dir.resolve("b.csv"), new byte[70000]).toFile();
        for (String protocol : new String[] {"3.15", "3.5"}) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            VerifiedFilesRequestMessage message = new VerifiedFilesRequestMessage(new File[] {first, second});
            stream(protocol, new byte[0], out).sendMessage(message);

            DataInputStream sent = new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
            // The type byte is not counted by the length word, hence out.size() - 1.
            assertEquals('F', sent.readByte());
            assertEquals(out.size() - 1, sent.readInt());
            // Only 3.15 adds an Int2 zero before the file count, so the 3.5 run checks the shorter
            // layout.
            if (protocol.equals("3.15")) {
                assertEquals(0, sent.readShort());
            }
            assertEquals(2, sent.readShort());
            for (File file : new File[] {first, second}) {
                byte[] path = file.getAbsolutePath().getBytes(StandardCharsets.UTF_8);
                assertArrayEquals(path, sent.readNBytes(path.length));
                assertEquals(0, sent.readByte());
                assertEquals(file.length(), sent.readLong());
            }
            // Nothing may follow the last file's size.
            assertEquals(0, sent.available());
            // Debug info is the message type followed by the absolute paths, in order.
            assertArrayEquals(new Object[] {MessageType.VerifiedFiles, first.getAbsolutePath(), second.getAbsolutePath()},
                    message.getDebugInfo());
        }
    }
}
