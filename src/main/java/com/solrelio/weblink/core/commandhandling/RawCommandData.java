package com.solrelio.weblink.core.commandhandling;

import java.nio.ByteBuffer;

/**
 * One command as it travels between the phone and the head unit. On the wire a command is its id
 * (2 bytes, unsigned), its payload length (4 bytes) and the payload, big-endian.
 */
public class RawCommandData {

    public static final int HEADER_SIZE = 6;

    private final int m_commandID;
    private final byte[] m_payload;

    public RawCommandData(int commandID, byte[] payload) {
        m_commandID = commandID;
        m_payload = payload != null ? payload : new byte[0];
    }

    public int getCommandID() {
        return m_commandID;
    }

    public byte[] getPayload() {
        return m_payload;
    }

    /**
     * A copy that does not share the payload, for handling the command later on another thread.
     */
    public RawCommandData copy() {
        return new RawCommandData(m_commandID, m_payload.clone());
    }

    /**
     * The command framed for the wire.
     */
    public byte[] toBytes() {
        return ByteBuffer.allocate(HEADER_SIZE + m_payload.length)
                .putShort((short) m_commandID)
                .putInt(m_payload.length)
                .put(m_payload)
                .array();
    }
}
