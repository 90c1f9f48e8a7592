package com.nortebex.util;

import java.nio.charset.StandardCharsets;

public final class ProtocolUtils {

    private ProtocolUtils() {
    }

    /**
     * Converts a "major.minor" protocol version to an int that orders as the versions do: the
     * major number in the high 16 bits and the minor in the low, so "3.15" is above "3.5".
     */
    public static int protocolStrToInt(String protocol) {
        // Only the whole string is trimmed, and parts after a second dot are ignored. Text without
        // a dot throws ArrayIndexOutOfBoundsException. The minor must stay below 65536 to keep the
        // order.
        String[] parts = protocol.trim().split("\\.");
        return (Integer.parseInt(parts[0]) << 16) | Integer.parseInt(parts[1]);
    }

    public static byte[] encodeUTF8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }
}
