package com.solrelio.weblink.core.commandhandling;

/**
 * A command of any id. Subclasses parse the payload of their own id and are not valid when it does
 * not parse.
 */
public class Command {

    private final RawCommandData m_rawData;
    protected boolean m_isValid;

    public Command(RawCommandData rawData) {
        m_rawData = rawData;
        m_isValid = rawData != null;
    }

    public Command(int commandID, byte[] payload) {
        this(new RawCommandData(commandID, payload));
    }

    public boolean isValid() {
        return m_isValid;
    }

    public int getCommandID() {
        return m_rawData != null ? m_rawData.getCommandID() : -1;
    }

    public RawCommandData getRawCommandData() {
        return m_rawData;
    }
}
