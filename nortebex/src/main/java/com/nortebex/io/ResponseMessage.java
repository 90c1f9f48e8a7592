package com.nortebex.io;

import java.io.IOException;

/**
 * A message received from the server. The caller has read its type byte; the body follows.
 */
public abstract class ResponseMessage {

    protected final VStream m_vStream;

    protected ResponseMessage(VStream vStream) {
        m_vStream = vStream;
    }

    /**
     * Reads the body: the Int4 length word, which counts itself, then the rest of the body.
     */
    public void read() throws IOException {
        // buildMessage gets the length word minus 4. A word of 64 leaves 60 body bytes, and a word
        // below 4 gives a negative length.
        buildMessage(m_vStream.ReceiveInteger4() - 4);
    }

    protected abstract void buildMessage(int bodyLength) throws IOException;

    public abstract MessageType getType();
}
