package com.nortebex.io;

import java.io.IOException;

/**
 * A message the client sends to the server, with VStream.sendMessage.
 */
public abstract class RequestMessage {

    /**
     * Package-private, so only classes in com.nortebex.io write messages. Callers go through
     * VStream.sendMessage, which flushes afterwards.
     */
    abstract void send(VStream ostream) throws IOException;

    public abstract MessageType getType();

    /**
     * The message type followed by what the message carries, for logging.
     */
    public abstract Object[] getDebugInfo();
}
